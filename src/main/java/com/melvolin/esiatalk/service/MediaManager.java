/*
 * Drives the system AudioManager and Vibrator for the SIP service and mirrors the routing it sets
 * in fields. getMediaState copies those fields out, and broadcastMediaChanged announces each
 * change. setAudioInCall and unsetAudioInCall pair around a call through isSetAudioMode. Audio
 * focus is requested once and tracked by hasFocus, so ringing and the call share one request.
 * startService must run before the AudioManager is used; resetSettings and the release paths check
 * for null instead.
 */
package com.melvolin.esiatalk.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.pjsip.MediaState;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.Log;

/**
 * Audio of the calls: routing (speaker, bluetooth, microphone), audio focus and the ringer.
 */
public class MediaManager {
	private static final String THIS_FILE = "MediaManager";
	/**
	 * Vibrator pattern: no delay, 1000 ms on, 1000 ms off. With repeat index 1 it loops from the
	 * on step until cancelled.
	 */
	private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

	private final SipService service;
	private final SharedPreferences preferences;
	private AudioManager audioManager;
	private Vibrator vibrator;
	private Ringtone ringtone;

	private boolean isMicrophoneMute = false;
	private boolean isSpeakerphoneOn = false;
	private boolean userWantBluetooth = false;
	/**
	 * True between setAudioInCall and unsetAudioInCall. It makes both calls idempotent and tells
	 * stopRingAndUnfocus to keep focus while a call is running.
	 */
	private boolean isSetAudioMode = false;
	private boolean hasFocus = false;

	public MediaManager(SipService service) {
		this.service = service;
		preferences = PreferenceManager.getDefaultSharedPreferences(service);
	}

	public void startService() {
		if (audioManager == null) {
			audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}
		if (vibrator == null) {
			vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public void stopService() {
		Log.d(THIS_FILE, "Remove media manager");
		stopRingAndUnfocus();
		unsetAudioInCall();
	}

	/**
	 * Routes the audio for a call: communication mode, focus, and the speaker the user last chose.
	 */
	public synchronized void setAudioInCall() {
		startService();
		// A second call during the same call returns here, so it neither re-reads the speaker
		// preference nor clears a mute the user set.
		if (isSetAudioMode) {
			return;
		}
		requestFocus();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		isSpeakerphoneOn = PreferencesManager.getBoolean(R.string.speaker_state_key, false);
		audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
		audioManager.setMicrophoneMute(false);
		isMicrophoneMute = false;
		isSetAudioMode = true;
		broadcastMediaChanged();
	}

	public synchronized void unsetAudioInCall() {
		if (audioManager == null || !isSetAudioMode) {
			return;
		}
		// Bluetooth is torn down only if the user turned it on through setBluetoothOn.
		if (userWantBluetooth) {
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		}
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMicrophoneMute(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		abandonFocus();
		isSetAudioMode = false;
		broadcastMediaChanged();
	}

	public void toggleMute(int mute) {
		// Changes only the reported state; the AudioManager's mute stays as it was.
		isMicrophoneMute = mute != 0;
		broadcastMediaChanged();
	}

	public void setMicrophoneMute(boolean on) {
		startService();
		audioManager.setMicrophoneMute(on);
		isMicrophoneMute = on;
		broadcastMediaChanged();
	}

	public void setSpeakerphoneOn(boolean on) {
		startService();
		audioManager.setSpeakerphoneOn(on);
		isSpeakerphoneOn = on;
		// Saved so the next setAudioInCall starts with the same speaker choice.
		PreferencesManager.setBoolean(R.string.speaker_state_key, on);
		broadcastMediaChanged();
	}

	public void setBluetoothOn(boolean on) {
		startService();
		userWantBluetooth = on;
		if (on) {
			audioManager.startBluetoothSco();
		} else {
			audioManager.stopBluetoothSco();
		}
		audioManager.setBluetoothScoOn(on);
		broadcastMediaChanged();
	}

	public boolean doesUserWantBluetooth() {
		return userWantBluetooth;
	}

	public void adjustStreamVolume(int streamType, int direction, int flags) {
		startService();
		audioManager.adjustStreamVolume(streamType, direction, flags);
	}

	/**
	 * Applies the stored software levels of the microphone and the speaker to the call.
	 */
	public void setSoftwareVolume() {
		try {
			// Both levels default to 1.0 when never stored; a SameThreadException leaves them
			// unapplied and is only logged.
			service.confAdjustTxLevel(preferences.getFloat(Constans.SND_MIC_LEVEL, 1.0f));
			service.confAdjustRxLevel(preferences.getFloat(Constans.SND_SPEAKER_LEVEL, 1.0f));
		} catch (SipService.SameThreadException e) {
			Log.e(THIS_FILE, "Not done from sip thread");
		}
	}

	/**
	 * Rings for an incoming call as the ringer mode allows: the chosen ringtone, else the
	 * default one, and the vibrator.
	 */
	public synchronized void startRing(String remoteContact) {
		startService();
		Log.d(THIS_FILE, "Start ring for " + remoteContact);
		// Stops any current ringing first, so a repeated call replaces the ringtone and vibration
		// instead of stacking them.
		stopRing();
		requestFocus();
		int ringerMode = audioManager.getRingerMode();
		// Vibrates in both vibrate and normal ringer modes, while the tone below plays only in
		// normal mode; silent mode gets neither.
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && vibrator != null) {
			vibrator.vibrate(VIBRATE_PATTERN, 1);
		}
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			String ringtoneUri = preferences.getString(service.getString(R.string.events_ringtone_key), null);
			// An empty or missing preference falls back to the system default ringtone.
			Uri uri = TextUtils.isEmpty(ringtoneUri) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
					: Uri.parse(ringtoneUri);
			ringtone = RingtoneManager.getRingtone(service, uri);
			// A null ringtone is skipped, which leaves only the vibration.
			if (ringtone != null) {
				ringtone.setStreamType(AudioManager.STREAM_RING);
				ringtone.play();
			}
		}
	}

	public synchronized void stopRing() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	public synchronized void stopRingAndUnfocus() {
		stopRing();
		// During a call the focus belongs to the call and is kept; it is given up only when
		// ringing ends with no call audio set.
		if (!isSetAudioMode) {
			abandonFocus();
		}
	}

	/**
	 * Back to the settings of no call: earpiece, microphone on, no bluetooth.
	 */
	public void resetSettings() {
		isMicrophoneMute = false;
		isSpeakerphoneOn = false;
		userWantBluetooth = false;
		// Clearing the stored choice as well makes the next call start on the earpiece.
		PreferencesManager.setBoolean(R.string.speaker_state_key, false);
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMicrophoneMute(false);
		}
	}

	public MediaState getMediaState() {
		MediaState mediaState = new MediaState();
		mediaState.isMicrophoneMute = isMicrophoneMute;
		mediaState.isSpeakerphoneOn = isSpeakerphoneOn;
		return mediaState;
	}

	public void broadcastMediaChanged() {
		service.sendBroadcast(new Intent(Constans.ACTION_SIP_MEDIA_CHANGED), Constans.PERMISSION_USE_SIP);
	}

	private void requestFocus() {
		if (!hasFocus) {
			// With a null listener, focus changes caused by other apps are not reported back here.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			hasFocus = true;
		}
	}

	private void abandonFocus() {
		if (hasFocus && audioManager != null) {
			audioManager.abandonAudioFocus(null);
			hasFocus = false;
		}
	}
}
