/*
 * Holds a calendar date and time of day as public short fields, either given explicitly or taken
 * from the current GMT clock. toTimestamp hands the fields to a native converter and scales the
 * result by 1000 on request. isValid range-checks each field, with month lengths from
 * DAYS_OF_MONTH and a leap-year adjustment for February.
 */
package com.ellaza.license;

import android.text.format.Time;

public final class DateTime {
	/**
	 * Takes the fields in the same hour, minute, second, year, month, day order as the public
	 * constructor.
	 */
	private static native long nativeToTimestamp(short hour, short minute, short second, short year, short month, short day);
	/**
	 * isValid rejects any year below this.
	 */
	private static final short UNIX_BASIC_YEAR = 1970;
	/**
	 * Indexed by 1-based month, so slot 0 is a placeholder. February gains a day in leap years.
	 */
	private static final short DAYS_OF_MONTH[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	public short hours;
	public short minutes;
	public short seconds;
	public short year;
	public short month;
	public short day;
	
	public DateTime(short hour, short minute, short second, short year, short month, short day) {
		set(hour, minute, second, year, month, day);
	}
	
	public DateTime() {
		// Reads the clock in GMT, so the fields hold UTC wall time and not the device's local
		// time.
		Time currentTime = new Time("GMT");
		currentTime.setToNow();
		this.hours = (short)currentTime.hour;
		this.minutes = (short)currentTime.minute;
		this.seconds = (short)currentTime.second;
		this.year = (short)currentTime.year;
		// android.text.format.Time counts months from 0, so January (0) is stored as 1, which
		// matches the 1-based DAYS_OF_MONTH indexing.
		this.month = (short)(currentTime.month + 1);
		this.day = (short)currentTime.monthDay;
		currentTime = null;
	}
	
	public void set(short hour, short minute, short second, short year, short month, short day) {
		this.hours = hour;
		this.minutes = minute;
		this.seconds = second;
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	public long toTimestamp() {
		return toTimestamp(false);
	}
	
	/**
	 * The native value is multiplied by 1000 when isMilliSecond is true, so a native result of 5
	 * becomes 5000.
	 */
	public long toTimestamp(boolean isMilliSecond) {
		long timestamp = nativeToTimestamp(this.hours, this.minutes, this.seconds, this.year, this.month, this.day);
		if (isMilliSecond) {
			timestamp *= 1000;
		}
		return timestamp;
	}
	
	private boolean isLeapYear() {
		// Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
		return year % 400 == 0 || (year % 4 == 0 && year % 100 != 0);
	}

	public boolean isValid() {
		// The month range checks come before DAYS_OF_MONTH[this.month] and short-circuit, so the
		// array is only indexed with 1..12. Year 2024, month 2 allows day 29; year 2023, month 2
		// allows only 28.
		if ((this.year < UNIX_BASIC_YEAR) || (this.month < 1) || (this.month > 12) || (this.day < 1) || (this.day > DAYS_OF_MONTH[this.month] + (this.month == 2 && isLeapYear() ? 1 : 0))
			|| (this.hours < 0) || (this.hours > 23) || (this.minutes < 0) || (this.minutes > 59) || (this.seconds < 0) || (this.seconds > 59)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		// Fields are printed without zero padding, for example 2024/3/5 7:4:9.
		return (this.year + "/" + this.month + "/" + this.day + " " + this.hours + ":" + this.minutes + ":" + this.seconds);
	}
}
