/*
 * Stand-in for the native navigation engine's NDS conversions, not the engine: NDS units are 2^32
 * per 360 degrees.
 */
package com.ellaza.stubs;

import android.graphics.Point;

import com.ellaza.mapdal.NdsPoint;
import com.ellaza.mapdal.PointD;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NdsPoint.class)
public class ShadowNdsPoint {

	private static final double PER_DEGREE = 4294967296.0 / 360;

	@Implementation
	protected static void nativeFromPoint(NdsPoint point, int x, int y) {
		nativeFromDouble(point, x / 1e5, y / 1e5);
	}

	@Implementation
	protected static Point nativeToPoint(int x, int y) {
		return new Point((int) Math.round(x / PER_DEGREE * 1e5), (int) Math.round(y / PER_DEGREE * 1e5));
	}

	@Implementation
	protected static void nativeFromDouble(NdsPoint point, double x, double y) {
		point.x = (int) Math.round(x * PER_DEGREE);
		point.y = (int) Math.round(y * PER_DEGREE);
	}

	@Implementation
	protected static PointD nativeToDouble(int x, int y) {
		return new PointD(x / PER_DEGREE, y / PER_DEGREE);
	}
}
