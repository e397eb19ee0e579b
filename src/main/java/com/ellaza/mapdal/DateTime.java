/*
 * Holds a date and time of day as six public shorts, filled either from explicit values or from
 * the current GMT time. A native routine converts them to a timestamp in seconds, optionally
 * scaled to milliseconds, while isValid checks the field ranges and toString prints them
 * zero-padded.
 */
package com.ellaza.mapdal;

import android.text.format.Time;

public final class DateTime {
    private static final short UNIX_BASIC_YEAR = 1970;
    /**
     * Index 0 is a filler so that months 1 to 12 index the table directly; isValid raises
     * February's 28 to 29 in leap years.
     */
    private static final short[] DAYS_OF_MONTH = {
        0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    private native static long nativeToTimestamp(
            short h, short m, short s, short y, short M, short d);

    public short hours;
    public short minutes;
    public short seconds;
    public short year;
    public short month;
    public short day;

    public DateTime(short vh, short vm, short vs, short vy, short vM, short vd) {
        set(vh, vm, vs, vy, vM, vd);
    }

    /**
     * 获取当前时间对象。
     */
    public DateTime() {
        Time now = new Time("GMT");
        now.setToNow();
        hours = (short) now.hour;
        minutes = (short) now.minute;
        seconds = (short) now.second;
        year = (short) now.year;
        month = (short) (now.month + 1); // month 是从 0 开始记数的，所以需要加 1。
        day = (short) now.monthDay;
    }

    public void set(short vh, short vm, short vs, short vy, short vM, short vd) {
        hours = vh;
        minutes = vm;
        seconds = vs;
        year = vy;
        month = vM;
        day = vd;
    }

    /**
     * 转换为时间戳。
     *
     * @return 时间戳（以秒为单位）。
     */
    public long toTimestamp() {
        return toTimestamp(false);
    }

    /**
     * 转换为时间戳。
     *
     * @param isMilliseconds
     *            是否为以毫秒为单位。
     * @return 时间戳。
     */
    public long toTimestamp(boolean isMilliseconds) {
        long t = nativeToTimestamp(hours, minutes, seconds, year, month, day);
        if (isMilliseconds) {
            // Scales the native result from seconds, so 1000 s becomes 1,000,000 ms.
            t *= 1000;
        }
        return t;
    }

    /**
     * 判断某个年份是否为闰年。
     *
     * @return true 如果 year 是闰年，否则 false。
     */
    private boolean isLeapYear() {
        // Gregorian rule: 2000 and 2024 are leap years, but 1900 is not.
        return year % 400 == 0 || (year % 4 == 0 && year % 100 != 0);
    }

    public boolean isValid() {
        // The month is checked first because it indexes DAYS_OF_MONTH, and a value such as 13
        // would run past the end of the array.
        if (month < 1 || month > 12) {
            return false;
        }
        int dayOfMonth = DAYS_OF_MONTH[month];
        if (month == 2 && isLeapYear()) {
            dayOfMonth += 1;
        }
        return year >= UNIX_BASIC_YEAR
                && (month >= 1 && month <= 12)
                && (day >= 1 && day <= dayOfMonth)
                && (hours >= 0 && hours <= 23)
                && (minutes >= 0 && minutes <= 59)
                && (seconds >= 0 && seconds <= 59);
    }

    /**
     * 如果 v 小于 10，则填充一个 '0' 并返回；否则返回字符串形式的 v。
     *
     * @param v
     *            16 位整型数。
     * @return 填充 '0' 后的字符串形式的 v。
     */
    private String stuffZero(short v) {
        return v >= 10 ? "" + v : "0" + v;
    }

    /**
     * Returns a string representation of the object.
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Every field except the year is padded to two digits, so month 3, day 5 and hours 9 print
        // as 03, 05 and 09.
        return year + "/" + stuffZero(month) + "/" + stuffZero(day) + " "
                + stuffZero(hours) + ":" + stuffZero(minutes) + ":"
                + stuffZero(seconds);
    }

}
