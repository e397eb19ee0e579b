/*
 * Integer point that can travel through Android Parcels, with conversions to and from
 * android.graphics.Point and the double-precision PointD done in native code, which either writes
 * into the new instance or returns a fresh object, while the int constructors and set methods copy
 * values directly.
 */
package com.ellaza.mapdal;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class NdsPoint implements Parcelable{
	public int x;
	public int y;
	
	private static native void nativeFromPoint(NdsPoint point, int x, int y);
	private static native Point nativeToPoint(int x, int y);
	private static native void nativeFromDouble(NdsPoint point, double x, double y);
	private static native PointD nativeToDouble(int x, int y);
	
	public NdsPoint() {
	}
	
	public NdsPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public NdsPoint(NdsPoint other) {
		this.x = other.x;
		this.y = other.y;
	}

	public NdsPoint(Point p) {
		// The native call writes the converted coordinates into this instance's x and y.
		nativeFromPoint(this, p.x, p.y);
	}

	public NdsPoint(double x, double y) {
		nativeFromDouble(this, x, y);
	}
	
	public NdsPoint(PointD p) {
		nativeFromDouble(this, p.x, p.y);
	}

	public Point toPoint() {
		return nativeToPoint(this.x, this.y);
	}
	
	public PointD toPointD() {
		return nativeToDouble(this.x, this.y);
	}
	
	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(NdsPoint point) {
		x = point.x;
		y = point.y;
	}

	/**
	 * Overload that compares against raw coordinates without building a temporary point.
	 */
	public final boolean equals(int x, int y) {
		return this.x == x && this.y == y;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses getClass, so an instance of a subclass never equals a plain NdsPoint.
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final NdsPoint point = (NdsPoint)o;
		if (this.x != point.x) {
			return false;
		}
		if (this.y != point.y) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Example: (1, 2) gives 33, and so does (0, 33); equals settles such collisions.
		return 31 * this.x + this.y;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("NdsPoint").append("(").append(this.x).append(", ").append(this.y).append(")").toString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes x then y; readFromParcel must read them back in the same order.
		out.writeInt(x);
		out.writeInt(y);
	}
	
	public static final Parcelable.Creator<NdsPoint> CREATOR = new Parcelable.Creator<NdsPoint>() {
		@Override
		public NdsPoint createFromParcel(Parcel source) {
			NdsPoint point = new NdsPoint();
			point.readFromParcel(source);
			return point;
		}

		@Override
		public NdsPoint[] newArray(int size) {
			return new NdsPoint[size];
		}
	};
	
	public void readFromParcel(Parcel source) {
		this.x = source.readInt();
		this.y = source.readInt();
	}
}
