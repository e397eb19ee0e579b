/*
 * Records raw location fixes as comma-separated text lines in a file under the native root
 * directory. open() creates a file named after the current time and writes the column header,
 * write() appends one flushed line per fix, and close() releases the stream so the next open()
 * starts a new file. All state is static, so only one recording exists at a time.
 */
package com.ellaza.mapdal;

import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class GpsRecorder {

    private static final String TAG = "[GpsRecorder]";
    private static final String SUFFIX = ".orig";
    private static final String FORMAT = "time,longitude,latitude,hasAltitude,altitude,hasSpeed,speed,hasBearing,bearing,hasAccuracy,accuracy\n";
    private static File mFile = null;
    private static FileOutputStream mOutputStream = null;
    

    public static void open() {
        // A second open() while recording keeps the current file.
        if (mFile == null) {
            mFile = new File(NativeEnv.getRootDirectory() + "/mapbar_" + System.currentTimeMillis() + SUFFIX);
            try {
                mOutputStream = new FileOutputStream(mFile);
                mOutputStream.write(FORMAT.getBytes());
            } catch (IOException e) {
                // Nothing is recorded, so the next open() tries a new file.
                mFile = null;
            }
        }
    }


    /**
     * Fields follow the order of the FORMAT header; nothing is written unless a stream is open,
     * and write errors are ignored.
     */
    public static void write(Location location) {
        if (location == null) {
            return;
        }
        if (mFile != null && mOutputStream != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(location.getTime())
            .append(",")
            .append(location.getLongitude())
            .append(",")
            .append(location.getLatitude())
            .append(",")
            .append(location.hasAltitude())
            .append(",")
            .append(location.getAltitude())
            .append(",")
            .append(location.hasSpeed())
            .append(",")
            .append(location.getSpeed())
            .append(",")
            .append(location.hasBearing())
            .append(",")
            .append(location.getBearing())
            .append(",")
            .append(location.hasAccuracy())
            .append(",")
            .append(location.getAccuracy())
            .append("\n");
            try {
                mOutputStream.write(sb.toString().getBytes() );
                mOutputStream.flush();
            } catch (IOException e) {
            }
        }
    }
    

    /**
     * Close errors are ignored and the state is cleared anyway.
     */
    public static void close() {
        if (mFile == null || mOutputStream == null) {
            return; 
        }
        try {
            mOutputStream.close();
        } catch (IOException e) {
        }
        mFile = null;
        mOutputStream = null;
    }
    
}
