/*
 * Stand-in for the barcode scanner app's BeepManager (not the real library, which cannot be had here).
 * Beeps with the platform ToneGenerator, unless the ringer is silent or on vibrate, and vibrates
 * with the platform Vibrator.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public final class BeepManager {

	private static final int BEEP_MS = 150;
	private static final int VIBRATE_MS = 200;

	private final Activity activity;
	private boolean playBeep;

	public BeepManager(Activity activity) {
		this.activity = activity;
		updatePrefs();
	}

	/**
	 * Reads only the ringer mode; the scanner app's BeepManager also reads its beep and vibrate
	 * settings from shared preferences.
	 */
	public void updatePrefs() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		playBeep = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	public void playBeepSoundAndVibrate() {
		if (playBeep) {
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.release();
				}
			}, BEEP_MS + 50);
		}
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(VIBRATE_MS);
	}
}
