/*
 * Wraps a native pinyin engine behind a handle from nativeCreate, forwarding each query only while
 * the handle is nonzero, returning null otherwise, with finalize destroying the engine once.
 */
package com.ellaza.mapdal;

/** <b>拼音输入法。</b>*/
public class PinyinIme
{
	private static final String TAG = "[PinyinIme]";

	private static native long nativeCreate();

	private static native void nativeDestroy(long handle);

	private static native void nativeOpen(long handle, String name);

	private static native String[] nativeGetPySuggestions(long handle,
			String key,
			int limit);

	private static native boolean[] nativeGetKeySuggestions(long handle, String key);
	
	private static native String nativeLookupPyStr(long handle, String key);

	/**
	 * 0 means no native engine, either because creation returned 0 or because finalize released
	 * it.
	 */
	private long mHandle = 0;

	/** 构造一个拼音输入法对象。*/
	public PinyinIme() {
		mHandle = nativeCreate();
	}

	/** 打开拼音输入法。 */
	public void open(String name) {
		if (mHandle != 0) {
			nativeOpen(mHandle, name);
		}
	}

	/** 
	 * 得到给定按键的拼音候选。
	 * @param key 按键值。
	 * @param limit 返回拼音字符串数组的长度限制，需大于0。
	 * @return 字符串数组；无效时返回null。
	 */
	public String[] getPySuggestions(String key, int limit) {
		// A limit of 0 or less returns null without calling native code.
		if (mHandle != 0 && limit > 0) {
			return nativeGetPySuggestions(mHandle, key, limit);
		}

		return null;
	}

	/**
	 * 获取按键候选。
	 * @param py 外部字母拼音输入。
	 * @return boolean数组；无效时返回null。
	 */
	public boolean[] getKeySuggestions(String py) {
		if (mHandle != 0) {
			return nativeGetKeySuggestions(mHandle, py);
		}
		return null;
	}
	
	public String lookupPyStr(String key) {
		if (mHandle != 0) {
			return nativeLookupPyStr(mHandle, key);
		}

		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		if (mHandle != 0) {
			nativeDestroy(mHandle);
			// Zeroed after destroy so a repeated finalize does not free the handle twice.
			mHandle = 0;
		}
		super.finalize();
	}
}
