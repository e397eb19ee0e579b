/*
 * Reports the SDK license state through native calls: the update and expiry times, the granted
 * permission bits, and readable text for error codes and permission masks. Each query first checks
 * NativeEnv.isInited and, when that is false, returns a fallback without calling native code: an
 * all-zero DateTime, 0, "Uninitialized!" or an empty string. getInstance gives the single
 * instance.
 */
package com.ellaza.mapdal;

public class SdkAuth {
	private static final String TAG = "[SdkAuth]";

	/**
	 * Codes are grouped by range: 201 for key format, 301 to 309 for network and license checks,
	 * and 400 to 402 for other and server-side failures.
	 */
	public class ErrorCode {
		public static final int none = 0; // 无错误
		public static final int keyIsMismatch = 201; // Key 格式错误
		public static final int netWorkIsUnavailable = 301; // 网络不可用
		public static final int expired = 302; // 证书已过期
		public static final int keyIsInvalid = 303; // Key非法
		public static final int noPermission = 304; // 无使用权限
		public static final int licenseMissing = 305; // 证书不存在
		public static final int deviceIdReaderError = 306; // 获取设备Id错误
		public static final int licenseIoError = 307; // 证书读写出错
		public static final int licenseFormatError = 308; // 证书格式错误
		public static final int licenseDeviceIdMismatch = 309; // 本地证书Id与设备Id不匹配
		public static final int otherError = 400; // 其它错误
		public static final int networkContentError = 401; // 服务器响应内容异常
		public static final int keyUpLimit = 402; // Key上法已超上限
	}

	/**
	 * Single-bit flags to be ORed into one int; permissionsToString tests each one with a mask.
	 */
	public class Permission {
		public static final int map = 0x00000001; // 地图
		public static final int poiquery = 0x00000002; // 基础POI查询
		public static final int navi = 0x00000004; // 导航功能
		public static final int location = 0x00000008; // 位置服务
		public static final int bus = 0x00000010;	//公交查询
	}

	/**
	 * The holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization once, so every caller shares one instance.
	 */
	private static class SingletonHolder {
		public static final SdkAuth instance = new SdkAuth();
	}

	private static boolean mInited = false;

	private SdkAuth() {

	}

	public static SdkAuth getInstance() {
		return SingletonHolder.instance;
	}

	public boolean isInited() {
		return mInited;
	}

	public DateTime getUpdateTime() {
		if (NativeEnv.isInited()) {
			return nativeGetUpdateTime();
		}

		return new DateTime((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
	}

	public int getPermissions() {
		if (NativeEnv.isInited()) {
			return nativeGetPermissions();
		}

		return 0;
	}

	public DateTime getExpiredTime() {
		if (NativeEnv.isInited()) {
			return nativeGetExpiredTime();
		}

		return new DateTime((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
	}

	/**
	 * These four debug hooks only log a warning, and isEnable always reports true.
	 */
	@Internal
	void setServerUrlBase(String url) {
		Logger.w(TAG, "[setServerUrlBase] Use a debug API in release mode!");
	}

	@Internal
	void setTimeServerUrlBase(String url) {
		Logger.w(TAG, "[setTimeServerUrlBase] Use a debug API in release mode!");
	}

	@Internal
	void enable(boolean enable) {
		Logger.w(TAG, "[enable] Use a debug API in release mode!");
	}

	@Internal
	public boolean isEnable() {
		Logger.w(TAG, "[isEnable] Use a debug API in release mode!");
		return true;
	}

	/**
	 * Codes without a case, such as a negative value, give "Unknown Error".
	 */
	public String errorCodeToString(int errorCode) {
		if (NativeEnv.isInited()) {
			StringBuilder builder = new StringBuilder();
			switch (errorCode) {
			case ErrorCode.none:
				builder.append("None");
				break;
			case ErrorCode.keyIsMismatch:
				builder.append("Key is mismatch");
				break;
			case ErrorCode.netWorkIsUnavailable:
				builder.append("Network is unavaliable");
				break;
			case ErrorCode.expired:
				builder.append("License is expired");
				break;
			case ErrorCode.keyIsInvalid:
				builder.append("Key is invalid");
				break;
			case ErrorCode.noPermission:
				builder.append("No permission");
				break;
			case ErrorCode.licenseMissing:
				builder.append("License is missing");
				break;
			case ErrorCode.deviceIdReaderError:
				builder.append("Error on reading device ID");
				break;
			case ErrorCode.licenseFormatError:
				builder.append("The format of license is error");
				break;
			case ErrorCode.licenseDeviceIdMismatch:
				builder.append("Device ID is mismatch");
				break;
			case ErrorCode.otherError:
				builder.append("Other error");
				break;
			case ErrorCode.networkContentError:
				builder.append("Content from internet is error");
				break;
			case ErrorCode.licenseIoError:
				builder.append("Error on reading/writing license");
				break;
			case ErrorCode.keyUpLimit:
				builder.append("Activation limit reached");
				break;
			default:
				builder.append("Unknown Error");
				break;
			}

			return builder.toString();
		}

		return "Uninitialized!";
	}

	/**
	 * Names are appended in a fixed order (location, navigation, map, POI, bus), not in bit order,
	 * and each except BusQuery is followed by a comma. For example, 0x05 sets map and navi, which
	 * gives "Navigation,Map," and then "Navigation,Map" once the trailing comma is cut. 0x11 gives
	 * "Map,BusQuery", and 0 gives "No Permissions".
	 */
	public String permissionsToString(int permissions) {
		if (NativeEnv.isInited()) {
			StringBuilder builder = new StringBuilder();
			if ((permissions & Permission.location) == Permission.location) {
				builder.append("LocationServices,");
			}

			if ((permissions & Permission.navi) == Permission.navi) {
				builder.append("Navigation,");
			}

			if ((permissions & Permission.map) == Permission.map) {
				builder.append("Map,");
			}

			if ((permissions & Permission.poiquery) == Permission.poiquery) {
				builder.append("POIQuery,");
			}
			
			if ((permissions & Permission.bus) == Permission.bus) {
				builder.append("BusQuery");
			}

			// Any matched name makes the length at least 4, so only an empty builder reaches the
			// No Permissions branch.
			if (builder.length() > 1) {
				if (builder.charAt(builder.length() - 1) == ',') {
					builder.setLength(builder.length() - 1); // remove ','
				}
			} else {
				builder.append("No Permissions");
			}

			return builder.toString();
		}

		return "";
	}

	private static native DateTime nativeGetUpdateTime();

	private static native int nativeGetPermissions();

	private static native DateTime nativeGetExpiredTime();

	private static native void nativeSetServerUrlBase(String url);

	private static native void nativeSetTimeServerUrlBase(String url);

	private static native void nativeEnable(boolean enable);

	private static native boolean nativeIsEnable();

}
