/*
 * Tests recording fixes with GpsRecorder and playing the track back through MockLocationProvider
 * to a LocationManager listener. MockLocationProvider.init succeeds only once the mock_location
 * secure setting is 1. start returns false before a track is loaded. The TestProviders shadow
 * makes Robolectric's LocationManager deliver the provider's fixes, so the listener sees them.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockLocationProviderTest.TestProviders.class)
public class MockLocationProviderTest {

	/** Robolectric's LocationManager drops test providers' fixes: these hand them on. */
	@Implements(LocationManager.class)
	public static class TestProviders extends ShadowLocationManager {
		@Implementation
		protected void setTestProviderEnabled(String provider, boolean enabled) {
			// Turns the test provider into an ordinary enabled provider, so requests for it are
			// served.
			setProviderEnabled(provider, enabled);
		}

		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			simulateLocation(provider, location);
		}
	}

	@After
	public void tearDown() {
		// Stops playback before cleanup and closes the recorder, so no playing thread or open
		// track outlives a failed test.
		MockLocationProvider.stop();
		MockLocationProvider.cleanup();
		GpsRecorder.close();
		TestEnv.cleanup();
	}

	private static Location fix(long time, double lon, float speed) {
		Location loc = new Location("gps");
		loc.setTime(time);
		loc.setLongitude(lon);
		loc.setLatitude(39.9);
		loc.setSpeed(speed);
		loc.setAccuracy(5);
		return loc;
	}

	@Test
	public void playsARecordedTrackWithItsGaps() throws Exception {
		File root = TestEnv.init();
		try {
			MockLocationProvider.init(TestEnv.app());
			fail("init must fail while the mock location setting is off");
		} catch (InitializationException expected) {
		}
		assertFalse(MockLocationProvider.start());

		// A file that cannot be made leaves the recorder free to open the next.
		File away = new File(root.getPath() + ".away");
		assertTrue(root.renameTo(away));
		GpsRecorder.open();
		assertTrue(away.renameTo(root));
		GpsRecorder.open();
		GpsRecorder.write(fix(1000, 116.1, 1));
		// The same fix twice: of the five records, counting the appended one, only four reach the
		// listener.
		GpsRecorder.write(fix(1000, 116.1, 1));
		GpsRecorder.write(fix(1400, 116.2, 2));
		GpsRecorder.write(fix(1800, 116.3, 3));
		GpsRecorder.close();
		// The recorder leaves its track as a single .orig file in the root.
		File[] tracks = root.listFiles((dir, name) -> name.endsWith(".orig"));
		assertEquals(1, tracks.length);
		// An empty line does not stop the playback of the records after it.
		Files.write(tracks[0].toPath(), "\n2200,116.4,39.9,false,0.0,true,4.0,false,0.0,true,5.0\n".getBytes(),
				StandardOpenOption.APPEND);

		// With the mock_location setting at 1 init succeeds, but start still fails because no
		// track is loaded yet.
		Settings.Secure.putString(TestEnv.app().getContentResolver(), "mock_location", "1");
		MockLocationProvider.init(TestEnv.app());
		assertFalse(MockLocationProvider.start());
		MockLocationProvider.load(tracks[0].getPath());
		MockLocationProvider.setSpeed(2);
		assertEquals(2, MockLocationProvider.getSpeed());

		LocationManager lm = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
		final List<Double> pushed = new ArrayList<Double>();
		final List<Long> times = new ArrayList<Long>();
		final long started = Instant.now().toEpochMilli();
		// The listener runs on the main looper, so fixes arrive only as the loop below idles it;
		// times are real milliseconds counted from just before start.
		lm.requestLocationUpdates(MockLocationProvider.PROVIDER, 0, 0, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				pushed.add(location.getLongitude());
				times.add(Instant.now().toEpochMilli() - started);
			}
		}, Looper.getMainLooper());
		assertTrue(MockLocationProvider.start());
		// Waits up to 2 s, 100 polls of 20 ms, for four fixes.
		for (int i = 0; i < 100 && pushed.size() < 4; i++) {
			Thread.sleep(20);
			TestEnv.idle();
		}
		// The third and fourth pushes are 116.3 and 116.4. The first and third are 800 recorded ms
		// apart, and the check below asks only for at least 350 real ms between them.
		assertEquals(4, pushed.size());
		assertEquals(116.3, pushed.get(2), 1e-9);
		assertEquals(116.4, pushed.get(3), 1e-9);
		// 400 ms recorded gaps at speed 2.
		assertTrue(times.toString(), times.get(2) - times.get(0) >= 350);

		MockLocationProvider.stop();
		// stop also clears the playback thread, leaving mThread null.
		assertNull(MockLocationProvider.mThread);
	}
}
