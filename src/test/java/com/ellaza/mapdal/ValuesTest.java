package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Parcel;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

/**
 * Checks the plain value types: NdsPoint conversion, equality and parcel round trip, PoiFavorite's
 * copying and text normalisation, and the two DateTime classes with their validity rules, formats
 * and timestamps.
 */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

	/**
	 * Arguments go hour, minute, second, then year, month, day, each narrowed to short for the
	 * constructor.
	 */
	private static DateTime at(int h, int m, int s, int y, int mo, int d) {
		return new DateTime((short) h, (short) m, (short) s, (short) y, (short) mo, (short) d);
	}

	private static com.ellaza.license.DateTime licenseAt(int h, int m, int s, int y, int mo, int d) {
		return new com.ellaza.license.DateTime((short) h, (short) m, (short) s, (short) y, (short) mo, (short) d);
	}

	@Test
	public void ndsPointsConvertAndTravelInParcels() {
		NdsPoint p = new NdsPoint(new Point(11639751, 3990854));
		// Integer points hold degrees times 100000; NDS x scales longitude so that 360 degrees
		// spans 2^32, which here is 116.39751 × 4294967296 / 360, rounded.
		assertEquals(Math.round(116.39751 * 4294967296.0 / 360), p.x);
		Point back = p.toPoint();
		assertEquals(11639751, back.x);
		assertEquals(3990854, back.y);
		// A point at the very edge of the range survives the round trip, with latitude -90 coming
		// back to within 1e-6.
		NdsPoint d = new NdsPoint(new PointD(180 - 1e-6, -90));
		assertEquals(-90, d.toPointD().y, 1e-6);
		assertEquals(new NdsPoint(11, 12).hashCode(), new NdsPoint(new NdsPoint(11, 12)).hashCode());

		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(p, NdsPoint.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		assertFalse(p.equals(new NdsPoint(p.x, p.y + 1)));
		assertFalse(p.equals(null));
	}

	@Test
	public void poiFavoritesNormaliseTheirText() {
		PoiFavorite blank = new PoiFavorite(null, null);
		assertNull(blank.pos);
		assertEquals("", blank.name);
		Point pos = new Point(1, 2);
		PoiFavorite named = new PoiFavorite(pos, "Park");
		// Changing the caller's Point afterwards does not move the favourite, so the constructor
		// keeps its own copy.
		pos.x = 9;
		assertEquals(1, named.pos.x);
		assertEquals(1, named.displayPos.x);
		// Blank or null name, address and region come out as empty strings; displayPos here comes
		// from the fifth and sixth arguments, giving an x of 5.
		PoiFavorite full = new PoiFavorite(3, 1, 2, 5, 6, " ", null, "110", " ", "bank");
		assertEquals("", full.name);
		assertEquals("", full.address);
		assertEquals("110", full.phoneNumber);
		assertEquals("", full.regionName);
		assertEquals(5, full.displayPos.x);
	}

	@Test
	public void dateTimesInBothPackages() {
		DateTime t = at(8, 5, 9, 2024, 2, 29);
		assertTrue(t.isValid());
		assertEquals("2024/02/29 08:05:09", t.toString());
		// The fields are read as UTC: 2024-02-29 08:05:09 is 1709193909 s, and passing true gives
		// milliseconds.
		assertEquals(1709193909L, t.toTimestamp());
		assertEquals(1709193909000L, t.toTimestamp(true));
		assertFalse(at(0, 0, 0, 2023, 2, 29).isValid());
		// Leap years follow the Gregorian rule, so 1900 fails and 2000 passes; 1969 fails, so
		// dates before 1970 are rejected.
		assertFalse(at(0, 0, 0, 1900, 2, 29).isValid());
		assertTrue(at(0, 0, 0, 2000, 2, 29).isValid());
		assertFalse(at(0, 0, 0, 2024, 13, 1).isValid());
		assertFalse(at(0, 0, 0, 1969, 12, 31).isValid());
		assertFalse(at(24, 0, 0, 2024, 1, 1).isValid());
		assertFalse(at(0, 0, 60, 2024, 1, 1).isValid());

		com.ellaza.license.DateTime l = licenseAt(8, 5, 9, 2024, 2, 29);
		assertTrue(l.isValid());
		// The license DateTime prints its fields without zero padding.
		assertEquals("2024/2/29 8:5:9", l.toString());
		assertEquals(1709193909000L, l.toTimestamp(true));
		assertFalse(licenseAt(0, 0, 0, 2023, 2, 29).isValid());
		assertFalse(licenseAt(0, 0, 0, 2100, 2, 29).isValid());
		assertTrue(licenseAt(0, 0, 0, 2000, 2, 29).isValid());
		assertFalse(licenseAt(0, 0, 0, 2024, 0, 1).isValid());
		assertFalse(licenseAt(0, 60, 0, 2024, 1, 1).isValid());

		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The no-argument constructor takes the current time, so its year must match a GMT
		// calendar set to the shadow clock.
		gmt.setTimeInMillis(ShadowSystem.currentTimeMillis());
		DateTime now = new DateTime();
		assertTrue(now.isValid());
		assertEquals(gmt.get(Calendar.YEAR), now.year);
		assertTrue(new com.ellaza.license.DateTime().isValid());
	}
}
