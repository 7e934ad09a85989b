/*
 * Plays a key's DTMF tone and a short vibration, each switched on or off by the system dialing
 * settings read in resume. giveFeedback makes no sound until resume has read the settings and
 * created the ToneGenerator. pause releases the generator, and the next resume builds a new one.
 * Every access to toneGenerator holds toneGeneratorLock, so releasing and playing never overlap.
 */
package com.melvolin.esiatalk.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Key feedback of the dial pads: the DTMF tone of the key (0-9, 10 star, 11 pound) and a short
 * vibration, as the system settings for dialing allow. In a call the tone goes to the call's
 * stream.
 */
public class DialingFeedback {
	private static final String TAG = "DialingFeedback";
	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_RELATIVE_VOLUME = 80;
	private static final long HAPTIC_LENGTH_MS = 30;

	private final Context context;
	private final boolean inCall;
	private final int toneStream;
	private ToneGenerator toneGenerator;
	private final Object toneGeneratorLock = new Object();
	private Vibrator vibrator;
	private boolean dialPressTone;
	private boolean hapticEnabled;

	public DialingFeedback(Context context, boolean inCall) {
		this.context = context;
		this.inCall = inCall;
		// The stream is fixed at construction; each generator that resume creates plays on it.
		toneStream = inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
	}

	public void resume() {
		// Both settings count as on when the system has no value, because the default passed is 1.
		dialPressTone = Settings.System.getInt(context.getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		hapticEnabled = Settings.System.getInt(context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
		if (dialPressTone) {
			synchronized (toneGeneratorLock) {
				if (toneGenerator == null) {
					// Creating a ToneGenerator can throw. The field then stays null, and
					// giveFeedback plays no tone until a later resume succeeds.
					try {
						toneGenerator = new ToneGenerator(toneStream, TONE_RELATIVE_VOLUME);
					} catch (RuntimeException e) {
						Log.w(TAG, "Exception caught while creating local tone generator: " + e);
						toneGenerator = null;
					}
				}
			}
		}
		// The vibrator is fetched once and kept across pause, which releases only the tone
		// generator.
		if (hapticEnabled && vibrator == null) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public void pause() {
		synchronized (toneGeneratorLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}

	public void giveFeedback(int tone) {
		// The vibration comes first and depends on neither the tone setting nor the ringer mode.
		hapticFeedback();
		if (!dialPressTone) {
			return;
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		// Outside a call, silent or vibrate ringer mode mutes the tone; in a call the tone plays
		// whatever the ringer mode is.
		if (!inCall && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}
		synchronized (toneGeneratorLock) {
			// The generator is null before resume, after pause, or when its creation failed, and
			// then the key gives only the vibration.
			if (toneGenerator == null) {
				return;
			}
			// ToneGenerator.TONE_DTMF_0..9, TONE_DTMF_S (10) and TONE_DTMF_P (11) are the key values
			toneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	public void hapticFeedback() {
		if (hapticEnabled && vibrator != null) {
			vibrator.vibrate(HAPTIC_LENGTH_MS);
		}
	}
}
