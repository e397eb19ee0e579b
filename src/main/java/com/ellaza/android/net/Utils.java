/*
 * Holds a compile-time DEBUG flag, three int constants and one mutable static long.
 */
package com.ellaza.android.net;

public class Utils {
	public static final boolean DEBUG = false;

	public static final int COMMON_TIME_START = 1000;
	public static final int COMMON_TIME_END = 2000;
	public static final int COMMON = 3000;
	public static long commonTime = 0;

}
