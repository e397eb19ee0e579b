/*
 * Keeps the battery charge percentage and the charger-connected flag up to date from
 * battery-changed broadcasts. init registers the receiver once and cleanup unregisters it, so the
 * two calls must be paired. Both values are static fields written on the thread that delivers the
 * broadcast.
 */
package com.ellaza.mapdal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * 监视电池的状态，包括电池电量和充电状态 </br>
 * mInited:初始化的标志 </br>
 * mIsChargerConnected:是否插入充电器的标志 </br> mCurrentPercentage:当前电量占总电量的百分比 </br>
 * 
 */
public final class BatteryStatusWatcher {

	private static final String TAG = "[BatteryStatusWatcher]";

	/**
	 * 电池的状态监听
	 */
	private BroadcastReceiver mBroadcastReceiver;

	/** 上下文 */
	private Context mContext = null;

	/** 是否已初始化 */
	private volatile boolean mInited = false;

	/** 是否连接充电器 */
	private static boolean mIsChargerConnected = false;

	/** 当前电量 */
	private static int mCurrentPercentage = 0;

	/**
	 * The holder class creates the instance lazily on the first getInstance call, and JVM class
	 * initialization makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		public static final BatteryStatusWatcher instance = new BatteryStatusWatcher();
	}

	/**
	 * 初始化电池的状态 方法
	 */
	protected void init(Context context) {
		// Repeated init calls are ignored while registered, so at most one receiver is active.
		if (!mInited) {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent batteryStatus) {

					// Multiplying before dividing keeps precision: level 45 with scale 50 gives
					// 100*45/50 = 90.
					if (Intent.ACTION_BATTERY_CHANGED.equals(batteryStatus.getAction())) {
						// 当前电量
						int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						// 总电量
						int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

						// 占总电量的百分比
						mCurrentPercentage = 100 * level / scale;

						// 检测是否连接着充电器
						int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

						// Only 0 means running on battery; any non-zero plug type counts as
						// connected.
						if (plugged == 0) {

							mIsChargerConnected = false;

						} else {

							mIsChargerConnected = true;
						}
					}
				}
			};

			// The same context is kept so cleanup can unregister from it.
			mContext = context;
			mContext.registerReceiver(mBroadcastReceiver, iFilter);

			mInited = true;
		}
	}

	protected void cleanup() {

		if (mInited) {
			// Clearing the flag first makes a second cleanup a no-op.
			mInited = false;

			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}

	private BatteryStatusWatcher() {

	}

	public static BatteryStatusWatcher getInstance() {
		return SingletonHolder.instance;
	}

}
