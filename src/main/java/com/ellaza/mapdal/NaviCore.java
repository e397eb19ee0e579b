/*
 * Static facade over the engine's native library for its version string, its last data-change
 * version and the metadata of a navigation data file. Each public method forwards to its native
 * counterpart and returns the result unchanged, with no checks or caching.
 */
package com.ellaza.mapdal;

public final class NaviCore {
    private static final String TAG = "[NaviCore]";

    /**
     * 获取引擎库的版本号
     * 
     * @返回 String
     */
    private static native String nativeGetVersion();

    /**
     * 获取引擎库最后一次数据更改的版本
     * 
     * @返回 int
     */
    private static native int nativeGetLastDataChangeVersion();

    /**
     * 获取导航数据文件的元数据信息
     * 
     * @返回 NaviDataMetadata
     */
    private static native NaviDataMetadata nativeGetNaviDataMetadata(String naviDataFile);

    /**
     * 获取引擎库的版本号
     * 
     * @返回 String
     */
    public static String getVersion() {
        return nativeGetVersion();
    }

    /**
     * 获取引擎库最后一次数据更改的版本
     * 
     * @返回 int
     */
    public static int getLastDataChangeVersion() {
        return nativeGetLastDataChangeVersion();
    }

    /**
     * 获取导航数据文件的元数据信息
     * 
     * @返回 NaviDataMetadata
     */
    public static NaviDataMetadata getNaviDataMetadata(String naviDataFile) {
        return nativeGetNaviDataMetadata(naviDataFile);
    }
}
