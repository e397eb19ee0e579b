/*
 * Turns OBD broadcasts into listener events, keeping all state in static fields behind a single
 * instance. init builds a receiver for four broadcast actions and opens it; the receiver stores
 * realtime values, posts or queues alarms and reports failures. A heartbeat thread, started by the
 * first registerListener, compares the last update time with the lost delay every PUMP_INTERVAL
 * and posts connected, realtimeDataUpdated or disconnected. Events go through mHandler to
 * callback, which hands each one to every listener; cleanup stops all of this so init can run
 * again.
 */
package com.ellaza.mapdal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class OBDManager {
	public static final class AlarmDataType {
		public static final int Integer = 0;
		public static final int Float = 1;
		public static final int String = 2;
	}
	
	public static final class AlarmType {
		public static final int unknown = -1;
		public static final int temperature = 0;
		public static final int voltage = 1;
		public static final int speed = 2;
		public static final int tired = 3;
		public static final int errCode = 4;
		public static final int instantGasConsume = 5;
	}
	
	/**
	 * The data argument of onObdEvent is a RealtimeData for realtimeDataUpdated, an AlarmData for
	 * alarmDataUpdated, an Integer ErrorCode for the two failure events, a text naming both
	 * versions for protocolIncompatible, and an empty string for connected and disconnected.
	 */
	public static final class Event {
		private static final int connecting = 0;
		public static final int connected = 1;	// 已连接
		public static final int realtimeDataUpdated = 2; //实时数据更新
		public static final int alarmDataUpdated = 3; 	// 报警数据更新
		public static final int disconnected = 4;		// 已断开
		public static final int protocolIncompatible = 5;	// 协议不兼容
		public static final int startServiceFailed = 6;		// 启动服务失败
		public static final int connectFailed = 7;		// 连接失败
	}
	
	public static final class ErrorCode {
		public static final int none = 0;				// 无错误
		public static final int serviceIsNotEnabled = 1;// 未能开启service
		public static final int obdAppIsRunning = 2;	// OBD应用正在运行
		public static final int connectFailed = 3;		// 连接失败
		public static final int dataCollectFailed = 4;	// 采集数据失败
	}
	
	public static interface Listener {
		void onObdEvent(int event, Object data, Object userData);
	}
	
	public static final class RealtimeData {
		public int speed = 0; 		// 单位: km/h
		public int rpm = 0;			// 转速
		public float gasConsum = 0;
		public float gasConsumInLPerHour = 0;	// 单位: L/h
		public float driveCost = 0;
		
		public RealtimeData() {
		}
		
		/**
		 * The heartbeat uses this copy as a snapshot, so listeners get an object that later
		 * broadcasts do not change.
		 */
		public RealtimeData(RealtimeData p) {
			speed = p.speed;
			rpm = p.rpm;
			gasConsum = p.gasConsum;
			gasConsumInLPerHour = p.gasConsumInLPerHour;
			driveCost = p.driveCost;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("RealtimeData [speed=").append(speed).append(", rpm=")
					.append(rpm).append(", gasConsum=").append(gasConsum)
					.append(", gasConsumInLPerHour=").append(gasConsumInLPerHour)
					.append(", driveCost=").append(driveCost).append("]");
			return builder.toString();
		}
	}
	
	public static final class AlarmData {
		public int getType() {
			return mType;
		}

		public int getDataType() {
			return mDataType;
		}

		/**
		 * Decodes the first four bytes as a little-endian int, masking each byte so its sign does
		 * not spread into higher bits. Example: 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
		 * Returns 0 for another data type or fewer than four bytes.
		 */
		public int getInt() {
			if (mDataType == AlarmDataType.Integer && mData != null && mData.length >= 4) {
				return (mData[0] & 0x000000ff) 
						| ((mData[1] << 8) & 0x0000ff00) 
						| ((mData[2] << 16) & 0x00ff0000) 
						| ((mData[3] << 24) & 0xff000000);
			} else {
				return 0;
			}
		}
		
		/**
		 * Same little-endian 32 bits as getInt, reinterpreted as an IEEE 754 float.
		 */
		public float getFloat() {
			if (mDataType == AlarmDataType.Float && mData != null && mData.length >= 4) {
				int alarmData = (mData[0] & 0x000000ff) 
						| ((mData[1] << 8) & 0x0000ff00) 
						| ((mData[2] << 16) & 0x00ff0000) 
						| ((mData[3] << 24) & 0xff000000);
				return Float.intBitsToFloat(alarmData);
			} else {
				return 0;
			}
		}
		
		public String getString() {
			if (mDataType == AlarmDataType.String && mData != null) {
				// Decodes with the platform default charset.
				return new String(mData);
			} else {
				return "";
			}
		}
		
		private int mType = 0;
		private int mDataType = 0;
		private byte[] mData = null;
		
		/**
		 * The byte array from the broadcast is stored as given, not copied.
		 */
		private AlarmData(int type, int dataType, byte[] data) {
			mType = type;
			mDataType = dataType;
			mData = data;
		}
		

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AlarmData [type=").append(mType).append(", data=");
			if (mDataType == AlarmDataType.Integer) {
				builder.append(getInt());
			} else if (mDataType == AlarmDataType.Float) {
				builder.append(getFloat());
			} else if (mDataType == AlarmDataType.String) {
				builder.append(getString());
			}
			builder.append("]");
			return builder.toString();
		}
	}
	
	private final class InternalListenerItem {
		public Listener mListener = null;
		public Object mUserData = null;
		
		public InternalListenerItem(Listener listener, Object userData) {
			mListener = listener;
			mUserData = userData;
		}
	}

	/**
	 * Holds the manager weakly so a queued message does not keep it alive; messages that arrive
	 * after it is collected are dropped.
	 */
	private static final class OBDManagerHandler extends Handler {
		WeakReference<OBDManager> mOBDManager = null;
		
		public OBDManagerHandler(OBDManager obdManager) {
			mOBDManager = new WeakReference<OBDManager>(obdManager);
		}
		
		public void handleMessage(Message msg) {
			OBDManager mngr = mOBDManager.get();
			if (mngr != null) {
				mngr.callback(msg.what, msg.obj);
			}
		}
	}	
	
	private static native void nativeInit();
	private static native void  nativeCleanup();
	private static native void nativeCallback(boolean isRTD, int[] obdData);

	private static final String TAG = "[OBDManager]";
	private static final String OBD2_ACTION = "com.ellaza.obd.data.broadcast";
	private static final int PROTOCOL_VERSION = 1;
	private static final int FIXPT_FACTOR = 128;	// 定点数的因子
	private static final long EXPERIENCE_INTERVAL = 10 * 1000;
	private static final long PUMP_INTERVAL = 2 * 1000;	// 心跳线程的间隔
	private static volatile boolean mInited = false;
	private static volatile boolean mIsOpened = false;
	private static Context mContext = null;
	private static OBD2BroadcastReceiver mOBD2BroadcastReceiver = null;
	private static volatile boolean mReceiverIsRegistered = false;
	private static IntentFilter mIntentFilter = null;
	private static ArrayList<InternalListenerItem> mListenerList = null;

	private static Thread mHeartbeatThread = null;	
	private static boolean mNeedStopped = false;
	private static OBDManagerHandler mHandler = null;
	private static volatile long mLastDataUpdatedTimestamp = 0;
	private static RealtimeData mRealtimeData = null;
	private static volatile long mDataUpdateInterval = EXPERIENCE_INTERVAL;	// 超过该时间未收到数据则认为已断开
	private static volatile boolean mIsConnected = false;
	private static ArrayList<AlarmData> mAlarmDataList = null;
	
	private static class SingletonHolder {
		public static final OBDManager instance = new OBDManager();
	}
	
	/**
	 * Runs once, on the first getInstance call, and binds the Handler to the calling thread's
	 * looper; init later replaces that Handler.
	 */
	private OBDManager() {
		mListenerList = new ArrayList<InternalListenerItem>();
		mRealtimeData = new RealtimeData();
		mHandler = new OBDManagerHandler(this);
		mAlarmDataList = new ArrayList<AlarmData>();
	}
	
	public static OBDManager getInstance() {
		return SingletonHolder.instance;
	}
	
	private class OBD2BroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (NativeEnv.Action.OBD2_REALTIMEDATA_UPDATED.equals(action)) {
				// A missing protocolVersion extra counts as the current version; only an older
				// sender is rejected.
				int version = intent.getIntExtra("protocolVersion", PROTOCOL_VERSION);
				if (version < PROTOCOL_VERSION) {
					// Goes to listeners straight from the receiver, not through mHandler, with
					// text such as Local: 1; Remote: 0.
					callback(Event.protocolIncompatible, new StringBuilder("Local: ").append(PROTOCOL_VERSION).append("; Remote: ").append(version).toString());
				} else {
					// Fields are written under the lock the heartbeat copies with, so a snapshot
					// never mixes fields from two broadcasts.
					synchronized (mRealtimeData) {
						mRealtimeData.speed = intent.getIntExtra("speed", 0);
						mRealtimeData.rpm = intent.getIntExtra("rpm", 0);
						mRealtimeData.gasConsum = intent.getFloatExtra("gasConsum", 0);
						mRealtimeData.gasConsumInLPerHour = intent.getFloatExtra("gasConsumInLPerHour", 0);
						mRealtimeData.driveCost = intent.getFloatExtra("driveCost", 0);
						mLastDataUpdatedTimestamp = System.currentTimeMillis();
					}
					// Speed in km/h times 10, times 128, over 36 is km/h / 3.6 (metres per second)
					// in fixed point with factor 128, and +18 rounds to nearest. Example: 36 km/h
					// gives 360, then (46080 + 18) / 36 = 1280, that is 10 m/s times 128.
					int mobSpeed = mRealtimeData.speed * 10;//速度
					int[] obdData = new int[1];
					obdData[0] = (mobSpeed * FIXPT_FACTOR + 18)/36;
					nativeCallback(true, obdData); 							
				}
			} else if (NativeEnv.Action.OBD2_ALARMDATA_UPDATED.equals(action)) {
				int type = intent.getIntExtra("type", AlarmType.unknown);
				if (type != AlarmType.unknown) {
					int dataType = intent.getIntExtra("dataType", AlarmDataType.Integer);
					byte[] data = intent.getByteArrayExtra("data");
					// While connected an alarm is posted at once; otherwise it is queued and
					// posted on the heartbeat's next pass, if a heartbeat is running.
					if (mIsConnected) {
						Message msg = mHandler.obtainMessage();
						msg.what = Event.alarmDataUpdated;
						msg.obj = new AlarmData(type, dataType, data);
						mHandler.sendMessage(msg);
					} else {
						synchronized(mAlarmDataList) {
							mAlarmDataList.add(new AlarmData(type, dataType, data));
						}
					}
				}
			} else if (NativeEnv.Action.OBD2_STARTSERVER_FAILED.equals(action)) { // 启动服务器失败
				int errCode = intent.getIntExtra("reasonIndex", ErrorCode.none);					
				// A missing reasonIndex reads as ErrorCode.none and sends no event; the code
				// travels boxed as an Integer.
				if (errCode != ErrorCode.none) {
					Message msg = mHandler.obtainMessage();
					msg.what = Event.startServiceFailed;
					msg.obj = errCode;
					mHandler.sendMessage(msg);
				}				
			} else if (NativeEnv.Action.OBD2_CONNECT_FAILED.equals(action)) { // 连接失败
				int errCode = intent.getIntExtra("reasonIndex", ErrorCode.none);			
				if (errCode != ErrorCode.none) {
					Message msg = mHandler.obtainMessage();
					msg.what = Event.connectFailed;
					msg.obj = errCode;
					mHandler.sendMessage(msg);
				}				
			}			
		}
	}
	 
	/**
	 * Loops over a copy, so a listener that registers or unregisters from inside onObdEvent on
	 * this thread does not disturb the loop.
	 */
	private void callback(int event, Object data) {
		synchronized(mListenerList) {
			for (InternalListenerItem item : new ArrayList<InternalListenerItem>(mListenerList)) {
				item.mListener.onObdEvent(event, data, item.mUserData);
			}
		}
	}

	/**
	 * Repeated calls are ignored until cleanup resets mInited; mInited is set before open because
	 * open checks it.
	 */
	protected void init(Context context) {
		if (!mInited) {
			mContext = context;
			mOBD2BroadcastReceiver = new OBD2BroadcastReceiver();
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(NativeEnv.Action.OBD2_ALARMDATA_UPDATED);
			mIntentFilter.addAction(NativeEnv.Action.OBD2_REALTIMEDATA_UPDATED);
			mIntentFilter.addAction(NativeEnv.Action.OBD2_STARTSERVER_FAILED);
			mIntentFilter.addAction(NativeEnv.Action.OBD2_CONNECT_FAILED);
			mHandler = new OBDManagerHandler(this);
			nativeInit();
			mInited = true;
			open();
		}
	}
	
	private static void open() {
		if (mInited && !mIsOpened) {
			// Connection state restarts as disconnected, so the first fresh data after opening
			// raises a connected event.
			mIsConnected = false;
			mContext.registerReceiver(mOBD2BroadcastReceiver, mIntentFilter);
			mReceiverIsRegistered = true;
			mIsOpened = true;
		}
	}

	private static void close() {
		if (mInited && mIsOpened) {
			mIsOpened = false;
			// Stops the heartbeat loop and waits for it, which can take up to one PUMP_INTERVAL
			// sleep, before unregistering the receiver.
			mNeedStopped = true;
			if (mHeartbeatThread != null) {
				try {
					mHeartbeatThread.join();
				} catch (InterruptedException e) {
				}
				mHeartbeatThread = null;
			}
			if (mReceiverIsRegistered) {
				mContext.unregisterReceiver(mOBD2BroadcastReceiver);
			}
			mReceiverIsRegistered = false;
		}
	}

	protected void cleanup() {
		if (mInited) {
			// Closing first stops the heartbeat before mHandler, which the heartbeat posts
			// through, is set to null.
			if (mIsOpened) {
				close();
			}
			mInited = false;
			mContext = null;
			mOBD2BroadcastReceiver = null;
			mIntentFilter = null;
			synchronized (mListenerList) {
				mListenerList.clear();
			}
			mHandler = null;
			nativeCleanup();
		}
	}

	/**
	 * Ignored before init or for a null listener. A listener added twice gets each event once per
	 * entry. The first listener starts the heartbeat, which runs until close or until the list
	 * empties.
	 */
	public void registerListener(Listener listener, Object userData) {
		if (mInited && listener != null) {
			InternalListenerItem item = new InternalListenerItem(listener, userData);
			synchronized (mListenerList) {
				mListenerList.add(item);
				if (mHeartbeatThread == null) {
					mNeedStopped = false;
					mHeartbeatThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Each pass: no data within mDataUpdateInterval turns connected into
							// one disconnected event; fresh data gives connected once, then
							// realtimeDataUpdated with a snapshot. Example with the 10 s default:
							// data 3 s old posts realtimeDataUpdated, data 12 s old posts
							// disconnected once, then nothing. The timestamp starts at 0, so
							// nothing is posted before the first broadcast.
							while (!mNeedStopped) {
								long now = System.currentTimeMillis();
								RealtimeData realtimeData = null;
								synchronized (mRealtimeData) {
									realtimeData = new RealtimeData(mRealtimeData);
								}
								// 0 means no event to post this pass.
								int newEvent = 0;
								if ((now - mLastDataUpdatedTimestamp) > mDataUpdateInterval) {
									if (mIsConnected) {
										mIsConnected = false;
										newEvent = Event.disconnected;
									}
								} else {
									if (mIsConnected) {
										newEvent = Event.realtimeDataUpdated;
									} else {
										mIsConnected = true;
										newEvent = Event.connected;
									}
								}
								Message msg = mHandler.obtainMessage();
								if (newEvent != 0) {
									msg.what = newEvent;
									if (newEvent == Event.realtimeDataUpdated) {
										msg.obj = realtimeData;
									} else {
										msg.obj = "";
									}
									msg.sendToTarget();
								}
								// 发送未连接时缓存的报警数据
								synchronized(mAlarmDataList) {
									// Queued alarms are flushed every pass, connected or not,
									// under the lock the receiver adds with.
									if (mAlarmDataList.size() > 0) {
										for (AlarmData data : mAlarmDataList) {
											msg = mHandler.obtainMessage();
											msg.what = Event.alarmDataUpdated;	
											msg.obj = data;
											msg.sendToTarget();
										}
										mAlarmDataList.clear();
									}
								}
								try {
									Thread.sleep(PUMP_INTERVAL);		// 定时通知数据
								} catch (InterruptedException e) { //ignore
								}
							}
						}
					});
					mHeartbeatThread.setName("ObdHeartbeat");
					// Daemon, so this thread alone does not keep the VM running.
					mHeartbeatThread.setDaemon(true);
					mHeartbeatThread.start();
				}
			}
		}
	}

	public void unregisterListener(Listener listener) {
		if (mInited && listener != null) {
			synchronized (mListenerList) {
				// Only the first matching entry is removed, compared with equals.
				for (Iterator<InternalListenerItem> iter = mListenerList.iterator(); iter.hasNext();) {
					InternalListenerItem item = iter.next();
					if (listener.equals(item.mListener)) {			
						iter.remove();
						break;
					}
				}
				// With no listeners left the heartbeat stops; the join runs under the list lock
				// and may wait up to one PUMP_INTERVAL, and the next registerListener starts a new
				// thread.
				if (mListenerList.isEmpty()) {
					mNeedStopped = true;
					if (mHeartbeatThread != null) {
						try {
							mHeartbeatThread.join();
						} catch (InterruptedException e) {
						}
						mHeartbeatThread = null;
					}
				}
			}
		}
	}

	// 设置lostDelay，ms为单位
	public void setLostDelay(long lostDelay) {
		if (mInited) {
			// Values below PUMP_INTERVAL are raised to it, as a shorter delay is below the
			// heartbeat's own period. Example: 500 becomes 2000, while 5000 is kept. No effect
			// before init.
			if (lostDelay < PUMP_INTERVAL) {
				mDataUpdateInterval = PUMP_INTERVAL;
				return;
			}
			mDataUpdateInterval = lostDelay;
		}
	}

}
