/*
 * Holds a map data version as a vendor name plus year, month and build number, and converts it to
 * and from text through native code.
 */
package com.ellaza.mapdal;

/**
 * <b>数据版本。</b>
 */
public class NaviDataVersion {
	public String vendorName;	// 厂商
	public int year;			// 版本年
	public int month;			// 版本月
	public int build;			// 版本号

	private static native String nativeDataVersionToString(String vendorName, int year, int month, int build);
	private static native void nativeDataVersionFromString(NaviDataVersion version, String value);
	private static native String nativeDataVersionToEncryptedString(String vendorName, int year, int month, int build);

	/**
	 * 构造一个数据版本对象。 
	 */
	public NaviDataVersion(String vendorName, int year, int month, int build) {
		this.vendorName = vendorName;
		this.year = year;
		this.month = month;
		this.build = build;
	}
	
	/**
	 * 从版本字符串构造一个数据版本对象。
	 * 
	 * @param value 版本字符串。
	 */
	public NaviDataVersion(String value) {
		// The native call receives this instance and is the only code here that sets its fields
		// from the parsed string.
		nativeDataVersionFromString(this, value);
	}

	/** 返回数据版本的字符串。 */
	@Override
	public String toString() {
		// Both string forms are built natively from the four current field values, so changing a
		// public field changes the output.
		return nativeDataVersionToString(vendorName, year, month, build);
	}
	
	/**
	 * 返回加密后的数据版本字符串。
	 */
	public String toEncryptedString() {
		return nativeDataVersionToEncryptedString(vendorName, year, month, build);
	}

}
