/*
 * Caches deserialized HTTP response objects by URL in two tiers: the in-memory store inherited
 * from the base class, and one serialized file per URL under a cache root, named by a hex MD5 of
 * the URL. saveData writes to both tiers. loadData reads memory first, then the file, and copies a
 * file hit back into memory. A disk policy marks files as ejectable once their last-modified time
 * is older than a shelf life. Two shared instances exist: a one-week one of size 30 and a
 * thirty-day one of size 10, and each takes a new root on every lookup.
 */
package com.ellaza.android.net.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class HttpDataCache extends CacheBase<String, Object> {
	
	private static final String TAG = HttpDataCache.class.getSimpleName();
	
	/**
	 * 7*24*60*60*1000 is 604,800,000, which still fits in an int, so this product needs no long
	 * operand.
	 */
	private static final long ONE_WEEK_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;
	/**
	 * The 30L keeps this in long arithmetic, because 2,592,000,000 ms would exceed the int range.
	 */
	private static final long ONE_MONTH_IN_MILLIS = 30L * 24 * 60 * 60 * 1000;		//一个月数据
	
	private static HttpDataCache instance;
	private static HttpDataCache instance_m;
	private static int MAX_CACHE_SIZE = 30;
	private static int ONE_MONTH_MAX_CACHE_SIZE = 10;

	private HttpDataCache(File cacheRoot, DiskCachePolicy policy, int maxSize) {
		super(cacheRoot, policy, maxSize);
	}

	/**
	 * Used by the one-week instance: a file is ejectable once more than a week has passed since
	 * its last modification.
	 */
	private static DiskCachePolicy policy = new DiskCachePolicy() {

		@Override
		public boolean eject(File cachedFile) {
			if ((System.currentTimeMillis() - cachedFile.lastModified() > ONE_WEEK_IN_MILLIS)) {
				return true; // 超时则清除;
			} else {
				return false;
			}
		}
	};
	
	public static HttpDataCache getInstance(File cacheRoot){
		if (instance != null) {
			// Later calls reuse the instance and only pass the new root to setCacheRoot, so the
			// size and policy from the first call stay.
			instance.setCacheRoot(cacheRoot);
		} else {
			instance = new HttpDataCache(cacheRoot, policy, MAX_CACHE_SIZE);
		}
		return instance;
	}
	
	/**
	 * 
	 * @功能说明:存放一个月的数据数据类
	 * @param cacheRoot
	 * @return HttpDataCache
	 */
	public static HttpDataCache getInstance_m(File cacheRoot){
		if (instance_m != null) {
			instance_m.setCacheRoot(cacheRoot);
		} else {
			instance_m = generateInstance(cacheRoot, ONE_MONTH_IN_MILLIS, ONE_MONTH_MAX_CACHE_SIZE);
		}
		return instance_m;
	}

	/**
	 * @param cacheRoot
	 * @param shelfLife 缓存时间
	 * @param maxSize 缓存大小
	 */
	public static HttpDataCache generateInstance(File cacheRoot, final long shelfLife, int maxSize) {
		// Each call builds a new, unshared instance whose policy ejects files older than shelfLife
		// milliseconds.
		return new HttpDataCache(cacheRoot, new DiskCachePolicy() {
			@Override
			public boolean eject(File cachedFile) {
				if ((System.currentTimeMillis() - cachedFile.lastModified() > shelfLife)) {
					return true; // 超时则清除;
				} else {
					return false;
				}
			}
		}, maxSize);
	}
	
	/**
	 * 对缓存进行销毁.
	 */
	public static void destory(){
		// Only the one-week instance is emptied and dropped; the thirty-day instance from
		// getInstance_m stays.
		if(instance != null){
			instance.removeAll();
			instance = null;
		}
	}
	
	/**
	 * Each digest byte is appended as hex without a leading zero, so 0x0A gives "a" and 0xFF gives
	 * "ff"; the resulting names are 16 to 32 characters long.
	 */
	protected static synchronized String md5(String string) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(string.getBytes());
		byte[] digest = md.digest();
		StringBuffer result = new StringBuffer();
		for (byte b : digest) {
			result.append(Integer.toHexString(b & 0xFF));
		}
		return result.toString();
	}
	
	public static File buildCachedPath(File root, String url) throws Exception {
		return new File(root, md5(url));
	}
	
	@Override
	public int getStatus(String url) {
		// A base status of 3 is changed to 2 when a file for the URL exists on disk; any error in
		// the lookup leaves the base status unchanged.
		int result = super.getStatus(url);
		if (result == 3) {// Memory cache not found, check cache
			if (getCacheRoot() != null) {
				try {
					File cache = buildCachedPath(url);
					if (cache.exists()) {
						result = 2;
					}
				} catch (Throwable e) {
				}
			}
		}
		return result;
	}
	
	public File buildCachedPath(String url) throws Exception {
		// Returns null when no root is set, which is why callers check getCacheRoot before using
		// the result.
		if (getCacheRoot() == null) {
			return null;
		}
		return buildCachedPath(getCacheRoot(), url);
	}

	public Object loadData(String url) {
		Object result = get(url);
		if (result == null) {
			if (getCacheRoot() != null) {
				try {
					File cache = buildCachedPath(url);
					if (!cache.exists()) {
						return result;
					}
					// A file that cannot be opened or deserialized yields null, and the URL then
					// counts as a miss without touching memory.
					result = loadDataFromFile(cache);
					if (result == null) {
						return result;
					}
					put(url, result);
				} catch (Throwable e) {
				}
			}
		}
		return result;
	}
	
	public void saveData(String url, Object result) {
		if(result == null){
			return;
		}
		// Memory is updated first, so it keeps the value even when the file write below fails;
		// file errors are swallowed.
		put(url, result);
		if (getCacheRoot() != null) {
			try {
				File cache = buildCachedPath(url);
				saveDataToFile(result, cache);
			} catch (Throwable e) {
			}
		}
	}
	
	private void saveDataToFile(Object result, File cache) {
		if (getCacheRoot() == null) {
			return;
		}
		if(result == null){
			return;
		}
		FileOutputStream out = null;
		ObjectOutputStream stream = null;
		try {
			// Replaces any existing file for this URL; if writeObject throws, the exception is
			// swallowed and only the memory copy remains.
			stream = new ObjectOutputStream(out = new FileOutputStream(cache));
			stream.writeObject(result);
		} catch (Exception e) {
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it; out is closed
				// on its own only when the object stream could not be built.
				if (stream != null) {
					stream.close();
				} else if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	private Object loadDataFromFile(File cache) {
		FileInputStream in = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(in = new FileInputStream(cache));
			return ois.readObject();
		} catch (Exception e) {
		} finally {
			try {
				if (ois != null) {
					ois.close();
				} else if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		// Reached only after a failure to open or deserialize, so null here means a miss.
		return null;
	}

}
