/*
 * Stand-in for the native navigation engine's utilities, not the engine: plain geometry on points
 * in 1e-5 degrees, and a silent synthesizer.
 */
package com.ellaza.stubs;

import android.graphics.Point;

import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.DistanceStringInfo;
import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.TTSPlayer;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NaviCoreUtil.class)
public class ShadowNaviCoreUtil {

	private static final String[] DIRECTIONS = { "East", "Northeast", "North", "Northwest", "West",
			"Southwest", "South", "Southeast" };
	private static final String[] SHORT_DIRECTIONS = { "E", "NE", "N", "NW", "W", "SW", "S", "SE" };

	public static volatile String spokenText;

	/** Great-circle distance in metres between points in 1e-5 degrees. */
	static int distance(int lon1, int lat1, int lon2, int lat2) {
		double p1 = Math.toRadians(lat1 / 1e5), p2 = Math.toRadians(lat2 / 1e5);
		double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e5);
		double a = Math.pow(Math.sin(dp / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	@Implementation
	protected static int nativeDistance(int lon1, int lat1, int lon2, int lat2) {
		return distance(lon1, lat1, lon2, lat2);
	}

	@Implementation
	protected static Point nativeEncryptPoint(int lon, int lat) {
		return new Point(lon, lat);
	}

	@Implementation
	protected static String nativePoint2KCode(int lon, int lat) {
		return Integer.toString(lon, 36) + "-" + Integer.toString(lat, 36);
	}

	@Implementation
	protected static Point nativeKCode2Point(String kcode) {
		try {
			// A leading "-" is a sign: the separator is the first "-" after it.
			int sep = kcode.indexOf('-', 1);
			return new Point(Integer.parseInt(kcode.substring(0, sep), 36),
					Integer.parseInt(kcode.substring(sep + 1), 36));
		} catch (RuntimeException e) {
			return new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
	}

	/** Local solar time in hours: the GMT time plus longitude / 15. */
	private static double solarHour(int h, int m, int s, int lon) {
		return h + m / 60.0 + s / 3600.0 + lon / 1e5 / 15;
	}

	@Implementation
	protected static boolean nativeIsNight(short hours, short minutes, short seconds, short year,
			short month, short day, int lon, int lat) {
		double hour = ((solarHour(hours, minutes, seconds, lon) % 24) + 24) % 24;
		return hour < 6 || hour >= 18;
	}

	@Implementation
	protected static DateTime[] nativeGetSunriseSunsetTimeOfDay(short hours, short minutes,
			short seconds, short year, short month, short day, int lon, int lat) {
		long offset = Math.round(lon / 1e5 / 15 * 3600 * 1000);
		long midnight = ShadowDateTime.gmt(0, 0, 0, year, month, day).getTimeInMillis() - offset;
		return new DateTime[] { ShadowDateTime.gmt(midnight + 6 * 3600 * 1000L),
				ShadowDateTime.gmt(midnight + 18 * 3600 * 1000L) };
	}

	@Implementation
	protected static int nativeGetBaseDataState() {
		File[] files = new File(ShadowNativeEnv.appPath, "cn").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					return NaviCoreUtil.BaseDataState.inCard;
				}
			}
		}
		return NaviCoreUtil.BaseDataState.none;
	}

	@Implementation
	protected static DistanceStringInfo nativeDistance2String(int distance, int distanceUnit,
			boolean reg) {
		int unit;
		String text;
		if (distanceUnit == NaviCoreUtil.DistanceUnit.english) {
			unit = distance < 1609 ? NaviCoreUtil.GisUnit.ft : NaviCoreUtil.GisUnit.mi;
			text = distance < 1609 ? Math.round(distance / 0.3048) + "ft"
					: String.format(Locale.US, "%.1fmi", distance / 1609.344);
		} else {
			unit = distance < 1000 ? NaviCoreUtil.GisUnit.m : NaviCoreUtil.GisUnit.km;
			text = distance < 1000 ? distance + "m"
					: String.format(Locale.US, "%.1fkm", distance / 1000.0);
		}
		return ReflectionHelpers.callConstructor(DistanceStringInfo.class,
				ClassParameter.from(int.class, unit), ClassParameter.from(String.class, text));
	}

	/** The sector of an angle counted counter-clockwise from east, 0 (east) to 7. */
	private static int sector(double angle) {
		return (int) Math.floorMod(Math.round(angle / 45), 8L);
	}

	@Implementation
	protected static String nativeAngle2DirectionString(int angle) {
		return DIRECTIONS[sector(angle)];
	}

	@Implementation
	protected static String nativeFormatRelativePosition(int lon, int lat, int refLon, int refLat,
			int distanceUnit, boolean abbreviate) {
		double dx = (lon - refLon) * Math.cos(Math.toRadians(refLat / 1e5));
		int s = sector(Math.toDegrees(Math.atan2(lat - refLat, dx)));
		return nativeDistance2String(distance(refLon, refLat, lon, lat), distanceUnit, false).distanceString
				+ " " + (abbreviate ? SHORT_DIRECTIONS[s] : DIRECTIONS[s]);
	}

	/** The synthesizer: 0.1 s of silent 16 kHz 16-bit mono PCM per character. */
	static void speak(String text) {
		spokenText = text;
		ReflectionHelpers.callStaticMethod(TTSPlayer.class, "play",
				ClassParameter.from(byte[].class, new byte[text.length() * 3200]));
	}

	@Implementation
	protected static void nativeSpeak(String text) {
		speak(text);
	}

	@Implementation
	protected static void nativeStopSpeak() {
		ReflectionHelpers.callStaticMethod(TTSPlayer.class, "forceStop");
	}
}
