/*
 * Runs one pass through the library the way an app would, printing each result instead of
 * asserting it. Permissions and region data are set up before NativeEnv.init, because that call
 * receives the data path. WorldManager and GpsTracker are set up only after it, and cleanup runs
 * in reverse order, tracker first.
 */
package com.ellaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ellaza.mapdal.GpsTracker;
import com.ellaza.mapdal.MapbarGpsInfo;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NativeEnvParams;
import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.mapdal.SdkAuth;
import com.ellaza.mapdal.WorldManager;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, on the stand-in for the native engine:
 * mvn -B -q test -Dtest=MapdalExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapdalExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest is read as text, and each uses-permission name is granted to the
		// Robolectric application, so the library runs with the permissions the app declares.
		String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()));
		Matcher permission = Pattern.compile("uses-permission android:name=\"([^\"]+)\"").matcher(manifest);
		while (permission.find()) {
			shadowOf(app).grantPermissions(permission.group(1));
		}

		// The region file goes under the same directory that is handed to NativeEnvParams below,
		// where a trailing slash is added.
		File data = new File(app.getFilesDir(), "mapdal");
		new File(data, "cn").mkdirs();
		Files.write(new File(data, "cn/regions.txt").toPath(), ("1,-1,1,100000,China,7300000,5400000,13500000,1800000\n"
				+ "2,1,2,110000,Beijing,11550000,4100000,11750000,3950000\n").getBytes());

		// The auth callback fills this; it stays empty if the callback has not run when the
		// sign-in line is printed.
		final StringBuilder signIn = new StringBuilder();
		NativeEnv.init(app, new NativeEnvParams(data.getPath() + "/", "example", 160, "example-key",
				new NativeEnv.AuthCallback() {
					@Override
					public void onSdkAuthComplete(int result) {
						signIn.append(result).append(' ').append(SdkAuth.getInstance().errorCodeToString(result));
					}

					@Override
					public void onDataAuthComplete(int result) {
					}
				}));
		// Runs what init queued on the main looper before the sign-in text is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("SDK sign-in: " + signIn);
		System.out.println("network status: " + NativeEnv.getNetworkStatus());

		// Engine points are degrees times 100000, x first: this one matches the fix fed to the
		// tracker below, 116.39751 and 39.90854.
		Point tiananmen = new Point(11639751, 3990854);
		Point airport = new Point(11660348, 4007998);
		System.out.println("distance: " + NaviCoreUtil.distance(tiananmen, airport) + " m");

		WorldManager.getInstance().init();
		System.out.println("region: " + WorldManager.getInstance().getRegionNameByPosition(tiananmen,
				WorldManager.DistrictLevel.province | WorldManager.DistrictLevel.city));

		GpsTracker tracker = GpsTracker.getInstance();
		// The fix below is handed to the tracker directly, not through the system LocationManager.
		tracker.init((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), false, false);
		tracker.enableGps(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.39751);
		fix.setLatitude(39.90854);
		fix.setAccuracy(10);
		fix.setSpeed(2.5f);
		fix.setBearing(90);
		tracker.onLocationChanged(fix);
		// The tracker hands fixes on once a second, so 1.5 s is waited before idling and reading
		// the info back.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		MapbarGpsInfo info = tracker.getGpsInfo();
		System.out.println("gps: valid=" + info.valid + " lon=" + info.longitude + " lat=" + info.latitude
				+ " speed=" + info.speed + " ori=" + info.ori);

		tracker.cleanup();
		NativeEnv.cleanup();
	}
}
