/*
 * Compile-time switches for the license code. Of these, the shown code reads only DEBUG, which
 * License.writeLog checks, so no log line is written while it is false.
 */
package com.ellaza.license;

public class LicenseConfig {
	/* 操作模式 */
	public static final boolean DEBUG = false;
	public static final boolean SDCARD = true;
	public static final boolean FIRST_SDCARD = true;
	public static final boolean USE_IDENTIFY = false;
	public static final boolean TOOL_MODE = false;
	public static final boolean USE_CONFIG_FILE = false;
	public static final boolean AUTH_ACTIVATE_ON_INIT = false;
	public static final boolean USE_IMEI_ONLY = false;
	public static final String CONFIG_FILE = "com/ellaza/license/Config";
	public static final boolean USE_CUSTOM_ID = false;
}
