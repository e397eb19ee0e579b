/*
 * Takes AndroidUtil and both AndroidMACTask classes through device states set with Robolectric
 * shadows. The ID comes from the MAC when there is no IMEI and from the IMEI when there is one;
 * the test also covers the IMEI history and masking. The background MAC check must report a
 * changed MAC once. The steps share static state in those classes, so their order matters.
 */
package com.ellaza.android.sdk.identify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> changes = new ArrayList<String>();

	private void device(String imei, String mac) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The IMEI is read once a process: a new device is read again.
		ReflectionHelpers.setStaticField(AndroidUtil.class, "mInitIMEI", false);
	}

	/**
	 * Polls for up to 300 rounds of 10 ms, idling the main looper each round so that callbacks
	 * posted there run.
	 */
	private void waitForChanges(int count) throws InterruptedException {
		for (int i = 0; i < 300 && changes.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(app.getMainLooper()).idle();
		}
	}

	@Test
	public void identifiesTheDeviceByImeiElseMac() throws Exception {
		AndroidUtil.setAppContext(app);
		device("", "12:34:56:78:90:ab");
		// Before the MAC is read, an empty IMEI gives no ID.
		assertNull(AndroidUtil.getIdentifyId());
		final List<String> inited = new ArrayList<String>();
		AndroidUtil.setMacInitedListener((fromMainThread, mac) -> inited.add(fromMainThread + " " + mac));
		assertTrue(AndroidUtil.initMACInMainThread());
		// The listener gets true and an ID built from the MAC, uppercase without colons and with
		// 00 appended; the original forms keep the device's lowercase.
		assertEquals("[true 1234567890AB00]", inited.toString());
		assertEquals("1234567890AB00", AndroidUtil.getIdentifyId());
		assertEquals("1234567890ab", AndroidUtil.getOriginalIdentifyId());
		assertEquals("1234567890AB", AndroidUtil.getMACSource());
		assertEquals("1234567890ab", AndroidUtil.getOriginalMAC());
		assertTrue(AndroidUtil.isReaderMac());
		assertFalse(AndroidUtil.isReaderMACCache());

		device("860000000000001", "12:34:56:78:90:ab");
		// With an IMEI present, the IMEI is the ID and the MAC is no longer its source.
		assertEquals("860000000000001", AndroidUtil.getIdentifyId());
		assertFalse(AndroidUtil.isReaderMac());
		device("860000000000002", "12:34:56:78:90:ab");
		AndroidUtil.getIMEI();
		// Each IMEI that is read is kept, in the order read.
		assertArrayEquals(new String[] { "860000000000001", "860000000000002" }, AndroidUtil.getImeisInfo());
		// Masking keeps the first six characters and pads with zeros, so "123" becomes
		// 123000-00-000000, and a single space gives " - - ".
		assertEquals("860000-00-000000", AndroidUtil.changeImei("860000000000001"));
		assertEquals("123000-00-000000", AndroidUtil.changeImei("123"));
		assertEquals(" - - ", AndroidUtil.changeImei(" "));

		// A MAC from the preferences is checked against the device once, and a change reported.
		assertTrue(AndroidUtil.initMACInMainThread());
		// The second init reads the MAC that the first one saved, so it counts as read from the
		// cache.
		assertTrue(AndroidUtil.isReaderMACCache());
		device("", "aa:bb:cc:dd:ee:ff");
		AndroidMACTask.setMACChangeListener((fromMainThread, mac) -> changes.add(fromMainThread + " " + mac));
		AndroidMACTask.checkDeviceMac(true, app);
		waitForChanges(1);
		assertEquals("[false AABBCCDDEEFF00]", changes.toString());
		assertEquals("AABBCCDDEEFF00", AndroidUtil.getMAC());
		device("", "00:00:00:00:00:01");
		AndroidMACTask.checkDeviceMac(true, app);
		// After 100 ms, the new MAC has still produced no report.
		Thread.sleep(100);
		assertEquals(1, changes.size());

		// A re-check that gets no MAC from the device keeps the saved one.
		ReflectionHelpers.setStaticField(AndroidMACTask.class, "mInit", false);
		// An AsyncTask can be executed only once, so after mInit is reset the task is replaced by
		// a new instance of its own class, which lets checkDeviceMac run it again.
		AsyncTask<?, ?, ?> recheck = ReflectionHelpers.getStaticField(AndroidMACTask.class, "mReaderMacFromDeviceTask");
		ReflectionHelpers.setStaticField(AndroidMACTask.class, "mReaderMacFromDeviceTask",
				ReflectionHelpers.callConstructor(recheck.getClass()));
		device("", null);
		AndroidMACTask.checkDeviceMac(true, app);
		recheck = ReflectionHelpers.getStaticField(AndroidMACTask.class, "mReaderMacFromDeviceTask");
		// Blocks for up to 20 s until the re-check ends, so the asserts see its result.
		recheck.get(20, TimeUnit.SECONDS);
		assertEquals("AABBCCDDEEFF00", AndroidUtil.getMAC());
		assertEquals(1, changes.size());

		// The other package's task initialises the MAC in the background.
		device("", "00:00:00:00:00:01");
		com.ellaza.android.mapbarmap.util.AndroidMACTask.setMACChangeListener(
				(fromMainThread, mac) -> changes.add(fromMainThread + " " + mac));
		com.ellaza.android.mapbarmap.util.AndroidMACTask.checkDeviceMac(false, app);
		waitForChanges(2);
		// That task reports false and the MAC's twelve digits, as the second entry of changes.
		assertEquals("false 000000000001", changes.get(1));
	}
}
