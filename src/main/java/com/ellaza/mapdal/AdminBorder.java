/*
 * Holds one border record: an id, an edge count, a point count per edge and the points themselves.
 */
package com.ellaza.mapdal;

import android.graphics.Point;

import java.util.Arrays;

public final class AdminBorder {

	public int id;

	public int edgeNum;

	public int[] edgePointNum;

	public Point[] points;

	@Internal
	private AdminBorder(int id, int edgeNum, int[] edgePointNum, int[] points) {
		this.id = id;
		this.edgeNum = edgeNum;
		this.edgePointNum = edgePointNum;
		// The flat array alternates x and y values, so {10, 20, 30, 40} becomes the points (10,20)
		// and (30,40).
		this.points = new Point[points.length / 2];
		for (int i = 0; i < points.length; i += 2) {
			this.points[i / 2] = new Point(points[i], points[i + 1]);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdminBorder [id=").append(id).append(", edgeNum=").append(edgeNum).append(", edgePointNum=").append(Arrays.toString(edgePointNum)).append("]");
		return builder.toString();
	}

}
