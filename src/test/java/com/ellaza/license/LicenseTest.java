/*
 * Checks that every form of License.init reports failure through the given Handler and that the
 * query methods then return their failure values. The OneSdCard shadow decides through its static
 * present flag how many SD cards the library sees. The test flips that flag between init calls, so
 * each call's outcome depends on the flag at that moment. The messages are read only after the
 * main looper is idled.
 */
package com.ellaza.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellaza.stubs.ShadowLicense;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicenseTest.OneSdCard.class)
public class LicenseTest {

	/** The device: one SD card whose serial is "0xabc123". The licence library still refuses. */
	@Implements(License.class)
	public static class OneSdCard extends ShadowLicense {
		/**
		 * This is read on each getSDCardsNumber call, so flipping it between init calls changes
		 * what each call sees; being static, its last value outlives the test.
		 */
		public static volatile boolean present;

		@Implementation
		protected static int getSDCardsNumber() {
			return present ? 1 : 0;
		}

		@Implementation
		protected static String getSDCardID(int serial) {
			// Gives the same id whatever index is asked for; with a card present, init still
			// fails, but later, in the native module.
			return "ABC123";
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();
	/**
	 * Collects each posted message as "what obj"; bound to the main looper, it gets nothing until
	 * the looper is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			results.add(msg.what + " " + msg.obj);
		}
	};

	@Test
	public void initIsRefusedInEveryForm() {
		String path = app.getFilesDir().getPath() + "/license";
		try {
			// The keys reach ShadowLicense before the null handler is rejected, as the two asserts
			// after the catch show.
			License.init(app, path, "app", "key-1", null);
			fail("a null handler throws");
		} catch (RuntimeException e) {
			assertEquals("Handler is null!", e.getMessage());
		}
		assertEquals("key-1", ShadowLicense.sdkKey);
		assertEquals("app", ShadowLicense.appName);

		// Each of the next five calls posts one result, in call order: the null path gives
		// noAvailableDataPath, the two calls with no card give deviceIdFailed, and the two with a
		// card give otherFailed.
		License.init(app, (String) null, handler);
		OneSdCard.present = false;
		License.init(app, path, "app", handler);
		License.init(app, handler);
		OneSdCard.present = true;
		License.init(app, path, "app", "key", "id", handler);
		License.init(app, path, "app", "key", handler);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(License.Initialize.noAvailableDataPath + " No AVAILABLE DATA PATH for current APP!", results.get(0));
		assertEquals(License.Initialize.deviceIdFailed + " Failed on getting the DEVICE ID!", results.get(1));
		assertEquals(License.Initialize.deviceIdFailed + " Failed on getting the DEVICE ID!", results.get(2));
		assertEquals(License.Initialize.otherFailed + " Native LICENSE MODULE initialize failed", results.get(3));
		assertEquals(License.Initialize.otherFailed + " Native LICENSE MODULE initialize failed", results.get(4));

		assertEquals("License does not match the DEVICE", License.errorCodeToString(License.Error.deviceAuthError));
		// An unmapped code such as 1 falls back to the text Unknown.
		assertEquals("Unknown", License.errorCodeToString(1));
		assertNull(License.getAppPath());
		assertNull(License.getDeviceId());
		// After the failed inits, the queries return null, false, general or an empty array
		// instead of throwing.
		assertEquals(License.Error.general, License.getRight(new LicenseRight()));
		assertEquals(License.Error.general, License.getRightNew(new LicenseRightNew()));
		assertFalse(License.activate("code"));
		assertFalse(License.autoActivate());
		assertNull(License.getActivationCode());
		assertEquals(0, License.getAllDeviceIds().length);
		License.cleanup();
	}
}
