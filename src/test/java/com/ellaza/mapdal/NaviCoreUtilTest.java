/*
 * Checks NaviCoreUtil's geometry and text helpers: distances, kcodes and invalid points, day and
 * night by local solar time, distance and direction text, angle conversion, packet paths, the base
 * data state read from the root, and the auth functions, which are not supported.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaviCoreUtilTest {

	@After
	public void tearDown() {
		TestEnv.cleanup();
	}

	/**
	 * Builds a GMT time with the arguments in the order hour, minute, second, year, month, day, as
	 * the sunrise results below bear out.
	 */
	private static DateTime gmt(int h, int m) {
		return new DateTime((short) h, (short) m, (short) 0, (short) 2024, (short) 6, (short) 1);
	}

	@Test
	public void distancesPointsAndKCodes() {
		// Coordinates are in 1e-5 degree units, so 100000 units along the equator is one degree,
		// 111195 m, which is 2πR/360 for an Earth radius of 6371 km.
		assertEquals(111195, NaviCoreUtil.distance(new Point(0, 0), new Point(100000, 0)));
		assertEquals(new Point(11639751, 3990854), NaviCoreUtil.encryptPoint(new Point(11639751, 3990854)));
		Point p = new Point(11639751, -3990854);
		// A kcode round-trips back to the same point, including a negative latitude; empty or
		// malformed text gives null.
		String kcode = NaviCoreUtil.point2KCode(p);
		assertEquals(p, NaviCoreUtil.kcode2Point(kcode));
		assertNull(NaviCoreUtil.kcode2Point(""));
		assertNull(NaviCoreUtil.kcode2Point("not-a-kcode!"));
		Point invalid = new Point(1, 2);
		// invalidatePoint changes the given point in place so that isInvalidPoint reports it.
		NaviCoreUtil.invalidatePoint(invalid);
		assertTrue(NaviCoreUtil.isInvalidPoint(invalid));
		assertFalse(NaviCoreUtil.isInvalidPoint(p));
		assertEquals(119.30464f, NaviCoreUtil.len2NdsLen(1), 1e-4);
		assertEquals(1f, NaviCoreUtil.ndsLen2Len(NaviCoreUtil.len2NdsLen(1)), 1e-6);
	}

	@Test
	public void dayNightAndSunriseBySolarTime() {
		Point beijing = new Point(11640000, 3990000);
		// A null time or position always counts as day, and gives no sunrise or sunset.
		assertFalse(NaviCoreUtil.isNight(null, beijing));
		assertFalse(NaviCoreUtil.isNight(gmt(0, 0), null));
		assertNull(NaviCoreUtil.getSunriseSunsetTimeOfDay(null, beijing));
		// 116.4 E is 7 h 45.6 min ahead of GMT.
		assertFalse(NaviCoreUtil.isNight(gmt(3, 0), beijing));
		assertTrue(NaviCoreUtil.isNight(gmt(11, 0), beijing));
		assertTrue(NaviCoreUtil.isNight(gmt(22, 0), beijing));
		// Sunrise and sunset fall at 6:00 and 18:00 solar time: 22:14:24 GMT on the previous day
		// plus 7:45:36 is 6:00, and 10:14:24 GMT is 18:00.
		DateTime[] sun = NaviCoreUtil.getSunriseSunsetTimeOfDay(gmt(12, 0), beijing);
		assertEquals("2024/05/31 22:14:24", sun[0].toString());
		assertEquals("2024/06/01 10:14:24", sun[1].toString());
	}

	@Test
	public void textForDistancesAndDirections() {
		// Under 1000 m the text is in metres (unit 1); from 1000 m it is in km with one decimal
		// (unit 2). In english units 1000 m is 3281 ft (unit 4) and 1609 m is 1.0 mi (unit 3).
		assertEquals("unit 1 999m", text(999, NaviCoreUtil.DistanceUnit.normal));
		assertEquals("unit 2 1.5km", text(1500, NaviCoreUtil.DistanceUnit.normal));
		assertEquals("unit 4 3281ft", text(1000, NaviCoreUtil.DistanceUnit.english));
		assertEquals("unit 3 1.0mi", text(1609, NaviCoreUtil.DistanceUnit.english));
		// Angles run counterclockwise from east in 45-degree sectors centred on each direction: 22
		// is still East, -90 is taken as 270 and gives South, and 300 falls in Southeast.
		assertEquals("East", NaviCoreUtil.angle2DirectionString(22));
		assertEquals("North", NaviCoreUtil.angle2DirectionString(90));
		assertEquals("Northwest", NaviCoreUtil.angle2DirectionString(135));
		assertEquals("South", NaviCoreUtil.angle2DirectionString(-90));
		assertEquals("Southeast", NaviCoreUtil.angle2DirectionString(300));
		Point ref = new Point(11640000, 3990000);
		Point point = new Point(11650000, 4000000);
		String distance = NaviCoreUtil.distance2String(NaviCoreUtil.distance(ref, point),
				NaviCoreUtil.DistanceUnit.normal, false).distanceString;
		// The first point is placed relative to the second, and the last flag picks the short
		// form, NE, over the full word, Southwest.
		assertEquals(distance + " NE", NaviCoreUtil.formatRelativePosition(point, ref, NaviCoreUtil.DistanceUnit.normal, true));
		assertEquals(distance + " Southwest", NaviCoreUtil.formatRelativePosition(ref, point, NaviCoreUtil.DistanceUnit.normal, false));
	}

	@Test
	public void anglesPathsDataStateAndUnsupportedAuth() throws Exception {
		// Car angles become map angles by adding 270 modulo 360: 0 gives 270, 90 gives 0, 200
		// gives 110; JUST_ANY_ANGLE passes through unchanged.
		assertEquals(270, NaviCoreUtil.car2Map((short) 0));
		assertEquals(0, NaviCoreUtil.car2Map((short) 90));
		assertEquals(110, NaviCoreUtil.car2Map((short) 200));
		assertEquals(NaviCoreUtil.JUST_ANY_ANGLE, NaviCoreUtil.car2Map((short) NaviCoreUtil.JUST_ANY_ANGLE));
		assertEquals(":map3d", NaviCoreUtil.buildPathInPacket(null));
		assertEquals(":map3d", NaviCoreUtil.buildPathInPacket("./a"));
		// Paths are placed under :map3d and a leading slash is not doubled.
		assertEquals(":map3d/a/b", NaviCoreUtil.buildPathInPacket("a/b"));
		assertEquals(":map3d/a", NaviCoreUtil.buildPathInPacket("/a"));

		File root = TestEnv.init();
		// The base data state is none until cn/base.dat exists under the root, and then inCard.
		assertEquals(NaviCoreUtil.BaseDataState.none, NaviCoreUtil.getBaseDataState());
		new File(root, "cn/base.dat").createNewFile();
		assertEquals(NaviCoreUtil.BaseDataState.inCard, NaviCoreUtil.getBaseDataState());

		try {
			NaviCoreUtil.authBase64decode("AA==");
			fail("not supported");
		} catch (RuntimeException e) {
			assertEquals("Function is not supported!", e.getMessage());
		}
		try {
			NaviCoreUtil.authDecryptFromFile("/x");
			fail("not supported");
		} catch (RuntimeException e) {
			assertEquals("Function is not supported!", e.getMessage());
		}
	}

	/**
	 * Joins the unit code and the text so that both can be checked in one assertion.
	 */
	private static String text(int d, int unit) {
		DistanceStringInfo info = NaviCoreUtil.distance2String(d, unit, false);
		return "unit " + info.unit + " " + info.distanceString;
	}
}
