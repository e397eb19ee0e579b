/*
 * Stand-in for the native navigation engine's SDK sign-in, not the engine: it always refuses, so
 * no permission is ever granted.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.SdkAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SdkAuth.class)
public class ShadowSdkAuth {

	@Implementation
	protected static int nativeGetPermissions() {
		return 0;
	}

	@Implementation
	protected static DateTime nativeGetExpiredTime() {
		return new DateTime((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
	}

	@Implementation
	protected static DateTime nativeGetUpdateTime() {
		long time = ShadowNativeEnv.signInTime;
		return time == 0 ? nativeGetExpiredTime() : ShadowDateTime.gmt(time);
	}
}
