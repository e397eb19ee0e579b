/*
 * Drives GLFontImp's engine-facing methods by reflection. It checks the arrays that
 * ShadowGLFontImp records from their callbacks against a Paint set up the same way, at size 21
 * with the default typeface.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.ellaza.stubs.ShadowGLFontImp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GLFontImpTest {

	@After
	public void tearDown() {
		TestEnv.cleanup();
	}

	@Test
	public void theEngineGetsGlyphsRectsAndMetrics() {
		TestEnv.init();
		GLFontImp font = new GLFontImp();
		// The engine asks for the packed "clearview" font, which is not here: the default is used.
		ReflectionHelpers.callInstanceMethod(font, "putSize", ClassParameter.from(int.class, 21),
				ClassParameter.from(String.class, "clearview"));
		// A size of 21 gives a bitmap 24 pixels wide.
		assertEquals(24, ((android.graphics.Bitmap) ReflectionHelpers.callInstanceMethod(font, "getBitmap")).getWidth());
		Paint paint = new Paint();
		paint.setTextSize(21);
		paint.setTypeface(Typeface.DEFAULT);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Ascent is negative, so negating it and adding the descent gives the line height. This
		// sum and the ascent below are truncated separately: an ascent of -19.6 and a descent of
		// 5.1 give 24 and 19.
		int lineHeight = (int) (-metrics.ascent + metrics.descent);

		ReflectionHelpers.callInstanceMethod(font, "getFontMetrics", ClassParameter.from(long.class, 1L));
		// The first element echoes the handle passed in, here 1; the rect and glyph calls below
		// echo 2 and 3 the same way.
		assertEquals("[1, " + (-(int) metrics.ascent) + ", " + lineHeight + ", 8, " + (int) paint.measureText(".") + "]",
				java.util.Arrays.toString(ShadowGLFontImp.fontMetrics));
		ReflectionHelpers.callInstanceMethod(font, "getRect", ClassParameter.from(long.class, 2L),
				ClassParameter.from(String.class, "Map"));
		assertEquals("[2, 0, 0, " + (int) paint.measureText("Map") + ", " + lineHeight + "]",
				java.util.Arrays.toString(ShadowGLFontImp.fontRect));
		ReflectionHelpers.callInstanceMethod(font, "getGlyphData", ClassParameter.from(long.class, 3L),
				ClassParameter.from(String.class, "M"));
		long[] glyph = ShadowGLFontImp.glyphData;
		assertEquals(3, glyph[0]);
		assertEquals((int) paint.measureText("M"), glyph[3]);
		assertTrue(glyph[2] > 0);
	}
}
