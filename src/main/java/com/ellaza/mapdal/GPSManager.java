/*
 * Collects Android location fixes and satellite status into shared static state and forwards them
 * to native code about once a second. init() must run first: it builds the Handler, the provider
 * Criteria and the MapbarGpsInfo record and calls nativeInit(); before that, updateGPSInfo() and
 * close() do nothing. open() starts a daemon thread that marks the fix invalid once it is more
 * than two seconds old and posts GPS_SUCCESS, whose handler passes mGpsInfo and the Satellites
 * arrays to nativeCallback(). Fixes arrive either through gpsListener, when mUseJNaviCoreImp makes
 * open() register with LocationManager, or from outside through updateGPSInfo(). close() and
 * cleanup() undo open() and init().
 */
package com.ellaza.mapdal;

import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;

@Internal
final class GPSManager {
	private static final String TAG = "[GPSManager]";
	private static final String NETWORK_PROVIDER = "network";
	private static final String GPS_PROVIDER = "gps";
	/**
	 * Extra provider name that requestUpdatesFromProvider() registers on every call, without the
	 * guard flag the GPS and network providers have.
	 */
	private static final String GPS_MAPBAR_PROVIDER = "mapbargps";
	private static final int GPS_SUCCESS = 0;
	private static final int INTERVAL_SECONDS = 1000;
	/**
	 * Used as the minimum distance in meters for updates, so there is no distance filter, and as
	 * the zero point of the accuracy comparison in getBetterLocation().
	 */
	private static final int ONE_METERS = 0;
	/**
	 * Two minutes in milliseconds; getBetterLocation() picks by time alone when two fixes are
	 * further apart than this.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static LocationManager mLocationManager = null;
	private static Criteria criteria = null;
	private static boolean isGPSOpened = false;
	private static boolean isNetworkLocationEnabled = false;
	
	/**
	 * Multiplier for speed passed to native code: 10 m/s becomes 1280.
	 */
	private static final int		FIXPT_SHIFT							= 128;
	/**
	 * Degrees are multiplied by this and truncated, so a longitude of 116.39748 becomes 11639748.
	 */
	private static final int		NATIVE_ACCURACY					= 100000;
	private static final int    	MAX_SATELLITE_NUMBER					= 20;
	private static final int	    GPS_DEFAULT_INTERVAL				= 1000; 

	private static boolean						mInited					= false;
	private static boolean						mIsFirstConnected		= false;
	private static MapbarGpsInfo                mGpsInfo				= null;
	private static Handler             			mHandler				= null;
	private static boolean                      mUseJNaviCoreImp        = false;
	private static boolean                      mUseGpsLog              = false;
	private static boolean                      mUseExperienceAccuracy  = true;
	private static Location                     mOldLocation            = null;
	private static boolean                      mSpeedZeroPolicySwitcher= false;
	private static final  int                   GPS_ACCURACY_COUNT_MAX  = 5;
	private static final  int                   GPS_FIX_GPS_COUNT_MAX   = 10;
	private static final  int                   GPS_DEFAULT_ACCURACY    = 40;  //定经验精度
	private static final  int                   GPS_EXPERIENCE_ACCURACY = 80;  //定经验精度
	private static final  int                   GPS_INVALID_ACCURACY    = 120;
    /**
     * Counts fixes whose accuracy is missing or above GPS_INVALID_ACCURACY; once it passes
     * GPS_ACCURACY_COUNT_MAX, mFixGpsCount counts good fixes until both reset.
     */
    private static       int                    mAccuracyCount          = 0;
    private static       int                    mFixGpsCount            = 0;
    private static		 boolean 				mGPSIsRegistered        = false,
    		                                    mNetworkIsRegistered    = false;
	private static int                          mSatelliteMaxNumber     = 0;
	private static int                          mSatelliteNumber        = 0;
	/**
	 * Time of the last non-null fix, read by the daemon thread; starting at Long.MAX_VALUE makes
	 * the age negative, so nothing is stale before the first fix.
	 */
	private static volatile long                mLastLocationModify     = Long.MAX_VALUE;
	/**
	 * The daemon loop runs only while this field still points to it, which is how close() stops
	 * it.
	 */
	private static volatile Thread mDaemonThread;   
	
	private static native void nativeInit();
	private static native void nativeCleanup();
	private static native void nativeSetSignalLostDelay(int coldStartDelay);
	private static native void nativeCallback(boolean valid, int longitude, int latitude, int altitude, int hop, int ori, int speed, int satelliteMaxNumber, int satelliteNumber, short[] satId, short[] elevation, short[] azimuth, short[] snRatio, int count);
	
	/**
	 * Fixed-size buffers handed to nativeCallback(); only the first number entries are current,
	 * and later slots keep older values.
	 */
	private static class Satellites{
		public static int number=0;
		public static short[] satId=new short[MAX_SATELLITE_NUMBER];
        public static short[] elevation=new short[MAX_SATELLITE_NUMBER];
        public static short[] azimuth=new short[MAX_SATELLITE_NUMBER];
        public static short[] SNRatio=new short[MAX_SATELLITE_NUMBER];
	}
	
	static boolean isEnabled() {
	    if (!mUseJNaviCoreImp) {
	        return false;
	    }
		// With enabledOnly true, getBestProvider returns an enabled provider matching the
		// fine-accuracy, low-power criteria from init(), or null; the passive provider counts as
		// unavailable.
		String bestProvider = mLocationManager.getBestProvider(criteria, true);
		if (bestProvider == null || bestProvider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER))
			return false;
		else
			return mLocationManager.isProviderEnabled(bestProvider);
	}
	static void enableNetworkLocation(boolean enable) {
		Logger.w(1, TAG, "Network location is only available under Debug Mode");
	}

	static boolean isOpened() {
		return mUseJNaviCoreImp ? isGPSOpened : false;
	}
	
	static MapbarGpsInfo getGpsInfo() {
		return mGpsInfo;
	}

	static void open() {
		if (mInited && !isGPSOpened) {
			// Each second, once a valid fix has arrived, the loop flags the fix invalid if it is
			// over two seconds old and asks the handler to forward state to native code.
			mDaemonThread = new Thread() {
				public void run() {
					Thread curThread = Thread.currentThread();
					while (mDaemonThread == curThread) {
						if (mIsFirstConnected) {
							long currentTimeMillis = System.currentTimeMillis();
							if (currentTimeMillis - mLastLocationModify > 2000) {
								mGpsInfo.valid = false;
							}
							sendMessageToMainThread();
						}
						// The finally block breaks after each sleep once isGPSOpened is false;
						// open() sets the flag after starting the thread, which works because the
						// first check comes only after a one-second sleep.
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							if (!isGPSOpened) {
								break;
							}
						} finally {
							if (!isGPSOpened) {
								break;
							}
						}
					}
				}
			};
			mDaemonThread.setName("GPSDaemon");
			mDaemonThread.setDaemon(true);
			mDaemonThread.start();
		}
		
		// Without the Android location API only the flag is set; fixes must then come in through
		// updateGPSInfo().
		if (!mUseJNaviCoreImp) {
			isGPSOpened = true;
			return;
		}
		
		if (mInited && !isGPSOpened) {
		    if (!mUseGpsLog) {
		    	if (mLocationManager.getProvider(GPS_PROVIDER) != null) {
					requestUpdatesFromProvider(GPS_PROVIDER);
				}
	        	if (isNetworkLocationEnabled) {
	        		if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
	    				requestUpdatesFromProvider(NETWORK_PROVIDER);
	    			}
	        	}
				mLocationManager.addGpsStatusListener(mStatusListener);
		    }
			isGPSOpened = true;
		}
	}
	
	static void enableSpeedZeroPolicy(boolean enable) {
	    mSpeedZeroPolicySwitcher = enable;
	}
	
	static boolean isSpeedZeroPolicyEnabled() {
	    return mSpeedZeroPolicySwitcher;
	}
	
	static void setSignalLostDelay(int seconds) {
	    nativeSetSignalLostDelay(seconds);
	}

	static void close() {
		if (mInited && null != mLocationManager) {
			if (isGPSOpened) {
			    if (!mUseGpsLog) {
			    	// Clearing this ends the daemon loop at its next check.
			    	mDaemonThread = null;
			    	if (mGPSIsRegistered || mNetworkIsRegistered) {
			    		 mLocationManager.removeUpdates(gpsListener);
			    		 mGPSIsRegistered = false;
				           mNetworkIsRegistered = false;
			    	}
			    	// open() adds the status listener in this mode even when no provider was registered.
			    	if (mUseJNaviCoreImp) {
			    		mLocationManager.removeGpsStatusListener(mStatusListener);
			    	}
			        
			        mSatelliteNumber = 0;
			        mSatelliteMaxNumber = 0;
					isGPSOpened = false;
					mIsFirstConnected = false;
			    }
			}
		}
	}
	
	static void updateGPSInfo(final Location location) {

		if (!mInited) {
			return;
		}
		
		if (null != location) {
			mGpsInfo.valid = true;
		} else {
			mGpsInfo.valid = false;
			return;
		}

		mLastLocationModify = System.currentTimeMillis();

		// With the speed-zero policy on, a fix without speed after an earlier valid fix only
		// zeroes the speed; position and other fields keep their previous values and valid stays
		// true.
		if (mSpeedZeroPolicySwitcher && !location.hasSpeed() && location.getSpeed() <= 0.1 && mOldLocation != null) {
		    mGpsInfo.speed = 0;
		    return;
		}
		mGpsInfo.longitude = (int) (location.getLongitude() * NATIVE_ACCURACY);
		mGpsInfo.latitude = (int) (location.getLatitude() * NATIVE_ACCURACY);

		// After more than GPS_ACCURACY_COUNT_MAX poor fixes, a poor or missing accuracy is
		// replaced by GPS_DEFAULT_ACCURACY, which keeps the fix valid below, and more than
		// GPS_FIX_GPS_COUNT_MAX good fixes reset both counters. Example: six bad fixes bring the
		// count to 6, so the seventh bad fix gets 40 m.
		if (mAccuracyCount > GPS_ACCURACY_COUNT_MAX) {
			if (location.hasAccuracy() && location.getAccuracy() < GPS_INVALID_ACCURACY) {   //定位成功处理
				mFixGpsCount++;
				if (mFixGpsCount > GPS_FIX_GPS_COUNT_MAX) {
					mAccuracyCount = 0;
					mFixGpsCount = 0;
				}
			} else {
				location.setAccuracy(GPS_DEFAULT_ACCURACY);
			}
		}
		mGpsInfo.altitude = (int) location.getAltitude();
		mGpsInfo.ori = (int) location.getBearing();
		mGpsInfo.speed = (int) (location.getSpeed() * FIXPT_SHIFT);
		// An accuracy of exactly 120 m still counts as valid here.
		if (!location.hasAccuracy() || location.getAccuracy() > GPS_INVALID_ACCURACY) {
			mAccuracyCount++;		
			mGpsInfo.valid = false;
		}
		
		if (!mUseExperienceAccuracy) {
			// Twice the accuracy, rounded: 15.3 m gives 31; with the experience setting it is
			// fixed at 160.
			mGpsInfo.hop = (int) (location.getAccuracy() * 2 + 0.5);
		} else {
			mGpsInfo.hop = GPS_EXPERIENCE_ACCURACY * 2;
		}
		
		// Only valid fixes update the orientation, mark the first connection and become
		// mOldLocation, which the handler requires before calling native code.
		if (mGpsInfo.valid) {
			if (mGpsInfo.ori < 0) {
				mGpsInfo.ori += 360;
			} else if (mGpsInfo.ori >= 360) {
				mGpsInfo.ori -= 360;
			}
			// Turns a compass bearing, clockwise from north, into an angle counter-clockwise from
			// east: 0 becomes 90, 90 becomes 0 and 180 becomes -90.
			mGpsInfo.ori = (mGpsInfo.ori < 0 ? 90 - mGpsInfo.ori + 360 : 90 - mGpsInfo.ori);
			
			if (!mIsFirstConnected) {
				mIsFirstConnected = true;
		    }
			mOldLocation  = location;
		}
	}

	/**
	 * Copies the satellites into the shared arrays, truncating each value to short, and sets both
	 * satellite counters to the number copied.
	 */
	static void updateSatelliteStatus(Iterable<GpsSatellite> list) {
		int count = 0;
		for (GpsSatellite satellite : list) {
			// Entries past MAX_SATELLITE_NUMBER, the size of the arrays, are dropped so they never
			// overflow.
			if (count >= MAX_SATELLITE_NUMBER) {
				break;
			}
			Satellites.satId[count] = (short) satellite.getPrn();
	    	Satellites.elevation[count] = (short) satellite.getElevation();
	    	Satellites.azimuth[count] = (short) satellite.getAzimuth();
	    	Satellites.SNRatio[count] = (short) satellite.getSnr();
			++count;
		}
		mSatelliteNumber = count;
		mSatelliteMaxNumber = mSatelliteNumber;
		Satellites.number = count;
	}

	
	/**
	 * Same as the Iterable version, for a satellite list supplied from outside, capped at
	 * MAX_SATELLITE_NUMBER by the loop bound.
	 */
	static void updateSatelliteStatus(ArrayList<MapbarGpsSatellite> satList) {
		int count = 0;
		for (int i = 0;  i < MAX_SATELLITE_NUMBER && i < satList.size(); i++) {
			MapbarGpsSatellite satellite =  satList.get(i);
			Satellites.satId[count] = (short) satellite.getPrn();
	    	Satellites.elevation[count] = (short) satellite.getElevation();
	    	Satellites.azimuth[count] = (short) satellite.getAzimuth();
	    	Satellites.SNRatio[count] = (short) satellite.getSnr();
	    	count ++;
		}
		mSatelliteNumber = count;
		mSatelliteMaxNumber = mSatelliteNumber;
		Satellites.number = count;
		
	}

	/**
	 * On each satellite-status event the arrays are refilled from a fresh GpsStatus; other events
	 * are ignored.
	 */
	private static final GpsStatus.Listener mStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    GpsStatus status = mLocationManager.getGpsStatus(null);
                    updateSatelliteStatus(status.getSatellites());
                    break;
            }
        }
	};

	static void init(final LocationManager locationManager) {
		if (!mInited) {
			// The handler runs on the looper of the thread calling init(), and reaches native code
			// only after a valid fix has set mOldLocation.
			mHandler = new Handler() {
	    		@Override
	    		public void handleMessage(Message msg) {
	    			switch (msg.what) {
	    				case GPS_SUCCESS :
	    					if (null != mOldLocation) {
	    						nativeCallback(mGpsInfo.valid, mGpsInfo.longitude, mGpsInfo.latitude, mGpsInfo.altitude, mGpsInfo.hop, mGpsInfo.ori, mGpsInfo.speed, mSatelliteMaxNumber, mSatelliteNumber, Satellites.satId, Satellites.elevation, Satellites.azimuth, Satellites.SNRatio, Satellites.number);
	    					}
	    					break;
	    			}
	    		}
	    	};
			mLocationManager = locationManager;
			// With a null LocationManager nothing else is set up and mInited stays false, so a
			// later init() can try again.
			if (null != mLocationManager) {
				mGpsInfo = new MapbarGpsInfo();
				criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setCostAllowed(true);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);

				nativeInit();
	    		
	    		mInited = true;
			}
		}
	}
	
	static void cleanup() {
		if (mInited) {
			// close() must run while mInited is still true, since it does nothing once the flag is
			// cleared.
			close();
			isNetworkLocationEnabled = false;
			mOldLocation = null;
			nativeCleanup();
			mInited = false;
		}
	}
	
	private static void sendMessageToMainThread() {
		mHandler.sendEmptyMessage(GPS_SUCCESS);
	}
	
	/**
	 * Fixes more than two minutes apart are decided by time; otherwise a more accurate fix wins,
	 * then a newer one that is not less accurate, then a newer one from the same provider at most
	 * 200 m less accurate. Example: accuracies of 10 and 25 m give a delta of -15, so the new fix
	 * wins.
	 */
	private static Location getBetterLocation(Location newLocation,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			return newLocation;
		}
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return newLocation;
		} else if (isSignificantlyOlder) {
			return currentBestLocation;
		}

		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > ONE_METERS;
		boolean isMoreAccurate = accuracyDelta < ONE_METERS;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(
				newLocation.getProvider(), currentBestLocation.getProvider());
		if (isMoreAccurate) {
			return newLocation;
		} else if (isNewer && !isLessAccurate) {
			return newLocation;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return newLocation;
		}
		return currentBestLocation;
	}
	
	/**
	 * Registers gpsListener for one update per second with no distance filter, and the flags stop
	 * GPS and network from being registered twice. Returns the provider's last known location, or
	 * null if any call throws.
	 */
	private static Location requestUpdatesFromProvider(String provider) {
		Location location = null;
		try {
			if (provider.equalsIgnoreCase(GPS_PROVIDER) && !mGPSIsRegistered) {
				mLocationManager.requestLocationUpdates(provider,
						GPS_DEFAULT_INTERVAL, ONE_METERS, gpsListener);
				mGPSIsRegistered = true;
			} else if (provider.equalsIgnoreCase(NETWORK_PROVIDER) && !mNetworkIsRegistered) {
				mLocationManager.requestLocationUpdates(provider,
						GPS_DEFAULT_INTERVAL, ONE_METERS, gpsListener);
				mNetworkIsRegistered = true;
			} else if (provider.equalsIgnoreCase(GPS_MAPBAR_PROVIDER)) {
				mLocationManager.requestLocationUpdates(provider,
						GPS_DEFAULT_INTERVAL, ONE_METERS, gpsListener);
				mGPSIsRegistered = true;
			}
			location = mLocationManager.getLastKnownLocation(provider);
		} catch (Exception e) {
			
		}
		return location;
	}
	
	/**
	 * Forwards each fix to updateGPSInfo(); close() removes this listener from every provider at
	 * once.
	 */
	private static final LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	updateGPSInfo(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        	if (!provider.equalsIgnoreCase(GPS_PROVIDER)
					&& !provider.equalsIgnoreCase(NETWORK_PROVIDER) && !provider.equalsIgnoreCase(GPS_MAPBAR_PROVIDER)) {
				return;
			}
        	switch (status) {
        	
			}
        }
    };
    
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
    
    static void useJNaviCoreImp(boolean use) {
        GPSManager.mUseJNaviCoreImp = use;
    }
    
    static void useGpsLog(boolean use) {
        Logger.w(1, TAG, "It is only available in DEBUG mode!");
    }
    
    static boolean isUsingGpsLog() {
        return mUseGpsLog;
    }
    
    static void useExperienceAccuracy(boolean use) {
    	mUseExperienceAccuracy = use;
    }
    
    static boolean isUsingExperienceAccuracy() {
    	return mUseExperienceAccuracy;
    }

}
