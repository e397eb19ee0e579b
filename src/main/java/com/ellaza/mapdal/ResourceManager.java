/*
 * Loads layouts, drawables, strings, colors, animations and interpolators from either the app's
 * own resources or an external resource package. switchToResources takes the package path and
 * builds a separate AssetManager, Resources and Theme for it. All state is static and shared: init
 * must run first, and before it the plain getters return null, 0xFFFFFFFF or -1. init also caches
 * reflective handles to the private theme and resources fields of ContextThemeWrapper and
 * ContextImpl. Inflating a package layout swaps those fields on the target context for the
 * duration, so nested lookups resolve against the package, then puts the saved originals back.
 */
package com.ellaza.mapdal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceManager {
	private static final String TAG = "[ResourceManager]";
	/**
	 * Holds the application context, not the one passed to init; it is the fallback source
	 * whenever custom resources are off.
	 */
	private static Context mContext = null;
	/**
	 * Stays true until switchToResources gets an existing path other than "default". It also
	 * decides whether getCustomAssets builds a new AssetManager or returns the app's.
	 */
	private static boolean mUseDefault = true;
	private static Resources mCustomResources = null;
	private static AssetManager mCustomAssets = null;
	private static Resources.Theme mCustomTheme = null;
	/**
	 * Path handed to addAssetPath, so it must be set before getCustomAssets runs.
	 */
	private static String mResourcesJarPath = null;

	private static boolean mInited = false;

	/**
	 * A single saved pair of originals, filled by switchToCustomResources and cleared by
	 * restoreDefaultResources. A second switch before a restore overwrites it with whatever is
	 * installed at that moment.
	 */
	private static Resources mDefaultResources = null;
	private static Resources.Theme mDefaultTheme = null;

	/**
	 * Each handle stays null if its lookup in init failed; the switch methods then return false,
	 * because Field.get on null throws inside their try.
	 */
	private static Field mActivityThemeField = null;
	private static Field mContextThemeField = null;
	private static Field mContextResourcesField = null;

	/**
	 * Set while a package layout is being inflated, so a nested inflate call made during it takes
	 * the plain path instead of swapping and restoring the fields again.
	 */
	private static boolean mInflating = false;

	private ResourceManager() {
	}

	/**
	 * The lookups run only on the first call after startup or after cleanup, and every failure is
	 * silent. The ContextThemeWrapper lookup and the ContextImpl lookups sit in separate tries, so
	 * one failing leaves the other usable. Within ContextImpl, a missing mTheme also skips
	 * mResources.
	 */
	public static void init(Context context) {
		NativeEnv.enforceMainThread();

		if (!mInited) {
			mContext = context.getApplicationContext();

			try {
				Class<?> cls = Class.forName("android.view.ContextThemeWrapper");
				mActivityThemeField = cls.getDeclaredField("mTheme");
				mActivityThemeField.setAccessible(true);
			} catch (Throwable ex) {
			}

			try {
				Class<?> cls = Class.forName("android.app.ContextImpl");
				mContextThemeField = cls.getDeclaredField("mTheme");
				mContextThemeField.setAccessible(true);
				mContextResourcesField = cls.getDeclaredField("mResources");
				mContextResourcesField.setAccessible(true);
			} catch (Throwable ex) {
			}

			mInited = true;
		}
	}

	/**
	 * Resets the package state and the context but keeps the reflective handles and any saved
	 * originals; a later init looks the handles up again.
	 */
	public static void cleanup() {
		NativeEnv.enforceMainThread();

		if (mInited) {
			mInited = false;
			mUseDefault = true;
			mCustomResources = null;
			mCustomAssets = null;
			mCustomTheme = null;
			mResourcesJarPath = null;
			mContext = null;
		}
	}

	/**
	 * A null path throws NullPointerException from the File constructor. The method returns true
	 * whenever init has run, even when it fell back to default because the file is missing; it
	 * returns false only before init.
	 */
	public static boolean switchToResources(String resPath) {
		if (mInited) {
			File file = new File(resPath);
			if (resPath.equalsIgnoreCase("default") || !file.exists()) {
				mUseDefault = true;
				mCustomResources = null;
				mCustomAssets = null;
				mCustomTheme = null;
				mResourcesJarPath = null;
			} else {
				// Order matters here. mUseDefault must be false before getCustomAssets, or it
				// returns the app's assets. The path must be set before that call, and the
				// Resources and Theme are then built from those assets in turn.
				mUseDefault = false;
				mDefaultResources = null; // 如果之前 执行过switchToCustomResources
				mResourcesJarPath = resPath;
				mCustomAssets = getCustomAssets();
				mCustomResources = getCustomResources();
				mCustomTheme = getCustomTheme();
			}

			return true;
		}

		return false;
	}

	/**
	 * Resources are swapped on the activity's base context and the theme on the activity itself,
	 * because the resources field belongs to ContextImpl and the theme field to
	 * ContextThemeWrapper. Returns false before init or when any reflective access throws, for
	 * example when the base context is not a ContextImpl.
	 */
	public static boolean switchToCustomResources(Activity activity) {

		if (mInited) {
			try {
				Context baseContext = activity.getBaseContext();

				// 保存原样式
				mDefaultResources = (Resources) mContextResourcesField.get(baseContext);
				mDefaultTheme = (Resources.Theme) mActivityThemeField.get(activity);

				// 应用新样式
				mContextResourcesField.set(baseContext, mCustomResources);
				mActivityThemeField.set(activity, mCustomTheme);

				return true;
			} catch (Throwable t) {
			}
		}

		return false;
	}

	/**
	 * The saved originals are always cleared, even when putting them back fails. Returns true when
	 * the restore worked.
	 */
	public static boolean restoreDefaultResources(Activity activity) {
		if (mInited) {
			// With nothing saved, for example after a failed switch, this returns false and
			// changes nothing.
			if (null == mDefaultResources) {
				return false;
			}
			try {
				Context baseContext = activity.getBaseContext();
				// 应用原样式
				mContextResourcesField.set(baseContext, mDefaultResources);
				mActivityThemeField.set(activity, mDefaultTheme);
				return true;
			} catch (Throwable t) {
				return false;
			} finally {
				mDefaultResources = null;
			}
		}

		return false;
	}

	/**
	 * Same swap as the Activity overload, but both fields are read and written on the given object
	 * itself, so this succeeds only when that object is a ContextImpl.
	 */
	public static boolean switchToCustomResources(Context context) {

		if (mInited) {
			try {
				// 保存原样式
				mDefaultResources = (Resources) mContextResourcesField.get(context);
				mDefaultTheme = (Resources.Theme) mContextThemeField.get(context);

				// 应用新样式
				mContextResourcesField.set(context, mCustomResources);
				mContextThemeField.set(context, mCustomTheme);

				return true;
			} catch (Throwable t) {
			}
		}

		return false;
	}

	/**
	 * Mirrors the Activity restore: no change when nothing is saved, and the saved resources are
	 * cleared in finally whether or not putting them back worked.
	 */
	public static boolean restoreDefaultResources(Context context) {
		if (mInited) {
			if (null == mDefaultResources) {
				return false;
			}
			try {
				// 应用原样式
				mContextResourcesField.set(context, mDefaultResources);
				mContextThemeField.set(context, mDefaultTheme);
				return true;
			} catch (Throwable t) {
				return false;
			} finally {
				mDefaultResources = null;
			}
		}

		return false;
	}

	/**
	 * Package resources are used only when a package is active and its Resources was built;
	 * otherwise the application context's resources are used. getDrawable, getString and getColor
	 * make the same choice.
	 */
	public static Resources getResources() {
		if (mInited) {
			if (!mUseDefault && null != mCustomResources) {
				return mCustomResources;
			} else {
				return mContext.getResources();
			}
		}

		return null;
	}

	public static Drawable getDrawable(int resid) {
		if (mInited) {
			if (!mUseDefault && null != mCustomResources) {
				return mCustomResources.getDrawable(resid);
			} else {
				return mContext.getResources().getDrawable(resid);
			}
		}

		return null;
	}

	public static String getString(int resid) {
		if (mInited) {
			if (!mUseDefault && null != mCustomResources) {
				return mCustomResources.getString(resid);
			} else {
				return mContext.getString(resid);
			}
		}

		return null;
	}

	public static int getColor(int resid) {
		if (mInited) {
			if (!mUseDefault && null != mCustomResources) {
				return mCustomResources.getColor(resid);
			} else {
				return mContext.getResources().getColor(resid);
			}
		}

		// Before init the color is 0xFFFFFFFF, which is opaque white as an ARGB int.
		return 0xFFFFFFFF;
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackgroud(View view, int resid) {
		// Before init getDrawable returns null, which clears the background.
		view.setBackgroundDrawable(getDrawable(resid));
	}

	public static View inflate(Activity activity, int resid, ViewGroup root) {
		View view = null;

		// Default mode inflates the app's layout through the application context's resources,
		// using the activity's inflater. In package mode the XML comes from the package, and the
		// activity's base resources and theme are swapped for the duration, so references inside
		// the layout resolve against the package.
		if (mUseDefault) {
			view = LayoutInflater.from(activity).inflate(mContext.getResources().getXml(resid), root);
		} else {
			if (mInflating) {
				// 注意：当在扩展包 layout.xml中使用 <layout>标签时，这里会发生递归，需要忽略掉第二次Inflate！
				view = LayoutInflater.from(activity).inflate(activity.getResources().getXml(resid), root);
			} else {
				// The parser is taken before the swap, so a missing id throws
				// Resources.NotFoundException to the caller before any field is changed.
				XmlResourceParser parser = mCustomResources.getXml(resid);

				// Stays false when the swap fails, so the finally block restores only what this
				// call saved; inflation still runs, just without the swap.
				boolean needsRollBack = false;
				try {
					needsRollBack = switchToCustomResources(activity);
					mInflating = true;
					// If inflate throws, null is returned; the flag and the resources are still
					// put back below.
					view = LayoutInflater.from(activity).inflate(parser, root);
				} catch (Throwable t) {
				} finally {
					mInflating = false;
					if (needsRollBack) {
						restoreDefaultResources(activity);
					}
					if (null != parser) {
						parser.close();
					}
				}
			}
		}

		return view;
	}

	public static View inflate(Context context, int resid, ViewGroup root) {
		View view = null;
		// Activities go through the Activity overload so that ContextThemeWrapper's theme field is
		// used. Any other context is swapped through the ContextImpl fields; when it is not a
		// ContextImpl, the package layout is still inflated, but without the swap.
		if (context instanceof Activity) {
			view = inflate((Activity) context, resid, root);
		} else {
			if (mUseDefault) {
				view = LayoutInflater.from(context).inflate(mContext.getResources().getXml(resid), root);
			} else {
				if (mInflating) {
					// 注意：当在扩展包 layout.xml中使用 <layout>标签时，这里会发生递归，需要忽略掉第二次Inflate！
					view = LayoutInflater.from(context).inflate(context.getResources().getXml(resid), root);
				} else {
					XmlResourceParser parser = mCustomResources.getXml(resid);

					boolean needsRollBack = false;
					try {
						needsRollBack = switchToCustomResources(context);
						mInflating = true;
						// If inflate throws, the error is dropped and null is returned after the
						// same clean-up as in the Activity overload.
						view = LayoutInflater.from(context).inflate(parser, root);
					} catch (Throwable t) {
					} finally {
						mInflating = false;
						if (needsRollBack) {
							restoreDefaultResources(context);
						}
						if (null != parser) {
							parser.close();
						}
					}
				}
			}
		}

		return view;
	}

	/**
	 * Parses from whichever resources getResources picks, so init must have run. Parser and IO
	 * errors become Resources.NotFoundException carrying the cause, while the RuntimeException for
	 * an unknown tag passes through unwrapped. The parser is closed in every case.
	 */
	public static Animation loadAnimation(Context context, int id) throws Resources.NotFoundException {
		XmlResourceParser parser = null;
		Animation animation = null;

		try {
			parser = getResources().getAnimation(id);
			animation = createAnimation(context, parser);
		} catch (XmlPullParserException ex) {
			Resources.NotFoundException rnf = new Resources.NotFoundException("Can't found animation resource ID #0x" + Integer.toHexString(id));
			rnf.initCause(ex);
			throw rnf;
		} catch (IOException ex) {
			Resources.NotFoundException rnf = new Resources.NotFoundException("Can't found animation resource ID #0x" + Integer.toHexString(id));
			rnf.initCause(ex);
			throw rnf;
		} finally {
			if (null != parser) {
				parser.close();
			}
		}

		return animation;
	}

	/**
	 * Same loading, error wrapping and parser closing as loadAnimation, but produces a layout
	 * animation controller.
	 */
	public static LayoutAnimationController loadLayoutAnimation(Context context, int id) throws Resources.NotFoundException {
		XmlResourceParser parser = null;
		LayoutAnimationController controller = null;

		try {
			parser = getResources().getAnimation(id);
			controller = createLayoutAnimation(context, parser);
		} catch (XmlPullParserException ex) {
			Resources.NotFoundException rnf = new Resources.NotFoundException("Can't found animation resource ID #0x" + Integer.toHexString(id));
			rnf.initCause(ex);
			throw rnf;
		} catch (IOException ex) {
			Resources.NotFoundException rnf = new Resources.NotFoundException("Can't found animation resource ID #0x" + Integer.toHexString(id));
			rnf.initCause(ex);
			throw rnf;
		} finally {
			if (null != parser) {
				parser.close();
			}
		}

		return controller;
	}

	/**
	 * Every exception, including an unknown tag or a missing id, is swallowed and the result is
	 * null.
	 */
	public static Interpolator loadInterpolator(Context context, int id) throws Resources.NotFoundException {
		XmlResourceParser parser = null;
		try {
			parser = getResources().getAnimation(id);
			return createInterpolator(context, parser);
		} catch (Exception ex) {
		} finally {
			if (parser != null)
				parser.close();
		}
		return null;
	}

	/**
	 * Reads the flag without checking mInited, so it is true again after cleanup.
	 */
	public static boolean isUsingDefault() {
		return mUseDefault;
	}

	/**
	 * Resolves a dotted name by reflection. For "com.android.internal.R.style.Theme": the text up
	 * to ".R" gives "com.android.internal.R", the last segment "Theme" is the field, and the one
	 * before it, "style", is the nested class. The value is therefore read from static field Theme
	 * of com.android.internal.R$style. Returns -1 before init or when any step fails, including a
	 * name without ".R.".
	 */
	public static int getInnerRIdValue(String field) {
		if (mInited) {
			try {
				String rPath = field.substring(0, field.indexOf(".R.") + 2);
				int dotPos = field.lastIndexOf(".");
				String rFieldName = field.substring(dotPos + 1, field.length());
				String path = field.substring(0, dotPos);
				String rName = path.substring(path.lastIndexOf(".") + 1, path.length());
				return Class.forName(rPath + "$" + rName).getDeclaredField(rFieldName).getInt(null);
			} catch (Throwable ex) {
				// Ignore all
			}
		}

		return -1;
	}

	/**
	 * Replaces the theme on the dialog's own context through private fields of Dialog and
	 * ContextThemeWrapper. Returns false if either lookup fails or the dialog's context is not a
	 * ContextThemeWrapper.
	 */
	public static boolean dialogApplyTheme(Dialog dialog, Resources.Theme theme) {
		try {
			Class<?> cls = Class.forName("android.app.Dialog");
			Field field = cls.getDeclaredField("mContext");
			field.setAccessible(true);
			ContextThemeWrapper context = (ContextThemeWrapper) field.get(dialog);

			cls = Class.forName("android.view.ContextThemeWrapper");
			field = cls.getDeclaredField("mTheme");
			field.setAccessible(true);
			field.set(context, theme);

			return true;
		} catch (Throwable ex) {

		}

		return false;
	}

	/**
	 * Pairs the current package assets with DisplayMetrics from setToDefaults rather than the
	 * device's, plus the application's current configuration.
	 */
	private static Resources getCustomResources() {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setToDefaults();
		Configuration configuration = mContext.getResources().getConfiguration();
		return new Resources(mCustomAssets, metrics, configuration);
	}

	/**
	 * In default mode this returns the app's own assets. Otherwise it creates an empty
	 * AssetManager reflectively and adds the package path; the result is null if construction
	 * fails, and a manager without the package if only addAssetPath fails.
	 */
	private static AssetManager getCustomAssets() {
		AssetManager assets = null;

		if (mUseDefault) {
			assets = mContext.getAssets();
		} else {
			try {
				Class<?> cls = Class.forName("android.content.res.AssetManager");
				assets = (AssetManager) cls.getConstructor().newInstance();
				Method method = cls.getDeclaredMethod("addAssetPath", String.class);
				method.invoke(assets, mResourcesJarPath);
			} catch (Throwable ex) {
			}
		}

		return assets;
	}

	// 创建
	private static Resources.Theme getCustomTheme() {
		// Builds the assets and resources first if they are missing, then layers the application's
		// manifest theme onto a fresh theme from the package resources.
		Resources.Theme theme = null;

		if (null == mCustomAssets) {
			mCustomAssets = getCustomAssets();
		}

		if (null == mCustomResources) {
			mCustomResources = getCustomResources();
		}

		theme = mCustomResources.newTheme();

		int styleId = mContext.getApplicationInfo().theme;
		// A value of 0 means the manifest sets no application theme, so the platform base theme
		// for the running API level is used: Theme up to API 10, Theme_Holo up to 13, and
		// Theme_DeviceDefault after that. For example, on API 12 the id comes from
		// com.android.internal.R$style.Theme_Holo.
		if (styleId <= 0) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				styleId = getInnerRIdValue("com.android.internal.R.style.Theme");
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				styleId = getInnerRIdValue("com.android.internal.R.style.Theme_Holo");
			} else {
				styleId = getInnerRIdValue("com.android.internal.R.style.Theme_DeviceDefault");
			}
		}

		theme.applyStyle(styleId, true);

		return theme;
	}

	private static Animation createAnimation(Context context, XmlPullParser parser, AnimationSet parent, AttributeSet attrs) throws XmlPullParserException, IOException {
		Animation animation = null;

		// Reads tags until the END_TAG at the starting depth, or the end of the document. attrs
		// wraps this same parser, so each constructor reads the attributes of the tag just
		// reached. For <set><alpha/><scale/></set>, the outer loop starts at depth 0 and meets set
		// at depth 1. The nested call starts at depth 1, adds alpha and scale, whose ends sit at
		// depth 2, and stops at </set>. The outer loop then hits END_DOCUMENT and returns the set.
		// With several top-level tags, only the last is returned.
		int depth = parser.getDepth();
		int type;
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();

				if (name.equals("set")) {
					animation = new AnimationSet(context, attrs);
					createAnimation(context, parser, (AnimationSet) animation, attrs);
				} else if (name.equals("alpha")) {
					animation = new AlphaAnimation(context, attrs);
				} else if (name.equals("scale")) {
					animation = new ScaleAnimation(context, attrs);
				} else if (name.equals("rotate")) {
					animation = new RotateAnimation(context, attrs);
				} else if (name.equals("translate")) {
					animation = new TranslateAnimation(context, attrs);
				} else {
					throw new RuntimeException("Unknow animation name: " + name);
				}

				// parent is non-null only inside a set, so top-level animations are not added
				// anywhere.
				if (null != parent) {
					parent.addAnimation(animation);
				}
			}
		}

		return animation;
	}

	private static Animation createAnimation(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
		return createAnimation(context, parser, null, Xml.asAttributeSet(parser));
	}

	/**
	 * Builds the controller of a <layoutAnimation> or <gridLayoutAnimation> from its attributes;
	 * throws on an unknown tag.
	 */
	private static LayoutAnimationController createLayoutAnimation(Context context, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
		LayoutAnimationController controller = null;

		int depth = parser.getDepth();
		int type;
		// Same depth-bounded loop as createAnimation; the last matching tag's controller is
		// returned, or null if there is none.
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();

				if (name.equals("layoutAnimation")) {
					controller = new LayoutAnimationController(context, attrs);
				} else if (name.equals("gridLayoutAnimation")) {
					controller = new GridLayoutAnimationController(context, attrs);
				} else {
					throw new RuntimeException("Unknow layout animation name: " + name);
				}
			}
		}

		return controller;
	}

	private static LayoutAnimationController createLayoutAnimation(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
		return createLayoutAnimation(context, parser, Xml.asAttributeSet(parser));
	}

	private static Interpolator createInterpolator(Context context, XmlResourceParser parser) throws XmlPullParserException, IOException {
		Interpolator interpolator = null;
		int depth = parser.getDepth();
		int type;
		// A fresh AttributeSet is taken for each tag, and the last matching interpolator wins.
		// Unknown tags throw RuntimeException, which loadInterpolator swallows.
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				AttributeSet attrs = Xml.asAttributeSet(parser);
				String name = parser.getName();
				if (name.equals("linearInterpolator")) {
					interpolator = new LinearInterpolator(context, attrs);
				} else if (name.equals("accelerateInterpolator")) {
					interpolator = new AccelerateInterpolator(context, attrs);
				} else if (name.equals("decelerateInterpolator")) {
					interpolator = new DecelerateInterpolator(context, attrs);
				} else if (name.equals("accelerateDecelerateInterpolator")) {
					interpolator = new AccelerateDecelerateInterpolator(context, attrs);
				} else if (name.equals("cycleInterpolator")) {
					interpolator = new CycleInterpolator(context, attrs);
				} else if (name.equals("anticipateInterpolator")) {
					interpolator = new AnticipateInterpolator(context, attrs);
				} else if (name.equals("overshootInterpolator")) {
					interpolator = new OvershootInterpolator(context, attrs);
				} else if (name.equals("anticipateOvershootInterpolator")) {
					interpolator = new AnticipateOvershootInterpolator(context, attrs);
				} else if (name.equals("bounceInterpolator")) {
					interpolator = new BounceInterpolator(context, attrs);
				} else {
					throw new RuntimeException("Unknown interpolator name: " + name);
				}
			}
		}

		return interpolator;
	}
}
