/*
 * Tests GpsTracker, which takes fixes either fed to onLocationChanged or, with init's second
 * argument true, from the system LocationManager. It turns them into the MapbarGpsInfo that
 * GPSManager returns, and passes them to the registered listener on a once-a-second daemon tick.
 * init needs NativeEnv set up first. tearDown calls tracker.cleanup before TestEnv.cleanup, since
 * the tracker is a singleton whose state would otherwise reach the next test.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;

import com.ellaza.stubs.ShadowGPSManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

	private final GpsTracker tracker = GpsTracker.getInstance();
	private final List<Object> events = new ArrayList<Object>();
	/**
	 * Every event must be infoupdated, and its object is the one given at registration, so the
	 * list gains one entry per tick that reached the listener.
	 */
	private final GpsTracker.GPSEventHandler handler = new GpsTracker.GPSEventHandler() {
		@Override
		public void onGPSEvent(int what, Object obj) {
			assertEquals(GpsTracker.GPSEvent.infoupdated, what);
			events.add(obj);
		}
	};

	@After
	public void tearDown() {
		tracker.cleanup();
		TestEnv.cleanup();
	}

	private static LocationManager locationManager() {
		return (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(double lon, float speed, float bearing, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lon);
		loc.setLatitude(39.90854);
		loc.setSpeed(speed);
		loc.setBearing(bearing);
		loc.setAccuracy(accuracy);
		return loc;
	}

	/** Waits for the GPS daemon (once a second) to hand the fix to the engine. */
	private void nextTick() throws InterruptedException {
		// Polls for up to 3 s, 300 sleeps of 10 ms with the main looper idled, until a new event
		// arrives, and fails if none does.
		int before = events.size();
		for (int i = 0; i < 300 && events.size() == before; i++) {
			Thread.sleep(10);
			TestEnv.idle();
		}
		assertTrue("no fix reached the engine", events.size() > before);
	}

	private static int satellites() {
		return (Integer) ReflectionHelpers.getStaticField(GPSManager.class, "mSatelliteNumber");
	}

	@Test
	public void fedFixesReachTheEngineEachSecond() throws Exception {
		try {
			tracker.init(locationManager(), false, false);
			fail("init needs NativeEnv");
		} catch (InitializationException expected) {
		}
		assertNull(tracker.getGpsInfo());
		TestEnv.init();
		tracker.init(locationManager(), false, false);
		tracker.registerGpsTrackerListener(handler, "obj");
		tracker.enableGps(true);
		// With the system listener off, isGpsEnabled stays false even after enableGps(true).
		assertFalse(tracker.isGpsEnabled());

		// Degrees become integers times 100000, so 116.39751 gives 11639751. A speed of 2.5 comes
		// back as 320 and a bearing of 180 as ori -90; with bearing 0 giving 90 below, both fit
		// ori = 90 minus bearing.
		tracker.onLocationChanged(fix(116.39751, 2.5f, 180, 10));
		MapbarGpsInfo info = GPSManager.getGpsInfo();
		assertTrue(info.valid);
		assertEquals(11639751, info.longitude);
		assertEquals(3990854, info.latitude);
		assertEquals(320, info.speed);
		assertEquals(-90, info.ori);
		// Accuracy 10 gives hop 160 while experience accuracy is on; with it off, accuracy 12.3
		// gives 25.
		assertEquals(160, info.hop);
		nextTick();
		assertEquals("obj", events.get(0));
		assertEquals(11639751, tracker.getGpsInfo().longitude);
		assertEquals(-90, tracker.getGpsInfo().ori);

		tracker.useExperienceAccuracy(false);
		assertFalse(tracker.isUsingExperienceAccuracy());
		tracker.onLocationChanged(fix(116.4, 1, 0, 12.3f));
		assertEquals(25, GPSManager.getGpsInfo().hop);
		assertEquals(90, GPSManager.getGpsInfo().ori);
		// Accuracy 200 marks the fix invalid, yet its position 116.5 is still stored.
		tracker.onLocationChanged(fix(116.5, 1, 0, 200));
		assertFalse(GPSManager.getGpsInfo().valid);
		assertEquals(11650000, GPSManager.getGpsInfo().longitude);

		// Without a reported speed the policy only zeroes the speed.
		tracker.enableSpeedZeroPolicy(true);
		assertTrue(tracker.isSpeedZeroPolicyEnabled());
		Location still = new Location(LocationManager.GPS_PROVIDER);
		still.setLongitude(117);
		tracker.onLocationChanged(still);
		assertEquals(0, GPSManager.getGpsInfo().speed);
		// The longitude stays at 116.5 from the earlier fix, so the position of the fix at 117 was
		// not taken.
		assertEquals(11650000, GPSManager.getGpsInfo().longitude);
		tracker.enableSpeedZeroPolicy(false);

		ArrayList<MapbarGpsSatellite> sats = new ArrayList<MapbarGpsSatellite>();
		List<GpsSatellite> system = new ArrayList<GpsSatellite>();
		for (int i = 1; i <= 25; i++) {
			sats.add(new MapbarGpsSatellite(i, 45, 90, 30));
			system.add(ReflectionHelpers.callConstructor(GpsSatellite.class, ClassParameter.from(int.class, i)));
		}
		// Satellite lists are capped at 20: 25 entries give 20 and 3 give 3, whether they come as
		// MapbarGpsSatellite or as the platform's GpsSatellite.
		tracker.onSatelliteStatusChanged(sats);
		assertEquals(20, satellites());
		tracker.onSatelliteStatusChanged(new ArrayList<MapbarGpsSatellite>(sats.subList(0, 3)));
		assertEquals(3, satellites());
		tracker.onSatelliteStatusChanged((Iterable<GpsSatellite>) system);
		assertEquals(20, satellites());

		tracker.setSignalLostDelay(5);
		// The delay is checked only as recorded by the GPSManager shadow.
		assertEquals(5, ShadowGPSManager.signalLostDelay);
		// No fix for over 2 s: the daemon marks the last one invalid.
		tracker.onLocationChanged(fix(116.6, 1, 0, 10));
		// The shadowed clock moves 3 s past the last fix, so the next tick finds it stale.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		nextTick();
		assertFalse(tracker.getGpsInfo().valid);

		tracker.unregisterGpsTrackerListener();
		tracker.cleanup();
		// After cleanup there is no info, and a later fix does not throw.
		assertNull(tracker.getGpsInfo());
		tracker.onLocationChanged(fix(1, 1, 0, 10));
	}

	@Test
	public void theEngineLogsTheFixes() throws Exception {
		File root = TestEnv.init();
		// Logging cannot start before init, nor into a directory that does not exist.
		assertFalse(tracker.startLogging(new File(root, "before.log").getPath()));
		tracker.init(locationManager(), false, false);
		tracker.registerGpsTrackerListener(handler, null);
		tracker.enableGps(true);
		assertFalse(tracker.startLogging(new File(root, "no/such/dir/gps.log").getPath()));
		File log = new File(root, "gps.log");
		assertTrue(tracker.startLogging(log.getPath()));
		tracker.onLocationChanged(fix(116.39751, 2.5f, 0, 10));
		nextTick();
		assertTrue(tracker.stopLogging());
		assertFalse(tracker.stopLogging());
		// Each log line holds longitude, latitude, speed and validity, in the engine units checked
		// in the first test.
		assertEquals("11639751,3990854,320,true", Files.readAllLines(log.toPath()).get(0));

		File saved = new File(root, "last.log");
		// Saving the last 60 s still works after stopLogging and gives the same line.
		assertTrue(tracker.saveLogOfTheLastFewSeconds(60, saved.getPath()));
		assertEquals("11639751,3990854,320,true", Files.readAllLines(saved.toPath()).get(0));
	}

	@Test
	public void jNaviCoreModeListensToTheSystem() throws Exception {
		TestEnv.init();
		LocationManager lm = locationManager();
		// The second argument true makes the tracker listen to the system, as the single GPS
		// location request below shows.
		tracker.init(lm, true, false);
		assertTrue(tracker.isGpsProviderEnabled());
		try {
			tracker.enableGps(true);
		} catch (UnsupportedOperationException e) {
			// SDK 35's LocationManager rejects the GpsStatus listener that enableGps adds after
			// the location listener; the rest is tested up to that call.
		}
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		Location system = fix(116.2, 3, 0, 8);
		system.setTime(1);
		// The simulated fix reaches the tracker through the main looper, so the idle is needed
		// before 116.2 shows up as 11620000.
		shadowOf(lm).simulateLocation(system);
		TestEnv.idle();
		assertEquals(11620000, GPSManager.getGpsInfo().longitude);
	}
}
