/*
 * Stand-in for the native navigation engine's GPS input, not the engine: it keeps each fix that
 * GPSManager hands over and passes it to GpsTracker's listener.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.GpsTracker;
import com.ellaza.mapdal.MapbarGpsInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ellaza.mapdal.GPSManager")
public class ShadowGPSManager {

	public static volatile int signalLostDelay;

	@Implementation
	protected static void nativeInit() {
		signalLostDelay = 0;
	}

	@Implementation
	protected static void nativeCleanup() {
		signalLostDelay = 0;
	}

	@Implementation
	protected static void nativeSetSignalLostDelay(int coldStartDelay) {
		signalLostDelay = coldStartDelay;
	}

	@Implementation
	protected static void nativeCallback(boolean valid, int longitude, int latitude, int altitude,
			int hop, int ori, int speed, int satelliteMaxNumber, int satelliteNumber, short[] satId,
			short[] elevation, short[] azimuth, short[] snRatio, int count) {
		MapbarGpsInfo info = new MapbarGpsInfo();
		info.valid = valid;
		info.longitude = longitude;
		info.latitude = latitude;
		info.altitude = altitude;
		info.hop = hop;
		info.ori = ori;
		info.speed = speed;
		ShadowGpsTracker.keep(info);
		GpsTracker.GPSEventHandler handler = ShadowGpsTracker.handler;
		if (handler != null) {
			handler.onGPSEvent(GpsTracker.GPSEvent.infoupdated, ShadowGpsTracker.handlerObject);
		}
	}
}
