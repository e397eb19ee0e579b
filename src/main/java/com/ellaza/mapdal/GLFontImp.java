/*
 * Draws single glyphs with an Android Paint onto one reusable square ARGB bitmap and passes their
 * measurements to native code through static native setters that take a pointer. init stores a
 * Context for asset access. putSize must run before the other methods, because it creates the
 * bitmap, canvas and paint and computes the metrics that getFontMetrics reports. getGlyphData
 * redraws the bitmap for each glyph, so it holds only the latest one.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

@Internal
final class GLFontImp {

    /**
     * This field is static and shared by all instances. If it is still null when putSize loads the
     * clearview font, the exception that follows falls back to the default typeface.
     */
    private static Context mContext = null;
    private int mSize = 0;
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Paint mPaint = null;
    private int mAscent = 0;
    private int mBitDepth = 0;
    private int mLineHeight = 0;
    private int mEllipsisWidth = 0;
    private native static void nativeSetGlyphData(
            long ptr, int w, int h, int advanceX, int advanceY, int bearingX,
            int bearingY);

    private native static void nativeSetFontRect(
            long ptr, int x, int y, int w, int h);

    private native static void nativeSetFontMetrics(
            long ptr, int ascent, int lineHeight, int bitDepth, int ellipsisWidth);

    public GLFontImp() {

    }

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 指定创建字体的字体大小和字体名字
     *
     * @param size
     *            创建字体的大小
     * @param fontName
     *            创建字体的名称，"clearview"使用资源中的字体，其它使用默认字体
     */
    private void putSize(int size, String fontName) {
        // The bitmap side is size rounded up to a multiple of 4: size 13 gives ((13 + 3) >> 2) <<
        // 2 = 16, while 16 stays 16.
        mSize = size;
        // 宽高向上取整到 4 的倍数
        mBitmap = Bitmap.createBitmap((((mSize + 3) >> 2) << 2),
                (((mSize + 3) >> 2) << 2), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mCanvas.setBitmap(mBitmap);
        mPaint.setTextSize(size);

        if (fontName.equalsIgnoreCase("clearview")) {
            try {
                Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                        "navicore/res/data/MapbarMiniFont.ttf.png");
                if (tf != null) {
                    mPaint.setTypeface(tf);
                } else {
                    mPaint.setTypeface(Typeface.DEFAULT);
                }

            } catch (Exception e) {
                mPaint.setTypeface(Typeface.DEFAULT);
            }
        } else {
            mPaint.setTypeface(Typeface.DEFAULT);
        }
        Paint.FontMetrics metrics = mPaint.getFontMetrics();

        // FontMetrics gives ascent as negative above the baseline, so negating it yields pixels:
        // ascent -12.5 and descent 3.2 give mAscent 12 and mLineHeight (int) 15.7 = 15.
        mAscent = -(int) metrics.ascent;
        mBitDepth = 8;
        mLineHeight = (int) (-metrics.ascent + metrics.descent);
        // The ellipsis width is the advance of a single period character.
        mEllipsisWidth = (int) mPaint.measureText(".");

    }

    /**
     * 得到字体的各个参数
     *
     * @param text
     *            得到字体参数的字体字符串
     */
    private void getGlyphData(long ptr, String text) {
        int advanceX = 0;
        int advanceY = 0;
        int bearingX = 0;
        int bearingY = 0;
        advanceX = (int) mPaint.measureText(text);
        // Sets every pixel to fully transparent (alpha 0) so the previous glyph does not show
        // through this one.
        mBitmap.eraseColor(0x00ffffff);
        Rect rect = new Rect();
        // The bounds cover only the first character of text. A box with zero height, as for a
        // space, is given height mSize so the reported height is never zero.
        mPaint.getTextBounds(text, 0, 1, rect);
        if (rect.height() == 0) {
        	rect.bottom = rect.top + mSize;
        }

        // Offsets the drawing so the glyph's box starts at the bitmap origin. Bounds left 1, top
        // -10, right 8, bottom 2 draw the text at (-1, 10) and give bearingX 1, bearingY 10, w 7
        // and h 12.
        mCanvas.drawText(text, -rect.left, -rect.top, mPaint);
        bearingX = rect.left;
        bearingY = -rect.top;

        int w = rect.width();
        int h = rect.height();
        // advanceY is passed as 0.
        nativeSetGlyphData(ptr, w, h, advanceX, advanceY, bearingX, bearingY);

    }

    /**
     * 得到生成字体的Bitmap
     *
     * @return Bitmap
     */
    private Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * 得到字体的矩形区域
     *
     * @param text
     *            获取字体矩形空间使用的字体字符串
     */
    private void getRect(long ptr, String text) {
        int w = 0;
        // The rectangle sits at origin 0,0, with the measured advance of the whole string as its
        // width and the line height from putSize as its height.
        int h = mLineHeight;
        w = (int) mPaint.measureText(text);
        nativeSetFontRect(ptr, 0, 0, w, h);
    }

    private void getFontMetrics(long ptr) {
        // Reports the values computed by putSize; before putSize runs, they are all 0.
        nativeSetFontMetrics(ptr, mAscent, mLineHeight, mBitDepth,
                mEllipsisWidth);
    }

}
