/*
 * Result holder passed to License.getRight, which hands it to native code to fill. It carries the
 * right type, the data vendor, and a year and month.
 */
package com.ellaza.license;

public class LicenseRight {
	/**
	 * Values for the type field; a default instance starts as invalid.
	 */
	public class Type{
		public static final int invalid = 0;
		public static final int use = 1;
	}

	public int type;//鉴权类型 
	public String dataVendor;//当前使用得数据厂商
	public int year;
	public int month;

	public LicenseRight() {
		this.type = Type.invalid;
		this.dataVendor = null;
		this.year = 0;
		this.month = 0;
	}

	/**
	 * Takes the four field values in field order and stores them through set.
	 */
	public LicenseRight(int type, String dataVendor, int year, int month) {
		set(type, dataVendor, year, month);
	}
	
	private void set(int type, String dataVendor, int year, int month) {
		this.type = type;
		this.dataVendor = dataVendor;
		this.year = year;
		this.month = month;
	}

	/**
	 * Any type value other than use prints as invalid, including unknown codes.
	 */
	public String toString() {
		StringBuilder information = new StringBuilder();
		information.append("{type: ");
		if (type == Type.use) {
			information.append("use");
		} else {
			information.append("invalid");
		}
		information.append(", dataVendor: ").append(dataVendor);
		information.append(", year: ").append(year);
		information.append(", month: ").append(month);
		information.append("}");
		return information.toString();
	}
}
