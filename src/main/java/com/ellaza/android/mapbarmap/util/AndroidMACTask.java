/*
 * Runs one-time MAC setup in the background: checkDeviceMac picks between a task that initializes
 * the MAC from every source and a task that rereads it from the device when a cached MAC is being
 * read. Only the first call does anything, and each task is started only while it is still
 * pending, since an AsyncTask instance can run just once. Both tasks report through the one
 * listener given to setMACChangeListener, calling it on the background thread.
 */
package com.ellaza.android.mapbarmap.util;

import android.content.Context;
import android.os.AsyncTask;

import com.ellaza.android.sdk.identify.AndroidUtil;

/**
 * MAC初始化任务类 <pre>
 * 使用了AsyncTask方式来初始化不同来源的MAC:
 * mInitMacTask 完成初始化, mReaderMacFromDeviceTask 从设备重新读取MAC并在变更时回调;
 * </pre>
 */
public class AndroidMACTask {

	/**
	 * Set before either task's status is checked, so a first call that returns early still blocks
	 * every later call.
	 */
	private static boolean mInit = false;

	/**
	 * 初始化设备MAC地址, 只执行一次<br>
	 * @param isOk 为false时执行MAC初始化任务, 否则在读取缓存MAC时从设备重新读取
	 * @param context
	 */
	public static void checkDeviceMac(boolean isOk, Context context) {
		if (mInit) {
			return;
		}
		mInit = true;

		if (!isOk) {
			// 任务不存在, 正在运行或已完成时不再执行
			if (mInitMacTask == null || mInitMacTask.getStatus() == AsyncTask.Status.RUNNING || mInitMacTask.getStatus() == AsyncTask.Status.FINISHED) {
				return;
			}
			mInitMacTask.execute();

		} else {
			// 根据MAC来源进行探测
			if (AndroidUtil.isReaderMACCache()) {
				if (mReaderMacFromDeviceTask == null || mReaderMacFromDeviceTask.getStatus() == AsyncTask.Status.RUNNING || mReaderMacFromDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
					return;
				}
				// On the isOk path, nothing runs unless a cached MAC is in use.
				mReaderMacFromDeviceTask.execute();
			}
		}
	}

	public static interface MACInitedListener {
		/**
		 * MAC初始化完成回调监听<br>
		 * @param isFirstInit
		 * @param macFrom
		 */
		void onMacInited(boolean isFirstInit, String macFrom);
	}

	public static interface MACChangeListener {
		/**
		 * MAC变更监听<br>
		 * @param isFirstInit
		 * @param macFrom
		 */
		void onMACChanged(boolean isFirstInit, String macFrom);
	}

	/**
	 * MAC变更监听回调实例
	 */
	private static MACChangeListener mMACChangeListener = null;

	/**
	 * 对外提供 MAC 初始化变更的监听器实例对象设置函数
	 * @param aMACChangeListener MAC初始化变更的监听器实例对象
	 */
	public static void setMACChangeListener(MACChangeListener aMACChangeListener) {
		mMACChangeListener = aMACChangeListener;
	}

	/**
	 * 初始化所有可能来源的MAC
	 */
	private static AsyncTask<Void, Void, Void> mInitMacTask = new AsyncTask<Void, Void, Void>() {
		protected Void doInBackground(Void... params) {
			boolean isOk = AndroidUtil.initMACdoInBackground();
			// Fires only when initialization succeeded and the MAC is being read, with isFirstInit
			// false to mark the init path.
			if (isOk && AndroidUtil.isReaderMac() && mMACChangeListener != null) {
				mMACChangeListener.onMACChanged(false, AndroidUtil.getMACSource());
			}
			return null;
		}
	};

	/**
	 * 从设备获取MAC
	 */
	private static AsyncTask<Void, Void, Void> mReaderMacFromDeviceTask = new AsyncTask<Void, Void, Void>() {
		protected Void doInBackground(Void... params) {
			String newMAC = AndroidUtil.getMacFromDeviceInBackground();
			// No MAC from the device keeps the saved one.
			if (newMAC == null) {
				return null;
			}
			// In MAC-reading mode an unchanged MAC is saved silently and a different one is saved
			// and reported; otherwise the new MAC is just saved.
			if (AndroidUtil.isReaderMac()) {
				// If getMAC() returns null this throws.
				if (AndroidUtil.getMAC().equals(newMAC)) {
					AndroidUtil.saveMacInfo(newMAC, false);
					return null;
				} else {
					// Saving first means getMACSource() is read after the new MAC is stored;
					// isFirstInit true marks a change found on reread.
					AndroidUtil.saveMacInfo(newMAC, false);
					if (mMACChangeListener != null) {
						mMACChangeListener.onMACChanged(true, AndroidUtil.getMACSource());
					}
					return null;
				}
			} else {
				AndroidUtil.saveMacInfo(newMAC, false);
			}
			return null;
		}
	};

}
