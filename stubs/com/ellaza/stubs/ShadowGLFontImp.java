/*
 * Stand-in for the native navigation engine's font cache, not the engine: it keeps what GLFontImp
 * measured.
 */
package com.ellaza.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ellaza.mapdal.GLFontImp")
public class ShadowGLFontImp {

	/** ptr, w, h, advanceX, advanceY, bearingX, bearingY */
	public static volatile long[] glyphData;
	/** ptr, x, y, w, h */
	public static volatile long[] fontRect;
	/** ptr, ascent, lineHeight, bitDepth, ellipsisWidth */
	public static volatile long[] fontMetrics;

	@Implementation
	protected static void nativeSetGlyphData(long ptr, int w, int h, int advanceX, int advanceY,
			int bearingX, int bearingY) {
		glyphData = new long[] { ptr, w, h, advanceX, advanceY, bearingX, bearingY };
	}

	@Implementation
	protected static void nativeSetFontRect(long ptr, int x, int y, int w, int h) {
		fontRect = new long[] { ptr, x, y, w, h };
	}

	@Implementation
	protected static void nativeSetFontMetrics(long ptr, int ascent, int lineHeight, int bitDepth,
			int ellipsisWidth) {
		fontMetrics = new long[] { ptr, ascent, lineHeight, bitDepth, ellipsisWidth };
	}
}
