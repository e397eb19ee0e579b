/*
 * Static helpers for map coordinates. Most are thin wrappers that unpack Points into separate ints
 * for native calls: distance, coordinate coding, sunrise and night checks, distance formatting and
 * speech. The rest is plain Java: a sentinel for invalid points, a heading conversion, packet path
 * building and NDS length scaling. By the native parameter names, Point.x carries longitude and
 * Point.y latitude.
 */
package com.ellaza.mapdal;

import android.graphics.Point;
import android.text.TextUtils;

public final class NaviCoreUtil {
    private static final String TAG = "[NaviCoreUtil]";
    /**
     * Prefix that buildPathInPacket puts in front of every path it builds.
     */
    private static final String PACKET_ROOT = ":map3d";
    public static final int JUST_ANY_ANGLE = 32767; // 表示任意角度的特殊值

    // 用于长度与NDS长度之间的换算
    private static double NDS_COORD_TIMES = 119.30464711111111000;
    /**
     * Kept as a reciprocal so that ndsLen2Len multiplies; the two scalings undo each other up to
     * float rounding.
     */
    private static double NDS_COORD_TIMES_INVERT = 1 / NDS_COORD_TIMES;

    private static native int nativeDistance(int lon1, int lat1, int lon2, int lat2);

    private static native Point nativeEncryptPoint(int lon, int lat);

    private static native String nativePoint2KCode(int lon, int lat);

    private static native Point nativeKCode2Point(String KCode);

    private static native boolean nativeIsNight(short hours,
            short minutes, short seconds, short year, short month, short day,
            int lon, int lat);

    private static native DateTime[] nativeGetSunriseSunsetTimeOfDay(
            short hours, short minutes, short seconds, short year, short month,
            short day, int lon, int lat);

    private static native int nativeGetBaseDataState();

    private static native DistanceStringInfo nativeDistance2String(int distance,
            /* DistanceUnit */int distanceUnit, boolean reg);

    private static native void nativeSpeak(String text);

    private static native void nativeStopSpeak();

    private static native String nativeAngle2DirectionString(int angle);

    private static native String nativeFormatRelativePosition(int lon, int lat,
            int refLon, int refLat, int distanceUnit, boolean abbreviate);

    private static native byte[] nativeAuthBase64Decode(String base64Str);

    private static native byte[] nativeAuthDecryptFromFile(String path);

    /**
     * 将距离转换为字符串
     */
    public static DistanceStringInfo distance2String(int distance, int distanceUnit, boolean reg) {
        return nativeDistance2String(distance, distanceUnit, reg);
    }

    /**
     * 计算两点之间的距离
     * 
     * @param p1
     * @param p2
     * @return 两点之间的距离
     */
    public static int distance(Point p1, Point p2) {
        // If either point is null, this throws NullPointerException before any native call.
        return nativeDistance(p1.x, p1.y, p2.x, p2.y);
    }

    public static int getBaseDataState() {
        return nativeGetBaseDataState();
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Constant

    public final class BaseDataState {
        public static final int none = 0;
        public static final int inApk = 1;
        public static final int inCard = 2;
    }

    public final class DistanceUnit {
        public static final int none = 0;
        public static final int normal = 1; // m km
        public static final int cvh = 2;
        public static final int english = 3; // mile foot
    }

    public final class GisUnit {
        public static final int none = 0;
        public static final int m = 1;
        public static final int km = 2;
        public static final int mi = 3;
        public static final int ft = 4;
    }

    /**
     * 对坐标点进行加密处理
     * 
     * @param point 加密前的坐标点
     * @return 返回加密后的坐标点
     */
    public static Point encryptPoint(Point point) {
        return nativeEncryptPoint(point.x, point.y);
    }

    public static void invalidatePoint(Point point) {
        // Both coordinates get Integer.MAX_VALUE. isInvalidPoint needs both to match, so a point
        // with only one coordinate at that value still counts as valid.
        point.x = Integer.MAX_VALUE;
        point.y = Integer.MAX_VALUE;
    }

    public static boolean isInvalidPoint(Point point) {
        return (point.x == Integer.MAX_VALUE && point.y == Integer.MAX_VALUE);
    }

    public static String point2KCode(Point point) {
        String kcode = nativePoint2KCode(point.x, point.y);
        // A null or empty code from native becomes null, so callers check a single case.
        if (TextUtils.isEmpty(kcode)) {
            kcode = null;
        }
        return kcode;
    }

    public static Point kcode2Point(String kcode) {
        Point point = nativeKCode2Point(kcode);
        // A result carrying the invalid-point sentinel is returned as null.
        if (isInvalidPoint(point)) {
            point = null;
        }
        return point;
    }

    /**
     * 是否是夜晚，主要用来进行地图绘制的
     * 
     * @return 为true表示夜晚
     */
    public static boolean isNight(DateTime dt, Point point) {
        // A missing date or point answers false without reaching native code;
        // getSunriseSunsetTimeOfDay answers null in the same case.
        if (dt == null || point == null) {
            return false;
        }
        return nativeIsNight(dt.hours, dt.minutes, dt.seconds, dt.year, dt.month, dt.day, point.x,
                point.y);
    }

    public static DateTime[] getSunriseSunsetTimeOfDay(DateTime dt, Point point) {
        if (dt == null || point == null) {
            return null;
        }
        return nativeGetSunriseSunsetTimeOfDay(dt.hours, dt.minutes, dt.seconds, dt.year, dt.month,
                dt.day, point.x, point.y);
    }

    /**
     * 车头夹角到地图上的角度
     */
    public static short car2Map(short ang) {
        // The any-angle value passes through untouched. For angles from 0 to 359 this turns by 270
        // degrees: 30 becomes 300, 90 becomes 0 and 200 becomes 110.
        if (ang == JUST_ANY_ANGLE) {
            return ang;
        }
        return (short) (ang < 90 ? ang + 270 : ang - 90);
    }

    public static String buildPathInPacket(String path) {
        // Null, or any path starting with a dot, yields the bare root. Otherwise a slash is added
        // when missing, so "data/a.dat" and "/data/a.dat" both become ":map3d/data/a.dat".
        if (path == null || path.startsWith(".") || path.startsWith("..")) {
            return PACKET_ROOT;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(PACKET_ROOT);
            if (!path.startsWith("/")) {
                builder.append("/");
            }
            builder.append(path);
            return builder.toString();
        }
    }

    public static void speak(String text) {
        // Before NativeEnv is initialized, this call and stopSpeak do nothing and raise no error.
        if (NativeEnv.isInited()) {
            nativeSpeak(text);
        }
    }

    public static void stopSpeak() {
        if (NativeEnv.isInited()) {
            nativeStopSpeak();
        }
    }

    public static String angle2DirectionString(int angle) {
        return nativeAngle2DirectionString(angle);
    }

    public static String formatRelativePosition(Point point, Point refPoint, int gisUnit, boolean abbreviate) {
        return nativeFormatRelativePosition(point.x, point.y, refPoint.x, refPoint.y, gisUnit, abbreviate);
    }

    /**
     * 将长度转为NDS导航数据中的长度
     * 
     * @param len 需要换算的长度
     * @return 返回NDS长度值
     */
    public static float len2NdsLen(float len) {
        // Multiplies by the fixed factor, so a length of 10 becomes about 1193.05.
        return (float) (len * NDS_COORD_TIMES);
    }

    /**
     * 将NDS导航数据中的长度转换为统一的长度
     * 
     * @param ndsLen 需要换算的NDS长度
     * @return 返回长度值
     */
    public static float ndsLen2Len(float ndsLen) {
        return (float) (ndsLen * NDS_COORD_TIMES_INVERT);
    }

    public static byte[] authBase64decode(String base64Str) {
        throw new RuntimeException("Function is not supported!");
    }

    public static byte[] authDecryptFromFile(String path) {
        throw new RuntimeException("Function is not supported!");
    }
}
