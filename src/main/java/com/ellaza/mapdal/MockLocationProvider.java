/*
 * Replays a recorded GPS track as the locations of an Android test provider. init checks the
 * system mock-location setting and registers and enables the provider, and load opens a track
 * file. start runs PlaybackRunnable on a new thread, which reads the shared static reader, turns
 * each line into a Location through getLocation and posts it through the shared LocationManager.
 * stop clears mThread and wakes the playback wait, and cleanup joins the thread and closes the
 * reader. init and load must both have succeeded before start.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 模拟位置提供者，使用该功能需要在OS中启用 Allow mock locations
 */
public class MockLocationProvider {
    private static final String TAG = "[MockLocationProvider]";
    public static final String PROVIDER = "mapbargps";
    static BufferedReader mFileReader = null;
    static LocationManager mLocationManager = null;
    /**
     * The playback loop runs only while this equals its own thread, so setting it to null, or to a
     * newer thread, ends the old loop at its next check.
     */
    static volatile Thread mThread = null;
    static volatile Object synObject = new Object();
    /**
     * Divides every gap between record timestamps, so a 1000 ms gap at speed 4 waits 250 ms.
     */
    static int mPlaySpeed = 1; // 回放速度, 缺省为1

    private static boolean mStarted = false;
    private static volatile boolean mInited = false;

    protected static void init(Context context) throws InitializationException {
        String s = Settings.Secure.getString(context.getContentResolver(),
                "mock_location");
        // A missing setting or "0" throws with mInited left false, so start keeps refusing.
        if (s == null || s.equals("0")) {
            mInited = false;
            throw new InitializationException("Setting of Mock Location is off");
        }

        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        LocationProvider provider = mLocationManager.getProvider(PROVIDER);
        if (provider != null) {
            mLocationManager.removeTestProvider(PROVIDER);
        }
        mLocationManager.addTestProvider(PROVIDER, false, false, false, false,
                true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        mLocationManager.setTestProviderStatus(PROVIDER,
                LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        mLocationManager.setTestProviderEnabled(PROVIDER, true);

        mInited = true;
    }

    /**
     * Opens a track in the format GpsRecorder writes, past its header line.
     */
    public static void load(String path) {
        try {
            if (mFileReader != null) {
                mFileReader.close();
            }
            mFileReader = new BufferedReader(new FileReader(path));
            // Reading one line here discards the header, so playback starts at the first record.
            mFileReader.readLine();
        } catch (IOException e) {
            // Any failure, including one on close or on the header read, leaves no reader, so
            // start returns false.
            mFileReader = null;
        }
    }

    public static void setSpeed(int speed) {
        mPlaySpeed = speed;
    }

    /**
     * @功能 获取回放的速度
     * @返回 int 回放速度
     */
    public static int getSpeed() {
        return mPlaySpeed;
    }

    /**
     * Starts playing the loaded track back.
     * @return true when init succeeded and a track is loaded
     */
    public static boolean start() {
        if (!mInited || mFileReader == null) {
            return false;
        }
        mThread = new Thread(new PlaybackRunnable());
        mStarted = true;
        mThread.start();
        return true;
    }

    public static void stop() {
        // mThread is cleared before notifyAll, so the woken playback thread sees the change and
        // leaves its loop instead of waiting out the rest of its delay.
        mThread = null;
        mStarted = false;
        synchronized (synObject) {
            synObject.notifyAll();
        }
    }

    static Location getLocation(String[] fields) {
        Location loc = null;

        // A record needs exactly 11 comma-separated fields: a timestamp, longitude, latitude, then
        // a flag-value pair each for altitude, speed, bearing and accuracy. Any other count yields
        // null and nothing is posted. Only PlaybackRunnable reads field 0.
        if (fields.length != 11) {
            return loc;
        }

        loc = new Location(PROVIDER);
        boolean hasAltitude = Boolean.parseBoolean(fields[3]);
        boolean hasSpeed = Boolean.parseBoolean(fields[5]);
        boolean hasBearing = Boolean.parseBoolean(fields[7]);
        boolean hasAccuracy = Boolean.parseBoolean(fields[9]);
        loc.setTime(System.currentTimeMillis());
        // A test provider takes only complete locations (API 17 on).
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        loc.setLongitude(Double.parseDouble(fields[1]));
        loc.setLatitude(Double.parseDouble(fields[2]));
        if (hasAltitude) {
            loc.setAltitude(Double.parseDouble(fields[4]));
        }
        if (hasSpeed) {
            loc.setSpeed(Float.parseFloat(fields[6]));
        }
        if (hasBearing) {
            loc.setBearing(Float.parseFloat(fields[8]));
        }
        if (hasAccuracy) {
            loc.setAccuracy(Float.parseFloat(fields[10]));
        }
        return loc;
    }

    protected static void cleanup() {
        if (mInited == false) {
            return;
        }

        // join blocks until the playback thread leaves its loop, which happens after stop or at
        // the end of the track.
        if (mThread != null) {
            try {
                mThread.join();
                mThread = null;
            } catch (InterruptedException e) {
            }
        }

        if (mFileReader != null) {
            try {
                mFileReader.close();
            } catch (IOException e) {
            }
            mFileReader = null;
        }
        mInited = false;
    }
}
