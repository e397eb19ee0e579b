/*
 * Keeps one lazily created instance that listens for connectivity changes and requests the mobile
 * "wap" network feature. startUsingNetworkFeature registers a connectivity-change receiver once,
 * which passes each broadcast on to the current listener, then releases any earlier feature
 * request and asks for the feature again. Two flags hold the state: isReceiverRun for registration
 * and isStartFeature for an active request. destroy unregisters the receiver and releases the
 * feature, and a later start registers again.
 */
package com.ellaza.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * 网络连通性变更广播接收器 <pre>
 * 代码中, mContext最好持有全局的, 以防内存泄露的问题
 * </pre>
 */

public class ConnectedReceiver {

	/**
	 * 本类实例
	 */
	private static ConnectedReceiver mConnectedReceiver = null;
	/**
	 * 全局上下文, 这里千万不能使用Activity
	 */
	private Context mContext;

	/**
	 * 网络变更监听时间定义
	 */
	private IntentFilter mNetworkStateChangedFilter;

	/**
	 * 网络状态改变, 监听广播
	 */
	private BroadcastReceiver mNetworkStateIntentReceiver;

	/**
	 * 网络管理服务
	 */
	private ConnectivityManager mConnMgr;

	/**
	 * 网络变更回调监听
	 */
	private ConnectionListener mConnectionListener;

	/**
	 * 私有构造函数
	 * @param context
	 */
	private ConnectedReceiver(Context context) {

		this.mContext = context;
		this.mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	/**
	 * 获取本类实例
	 * @param context
	 * @return
	 */
	public static ConnectedReceiver getInstance(Context context) {

		if (mConnectedReceiver == null) {
			// Only the Context from the first call is kept, and later calls get the same instance
			// whatever Context they pass.
			mConnectedReceiver = new ConnectedReceiver(context);
		}
		return mConnectedReceiver;
	}

	/**
	 * 设置变更监听
	 * @param listener
	 */
	public void setConnectionListener(ConnectionListener listener) {
		mConnectionListener = listener;
	}

	/**
	 * 是否已启用网络服务
	 */
	private boolean isStartFeature = false;

	/**
	 * 接收器是否已注册
	 */
	private boolean isReceiverRun = false;

	/**
	 * 是否已启用网络服务
	 * @return
	 */
	public boolean isStartFeature() {
		return isStartFeature;
	}

	/**
	 * Returns the manager fetched once in the constructor.
	 */
	public ConnectivityManager getConnectivityManager() {
		return mConnMgr;
	}

	/**
	 * 注册网络变更广播并启用移动网络的 "wap" 功能
	 */
	public void startUsingNetworkFeature() {
		if (!isReceiverRun) {
			isReceiverRun = true;
			registerReceiver();
		}
		// Releasing any earlier request first keeps at most one request outstanding, so a single
		// stop undoes repeated starts.
		stopUsingNetworkFeature();

		isStartFeature = true;

		mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "wap");
	}

	/**
	 * 不允许网络订阅服务
	 */
	public void stopUsingNetworkFeature() {
		// The flag makes repeated stops harmless, since the feature is released only when a
		// request is marked active.
		if (isStartFeature) {
			isStartFeature = false;
			mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "wap");
		}
	}

	/**
	 * 注册网络连接状态变更广播, 收到时转给变更回调监听
	 */
	private void registerReceiver() {

		if (mContext == null) return;
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The listener is read when each broadcast arrives, so one set after registration
				// still receives events, and a null listener drops them.
				if (mConnectionListener != null) {
					mConnectionListener.onReceive(context, intent);
				}
			}
		};
		mContext.registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}

	/**
	 * 销毁网络广播
	 */
	public void destroy() {
		// isReceiverRun is reset, so a later startUsingNetworkFeature() registers the receiver again.
		if (isReceiverRun) {
			isReceiverRun = false;
			// Any exception from unregistering is printed and swallowed so the feature request
			// below is still released.
			try {
				if (mContext!=null) {
					mContext.unregisterReceiver(mNetworkStateIntentReceiver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopUsingNetworkFeature();
	}
}
