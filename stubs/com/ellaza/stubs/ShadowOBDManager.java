/*
 * Stand-in for the native navigation engine's OBD input, not the engine: it keeps the data that
 * reaches it.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.OBDManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OBDManager.class)
public class ShadowOBDManager {

	public static volatile Boolean isRealtimeData;
	public static volatile int[] data;

	@Implementation
	protected static void nativeInit() {
		nativeCleanup();
	}

	@Implementation
	protected static void nativeCleanup() {
		isRealtimeData = null;
		data = null;
	}

	@Implementation
	protected static void nativeCallback(boolean isRTD, int[] obdData) {
		data = obdData;
		isRealtimeData = isRTD;
	}
}
