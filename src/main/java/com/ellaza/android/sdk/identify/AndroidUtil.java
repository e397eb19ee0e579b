/*
 * Chooses and persists a device identifier: the IMEI when the telephony service provides one,
 * otherwise a normalised Wi-Fi MAC, unless MAC use is disabled. All state is static. A context
 * must be set through setAppContext before any lookup, because IMEI reads and the preferences
 * store both need it. The MAC comes either from the default shared preferences or from the Wi-Fi
 * service, which is switched on for polling when needed, and each value taken from the device is
 * written back to the preferences. An optional listener is told of the first MAC that becomes
 * available.
 */
package com.ellaza.android.sdk.identify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class AndroidUtil {
	
	private static boolean ALLOW_MAC = true;
	/**
	 * Target length for a formatted MAC: shorter values are zero-padded and longer ones are cut.
	 */
	private static int IDENTIFY_LEN = 14;
	/**
	 * mInitIMEI and mInitMAC mark that mIMEI and mMAC hold final values; mIMEI may still be null
	 * after its single attempt.
	 */
	private static boolean mInitIMEI = false;
	private static String KEY_MAC = "android_mac";
	private static boolean mInitMAC = false;
	private static String mIMEI, mMAC;
	/**
	 * True when the current MAC was taken from the saved preferences rather than from the device;
	 * AndroidMACTask uses it to decide whether to read the device again.
	 */
	private static boolean mReaderCache = false;
	private static String KEY_IMEIS = "android_imeis";			// 保存的imei值，格式为imei1,imei2,imei3...
	/**
	 * Ensures the inited listener fires at most once per process.
	 */
	private static boolean mMacInited = false;
	private static String KEY_ORIGINAL_MAC = "android_original_mac";
	/**
	 * Colon-free MAC in the device's own letter case, set as a side effect of each tryGetMAC call
	 * or read from the preferences.
	 */
	private static String  mOriginalMac = null;
	
	/**
	 * @功能说明: 是否使用MAC作为设备码
	 * @return
	 */
	public static boolean isReaderMac(){
		// True only when initialisation is complete, MAC use is allowed and no IMEI is available,
		// which is exactly when getIdentifyId answers with the MAC.
		if(!isInitCompeleted()) return false;
		if(!ALLOW_MAC) return false;
		if(!isNull(getIMEI())) return false;
		else return true;
	}
	
	/**
	 * @功能说明: return true is reader form cache
	 * @return
	 */
	public static boolean isReaderMACCache(){
		return mReaderCache;
	}
	
	/**
	 * @功能说明:获取IMEI,直接从底层获取
	 * @return
	 */
	public static String getIMEI(){
		// The device is queried only once: after the first attempt, even a failed one that leaves
		// mIMEI null, the cached value is returned.
		if(mInitIMEI) return mIMEI;
		TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);    
		try {
			mIMEI = telephonyManager.getDeviceId();
			saveImeisInfo(mIMEI);
		} catch (Exception e) {
		}
		mInitIMEI = true;
		return mIMEI;
	}
	
	/**
	 * 是否已经初始化完成.
	 * @return
	 */
	protected static boolean isInitCompeleted(){
		// Complete once an IMEI is present or a MAC has been set, either from the preferences or
		// from the device.
		if(isNull(getIMEI()) && !mInitMAC) return false;
		else return true;
	}
	
	/**
	 * @功能说明:获取设备码,优先获得IMEI
	 * @return
	 */
	public static String getIdentifyId(){
		// Returns null before initialisation; with MAC use disabled it returns the IMEI even when
		// that is null or empty.
		if(!isInitCompeleted()) return null;
		if(!ALLOW_MAC) return getIMEI();
		if(!isNull(getIMEI())) return getIMEI();
		return getMAC();
	}
	
	/**
	 * 获取设备码，如果允许使用mac，则优先使用imei。<br>
	 * 该接口与 {@link #getIdentifyId()} 功能一样。区别是如果是使用mac地址时使用该接口不会
	 * 修改 MAC 地址格式。
	 * 
	 * @return
	 */
	public static String getOriginalIdentifyId(){
		
		if(!isInitCompeleted()) return null;
		if(!ALLOW_MAC) return getIMEI();
		if(!isNull(getIMEI())) return getIMEI();
		return getOriginalMAC();
	}

	/**
	 * @功能说明: 获取MAC
	 * @return
	 */
	public static String getMAC(){
		if(!mInitMAC) return null;
		return mMAC;
	}
	/**
	 * 
	 * @功能说明:获取 mac地址的前12位<例如：12：34：56：78：90：ab 得到的是 1234567890AB>
	 * @return
	 */
	public static String getMACSource() {
		// Example: a device MAC 12:34:56:78:90:ab is stored as 1234567890AB00 (colons removed,
		// upper-cased, padded to 14), and this returns 1234567890AB.
		if(!mInitMAC || isNull(mMAC))return "";
		return (mMAC.length() > 12 ? mMAC.substring(0, 12) : mMAC);
	}
	
	/**
	 * 
	 * @功能说明:获取原始 信息的 MAC 地址
	 * @return
	 */
	public static String getOriginalMAC(){
		// Unlike getMAC, this returns "" rather than null when nothing is known.
		if(!mInitMAC || isNull(mOriginalMac))return "";
		return mOriginalMac;
	}
	/**
	 * @功能说明: 初始化直接在主线层
	 * @return
	 */
	public static boolean initMACInMainThread(){
		// One device read with no sleep after the saved value is tried, so the polling loop does
		// not hold the calling thread.
		return initMAC(1, true,true);
	}
	
	/**
	 * @功能说明: 非主线程对MAC的初始化
	 * @return
	 */
	public static boolean initMACdoInBackground(){
		// Skips the saved value and polls the device up to 100 times.
		return initMAC(100,false,false);
	}

	public static String getMacFromDeviceInBackground(){
		return getMacFromDevice(100);
	}
	
	/**
	 * @功能说明: 初始化MAC,可先从缓存读取,否则从设备获取
	 * @return
	 */
	private static boolean initMAC(int tries,boolean readCache,boolean fromMainThread){
		// The cached branch fills mMAC and mOriginalMac from the preferences but writes nothing;
		// the device branch stores through saveMacInfo. Returns false when neither yields a usable
		// value.
		String mac = null;
		if(readCache){ // Cache
			mac = readSharedData(getAppContext(), KEY_MAC);
			mOriginalMac = readSharedData(getAppContext(), KEY_ORIGINAL_MAC);
			if(!isNull(mac)){
				mInitMAC = true;
				mMAC = mac;
				AndroidUtil.mReaderCache = true;
				if(!mMacInited && mMACInitedListener != null){
					mMacInited = true;
					mMACInitedListener.onMacInited(fromMainThread,mac);
				}
				return true;
			}
		}
		mac = getMacFromDevice(tries);
		if(!isNull(mac)){
			saveMacInfo(mac,fromMainThread);
			AndroidUtil.mReaderCache = false;
			return true;
		}
		return false;
	}
	
	/**
	 * @功能说明: 保存新的MAC信息
	 * @param mac
	 */
	public static void saveMacInfo(String mac,boolean fromMainThread){
		// mOriginalMac is saved as it stands, that is, the value left by the last tryGetMAC call
		// or preference read, so the two keys match only when that read produced mac.
		mInitMAC = true;
		mMAC = mac;
		saveSharedData(getAppContext(), KEY_MAC, mMAC);
		saveSharedData(getAppContext(), KEY_ORIGINAL_MAC, mOriginalMac);
		if(!mMacInited && mMACInitedListener != null){
			mMacInited = true;
			mMACInitedListener.onMacInited(fromMainThread,mac);
		}
	}
	/**
	 * 
	 * @功能说明:以","分割保存IMEI接口信息
	 * @param newImei
	 */
	protected static void saveImeisInfo(String newImei) {
		// Keeps a comma-joined history: a new IMEI is appended only if the saved string does not
		// already contain it as a substring, e.g. "111,222" plus "333" becomes "111,222,333".
		String saveImeis = readSharedData(getAppContext(), KEY_IMEIS);
		if (isNull(saveImeis)) {
			saveSharedData(getAppContext(), KEY_IMEIS, newImei);
		} else if (!saveImeis.contains(newImei)) {
			saveImeis = saveImeis + ',' + newImei;
			saveSharedData(getAppContext(), KEY_IMEIS, saveImeis);
		}
	}
	/**
	 * 
	 * @功能说明:获取保存的IMEI信息
	 * @return
	 */
	 
	public static String[] getImeisInfo() {
		// Returns an empty array when nothing was saved.
		String saveImeis = readSharedData(getAppContext(), KEY_IMEIS);
		if(!isNull(saveImeis)){
			return saveImeis.split(",");
		}
		else{
			return new String[]{};
		}
	}
	
	/**
	 * Called by whichever path sets the MAC first, with fromMainThread telling which path ran.
	 */
	private static AndroidMACTask.MACInitedListener mMACInitedListener = null;

	public static void setMacInitedListener(AndroidMACTask.MACInitedListener macInitedListener) {
		AndroidUtil.mMACInitedListener = macInitedListener;
	}

	/**
	 * @功能说明: 获取MAC
	 * @return
	 */
	private static String getMacFromDevice(int tries){
		
		String mac = null;
		WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
	    // A MAC that can be read without touching Wi-Fi is returned at once, before any change to
	    // the Wi-Fi state.
	    mac = tryGetMAC(wifiManager);
	    if(!isNull(mac)) return mac;
	    
		// When Wi-Fi had to be switched on, the MAC is polled up to tries times, 100 ms apart; for
		// example, 100 tries is about 10 s. Wi-Fi is switched off afterwards only if this code
		// turned it on.
		boolean isOkWifi = tryOpenMAC(wifiManager);
		
		for(int i = 0; i < tries; i++){
			if(i!=0){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		    mac = tryGetMAC(wifiManager);
		    if(!isNull(mac)) break;
		}
		
		if(isOkWifi) tryCloseMAC(wifiManager);
		
		return mac;
	}
	
	/**
	 * @功能说明: 尝试打开Wifi模块
	 * @param wifiManager
	 */
	private static boolean tryOpenMAC(WifiManager wifiManager){
		// Returns true only when Wi-Fi was neither enabled nor enabling and setWifiEnabled(true)
		// did not throw, so the caller switches off only what it switched on.
		boolean softOpenWifi = false;
		int state = wifiManager.getWifiState();
		if(state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING) {
			try {
				wifiManager.setWifiEnabled(true);
				softOpenWifi = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return softOpenWifi;
	}
	
	/**
	 * @功能说明: 尝试关闭Wifi模块
	 * @param wifiManager
	 */
	private static void tryCloseMAC(WifiManager wifiManager){
	    // Failures are ignored, in which case Wi-Fi stays as it is.
	    try {
	    	wifiManager.setWifiEnabled(false);
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * @功能说明: 尝试获取MAC
	 * @param wifiManager
	 * @return
	 */
	private static String tryGetMAC(WifiManager wifiManager){
		 // Besides returning the formatted MAC, this overwrites mOriginalMac with the colon-free,
		 // case-preserved address, which saveMacInfo and getOriginalMAC read later.
		 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		 
		 if(wifiInfo == null || isNull(wifiInfo.getMacAddress()))
			 return null;

		 mOriginalMac = wifiInfo.getMacAddress()
								.replaceAll(":", "")
								.trim();
		 
		 String mac = mOriginalMac
						.toUpperCase();
		 
		 mac = formatIdentify(mac);
		 return mac;
	}
	
	/** 规范长度 */
	private static String formatIdentify(String identify) {

		// Example: 12 characters gain two zeros, so 1234567890AB becomes 1234567890AB00; 16
		// characters are cut to the first 14.
		if (isNull(identify)) return identify;
		identify = identify.trim();
		int len = identify.length();
		
		if (len == IDENTIFY_LEN) {
			return identify;
		} else if (len > IDENTIFY_LEN) {
			identify = identify.substring(0, IDENTIFY_LEN);
			return identify;
		}

		for (; len < IDENTIFY_LEN; len++) {
			identify = identify + "0";
		}
		return identify;
	}

	/**
	 * Treats null, empty, whitespace-only and the literal text "null" alike.
	 */
	protected static boolean  isNull(String inputStr) {
		if (TextUtils.isEmpty(inputStr) || "null".equals(inputStr) || "".equals(inputStr.trim()))
			return true;
		return false;
	}
	 
	/**
	 * Must be set before any method here reads the IMEI or the preferences.
	 */
	private static Context mAppContext = null;

	public static void setAppContext(Context context) {
		mAppContext = context;
	}

	protected static Context getAppContext() {
		return mAppContext;
	}
	
	/**
	 * commit writes synchronously, so the caller blocks until the preferences are stored.
	 */
	protected static void saveSharedData(Context context,String key,String content){

         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		 SharedPreferences.Editor editor = sp.edit();
		 editor.putString(key, content);
		 editor.commit();
	}
	
	/**
	 * A missing key reads as "", which isNull treats as absent.
	 */
	protected static String readSharedData(Context context,String key){

       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	   return sp.getString(key, "");
	}
	
	/**
	 * 将14位的imei用-分割
	 * @param imei
	 * @return
	 */
	public static String changeImei(String imei){
		 // Short input is padded with zeros to at least 14 characters, and only the first 14 are
		 // used in a 6-2-6 split; for example, 123456789 becomes 123456-78-900000. Null or blank
		 // input gives a placeholder.
		 if(imei==null||"".equals(imei.trim())){
			return " - - ";
		 }else{
			  if(imei.length()<14){
				  StringBuilder sb = new StringBuilder(imei);
				  sb.append("00000000000000");
				  imei = sb.toString();
			  }
			  StringBuilder sb = new StringBuilder(imei.substring(0, 6));
			  sb.append("-");
			  sb.append(imei.substring(6, 8));
			  sb.append("-");
			  sb.append(imei.substring(8, 14));
			  return sb.toString();
		 }
	}
}
