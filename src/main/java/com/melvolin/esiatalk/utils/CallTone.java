/*
 * Plays short call-progress tones from bundled WAV assets through one shared MediaPlayer on the
 * voice-call stream. Each play method first stops or releases whatever player is current, then
 * builds a fresh one, loads its asset and starts it, so a new tone cuts off the previous one and
 * callers need no setup between calls. playWhistle loops until stopTone or another play call ends
 * it, and it forces the speakerphone off. The other three play once, set the speakerphone from the
 * saved preference, and free their player through the completion listener. Exceptions are printed
 * and swallowed.
 */
package com.melvolin.esiatalk.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;

public class CallTone {
	private static String TAG = "CallTone";

	private static final int MAX_VOLUME = 100;

	private Context context;
	private AudioManager audioManager;
	/**
	 * Replaced on every play call and set to null by stopTone, so every use checks for null first.
	 */
	private MediaPlayer player;

	public CallTone(Context context){
		// This player never gets a data source; the first play call only releases it.
		player = new MediaPlayer();
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.context = context;
	}

	public void playWhistle() {
		try {
			Log.i(TAG, "playWhistle");
			// Stops and releases a tone that is still playing before its player is replaced, so
			// two tones never sound at once. A player that is not playing is only released.
			if(player != null && player.isPlaying()) stopTone(); else if(player != null) player.release();
			player = new MediaPlayer();
			// Log-scaled attenuation: with MAX_VOLUME 100 this is 1 - ln(65)/ln(100) ≈ 1 -
			// 4.174/4.605 ≈ 0.094, about a tenth of full volume on both channels.
			float volume = (float) (1 - (Math.log(MAX_VOLUME - 35) / Math.log(MAX_VOLUME)));
			player.setVolume(volume, volume);
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			
			AssetFileDescriptor afd = context.getAssets().openFd("callsetup_single_tone.wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare is synchronous and blocks the caller until the asset is decoded; start is
			// only valid after it returns.
			player.prepare();
			player.setLooping(true);
			player.start(); 
			
			// The whistle always uses the earpiece, ignoring the speaker preference that the other
			// tones honour.
			audioManager.setSpeakerphoneOn(false);
			}catch(Exception e) {
				e.printStackTrace();
			}
	}

	public void playRingTimeOut() {
		try {
			if(player != null && player.isPlaying()) stopTone(); else if(player != null) player.release();
			player = new MediaPlayer();
			player.reset();
		 
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			
			AssetFileDescriptor afd = context.getAssets().openFd("ringtimeout487.wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
			player.setLooping(false);
			player.start(); 

			// Defaults to the earpiece when no speaker preference has been saved.
			audioManager.setSpeakerphoneOn(PreferencesManager.getBoolean(R.string.speaker_state_key, false));
            // When this one-shot tone ends, the listener calls stopTone, which nulls the field, so
            // the next play call skips the release branch.
            player.setOnCompletionListener(listener);
			}catch(Exception e) {
				e.printStackTrace();
			}
	}

	public void playUnavailable() {
		try {
			if(player != null && player.isPlaying()) stopTone(); else if(player != null) player.release();
            player = new MediaPlayer();
			player.reset();
		 
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			
			AssetFileDescriptor afd = context.getAssets().openFd("unavailable_408_480.wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
			player.setLooping(false);
			player.start(); 
			
			audioManager.setSpeakerphoneOn(PreferencesManager.getBoolean(R.string.speaker_state_key, false));
            player.setOnCompletionListener(listener);

			}catch(Exception e) {
				e.printStackTrace();
			}
	}
	
	public void playBusy() {
		try {
			Log.i("INFO", "Busy");
			if(player != null && player.isPlaying()) stopTone(); else if(player != null) player.release();
            player = new MediaPlayer();
            player.reset();
			
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			
			AssetFileDescriptor afd = context.getAssets().openFd("busy_603_486.wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
			player.setLooping(false);
			player.start(); 
			
			audioManager.setSpeakerphoneOn(PreferencesManager.getBoolean(R.string.speaker_state_key, false));
            player.setOnCompletionListener(listener);

			}catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Stop, reset and release run in that order, then the field is nulled so repeated calls do
	 * nothing; any exception, such as stop in a state that forbids it, is silently ignored.
	 */
	public void stopTone() {
		try{
			if(player != null) {
				player.stop();
				player.reset();
		        player.release();
				player = null;
				Log.d(TAG, "Stop Tone");
			}
		} catch (Exception e) {}
	}

	public AudioManager getAudioManager() {
		return audioManager;
	}

    /**
     * Only the three one-shot tones attach this; the looping whistle never completes, so it must
     * be ended by stopTone or another play call.
     */
    private MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopTone();
        }
    };
}
