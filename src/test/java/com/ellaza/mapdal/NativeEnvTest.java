/*
 * Checks NativeEnv under Robolectric: start-up only on the main thread, the root directory it lays
 * out, the sign-in result it posts back, and what cleanup clears. Further tests cover network
 * status and its broadcast, running calls on the main thread, chaining of the default crash
 * handler, package and service checks, private data paths, running services and tasks, the log
 * flag file, the engine's reflective entry points and the SdkAuth and Auth getters. NativeEnv,
 * TestEnv and the ShadowNativeEnv fields are static, so every test starts from a cleaned-up
 * environment and tearDown restores it.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ellaza.stubs.ShadowNativeEnv;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NativeEnvTest {

	@After
	public void tearDown() {
		// Crash catching is switched off as well as cleaned up, so no test leaves NativeEnv's
		// handler installed as the JVM-wide default for the next one.
		NativeEnv.enableCatchUncaughtException(false);
		TestEnv.cleanup();
	}

	/** Runs the job on another thread while the main looper turns. */
	private static <T> T offMain(Callable<T> job) throws Exception {
		// The job runs on a fresh thread so that code that must run on, or hand work to, the main
		// thread can be tested from outside it.
		FutureTask<T> task = new FutureTask<T>(job);
		new Thread(task).start();
		// Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so work the
		// job posts to it can run; otherwise a job waiting on the main thread would never finish.
		for (int i = 0; i < 500 && !task.isDone(); i++) {
			Thread.sleep(10);
			TestEnv.idle();
		}
		// Any exception from the job comes back wrapped in an ExecutionException, which the init
		// test unwraps.
		return task.get(1, TimeUnit.SECONDS);
	}

	/**
	 * The method is reached by reflection; passing the array through ClassParameter keeps it as
	 * one long[] argument instead of spreading it as varargs.
	 */
	private static int runFunction(long... argv) {
		return ReflectionHelpers.callStaticMethod(NativeEnv.class, "runFunctionInMainThread",
				ClassParameter.from(long[].class, argv));
	}

	@Test
	public void initStartsTheEnvironmentAndCleanupStopsIt() throws Exception {
		try {
			// Init from a worker thread must be refused with this exact message, surfaced as the
			// cause of the ExecutionException.
			offMain(() -> {
				TestEnv.init();
				return null;
			});
			fail("init off the main thread must throw");
		} catch (java.util.concurrent.ExecutionException e) {
			assertEquals("NativeEnv.init() must be invoked in main thread", e.getCause().getMessage());
		}
		// A successful init creates the root with the cn and crash subdirectories and hands its
		// path to the native side, which the shadow records as appPath.
		File root = TestEnv.init("");
		assertTrue(NativeEnv.isInited());
		assertEquals(root.getPath(), NativeEnv.getRootDirectory());
		assertEquals(root.getPath(), ShadowNativeEnv.appPath);
		assertTrue(new File(root, "cn").isDirectory());
		assertTrue(new File(root, "crash").isDirectory());
		assertEquals("", NativeEnv.getKey());
		assertEquals("test", NativeEnv.getAppName());
		// 160 is Robolectric's default mdpi density, so the dpi is read from the app's display
		// metrics.
		assertEquals(160, NativeEnv.getDpi());
		assertSame(TestEnv.app(), NativeEnv.getContext());
		assertEquals(Thread.currentThread().getId(), NativeEnv.getMainThreadId());
		assertEquals("", NativeEnv.loadDeviceSDCardIDs());

		// The sign-in refuses, and its result reaches the app on the main thread.
		assertTrue(TestEnv.signIns.isEmpty());
		// The sign-in result is posted to the main looper rather than delivered during init, so
		// the list is still empty until the looper is idled.
		TestEnv.idle();
		assertEquals(Arrays.asList(SdkAuth.ErrorCode.keyIsMismatch), TestEnv.signIns);
		// After a short wait the shadow's tick counter is above zero, showing that init started
		// repeating work on the main looper.
		Thread.sleep(100);
		TestEnv.idle();
		assertTrue(ShadowNativeEnv.ticks > 0);

		// Cleanup undoes init: the key, the app name and the path handed to the native side are
		// cleared.
		NativeEnv.cleanup();
		assertFalse(NativeEnv.isInited());
		assertNull(NativeEnv.getKey());
		assertNull(NativeEnv.getAppName());
		assertNull(ShadowNativeEnv.appPath);

		// A second init after cleanup works, and a different key gives a different sign-in result.
		TestEnv.init("some-key");
		TestEnv.idle();
		assertEquals(Arrays.asList(SdkAuth.ErrorCode.keyIsInvalid), TestEnv.signIns);
	}

	@Test
	public void networkStatusAndItsBroadcast() {
		// Before init, or with no context, the status is unknown.
		assertEquals(NativeEnv.NetworkStatus.unknown, NativeEnv.getNetworkStatus(null));
		TestEnv.init();
		ConnectivityManager cm = (ConnectivityManager) TestEnv.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network is a connected mobile one, so status reads mobile.
		assertEquals(NativeEnv.NetworkStatus.mobile, NativeEnv.getNetworkStatus());
		// Once a connected wifi entry is present the status reads wifi, whether the context is
		// passed or taken from NativeEnv.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(NativeEnv.NetworkStatus.wifi, NativeEnv.getNetworkStatus(TestEnv.app()));
		// On the connectivity broadcast NativeEnv pushes the new status to the native side, which
		// the shadow records.
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestEnv.idle();
		assertEquals(NativeEnv.NetworkStatus.wifi, ShadowNativeEnv.networkStatus);

		// With wifi gone and mobile disconnected, no network is usable and the status is
		// unavailable.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(NativeEnv.NetworkStatus.unavailable, NativeEnv.getNetworkStatus());
	}

	@Test
	public void runsFunctionsOnTheMainThread() throws Exception {
		// The callback echoes its argument only when it runs on the main looper and returns -2
		// elsewhere, so each result shows both the value and the thread.
		NativeEnv.RunInMainThread onMain = obj -> Looper.myLooper() == Looper.getMainLooper() ? (Integer) obj : -2;
		// Before init both paths refuse with -1 without calling the callback.
		assertEquals(-1, NativeEnv.runInMainThread(onMain, 7));
		assertEquals(-1, runFunction(7));
		TestEnv.init();
		assertEquals(7, NativeEnv.runInMainThread(onMain, 7));
		// From a worker thread the call is moved onto the main thread and the caller gets its
		// result, which is why offMain keeps the main looper turning.
		assertEquals(8, (int) offMain(() -> NativeEnv.runInMainThread(onMain, 8)));
		// With two elements the result is still the first one, 9.
		assertEquals(9, runFunction(9, 1));
		assertEquals(10, (int) offMain(() -> runFunction(10)));
		assertSame(Looper.getMainLooper().getThread(), ShadowNativeEnv.functionThread);
	}

	@Test
	public void uncaughtExceptionsAreWrittenToCrash() throws Exception {
		// The array lets the lambda record which exception reached the app's own handler.
		final Throwable[] previous = new Throwable[1];
		Thread.UncaughtExceptionHandler original = (t, e) -> previous[0] = e;
		Thread.setDefaultUncaughtExceptionHandler(original);
		File root = TestEnv.init();
		// Enabling twice must not wrap NativeEnv's handler in itself: one disable later still
		// restores the app's original handler.
		NativeEnv.enableCatchUncaughtException(true);
		NativeEnv.enableCatchUncaughtException(true);
		RuntimeException boom = new RuntimeException("boom");
		// The default handler is called directly instead of throwing, so the test thread survives;
		// it writes one .crash file with the message and then passes the exception on to the
		// original handler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertSame(boom, previous[0]);
		File[] crashes = new File(root, "crash").listFiles();
		assertEquals(1, crashes.length);
		assertTrue(crashes[0].getName().endsWith(".crash"));
		assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("boom"));
		NativeEnv.enableCatchUncaughtException(false);
		assertSame(original, Thread.getDefaultUncaughtExceptionHandler());
		// Cleanup also puts the app's handler back.
		NativeEnv.enableCatchUncaughtException(true);
		TestEnv.cleanup();
		assertSame(original, Thread.getDefaultUncaughtExceptionHandler());
		// The default handler is JVM-wide, so it is cleared for the other tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void packageAndServiceStatus() {
		String own = TestEnv.app().getPackageName();
		// Before init both checks answer unknown.
		assertEquals(NativeEnv.PackageServiceStatus.unknown, NativeEnv.packageStatus(own, null));
		assertEquals(NativeEnv.PackageServiceStatus.unknown, NativeEnv.serviceStatus(own, null, "S", null));
		TestEnv.init();
		assertEquals(NativeEnv.PackageServiceStatus.packageIsValid, NativeEnv.packageStatus(own, null));
		// A null checker accepts any installed package; a checker that returns false marks it
		// incompatible.
		assertEquals(NativeEnv.PackageServiceStatus.packageIsValid, NativeEnv.packageStatus(own, p -> true));
		assertEquals(NativeEnv.PackageServiceStatus.packageIsIncompatible, NativeEnv.packageStatus(own, p -> false));
		assertEquals(NativeEnv.PackageServiceStatus.packageIsNotInstalled, NativeEnv.packageStatus("no.such.app", null));

		ServiceInfo service = new ServiceInfo();
		service.packageName = own;
		service.name = own + ".NaviService";
		// Registers the service with Robolectric's package manager so serviceStatus can find it.
		shadowOf(TestEnv.app().getPackageManager()).addOrUpdateService(service);
		assertEquals(NativeEnv.PackageServiceStatus.serviceIsValid, NativeEnv.serviceStatus(own, null, service.name, null));
		assertEquals(NativeEnv.PackageServiceStatus.serviceIsIncompatible,
				NativeEnv.serviceStatus(own, null, service.name, s -> false));
		assertEquals(NativeEnv.PackageServiceStatus.serviceIsNotExistent, NativeEnv.serviceStatus(own, null, "x.Other", null));
		// The package is checked before the service: a failing package checker gives
		// packageIsIncompatible even for an existing service.
		assertEquals(NativeEnv.PackageServiceStatus.packageIsIncompatible, NativeEnv.serviceStatus(own, p -> false, service.name, null));
	}

	@Test
	public void privateDataPaths() {
		// Before init every lookup gives null.
		assertNull(NativeEnv.getPrivateDataPath(null));
		assertNull(NativeEnv.getPrivateDataPath("no.such.app"));
		TestEnv.init();
		String own = TestEnv.app().getPackageName();
		String files = TestEnv.app().getFilesDir().getAbsolutePath();
		// A null package name means the app's own package.
		assertEquals(files, NativeEnv.getPrivateDataPath(null));
		assertEquals(files, NativeEnv.getPrivateDataPath(own));
		// Another package's path is the own files directory with the package name replaced, and it
		// is returned only while that directory exists, as the null for com.missing.app shows.
		File other = new File(files.replace(own, "com.other.app"));
		other.mkdirs();
		assertEquals(other.getPath(), NativeEnv.getPrivateDataPath("com.other.app"));
		assertNull(NativeEnv.getPrivateDataPath("com.missing.app"));
	}

	@Test
	public void runningServicesAppsAndPermissions() {
		// Before init both queries answer false.
		assertFalse(NativeEnv.isServiceRunning("x"));
		assertFalse(NativeEnv.isApplicationRunning("x"));
		TestEnv.init();
		ActivityManager am = (ActivityManager) TestEnv.app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName("com.obd", "com.obd.ObdService");
		// Running services are matched on the service's class name.
		shadowOf(am).setServices(Arrays.asList(running));
		assertTrue(NativeEnv.isServiceRunning("com.obd.ObdService"));
		assertFalse(NativeEnv.isServiceRunning("com.obd.Other"));

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName("com.obd", "com.obd.Main");
		shadowOf(am).setTasks(Arrays.asList(task));
		// Without GET_TASKS the task check answers false rather than throwing, while
		// checkPermisstion itself throws SecurityException.
		assertFalse(NativeEnv.isApplicationRunning("com.obd"));
		try {
			NativeEnv.checkPermisstion("android.permission.GET_TASKS");
			fail("a missing permission must throw");
		} catch (SecurityException expected) {
		}
		shadowOf(TestEnv.app()).grantPermissions("android.permission.GET_TASKS");
		NativeEnv.checkPermisstion("android.permission.GET_TASKS");
		// Once the permission is granted, apps are found by the package of a running task's base
		// activity.
		assertTrue(NativeEnv.isApplicationRunning("com.obd"));
		assertFalse(NativeEnv.isApplicationRunning("com.other"));
	}

	@Test
	public void logFlagStartsEngineLogging() throws Exception {
		byte[] key = { 0x0a, (byte) 0xff };
		// Before init, and for a null key, no flag is read.
		assertNull(NativeEnv.checkLogFlag(key));
		File root = TestEnv.init();
		assertNull(NativeEnv.checkLogFlag(null));
		assertNull(NativeEnv.checkLogFlag(key));
		// The flag file is named after the key bytes in lower-case hex: 0x0a, 0xff gives 0aff.
		File flag = new File(root, "0aff");
		Files.write(flag.toPath(), "{\"engine\":\"other\"}".getBytes());
		// The file's text is returned whatever engine it names, but logging is not started for a
		// name that does not match.
		assertEquals("{\"engine\":\"other\"}", NativeEnv.checkLogFlag(key));
		assertNull(ShadowNativeEnv.loggingPath);
		Files.write(flag.toPath(), "{\"engine\":\"golenigne\"}".getBytes());
		assertEquals("{\"engine\":\"golenigne\"}", NativeEnv.checkLogFlag(key));
		// With the engine name the code looks for, logging starts at log/<hex>.log relative to the
		// root, and the log directory is created.
		assertEquals("log/0aff.log", ShadowNativeEnv.loggingPath);
		assertTrue(new File(root, "log").isDirectory());
	}

	/** Counts the asset descriptors closed; the host's close does not release the file itself. */
	@Implements(AssetFileDescriptor.class)
	public static class ClosedAssets {
		/**
		 * Static so that closes from every descriptor instance are counted together.
		 */
		static int closed;

		@Implementation
		protected void close() {
			closed++;
		}
	}

	@Test
	@Config(shadows = ClosedAssets.class)
	public void engineEntries() throws Exception {
		TestEnv.init();
		// The engine's message loops are left by an exception out of Looper.loop(), which
		// Robolectric would otherwise take for the looper thread's death.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		HandlerThread thread = new HandlerThread("engine");
		thread.start();
		try {
			FutureTask<Boolean> loops = new FutureTask<Boolean>(() -> {
				// The loops must run on a looper thread other than main; the FutureTask carries
				// the timed loop's result back.
				ReflectionHelpers.callStaticMethod(NativeEnv.class, "runMessageLoop");
				return ReflectionHelpers.callStaticMethod(NativeEnv.class, "runMessageLoopWithTimeout",
						ClassParameter.from(int.class, 100));
			});
			new Handler(thread.getLooper()).post(loops);
			for (int i = 0; i < 200 && !loops.isDone(); i++) {
				Thread.sleep(10);
				ReflectionHelpers.callStaticMethod(NativeEnv.class, "postQuitMessage");
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			}
			assertTrue(loops.get(1, TimeUnit.SECONDS));
		} finally {
			thread.quit();
			ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
		}

		// A bare name and a name with the .ogg extension both resolve to navicore/arrow.ogg, and
		// the length is read from the asset.
		MapResFile arrow = ReflectionHelpers.callStaticMethod(NativeEnv.class, "getResFile",
				ClassParameter.from(String.class, "arrow"));
		assertEquals("navicore/arrow.ogg", arrow.fileName);
		assertEquals(4, arrow.length);
		assertEquals("navicore/arrow.ogg", ((MapResFile) ReflectionHelpers.callStaticMethod(NativeEnv.class,
				"getResFile", ClassParameter.from(String.class, "arrow.ogg"))).fileName);
		// An unknown name gives null and opens no descriptor, so three lookups count two closes.
		assertNull(ReflectionHelpers.callStaticMethod(NativeEnv.class, "getResFile",
				ClassParameter.from(String.class, "missing")));
		// Each lookup closes the descriptor that it opened.
		assertEquals(2, ClosedAssets.closed);

		// The engine's exception handler reports a crash by broadcasting a FatalException intent
		// that carries the text in the message extra.
		NativeEnv.NativeRuntimeExceptionHandler handler = ReflectionHelpers.getStaticField(NativeEnv.class, "mExceptionHandler");
		handler.onException("engine crashed");
		Intent fatal = shadowOf(TestEnv.app()).getBroadcastIntents().get(0);
		assertEquals("com.ellaza.navicore.FatalException", fatal.getAction());
		assertEquals("engine crashed", fatal.getStringExtra("message"));
	}

	@Test
	public void signInAndDataAuthGetters() {
		SdkAuth auth = SdkAuth.getInstance();
		// Before init the SdkAuth getters return placeholders: an uninitialized message, empty
		// text, no permissions and a zero year.
		assertEquals("Uninitialized!", auth.errorCodeToString(SdkAuth.ErrorCode.keyIsInvalid));
		assertEquals("", auth.permissionsToString(SdkAuth.Permission.map));
		assertEquals(0, auth.getPermissions());
		assertEquals(0, auth.getUpdateTime().year);
		TestEnv.init();
		assertEquals("Key is invalid", auth.errorCodeToString(SdkAuth.ErrorCode.keyIsInvalid));
		assertEquals("Activation limit reached", auth.errorCodeToString(SdkAuth.ErrorCode.keyUpLimit));
		assertEquals("Unknown Error", auth.errorCodeToString(12345));
		assertEquals("No Permissions", auth.permissionsToString(auth.getPermissions()));
		// Names follow a fixed bit order, not the argument order: navi | map gives Navigation,Map,
		// and all five bits 0x1f list all five names.
		assertEquals("Navigation,Map", auth.permissionsToString(SdkAuth.Permission.navi | SdkAuth.Permission.map));
		assertEquals("LocationServices,Navigation,Map,POIQuery,BusQuery", auth.permissionsToString(0x1f));
		assertEquals(0, auth.getExpiredTime().year);
		// After init the update time is set to the current year while the expiry stays zero.
		assertEquals(new DateTime().year, auth.getUpdateTime().year);
		assertTrue(NativeEnv.isSdkAuthEnabled());

		Auth data = Auth.getInstance();
		try {
			// Auth.init is refused in this mode, so Auth stays uninitialized and its getters give
			// false, empty text or null.
			data.init("device", "/license");
			fail("Auth.init is not supported");
		} catch (Exception e) {
			assertEquals("It's not supported in this mode!", e.getMessage());
		}
		assertFalse(data.isInited());
		assertFalse(data.dataIsAvailable("map"));
		assertFalse(data.reloadLicense("/license"));
		assertEquals("", data.getLicenseUpdateTime());
		assertNull(data.getLimitations());
		// The data auth mode is stored as given and read back unchanged.
		NativeEnv.setDataAuthMode(5);
		assertEquals(5, NativeEnv.getDataAuthMode());
	}
}
