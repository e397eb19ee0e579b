package com.ellaza.mapdal;

import android.text.TextUtils;

/**
 * 数据读取权限/授权信息管理类。
 */
public final class Auth {

	private static final String TAG = "[Auth]";

	private static boolean mInited = false;

	public interface Listener {
		public static final int SUCC = 0;
		public static final int FAILED = 1;

		/**
		 * 数据读取权限更新回调接口
		 * @param type
		 *            更新操作类型(0//成功，1//失败)
		 * @param errcode
		 *            更新失败原因错误码(参见Auth.Error定义)
		 */
		public void onCompletion(int type, int errcode);
	}

	/**
	 * 可禁用的授权检查项。 </br>1、跳过对设备ID的检查；skipDeviceId</br>2、跳过对软件名称的检查；skipAppName
	 * 
	 * @see com.ellaza.mapdal.Auth#init
	 * @see com.ellaza.mapdal.Auth#enable
	 */
	public class AuthDisable {
		public static final int none = 0x0;	// 启用所有功能

		/** 禁用的功能项 */
		public static final int skipDeviceId	= 0x1;	// 跳过授权信息中的设备id
		public static final int skipAppName		= 0x2;	// 忽略软件名称限制
		public static final int other			= 0x4;	//其他未定义的限制

		/** 禁用全部 */
		public static final int all		= skipDeviceId | skipAppName | other;
	}

	/**
	 * 授权相关的限制
	 */
	public class Limitations {
		/** 数据版本 */
		public NaviDataVersion version;

		Limitations(NaviDataVersion ver){
			version = ver;
		}
	};

	/**
	 * 错误码定义
	 */
	public class Error {
		public static final int none					= 0x00;
		public static final int deviceIdReaderError		= 0x01;
		public static final int licenseIoError			= 0x02;
		public static final int licenseFormatError		= 0x03;
		public static final int licenseMissing			= 0x04;
		public static final int licenseIncompatible		= 0x05;
		public static final int licenseDeviceIdMismatch	= 0x06;
		public static final int expired					= 0x07;
		public static final int noPermission			= 0x08;
		public static final int otherError				= 0x09;
		public static final int dataVersionLimit		= 0x0a;
		public static final int datatimeMismatch		= 0x0b;
	}


	private static class SingletonHolder {
		public static final Auth instance = new Auth();
	}

	/***************private code***************/

	/**
	 * 初始化授权
	 * @return 错误码
	 */
	private static native int nativeInit(String Serial, int extra, String License);

	private static native void nativeCleanup();

	/**
	 * 更新授权信息
	 */
	private static native void nativeUpdateLicense();

	/**
	 * 使用参数字符串更新授权信息
	 * @param paramString 更新参数
	 */
	private static native void nativeUpdateLicenseWithParamString(String paramString);

	/**
	 * 设置权限更新回调接口
	 * @param listener
	 *            用户实现的回调类
	 */
	private static native void nativeSetListener(Listener listener);

	private static native void nativeSetServerUrlBase(String serverUrlBase);

	/**
	 * 数据读取检查接口
	 * @param items
	 *            需要检查的数据项
	 * @return 结果
	 */
	private static native boolean nativeDataIsAvailable(String items);

	private static native int nativeGetDataPermissionState(String items);

	/**
	 * 获取数据项的详细信息
	 * @param items
	 *            需要获取的数据项
	 * @param outInfo
	 *            输出的数据
	 * @return 数据授权的状况
	 */
	private static native int nativeGetDataInfo(String items, DataInfo outInfo);
	
	/**
	 * 获取所有数据项的详细信息
	 * @return DataInfo[]
	 */
	private static native DataInfo[] nativeGetAllDataInfo();

	/**
	 * 返回现在授权的状况。
	 * @return 数据授权的状况
	 */
	private static native int nativeCheckLicense();

	/**
	 * 重新加载license文件
	 */
	private static native boolean nativeReloadLicense(String filenameUtf8);

	/**
	 * 获取license文件更新时间，返回字符串格式的时间
	 */
	private static native String nativeGetLicenseUpdateTIme();

	private static native void nativeEnable(int disabled);

	private static native int nativeIsEnabled();

	/**
	 * 获取受限的数据版本
	 * @param ver 数据版本
	 * @return 是否获取成功
	 */
	private static native boolean nativeGetLimitDataVersion(NaviDataVersion ver);

	/***************public code***************/

	private Auth() {}

	public static Auth getInstance() {
		return SingletonHolder.instance;
	}

	public boolean isInited() {
		return mInited;
	}

	/**
	 * 授权初始化接口
	 * 
	 * @param deviceId 
	 * 				设备ID
	 * @param licensePath 
	 * 				授权文件路径
	 * @return 错误码
	 * @throws Exception unsupported in this mode!
	 */
	public int init(String deviceId, String licensePath) throws Exception {
		// Always throws in this build, so nothing in the shown code ever sets mInited to true and
		// every guarded method takes its early-return path.
		throw new RuntimeException("It's not supported in this mode!");
	}

	/**
	 * 授权清理接口
	 * @throws RuntimeException unsupported in this mode!
	 */
	public void cleanup() {
		throw new RuntimeException("It's not supported in this mode!");
	}

	/**
	 * 检查SDCARD ID的合法性
	 * 
	 * @param items
	 *            循环验证的项
	 * @return result 返回检查结果.true:表示各个项皆满足 6-2-6 规则
	 * */
	private boolean checkSDCardIdUniformity(String[] items) {
		// An empty array passes as true; a null element throws on split.
		boolean result = true;
		for (int i = 0; i < items.length; ++i) {
			String value = items[i];
			String[] p2 = value.split("-");
			// 格式为6-2-6 检查长度
			if (p2.length != 3 || p2[0].length() != 6 || p2[1].length() !=2 || p2[2].length() !=6){
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * 设置权限更新回调接口
	 * @param listener
	 *            用户实现的回调类
	 */
	public void setListener(Listener listener) {
		// Returns silently before init, so a listener set too early is not registered and is not
		// kept for later.
		if (!mInited) return;
		NativeEnv.enforceMainThread();
		nativeSetListener(listener);
	}

	/**
	 * 更新授权信息
	 */
	public void updateLicense() {
		if (!mInited) return;
		NativeEnv.enforceMainThread();
		nativeUpdateLicense();
	}

	/**
	 * 更新授权信息
	 *
	 * @param paramString
	 *            更新参数
	 */
	public void updateLicenseWithParamString(String paramString) {
		if (!mInited) return;
		NativeEnv.enforceMainThread();
		nativeUpdateLicenseWithParamString(paramString);
	}

	public void setServerUrlBase(String serverUrlBase) {
		if (!mInited) return;
		NativeEnv.enforceMainThread();
		nativeSetServerUrlBase(serverUrlBase);
	}

	/**
	 * 数据读取检查接口
	 * 
	 * @param item
	 *            需要检查的数据项
	 * @return 结果
	 * @see com.ellaza.mapdal.Auth#nativeGetDataInfo
	 */
	public boolean dataIsAvailable(String item) {
		if (!mInited) return false;
		NativeEnv.enforceMainThread();
		return nativeDataIsAvailable(item);
	}

	/**
	 * 获取数据项的权限状态 
	 */
	public int getDataPermissionState(String item) {
		// Before init this reports noPermission, while checkLicense reports otherError, so callers
		// comparing codes must expect both.
		if (!mInited)
			return Auth.Error.noPermission;
		NativeEnv.enforceMainThread();
		return nativeGetDataPermissionState(item);
	}

	/**
	 * 获取数据项的详细信息
	 * 
	 * @param item
	 *            需要获取的数据项
	 * @param info
	 *            输出的数据
	 * @return 数据授权的状况
	 * @see com.ellaza.mapdal.Auth#nativeDataIsAvailable
	 */
	public int getDataInfo(String item, DataInfo info) {
		if (!mInited)
			return Auth.Error.noPermission;
		NativeEnv.enforceMainThread();
		return nativeGetDataInfo(item, info);
	}
	
	/**
	 * 获取所有数据项的详细信息
	 * 
	 * @return 所有数据项的详细信息
	 * @see com.ellaza.mapdal.Auth#nativeGetDataInfo
	 */
	public DataInfo[] getAllDataInfo() {
		// Returns an empty array rather than null before init, so callers can iterate without a
		// null check.
		if (!mInited) 
			return new DataInfo[0];
		NativeEnv.enforceMainThread();
		return nativeGetAllDataInfo();
	}

	/**
	 * 返回现在授权的状况。
	 * 
	 * @return 数据授权的状况
	 * @see com.ellaza.mapdal.Auth.Error 对应错误码
	 */
	public int checkLicense() {
		if (!mInited) return Auth.Error.otherError;
		NativeEnv.enforceMainThread();
		return nativeCheckLicense();
	}

	/** 重新加载license文件 */
	public boolean reloadLicense(String licenseFilePath) {
		if (!mInited) return false;
		NativeEnv.enforceMainThread();
		return nativeReloadLicense(licenseFilePath);
	}

	/**
	 * 获取license文件更新时间，返回字符串格式的时间，未初始化或无结果时返回空串
	 */
	public String getLicenseUpdateTime() {
		if (!mInited) return "";
		NativeEnv.enforceMainThread();
		String t = nativeGetLicenseUpdateTIme();
		// Normalises a null or empty native result to "", so callers never receive null.
		return (TextUtils.isEmpty(t)) ? "" : t;
	}

	/**
	 * 设置禁用的授权检查项
	 */
	public void enable(int features){
		// Unlike the other methods this has no init guard, so the disabled-check mask reaches
		// native code even before init; the value is a bitwise OR of AuthDisable flags.
		NativeEnv.enforceMainThread();
		nativeEnable(features);
	}

	/**
	 * 获取当前禁用的授权检查项。
	 */
	public int isEnabled(){
		// Returns the mask of disabled checks, not a boolean, despite the name.
		NativeEnv.enforceMainThread();
		return nativeIsEnabled();
	}

	/**
	 * 获取授权相关的限制。
	 * 需要在init成功以后调用，否则返回null.
	 */
	public Limitations getLimitations(){
		// The thread check comes before the init guard here, so a wrong-thread call fails even
		// when not inited.
		NativeEnv.enforceMainThread();
		if (!mInited) return null;
		// Native code fills this placeholder; it is wrapped only when the native call reports
		// success, otherwise null.
		NaviDataVersion ver = new NaviDataVersion(null, 0, 0, 0);
		return (nativeGetLimitDataVersion(ver) ? new Limitations(ver) : null);
	}

}
