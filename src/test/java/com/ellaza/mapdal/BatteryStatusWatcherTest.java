/*
 * Sends sticky battery broadcasts to BatteryStatusWatcher and reads its two static fields by
 * reflection to check what it hands on.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusWatcherTest {

	@After
	public void tearDown() {
		TestEnv.cleanup();
	}

	private static void battery(int level, int scale, int plugged) {
		TestEnv.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		TestEnv.idle();
	}

	/** What the engine reads. */
	private static String state() {
		return ReflectionHelpers.getStaticField(BatteryStatusWatcher.class, "mCurrentPercentage") + "% "
				+ ReflectionHelpers.getStaticField(BatteryStatusWatcher.class, "mIsChargerConnected");
	}

	@Test
	public void batteryBroadcastGivesPercentageAndCharger() {
		battery(30, 60, BatteryManager.BATTERY_PLUGGED_USB);
		// The sticky broadcast sent before init is delivered when the watcher registers: level 30
		// of scale 60 gives 50 percent, and USB plugged counts as a connected charger.
		TestEnv.init();
		TestEnv.idle();
		assertEquals("50% true", state());
		battery(99, 100, 0);
		assertEquals("99% false", state());
		// After cleanup the watcher no longer receives broadcasts, so the fields keep 99% false.
		TestEnv.cleanup();
		battery(10, 100, 0);
		assertEquals("99% false", state());
	}
}
