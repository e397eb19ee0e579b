/*
 * Stand-in for the native navigation engine's download callback, not the engine: it keeps the last
 * answer and accepts a 200 answer with a body.
 */
package com.ellaza.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ellaza.mapdal.WGet")
public class ShadowWGet {

	public static volatile int result = -1;
	public static volatile int responseCode;
	public static volatile long userData;
	public static volatile String url;
	public static volatile byte[] body;
	/** How many answers reached the engine. */
	public static volatile int answers;

	@Implementation
	protected static synchronized boolean nativeCallback(int res, int code, long data, String u,
			byte[] content, long callback, long callback3) {
		result = res;
		responseCode = code;
		userData = data;
		url = u;
		body = content;
		answers++;
		return res == 0 && code == 200 && content != null && content.length > 0;
	}
}
