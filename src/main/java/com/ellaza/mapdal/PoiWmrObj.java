/*
 * Pairs an id with an integer rectangle and a distance value.
 */
package com.ellaza.mapdal;

import android.graphics.Rect;

public class PoiWmrObj {
	/** 数据id。 */
	public int id;
	/** 矩形范围（区域）。 */
	public Rect area;
	public int distance;
	
	/**
	 * No other Java class can call this private constructor; the coordinates reach Rect as left,
	 * top, right, bottom.
	 */
	private PoiWmrObj(int id, int x1, int y1, int x2, int y2, int distance) {
		this.id = id;
		this.area = new Rect(x1, y1, x2, y2);
		this.distance = distance;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PoiWmrObj [id=").append(id).append(", area=")
				.append(area).append(", distance=").append(distance)
				.append("]");
		return builder.toString();
	}
}
