/*
 * Stand-in for the licence library (liblicense), not the licence library: it always refuses.
 */
package com.ellaza.stubs;

import com.ellaza.license.License;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(License.class)
public class ShadowLicense {

	public static volatile String sdkKey;
	public static volatile String appName;

	@Implementation
	protected static void nativeSetSdkKey(String key) {
		sdkKey = key;
	}

	@Implementation
	protected static void nativeSetAppName(String name) {
		appName = name;
	}

	@Implementation
	protected static boolean nativeInit(String productPath, String deviceId, int type, String model) {
		return false;
	}
}
