package com.ellaza.mapdal;

import android.util.Log;

/**
 * Warnings of the SDK, written through android.util.Log.
 */
@Internal
public final class Logger {

	/**
	 * No instances are made, since every method is static.
	 */
	private Logger() {
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * @param level level of the message; every level is written as a warning
	 */
	public static void w(int level, String tag, String msg) {
		Log.w(tag, msg);
	}
}
