/*
 * Maps each cache name to a DataCacheImp and routes put, get, remove, contains and the delete
 * calls to it. init must run first; it loads one cache per subdirectory of the cache root. cleanup
 * clears the caches and nulls the map. Most methods catch every exception and return false or
 * null. contains has no try block, so it throws while the map is null.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ConcurrentHashMap;

@Internal
public final class DataCache {

	private static final String TAG = "[DataCache]";

	// 缓存最长时间 一个星期
	private static final long CACHE_LIMIT = 60*60*24*7;

	/**
	 * 缓存对象
	 */
	private static ConcurrentHashMap<String, DataCacheImp> mDataCacheMap = null;

	public static Object SynObject = new Object();

	/**
	 * 加载缓存
	 */
	public static void init(Context context) {
		// Each init call replaces the map, which drops any caches registered earlier.
		mDataCacheMap = new ConcurrentHashMap<String, DataCacheImp>();

		File rootFile = new File(DataCacheEnvironment.getCacheRoot());

		// A fresh root directory starts with an empty map; an existing one is scanned for cache
		// directories.
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		} else {
			File[] cacheFiles = rootFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});

			// listFiles returns null on an I/O error, so that case leaves the map empty.
			if (cacheFiles != null) {
				for (int i = 0; i < cacheFiles.length; i++) {
					String name = cacheFiles[i].getName();
					// Storage state is checked per directory: when mounted, the cache is rooted at
					// the external directory; otherwise it uses the app's cache dir.
					if(DataCacheEnvironment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						mDataCacheMap.put(name, new DataCacheImp(DataCacheEnvironment.getExternalStorageDirectory(), name));
					else
						mDataCacheMap.put(name, new DataCacheImp(context.getCacheDir(), name));
				}
			}
		}
	}

	/**
	 * 清理缓存对象并释放缓存表
	 */
	public static void cleanup() {
		// Exceptions are swallowed so the map is still cleared and released afterwards.
		try {
			for (DataCacheImp imp : mDataCacheMap.values()) {
				imp.clear();
			}
		} catch (Exception e) {
			
		}
		
		mDataCacheMap.clear();
		mDataCacheMap = null;
	}

	/**
	 * 放入缓存数据
	 * 
	 * @param cacheName
	 *        缓存对象名称
	 * @param fileName
	 *        文件名称
	 * @param data
	 *        缓存的数据
	 * @param cacheLimit
	 *        缓存时限
	 * @return 成功返回true 失败返回false
	 */
	public static boolean put(String cacheName, String fileName, byte[] data, long cacheLimit) {
		boolean result = false;
		try {
			
			DataCacheImp imp = mDataCacheMap.get(cacheName);
			if (imp == null) {
				// A cache created here is always rooted at the external directory, whatever the
				// mount state.
				DataCacheImp newImp = new DataCacheImp(DataCacheEnvironment.getExternalStorageDirectory(), cacheName);
				// If another thread inserted the same name first, putIfAbsent returns its
				// instance, and newImp is discarded.
				imp = mDataCacheMap.putIfAbsent(cacheName, newImp);
				if(imp == null) imp = newImp;
				result = imp.saveFile(fileName, data, cacheLimit);
			} else {
				result = imp.saveFile(fileName, data, cacheLimit);
			}
		} catch (Exception e) {

		}
		return result;
	}
	
	/**
	 * 删除对应数据
	 * 
	 * @param cacheName
	 *        缓存名称
	 * @param fileName
	 *        文件名称
	 * @return 成功true 失败false */
	public static boolean remove(String cacheName, String fileName) {
		boolean result = false;
		try {
			DataCacheImp imp = mDataCacheMap.get(cacheName);
			if (imp != null)
				imp.deleteFile(fileName);
			// Reports true even when no cache of that name exists; false only when an exception is
			// thrown.
			result = true;
		} catch (Exception e) {

		}

		return result;
	}
	
	/**
	 * 根据缓存key取缓存数据，过期的数据会被删除
	 * 
	 * @param cacheName
	 *        缓存名
	 * @param fileName
	 *        文件名
	 * @return CacheData byte[] CacheData.data
	 */
	public static byte[] get(String cacheName, String fileName) {
		DataCacheImp.CacheData data = null;
		try {
			DataCacheImp imp = mDataCacheMap.get(cacheName);
			if (imp != null) {
				data = imp.getContent(fileName);
				if(data != null){
					//当前时间
					long curLongTime = System.currentTimeMillis()/1000;
					if(data.cacheLimit < curLongTime){
						imp.deleteFile(fileName);
						data = null;
					}
				}
			}
		} catch (Exception e) {
		}

		return data == null ? null : data.data;
	}

	/**
	 * 判断是否包含key
	 * 
	 * @param cacheName
	 *        缓存名
	 * @param fileName
	 *        文件名
	 * @return 是返回true 否返回false
	 */
	public static boolean contains(String cacheName, String fileName) {
		boolean result = false;

		DataCacheImp imp = mDataCacheMap.get(cacheName);
		if (imp != null)
			result = imp.contains(fileName);

		return result;
	}

	/**
	 * 清除所有缓存
	 */
	public static void destroy() {

		// Deletes the files but keeps every cache registered in the map.
		try {
			for (DataCacheImp imp : mDataCacheMap.values()) {
				imp.deleteAllFiles();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 在后台线程中清除过期缓存
	 */
	public static void destroyOldCache() {
		// Runs on a new thread for each call; the map is read only once, so a concurrent cleanup
		// can still clear it mid-loop.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ConcurrentHashMap<String, DataCacheImp> map = mDataCacheMap;
				if (map != null) {
					for (DataCacheImp imp : map.values()) {
						// CACHE_LIMIT is 60*60*24*7 = 604800 seconds, one week.
						imp.deleteOldFiles(CACHE_LIMIT);
					}
				}
			}
		}).start();
	}

	/**
	 * 清除指定缓存对象的所有缓存
	 * 
	 * @param cacheName
	 *        缓存对象名称
	 */
	public static void destroy(String cacheName) {

		try {
			DataCacheImp imp = mDataCacheMap.get(cacheName);
			if (imp != null)
				imp.deleteAllFiles();

		} catch (Exception e) {

		}
	}

}
