package com.ellaza.mapdal;

/**
 * A point in degrees (x longitude, y latitude).
 */
public class PointD {
	/**
	 * Example: longitude 116.4 and latitude 39.9 make new PointD(116.4, 39.9).
	 */
	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
