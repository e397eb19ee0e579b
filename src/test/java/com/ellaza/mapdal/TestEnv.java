package com.ellaza.mapdal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Starts and stops the library as an app does, on the stand-in for the engine. */
final class TestEnv {

	/** The sign-in results that reached the app's callback. */
	static final List<Integer> signIns = new ArrayList<Integer>();

	/**
	 * Has static members only.
	 */
	private TestEnv() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** NativeEnv.init on the main thread with the data root "data/" under the app's files. */
	static File init(String key) {
		// The clock starts from real time, as on a device, so file times and the clock agree.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// Cleared on every init so a test sees only its own sign-in results.
		signIns.clear();
		File root = new File(app().getFilesDir(), "data");
		root.mkdirs();
		// The data root is passed with a trailing slash.
		NativeEnv.init(app(), new NativeEnvParams(root.getPath() + "/", "test", 160, key,
				new NativeEnv.AuthCallback() {
					@Override
					public void onSdkAuthComplete(int result) {
						signIns.add(result);
					}

					@Override
					public void onDataAuthComplete(int result) {
					}
				}));
		return root;
	}

	static File init() {
		return init("key");
	}

	static void cleanup() {
		// Guarded so tearDown works after a test that never called init or already cleaned up.
		if (NativeEnv.isInited()) {
			NativeEnv.cleanup();
		}
	}

	static void idle() {
		// Runs the tasks already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
