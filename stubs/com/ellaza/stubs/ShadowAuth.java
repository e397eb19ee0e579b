/*
 * Stand-in for the native navigation engine's data authorisation, not the engine: it only keeps
 * the mode that is set.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.Auth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Auth.class)
public class ShadowAuth {

	public static volatile int enabled;

	@Implementation
	protected static void nativeEnable(int disabled) {
		enabled = disabled;
	}

	@Implementation
	protected static int nativeIsEnabled() {
		return enabled;
	}
}
