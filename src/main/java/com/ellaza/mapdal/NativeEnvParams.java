/*
 * Holds the settings handed to native environment setup as public mutable fields. The four
 * constructors differ only in which fields they take, and the shorter ones fill the rest with
 * fixed defaults. toString prints all nine fields for logging.
 */
package com.ellaza.mapdal;

import android.media.AudioManager;

public final class NativeEnvParams {

	public String appPath;
	public String appName;
	public int dpi;
	public int packetLoc;
	public String key;
	public NativeEnv.AuthCallback callback;
	/**
	 * Null unless one of the two constructors that take it is used.
	 */
	public String wgetAdditionalData;
	public boolean sdkAuthOfflineOnly;
	public int audioStreamType;

	public NativeEnvParams(String appPath, String appName, int dpi, String key,
			NativeEnv.AuthCallback callback) {
		super();
		this.appPath = appPath;
		this.appName = appName;
		this.dpi = dpi;
		this.key = key;
		this.callback = callback;

		this.wgetAdditionalData = null;
		// Defaults when not given: packetLoc auto, offline-only auth off, audio stream music.
		this.packetLoc = NativeEnv.PacketLocation.auto;
		this.sdkAuthOfflineOnly = false;
		this.audioStreamType = AudioManager.STREAM_MUSIC;
	}

	public NativeEnvParams(String appPath, String appName, int dpi,
			String key, NativeEnv.AuthCallback callback, String wgetAdditionalData) {
		// Chains to the five-argument form and then sets wgetAdditionalData; the three defaults it
		// assigns again match those already set there.
		this(appPath, appName, dpi, key, callback);
		this.wgetAdditionalData = wgetAdditionalData;

		this.packetLoc = NativeEnv.PacketLocation.auto;
		this.sdkAuthOfflineOnly = false;
		this.audioStreamType = AudioManager.STREAM_MUSIC;
	}

	/**
	 * Takes packetLoc explicitly instead of the auto default; wgetAdditionalData, offline-only
	 * auth and the audio stream still get their defaults.
	 */
	public NativeEnvParams(String appPath, String appName, int dpi,
			int packetLoc, String key, NativeEnv.AuthCallback callback) {
		super();
		this.appPath = appPath;
		this.appName = appName;
		this.dpi = dpi;
		this.packetLoc = packetLoc;
		this.key = key;
		this.callback = callback;

		this.wgetAdditionalData = null;
		this.sdkAuthOfflineOnly = false;
		this.audioStreamType = AudioManager.STREAM_MUSIC;
	}

	/**
	 * The only form that sets every field from its arguments, with no defaults.
	 */
	public NativeEnvParams(String appPath, String appName, int dpi, int packetLoc,
			String key, NativeEnv.AuthCallback callback, String wgetAdditionalData,
			boolean sdkAuthOfflineOnly, int audioStreamType) {
		super();
		this.appPath = appPath;
		this.appName = appName;
		this.dpi = dpi;
		this.packetLoc = packetLoc;
		this.key = key;
		this.callback = callback;

		this.wgetAdditionalData = wgetAdditionalData;
		this.sdkAuthOfflineOnly = sdkAuthOfflineOnly;
		this.audioStreamType = audioStreamType;
	}

	@Override
	public String toString() {
		// Fields appear in declaration order, and callback is shown through its own toString.
		StringBuilder builder = new StringBuilder();
		builder.append("NativeEnvParams [appPath=")
				.append(appPath)
				.append(", appName=")
				.append(appName)
				.append(", dpi=")
				.append(dpi)
				.append(", packetLoc=")
				.append(packetLoc)
				.append(", key=")
				.append(key)
				.append(", callback=")
				.append(callback)
				.append(", wgetAdditionalData=")
				.append(wgetAdditionalData)
				.append(", sdkAuthOfflineOnly=")
				.append(sdkAuthOfflineOnly)
				.append(", audioStreamType=")
				.append(audioStreamType)
				.append("]");
		return builder.toString();
	}
}
