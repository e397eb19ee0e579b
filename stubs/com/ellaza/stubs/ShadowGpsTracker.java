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
	private static final List<Fix> fixes = new ArrayList<Fix>();
	private static Writer log;

	private static final class Fix {
		final long time = System.currentTimeMillis();
		final MapbarGpsInfo info;

		Fix(MapbarGpsInfo info) {
			this.info = info;
		}

		String line() {
			return info.longitude + "," + info.latitude + "," + info.speed + "," + info.valid + "\n";
		}
	}

	/** Keeps a fix and, while logging, writes it to the log. */
	static synchronized void keep(MapbarGpsInfo info) {
		Fix fix = new Fix(info);
		fixes.add(fix);
		if (log != null) {
			try {
				log.write(fix.line());
				log.flush();
			} catch (IOException e) {
			}
		}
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
		return fixes.isEmpty() ? new MapbarGpsInfo() : fixes.get(fixes.size() - 1).info;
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
			for (Fix fix : fixes) {
				if (fix.time >= since) {
					out.write(fix.line());
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
