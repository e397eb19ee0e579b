/*
 * Drives ConnectedReceiver under Robolectric with real connectivity broadcasts. A plain listener
 * gets each broadcast, and an HttpHandler listener stops the network feature when connectivity is
 * lost. After destroy, the feature is off and nothing is delivered until the feature is started
 * again.
 */
package com.ellaza.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectedReceiverTest.LegacyRouting.class)
public class ConnectedReceiverTest {

	/** SDK 35 refuses the network feature calls that devices before Android 6 answer. */
	@Implements(ConnectivityManager.class)
	public static class LegacyRouting extends ShadowConnectivityManager {
		@Implementation
		protected int startUsingNetworkFeature(int networkType, String feature) {
			return 1;
		}

		@Implementation
		protected int stopUsingNetworkFeature(int networkType, String feature) {
			return 1;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends the broadcast with EXTRA_NO_CONNECTIVITY set as given, then idles the main looper so
	 * that every registered receiver has run before the caller asserts.
	 */
	private void connectivity(boolean noConnectivity) {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void theListenerGetsConnectivityBroadcasts() {
		// The singleton of an earlier test holds that test's application.
		ReflectionHelpers.setStaticField(ConnectedReceiver.class, "mConnectedReceiver", null);
		ConnectedReceiver receiver = ConnectedReceiver.getInstance(app);
		final List<Intent> received = new ArrayList<Intent>();
		receiver.setConnectionListener((context, intent) -> received.add(intent));
		receiver.startUsingNetworkFeature();
		assertTrue(receiver.isStartFeature());
		connectivity(false);
		assertEquals(1, received.size());

		// An HttpHandler as the listener gives the feature up when the connection is lost.
		receiver.setConnectionListener(new HttpHandler("test", app) {
		});
		// A broadcast saying the network is up leaves the feature on; only the one with
		// EXTRA_NO_CONNECTIVITY true turns it off.
		connectivity(false);
		assertTrue(receiver.isStartFeature());
		connectivity(true);
		assertFalse(receiver.isStartFeature());

		receiver.startUsingNetworkFeature();
		receiver.setConnectionListener((context, intent) -> received.add(intent));
		// After destroy the feature is off and the broadcast below is not delivered, so received
		// stays at 1.
		receiver.destroy();
		assertFalse(receiver.isStartFeature());
		connectivity(false);
		assertEquals(1, received.size());
		// Started again after destroy, the receiver is registered again.
		receiver.startUsingNetworkFeature();
		connectivity(false);
		assertEquals(2, received.size());
		// Destroyed again, so the test ends with the receiver stopped.
		receiver.destroy();
	}
}
