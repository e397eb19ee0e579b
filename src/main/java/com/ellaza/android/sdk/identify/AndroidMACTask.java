/*
 * Starts, at most once per process, a one-shot background check of the device MAC. With isOk false
 * it initialises the MAC off the main thread. With isOk true, and only when the stored MAC came
 * from the saved preferences, it reads the device MAC again to confirm or replace it. Either task
 * reports a changed MAC to the registered listener from the background thread.
 */
package com.ellaza.android.sdk.identify;

import android.content.Context;
import android.os.AsyncTask;

public class AndroidMACTask{
	
	private static boolean mInit = false;
    private static MACChangeListener mMACChangeListener = null;
    
	public interface MACInitedListener{
		void onMacInited(boolean fromMainThread,String mac);
	}
	
    public interface MACChangeListener{
    	void onMACChanged(boolean fromMainThread , String newMAC);
    }

	public static void setMACChangeListener(MACChangeListener listener) {
		mMACChangeListener = listener;
	}
	
    /**
     * @功能说明: 真正的初始化.
     * @param isOk
     * @param context
     */
	public static void checkDeviceMac(boolean isOk,Context context) {
		// mInit is set before either branch, so every later call does nothing, even if this one
		// returned early without starting a task.
		if(mInit) return;
		mInit = true;
		if (!isOk) {
			// An AsyncTask can be executed only once, so a task that is running or finished is not
			// started again.
			if(mInitMacTask == null || mInitMacTask.getStatus() == AsyncTask.Status.RUNNING || mInitMacTask.getStatus() == AsyncTask.Status.FINISHED){
				return;
			}
            mInitMacTask.execute();
		}else{
			
			if(!AndroidUtil.isReaderMACCache()){
				return;
			}
			
			if(mReaderMacFromDeviceTask == null || mReaderMacFromDeviceTask.getStatus() == AsyncTask.Status.RUNNING || mReaderMacFromDeviceTask.getStatus() == AsyncTask.Status.FINISHED){
				return;
			}
			mReaderMacFromDeviceTask.execute();
			
		}
	}
    /**
     * 后台初始化MAC.
     */
    private static AsyncTask<Void, Void, Void> mInitMacTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// The listener is told only when initialisation succeeded and the MAC, not the
					// IMEI, is the device code.
					boolean isOk = AndroidUtil.initMACdoInBackground();
					if(isOk && AndroidUtil.isReaderMac()){ //新的MAC值
						if(mMACChangeListener != null)
						  mMACChangeListener.onMACChanged(false,AndroidUtil.getMACSource());
					}
					return null;
				}
	};
	
	/**** Get MAC From device ****/
	private static AsyncTask<Void, Void, Void> mReaderMacFromDeviceTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			String mac = AndroidUtil.getMacFromDeviceInBackground();
			// No MAC from the device keeps the saved one.
			if(mac == null){
				return null;
			}
			
			// 不使用MAC作为设备码时直接保存设备值
			if(!AndroidUtil.isReaderMac()){
				AndroidUtil.saveMacInfo(mac,false);
				return null;
			}
			
			// 验证设备值与存贮值,保存最后一次值
			if(AndroidUtil.getMAC().equals(mac)){
				AndroidUtil.saveMacInfo(mac,false);
				return null;
			}
			
			// 设备值与存贮值不一样则主动通知数据变化.
			AndroidUtil.saveMacInfo(mac,false);
			if(mMACChangeListener != null)
				mMACChangeListener.onMACChanged(false, mac);
			return null;
		}	
	};

}
