/*
 * Stand-in for the licence library's time conversion, not the licence library.
 */
package com.ellaza.stubs;

import com.ellaza.license.DateTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DateTime.class)
public class ShadowLicenseDateTime {

	@Implementation
	protected static long nativeToTimestamp(short hour, short minute, short second, short year,
			short month, short day) {
		return ShadowDateTime.gmt(hour, minute, second, year, month, day).getTimeInMillis() / 1000;
	}
}
