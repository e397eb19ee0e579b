package com.ellaza.license;

import android.os.Handler;

/**
 * @title: LicenseParams
 * @description: The parameters for init License SDK
 */

public class LicenseParams {
	public String appPath;
	public String appName;
	public String key;
	public String id;
	public Handler handler;
	/**
	 * Default is 5 * 1000, which is 5000 and reads as milliseconds. init does not read this field.
	 */
	public long timeout;
	
	public LicenseParams() {
		appPath = null;
		appName = null;
		key = null;
		id = null;
		handler = null;
		timeout = 5 * 1000;
	}
}
