/*
 * Static facade over the native "license" library, with all state kept in static fields. init
 * reads SD card serials from /sys/block/mmcblkN/device/serial and formats each one into a device
 * ID. It then calls nativeInit with each ID until one succeeds and reports the outcome to the
 * caller's Handler as a Message. The later queries and activations do nothing unless mInited is
 * set. When a query fails and several IDs exist, it re-initialises native code with each ID in
 * turn, records the first that works in mCurrentIndex, and finally re-initialises with that index.
 * cleanup clears mInited so init can run again.
 */
package com.ellaza.license;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class License {
	
	static {
		// Runs when the class is first used, before any native method can be called.
		System.loadLibrary("license");
	}
	
	/**
	 * Codes placed in Message.what by init.
	 */
	public class Initialize {
		public static final int succ = 0;
		public static final int deviceIdFailed = 1;
		public static final int otherFailed = 2;
		public static final int noAvailableDataPath = 3;
	}
	/**
	 * Codes returned by getRight and getRightNew; errorCodeToString maps them to text.
	 */
	public class Error {
		public static final int none = 0;
		public static final int general = 100;
		public static final int deviceAuthError = 104;
		public static final int licenseFileError = 111;
		public static final int deviceIdReadError = 112;
	}
	/**
	 * Passed to nativeInit through mType; the shown code only ever assigns SDCard.
	 */
	private class Type {
		public static final int SDCard = 0;
		public static final int MAC = 1;
	}
	
	private static native boolean nativeInit(String productPath, String deviceId, int type, String model);
	private static native void nativeCleanup();
	private static native int nativeGetRight(LicenseRight right);
	private static native int nativeGetRightNew(LicenseRightNew right);
	private static native String nativeGetDeviceId();
	private static native boolean nativeActivate(String activation);
	private static native boolean nativeActivateNew(String activation);
	private static native String nativeGetActivationCode();
	private static native String nativeGetActivationCodeNew();
	private static native boolean nativeAutoActivate();
	private static native boolean nativeAutoActivateNew();
	private static native void nativeSetAppName(String appName);
	private static native void nativeSetSdkKey(String sdkKey);
	
	private static final String TAG = "[License]";
	
	/**
	 * Set only after a successful nativeInit inside init and cleared by cleanup; every public
	 * query checks it first.
	 */
	private static boolean mInited = false;
	private static LicenseParams mInitParams = null;
	/**
	 * Formatted SD card IDs in card order; cleared at the start of each init.
	 */
	private static ArrayList<String> mDeviceId = new ArrayList<String>();
	/**
	 * Index into mDeviceId of the ID that last succeeded. The retry loops use it to restore native
	 * state, and getOriginalDeviceId uses it to pick its result.
	 */
	private static int mCurrentIndex = 0;
	private static String mTargetFileName = null;

	private static int mType = Type.SDCard;
	private static String mModel = null;
	
	// Padding used to extend short SD card IDs
	private static final String EMPTY_SDCARDID = "00000000000000";
	
	private static Object mSynchObject = new Object();;
	private static volatile boolean mNeedWait = true;
	
	private static void writeLog(String aLog) {
		if (LicenseConfig.DEBUG) {
			Log.i(TAG, aLog);
		}
	}
	
	/**
	 * Returns the first line of the card's sysfs serial file. It returns null if the file is
	 * absent or reading fails. The result is uppercased and a leading 0X is stripped, so
	 * "0x1a2b3c4d" becomes "1A2B3C4D".
	 */
	private static String getSDCardID(int aSerial) {
		String id = null;
		String path = "/sys/block/mmcblk" + aSerial + "/device/serial";
		if ((new File(path)).exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(path));
				id = reader.readLine();
			} catch (FileNotFoundException e) {
				// ignored
			} catch (IOException e) {
				// ignored
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					// ignored
				}
			}				
		}
		if (id != null) {
			// Uppercasing first means a single check removes both "0x" and "0X".
			id = id.toUpperCase(Locale.getDefault());
			if (id.startsWith("0X")) {
				id = id.substring(2);
			}
		}
		return id;
	}
	
	@SuppressWarnings("rawtypes")
	private static String getCPUSerial() {
		String str = "", strCPU = "", cpuAddress = null;
		boolean serialOk = true;
		try {
			Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (int i = 1; i < 100; i++) {
				str = input.readLine();
				if (str != null) {
					if (str.indexOf("Serial") > -1) {
						strCPU = str.substring(str.indexOf(":") + 1, str.length());
						cpuAddress = strCPU.trim();
						break;
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			cpuAddress = null;
		}
		if ((cpuAddress == null) || (cpuAddress.equals("0000000000000000"))) {
			serialOk = false;
		}
		if (!serialOk) {
			try {
				Class cl = Class.forName("android.os.SystemProperties");
				Method method = cl.getMethod("get", String.class);
				cpuAddress = (String) method.invoke(cl, "ro.serialno");
			} catch (Exception e) {
				cpuAddress = null;
			}
		}
		return cpuAddress;
	}
	
	/**
	 * Counts cards from mmcblk0 upward and stops at the first missing serial file. If mmcblk0 and
	 * mmcblk2 exist but mmcblk1 does not, it returns 1.
	 */
	private static int getSDCardsNumber() {
		int number = 0;
		String path = "";
		while (true) {
			path = "/sys/block/mmcblk" + number + "/device/serial";
			if (!(new File(path)).exists()) {
				break;
			}
			number++;
		}
		return number;
	}
	
	private static ArrayList<String> loadConfiguration() {
		ArrayList<String> list = new ArrayList<String>();
		return list;
	}
	
	/**
	 * Returns the first listed directory that holds a regular file named mTargetFileName, or null
	 * if there is none, including when the list is empty.
	 */
	private static String setAppPath() {
		String path = null;
		ArrayList<String> list = loadConfiguration();
		StringBuilder fullPath = new StringBuilder();
		for (int i = 0; i < list.size(); ++i) {
			fullPath.setLength(0);
			fullPath.append(list.get(i));
			fullPath.append("/");
			fullPath.append(mTargetFileName);
			
			File file = new File(fullPath.toString());
			if (file.exists() && file.isFile()) {
				path = list.get(i);
				break;
			}
		}
		return path;
	}
	
	/**
	 * Returns null until init has succeeded.
	 */
	public static String getAppPath() {
		if (mInited) {
			return mInitParams.appPath;
		}
		return null;
	}
	
	/**
	 * Uses the external storage root as the data directory.
	 */
	public static void init(Context aContext, Handler aHandler) {
		LicenseParams params = new LicenseParams();
		params.appPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		params.handler = aHandler;
		init(aContext, params);
	}
	
	public static void init(Context aContext, String productPath, String appName, Handler aHandler) {
		LicenseParams params = new LicenseParams();
		params.appPath = productPath;
		params.appName = appName;
		params.handler = aHandler;
		init(aContext, params);
	}
	
	public static void init(Context aContext, String productPath, String appName, String key, Handler aHandler) {
		LicenseParams params = new LicenseParams();
		params.appPath = productPath;
		params.appName = appName;
		params.key = key;
		params.handler = aHandler;
		init(aContext, params);
	}
	
	public static void init(Context aContext, String productPath, String appName, String key, String id, Handler aHandler) {
		LicenseParams params = new LicenseParams();
		params.appPath = productPath;
		params.appName = appName;
		params.key = key;
		params.handler = aHandler;
		init(aContext, params);
	}
	
	public static void init(Context aContext, String productPath, Handler aHandler) {
		LicenseParams params = new LicenseParams();
		params.appPath = productPath;
		params.handler = aHandler;
		init(aContext, params);
	}
	
	/**
	 * Does nothing once initialised. The key and app name reach native code before the handler
	 * check, so they are set even when a null handler makes it throw. Apart from that throw, each
	 * call sends exactly one Message.
	 */
	public static void init(Context aContext, LicenseParams params) {
		if (!mInited) {
			String deviceId = null;
		
			if (params.key != null && !TextUtils.isEmpty(params.key)) {
				nativeSetSdkKey(params.key);
			}
			
			if (params.appName != null && !TextUtils.isEmpty(params.appName)) {
				nativeSetAppName(params.appName);
			}
			
			if (params.handler == null) {
				throw new RuntimeException("Handler is null!");
			}
			
			mInitParams = params;
			// One Message is obtained up front; its what and obj are overwritten along the way and
			// it is sent once.
			Message initStatus = mInitParams.handler.obtainMessage();
			int index = 0;
			mDeviceId.clear();
			mModel = Build.MODEL;
			// The model name is cut to at most 19 characters before it goes to nativeInit.
			if (mModel.length() > 19) {
				mModel = mModel.substring(0, 19);
			}
			
			if (mInitParams.appPath == null) {
				// A directory is looked up only when the caller passed no appPath.
				mInitParams.appPath = setAppPath();
			}
			
			if (mInitParams.appPath != null) {
				File file = new File(mInitParams.appPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				// An unusable directory is only logged, and initialisation still proceeds with
				// that path.
				if (!file.exists() || !file.canWrite()) {
					Log.e(TAG, "Please make sure the directory: `" + mInitParams.appPath + "` is existent and can be written!");
				}
			}
			
			if (mInitParams.appPath == null) {
				initStatus.what = Initialize.noAvailableDataPath;
				initStatus.obj = new String("No AVAILABLE DATA PATH for current APP!");
				initStatus.sendToTarget();
				return;
			}
			
			// A do-while(false) lets the break statements jump straight to the single sendToTarget
			// below, keeping the status preset at that point.
			do {
				int sdNumber = getSDCardsNumber();
				if (sdNumber != 0) {
					deviceId = null;
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < sdNumber; i++) {
						deviceId = getSDCardID(i);
						if (deviceId != null) {
							builder.setLength(0);
							int length = deviceId.length();
							// IDs shorter than 14 characters are padded with zeros to 14, and
							// longer ones keep their length. For example, "1A2B3C4D" becomes
							// "1A2B3C4D000000", which then formats as "1A2B3C-4D-000000". This
							// also guarantees the substrings below have enough characters.
							if (length < EMPTY_SDCARDID.length()) {
								deviceId = deviceId + EMPTY_SDCARDID.substring(length);
							}
							builder.append(deviceId.substring(0, 6));
							builder.append("-");
							builder.append(deviceId.substring(6, 8));
							builder.append("-");
							builder.append(deviceId.substring(8));
							mDeviceId.add(builder.toString());
						}
					}							
				}
				mType = Type.SDCard;
				// The failure status is preset so the break on an empty ID list reports
				// deviceIdFailed.
				initStatus.what = Initialize.deviceIdFailed;
				initStatus.obj = new String("Failed on getting the DEVICE ID!");
				if ((mDeviceId == null) || (mDeviceId.size() <= 0)) {
					break;
				}
				boolean initSuccess = false;
				
				// Try to init the license one by one, and stop at the first success
				if (mDeviceId.size() == 1) {
					// The single-ID path leaves mCurrentIndex unchanged.
					initSuccess = nativeInit(mInitParams.appPath, mDeviceId.get(0), mType, mModel);
				} else {
					int size2 = mDeviceId.size();
					for (int i = 0; i < size2; ++i) {
						initSuccess = nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
						if (initSuccess) {
							// Remembers which ID native code accepted, for later retries and for
							// getOriginalDeviceId.
							mCurrentIndex = i;
							break;
						}
					}
				}
				if (initSuccess) {
					mInited = true;
					initStatus.what = Initialize.succ;
					initStatus.obj = new String("Successfully");				
				} else {
					initStatus.what = Initialize.otherFailed;
					initStatus.obj = new String("Native LICENSE MODULE initialize failed");
				}
			}while(false);
			initStatus.sendToTarget();
		}
	}
	
	/**
	 * Only the native state and the flag are reset. mDeviceId and mInitParams stay until the next
	 * init overwrites them.
	 */
	public static void cleanup() {
		if (mInited) {
			nativeCleanup();
			mInited = false;
		}
	}
	
	/**
	 * Any code not listed maps to "Unknown".
	 */
	public static String errorCodeToString(int error) {
		StringBuffer message = new StringBuffer();
		switch(error) {
		case Error.none:
			message.append("NONE");
			break;
		case Error.general:
			message.append("Other Errors");
			break;
		case Error.deviceAuthError:
			message.append("License does not match the DEVICE");
			break;
		case Error.licenseFileError:
			message.append("LICENSE FILE missing or format error");
			break;
		case Error.deviceIdReadError:
			message.append("Error on reading DEVICE ID");
			break;
		default:
			message.append("Unknown");
			break;
		}
		return message.toString();
	}
	
	/**
	 * Returns Error.general before init. With IDs [A, B] and A current: if A fails, A is retried,
	 * then B returns none, so mCurrentIndex becomes 1. The final nativeInit leaves native code on
	 * the remembered ID, or on the previous one if every ID failed. Its own result is ignored.
	 */
	public static int getRight(LicenseRight info) {
		int result = Error.general;
		if (mInited) {
			result = nativeGetRight(info);
			if ((result != Error.none) && (mDeviceId.size() > 1)) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
					result = nativeGetRight(info);
					if (result == Error.none) {
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mInitParams.appPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
		}
		return result;
	}
	
	/**
	 * Same retry-and-restore pattern as getRight, using the newer native query.
	 */
	public static int getRightNew(LicenseRightNew info) {
		int result = Error.general;
		if (mInited) {
			result = nativeGetRightNew(info);
			if ((result != Error.none) && (mDeviceId.size() > 1)) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
					result = nativeGetRightNew(info);
					if (result == Error.none) {
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mInitParams.appPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
		}
		return result;
	}
	
	/**
	 * A native string equal to "null" in any letter case is returned as Java null.
	 */
	public static String getDeviceId() {
		if (mInited) {
			String device = nativeGetDeviceId();
			return device.equalsIgnoreCase("null") ? null :device;
		} else {
			return null;
		}
	}
	
	/**
	 * Same retry-and-restore pattern as getRight, driven by the boolean result.
	 */
	public static boolean activate(String activation) {
		boolean result = false;
		if (mInited) {
			result = nativeActivate(activation);
			if ((result == false) && (mDeviceId.size() > 1)) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
					result = nativeActivate(activation);
					if (result == true) {
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mInitParams.appPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
		}
		return result;
	}
	
	/**
	 * Same retry pattern as activate, using the newer native call.
	 */
	public static boolean activateNew(String activation) {
		boolean result = false;
		if (mInited) {
			result = nativeActivateNew(activation);
			if ((result == false) && (mDeviceId.size() > 1)) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
					result = nativeActivateNew(activation);
					if (result == true) {
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mInitParams.appPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
		}
		return result;
	}
	
	public static String [] getAllDeviceIds() {
		if (mInited) {
			return new String[0];
		}
		return new String[0];
	}
	
	/**
	 * Calls getRightNew for its retry side effect, so mCurrentIndex points at an ID that
	 * validated. It returns that Java-formatted SD card ID only when the check returns Error.none.
	 */
	public static String getOriginalDeviceId() {
		LicenseRightNew right = new LicenseRightNew();
		String id = null;
		if (mInited) {
			if (getRightNew(right) == Error.none) {
				id = mDeviceId.get(mCurrentIndex);
			}
		}
		return id;
	}
	
	/**
	 * A native string equal to "null" in any letter case becomes Java null.
	 */
	public static String getActivationCode() {
		if (mInited) {
			String code = nativeGetActivationCode();
			return code.equalsIgnoreCase("null") ? null :code;
		} else {
			return null;
		}
	}
	
	public static String getActivationCodeNew() {
		if (mInited) {
			String code = nativeGetActivationCodeNew();
			return code.equalsIgnoreCase("null") ? null :code;
		} else {
			return null;
		}
	}
	
	/**
	 * Same retry-and-restore pattern as activate.
	 */
	public static boolean autoActivate() {
		boolean result = false;
		if (mInited) {
			result = nativeAutoActivate();
			if ((result == false) && (mDeviceId.size() > 1)) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
					result = nativeAutoActivate();
					if (result == true) {
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mInitParams.appPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
		}
		return result;
	}
	
	/**
	 * Same retry-and-restore pattern, using the newer native auto-activation.
	 */
	public static boolean autoActivateNew() {
		boolean result = false;
		if (mInited) {
			result = nativeAutoActivateNew();
			if ((result == false) && (mDeviceId.size() > 1)) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mInitParams.appPath, mDeviceId.get(i), mType, mModel);
					result = nativeAutoActivateNew();
					if (result == true) {
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mInitParams.appPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
		}
		return result;
	}
}
