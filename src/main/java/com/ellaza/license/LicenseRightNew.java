/*
 * Result holder passed to License.getRightNew and its native query. It holds an app name, a key
 * and an expiry as a DateTime.
 */
package com.ellaza.license;

public class LicenseRightNew {
	public String appName;
	public String key;
	public DateTime expiredTime;
	
	public LicenseRightNew() {
		this.appName = null;
		this.key = null;
		this.expiredTime = null;
	}
	
	/**
	 * Takes the date first and the time second, then reorders them into DateTime's hour, minute,
	 * second, year, month, day constructor order.
	 */
	private void set(String appName, String key, short year, short month, short day, short hour, short minute, short second) {
		this.appName = appName;
		this.key = key;
		this.expiredTime = new DateTime(hour, minute, second, year, month, day);
	}
	
	/**
	 * Requires expiredTime to be non-null, since it is dereferenced directly.
	 */
	public String toString() {
		StringBuilder information = new StringBuilder();
		information.append("{appName: ").append(this.appName).append(", key: ").append(this.key).append(", expiredTime: ");
		information.append(this.expiredTime.toString());
		information.append("}");
		return information.toString();		
	}
}
