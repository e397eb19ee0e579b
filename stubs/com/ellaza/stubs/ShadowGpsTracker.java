/*
 * Stand-in for the native navigation engine's GPS tracker, not the engine: the fixes that reached
 * it, its listener and its GPS log.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.GpsTracker;
import com.ellaza.mapdal.MapbarGpsInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GpsTracker.class)
public class ShadowGpsTracker {

	public static volatile GpsTracker.GPSEventHandler handler;
	public static volatile Object handlerObject;
	/** The fixes that reached the engine, with the time each came. */
	private static final List<long[]> fixes = new ArrayList<long[]>();
	private static Writer log;

	/** Keeps a fix and, while logging, writes it to the log. */
	static synchronized void keep(MapbarGpsInfo info) {
		fixes.add(new long[] { System.currentTimeMillis(), info.valid ? 1 : 0, info.longitude,
				info.latitude, info.altitude, info.hop, info.ori, info.speed });
		if (log != null) {
			try {
				log.write(line(info.longitude, info.latitude, info.speed, info.valid));
				log.flush();
			} catch (IOException e) {
			}
		}
	}

	private static String line(long lon, long lat, long speed, boolean valid) {
		return lon + "," + lat + "," + speed + "," + valid + "\n";
	}

	@Implementation
	protected static void nativeInit(boolean useGpsLog) {
		nativeCleanup();
	}

	@Implementation
	protected static synchronized void nativeCleanup() {
		nativeStopLogging();
		nativeUnregisterGpsTrackerListener();
		fixes.clear();
	}

	@Implementation
	protected static void nativeRegisterGpsTrackerListener(GpsTracker.GPSEventHandler h, Object obj) {
		handlerObject = obj;
		handler = h;
	}

	@Implementation
	protected static void nativeUnregisterGpsTrackerListener() {
		handler = null;
		handlerObject = null;
	}

	@Implementation
	protected static synchronized MapbarGpsInfo nativeGetGpsInfo() {
		MapbarGpsInfo info = new MapbarGpsInfo();
		if (!fixes.isEmpty()) {
			long[] f = fixes.get(fixes.size() - 1);
			info.valid = f[1] == 1;
			info.longitude = (int) f[2];
			info.latitude = (int) f[3];
			info.altitude = (int) f[4];
			info.hop = (int) f[5];
			info.ori = (int) f[6];
			info.speed = (int) f[7];
		}
		return info;
	}

	@Implementation
	protected static synchronized boolean nativeStartLogging(String filePath) {
		nativeStopLogging();
		try {
			log = new FileWriter(filePath, true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static synchronized boolean nativeStopLogging() {
		if (log == null) {
			return false;
		}
		try {
			log.close();
		} catch (IOException e) {
		}
		log = null;
		return true;
	}

	@Implementation
	protected static synchronized boolean nativeSaveLogOfTheLastFewSeconds(int secondsBeforeNow,
			String filePath) {
		long since = System.currentTimeMillis() - secondsBeforeNow * 1000L;
		try (Writer out = new FileWriter(filePath)) {
			for (long[] f : fixes) {
				if (f[0] >= since) {
					out.write(line(f[2], f[3], f[7], f[1] == 1));
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
