/*
 * Stand-in for the native navigation engine (libmapbar_navicore), not the engine: it keeps the
 * data root, counts the engine's timer ticks, refuses the SDK sign-in (key mismatch with no key,
 * invalid key otherwise), reports no SD card, notes the thread that runs a function handed to the
 * main thread and answers its first value, names a key by its hex, and keeps the network status
 * and the logging path that it is given; cleanup forgets them all.
 */
package com.ellaza.stubs;

import android.text.TextUtils;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.SdkAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeEnv.class)
public class ShadowNativeEnv {

	/** The engine's data root. */
	public static volatile String appPath;
	public static volatile int ticks;
	/** Time of the last SDK sign-in attempt in ms, 0 before one. */
	public static volatile long signInTime;
	public static volatile Thread functionThread;
	public static volatile int networkStatus = -1;
	public static volatile String loggingPath;

	@Implementation
	protected static void nativeInit(String app_path, String app_name, int dpi, int packet_loc,
			NativeEnv.NativeRuntimeExceptionHandler nreh, String dataDir, String apkPath) {
		appPath = app_path;
	}

	/** The SDK sign-in: always refuses. */
	@Implementation
	protected static void nativeLoadDeviceAuthInfo(NativeEnv.AuthCallback ac, String key,
			String deviceid, boolean legacy_opensdk, boolean sdk_auth_offline) {
		signInTime = System.currentTimeMillis();
		ac.onSdkAuthComplete(TextUtils.isEmpty(key) ? SdkAuth.ErrorCode.keyIsMismatch
				: SdkAuth.ErrorCode.keyIsInvalid);
	}

	@Implementation
	protected static String nativeLoadDeviceSDCardIDs() {
		return "";
	}

	@Implementation
	protected static void nativeCleanup() {
		appPath = null;
		ticks = 0;
		signInTime = 0;
		functionThread = null;
		networkStatus = -1;
		loggingPath = null;
	}

	@Implementation
	protected static void nativeRun() {
		ticks++;
	}

	@Implementation
	protected static int nativeRunFunctionInMainThread(long[] ptr) {
		functionThread = Thread.currentThread();
		return (int) ptr[0];
	}

	@Implementation
	protected static void nativeNetworkStatusChangedCallback(int network) {
		networkStatus = network;
	}

	@Implementation
	protected static String nativeUnique(byte[] key) {
		StringBuilder sb = new StringBuilder();
		for (byte b : key) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	@Implementation
	protected static void nativeStartLogging(String filePath) {
		loggingPath = filePath;
	}
}
