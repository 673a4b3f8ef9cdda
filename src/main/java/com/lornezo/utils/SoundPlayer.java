/*
 * A singleton that plays alert sounds through two MediaPlayer instances, one for numbered alert
 * clips and one for confirmation or invalid clips. Both start methods do nothing unless POIManager
 * reports alert sounds as enabled. While a confirmation clip plays, start is ignored, and the
 * confirmation player's completion listener clears that flag. Clips are looked up by name among
 * the raw resources of the com.lornezo package.
 */
package com.lornezo.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.lornezo.model.POIManager;

public class SoundPlayer {

	static public final SoundPlayer instance = new SoundPlayer();
	private MediaPlayer mediaPlayer, confirmMediaPlayer;
	private boolean playingConfirmation = false;
	String confirmSound = "conf_";
	String invalidSound = "inv_";

	private SoundPlayer() { }

	String soundFileName = "";

	public void cleanup() {
		// Each release is wrapped so that a null player does not stop cleanup. The flag is reset
		// so that later start calls are accepted.
		try {
			mediaPlayer.release();
		} catch (Exception e) {
		}
		try {
			confirmMediaPlayer.release();
		} catch (Exception e) {
		}
		mediaPlayer = null;
		confirmMediaPlayer = null;
		playingConfirmation = false;
	}

	public void start(int index, Context activity) {
		if (playingConfirmation) {
			return;
		}
		if (!POIManager.getInstance().isAlertAllSound()) {
			return;
		}
		System.out.println("Try to load media file: " + "snd_" + (index + 1));
		// Index 0 loads snd_1 and index 4 loads snd_5. The previous alert player is released
		// before the new one is created, so at most one exists.
		int soundID = activity.getResources().getIdentifier("snd_" + (index + 1), "raw", "com.lornezo");
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(activity, soundID);
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public void startConfirmation(int type, Context activity) {
		if (!POIManager.getInstance().isAlertAllSound()) {
			return;
		}
		try {
			// Stops any alert clip so the confirmation is heard alone. An IllegalStateException
			// from stop is only logged.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
		} catch (IllegalStateException e) {
			Log.e("PA", "startConfirmation", e);
		}

		playingConfirmation = true;
		// invalid types without a dedicated sound fall back to the generic one
		if (type > 50 && type != 51 && type != 52 && type != 53 && type != 55 && type != 59 && type != 70) {
			type = 71;
		}
		// Worked examples: 53 becomes inv_3, 60 is remapped to 71 and becomes inv_21, and 12 stays
		// conf_12.
		if (type > 50) {
			soundFileName = invalidSound;
			type = type - 50;
		} else {
			soundFileName = confirmSound;
		}

		try {
			int confirmSoundID = activity.getResources().getIdentifier(soundFileName + type, "raw", "com.lornezo");
			confirmMediaPlayer = MediaPlayer.create(activity, confirmSoundID);

		} catch (Exception e) {
			Log.e("NO SOUND FILE FOR THIS POI:", "startConfirmation", e);
		}

		// Without a player the flag is cleared at once, because there is no completion callback to
		// reset it, and start would otherwise stay blocked.
		if (confirmMediaPlayer != null)
			confirmMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each player releases itself; only the latest one clears the flag.
					mp.release();
					if (confirmMediaPlayer == mp || confirmMediaPlayer == null) {
						playingConfirmation = false;
						confirmMediaPlayer = null;
					}
				}
			});
		else
			playingConfirmation = false;
		if (confirmMediaPlayer != null) {
			confirmMediaPlayer.start();
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		// The confirmation player is left to finish; its completion listener releases it and
		// resets playingConfirmation.
		confirmMediaPlayer = null;
	}

}
