/*
 * Chooses the root directory and storage state used by the data cache. A value set through the
 * setters wins. Otherwise the native root directory is used when non-empty, and if it is empty the
 * platform's external storage is used. The cache root is that directory plus the ".mbcache"
 * folder.
 */
package com.ellaza.mapdal;

import android.os.Environment;

import java.io.File;

@Internal
public final class DataCacheEnvironment extends Environment {

	private static String mStatus = null;
	private static String mRootDirectory = null;
	private static final String TAG = "[DataCacheEnvironment]";
	private static final String mPrefix = ".mbcache";
	
	public static File getExternalStorageDirectory(){
		// Passing null to setExternalStorageDirectory restores this fallback chain.
		if(mRootDirectory == null){
			String path = NativeEnv.getRootDirectory();
			if(path.equals("")){
				return Environment.getExternalStorageDirectory().getAbsoluteFile();
			}else
				return new File(path);
		}
		else
			return new File(mRootDirectory);
	}
	
	public static String getExternalStorageState(){
		if(mStatus == null){
			String path = NativeEnv.getRootDirectory();
			if(path.equals("")){
				return Environment.getExternalStorageState();
			}else{
				File file = new File(path);
				// State comes from file permissions: writable means mounted, readable only means
				// read-only, otherwise unmounted.
				if (file.canWrite()) {
					return MEDIA_MOUNTED;
				} else if (file.canRead()) {
					return MEDIA_MOUNTED_READ_ONLY;
				} else {
					return MEDIA_UNMOUNTED;
				}
			}
		}else
			return mStatus;
	}
	
	public static void setExternalStorageState(String status){
		mStatus = status;
	}
	
	public static void setExternalStorageDirectory(String root){
		mRootDirectory = root;
	}
	
	public static String getPrefix(){
		return mPrefix;
	}
	
	/**
	 * For example, a root of /sdcard gives /sdcard/.mbcache.
	 */
	public static String getCacheRoot(){
		return getExternalStorageDirectory().getAbsolutePath() + File.separator + getPrefix();
	}
}
