package com.ellaza.mapdal;

import android.media.AudioManager;

/**
 * Starts and stops TTSPlayer for NativeEnv, and tells the player when playback is being torn down.
 */
@Internal
final class TTSManager {

	/** Set by cleanup(), so a player that is still preparing does not start. */
	private static volatile boolean mForceStop = false;

	private TTSManager() {
	}

	static void init(AudioManager audioManager, int streamType) {
		TTSPlayer.init(audioManager, streamType);
		// Cleared after the player is set up again, so a new session can start after cleanup.
		mForceStop = false;
	}

	static void cleanup() {
		// Set before the player is torn down, so a player that is still preparing sees it first.
		mForceStop = true;
		TTSPlayer.cleanup();
	}

	static boolean isForceStop() {
		return mForceStop;
	}
}
