/*
 * Public singleton entry point for the GPS layer, wrapping GPSManager and native tracking code.
 * init() needs NativeEnv to be initialized, then sets up GPSManager with the LocationManager and
 * the choice of location source before initializing native code. Every later method acts only
 * between init() and cleanup(), otherwise returning false, null or nothing. Fixes and satellite
 * data can be pushed in through the onLocationChanged and onSatelliteStatusChanged methods, while
 * getGpsInfo() and the logging calls go to native code.
 */
package com.ellaza.mapdal;

import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

public final class GpsTracker {

	private static final String TAG = "[GpsTracker]";
	private static boolean mInited = false;
	private static boolean mUseJNaviCoreImp = false;

	private static native void nativeInit(boolean useGpsLog);
    private static native void nativeRegisterGpsTrackerListener(GPSEventHandler handler, Object obj);
	private static native void nativeUnregisterGpsTrackerListener();
	private static native MapbarGpsInfo nativeGetGpsInfo();
	private static native void nativeCleanup();
	private static native boolean nativeStartLogging(String filePath);
	private static native boolean nativeStopLogging();
	private static native boolean nativeSaveLogOfTheLastFewSeconds(int secondsBeforeNow,
			String filePath);
	
	private GpsTracker() {
		
	}
	
	private static class SingletonHolder {
		public static final GpsTracker instance = new GpsTracker();
	}
	
	public static GpsTracker getInstance() {
		return SingletonHolder.instance;
	}
	
    /**
     * Once init() has succeeded, further calls do nothing, so the options cannot change until
     * cleanup() has run.
     */
    public void init(final LocationManager locationManager, boolean useJNaviCoreImp, boolean useGpsLog) throws Exception {
    	if (!NativeEnv.isInited()) {
    		throw new InitializationException("NativeEnv is not initialized, so that GpsTracker cann't be initialized!");
    	}
    	if (!mInited) {
        	GPSManager.init(locationManager);
        	mUseJNaviCoreImp = useJNaviCoreImp;
        	GPSManager.useJNaviCoreImp(mUseJNaviCoreImp); //JNaviCore use Android system GPS API or not, be sure to set the useJNaviCoreImp value correctly!
            if (useGpsLog) {
                GPSManager.useGpsLog(true);
            }
            nativeInit(useGpsLog); 
            mInited = true;
    	}
    }
    
    public void cleanup() {
    	if (mInited) {
    		// The flag is cleared first so other methods stop forwarding while native and
    		// GPSManager state are released.
    		mInited = false;
    		nativeCleanup();
    		GPSManager.cleanup();
    	}
    }
    
    public boolean startLogging(String logPath) {
    	if (mInited) { 
    		return nativeStartLogging(logPath); 
    	}
        return false;
    }
    
    public boolean stopLogging() {
    	if (mInited) {
    		return nativeStopLogging(); 
    	}
        return false;
    }
    
    public void registerGpsTrackerListener(GPSEventHandler handler, Object obj) {
    	if (mInited) {
    		nativeRegisterGpsTrackerListener(handler, obj); 
    	}
    }
    
    public void unregisterGpsTrackerListener() {
    	if (mInited) {
    		nativeUnregisterGpsTrackerListener(); 
    	}
    }
    
    public boolean isGpsProviderEnabled() {
    	if (mInited && mUseJNaviCoreImp) {
    		return GPSManager.isEnabled();
    	}
    	return false;
    }
    
    /**
     * Feeds an externally obtained fix into GPSManager; without the Android location API this is
     * the only way fixes arrive, since open() then registers no listener.
     */
    public void onLocationChanged(Location location) {
    	if (mInited) {
    		GPSManager.updateGPSInfo(location); 
    	}
    }

    public void onSatelliteStatusChanged(Iterable<GpsSatellite> satList) {
    	if (mInited) {
    		GPSManager.updateSatelliteStatus(satList); 
    	}
    }
    
    public void onSatelliteStatusChanged(ArrayList<MapbarGpsSatellite> satList) {
    	if (mInited) {
    		GPSManager.updateSatelliteStatus(satList); 
    	}
    }

    /**
     * Enabling starts GPSManager's forwarding thread and, with the Android API, its location
     * listeners; disabling removes them.
     */
    public void enableGps(boolean enable) {
    	if (mInited) {
	        if (enable) {
	            GPSManager.open();
	        } else {
	            GPSManager.close();
	        }
    	}
    }
    
    public boolean isGpsEnabled() {
    	if (mInited) {
    		return GPSManager.isOpened();
    	}
    	return false;
    }
    
    public void enableSpeedZeroPolicy(boolean enable) {
    	if (mInited) {
    		GPSManager.enableSpeedZeroPolicy(enable);
    	}
    }
    
    public boolean isSpeedZeroPolicyEnabled() {
    	if (mInited) {
    		return GPSManager.isSpeedZeroPolicyEnabled();
    	}
    	return false;
    }
    
    public void setSignalLostDelay(int seconds) {
        if (mInited) {
            GPSManager.setSignalLostDelay(seconds);
        }
    }
    
    public void useExperienceAccuracy(boolean use) {
    	if (mInited) {
    		GPSManager.useExperienceAccuracy(use);
    	}
    }
    
    public boolean isUsingExperienceAccuracy() {
    	if (mInited) {
    		return GPSManager.isUsingExperienceAccuracy();
    	}
    	return false;
    }
    

    /**
     * Reads the record from native code, not from GPSManager's own copy.
     */
    public MapbarGpsInfo getGpsInfo() {
    	if (mInited) {
    		return nativeGetGpsInfo();
    	}
    	return null;
    }

    public boolean saveLogOfTheLastFewSeconds(int secondsBeforeNow, String filePath) {
    	if (mInited) {
    		return nativeSaveLogOfTheLastFewSeconds(secondsBeforeNow, filePath);
    	}
    	return false;
    }

    public interface GPSEventHandler {
    	void onGPSEvent(int what, Object obj);
    }

    public class GPSEvent {
    	public static final int connected = 0;
        public static final int disconnected = 1;
        public static final int infoupdated = 2;
    }

}
