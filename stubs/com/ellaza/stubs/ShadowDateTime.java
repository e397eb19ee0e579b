/*
 * Stand-in for the native navigation engine's time conversion, not the engine.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.DateTime;

import java.util.Calendar;
import java.util.TimeZone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DateTime.class)
public class ShadowDateTime {

	@Implementation
	protected static long nativeToTimestamp(short h, short m, short s, short y, short M, short d) {
		return gmt(h, m, s, y, M, d).getTimeInMillis() / 1000;
	}

	/** A GMT calendar set to the given fields (month 1-based). */
	static Calendar gmt(int h, int m, int s, int y, int M, int d) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(y, M - 1, d, h, m, s);
		return c;
	}

	/** The GMT DateTime of a time in ms. */
	static DateTime gmt(long millis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(millis);
		return new DateTime((short) c.get(Calendar.HOUR_OF_DAY), (short) c.get(Calendar.MINUTE),
				(short) c.get(Calendar.SECOND), (short) c.get(Calendar.YEAR),
				(short) (c.get(Calendar.MONTH) + 1), (short) c.get(Calendar.DAY_OF_MONTH));
	}
}
