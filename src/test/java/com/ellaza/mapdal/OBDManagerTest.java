/*
 * Checks that OBDManager turns the OBD broadcasts into listener events with the registered user
 * data, holds alarms until a connection is known, and reports connecting and losing the device on
 * a heartbeat. Events are collected in a list, and next waits for heartbeat events by idling the
 * main looper and polling.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ellaza.stubs.ShadowOBDManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OBDManagerTest {

	private final List<Object[]> events = new ArrayList<Object[]>();
	/**
	 * Records event, data and user data as one entry so that each can be checked.
	 */
	private final OBDManager.Listener listener = new OBDManager.Listener() {
		@Override
		public void onObdEvent(int event, Object data, Object userData) {
			events.add(new Object[] { event, data, userData });
		}
	};

	@Before
	public void setUp() {
		TestEnv.init();
	}

	@After
	public void tearDown() {
		OBDManager.getInstance().unregisterListener(listener);
		TestEnv.cleanup();
	}

	private static void send(String action, Intent intent) {
		// Sets the action and idles at once, so the receivers have run before the caller asserts.
		TestEnv.app().sendBroadcast(intent.setAction(action));
		TestEnv.idle();
	}

	/** Waits for the next heartbeat (every 2 s) and hands its events on. */
	private Object[] next(int event) throws InterruptedException {
		// Up to 60 rounds of 100 ms, about 6 s, covers at least two heartbeats.
		for (int i = 0; i < 60; i++) {
			TestEnv.idle();
			for (Object[] e : events) {
				if ((Integer) e[0] == event) {
					// The matched event is removed and the loop returns at once, so a later call
					// waits for the next one of that type.
					events.remove(e);
					return e;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no event " + event + " in " + events.size() + " events");
	}

	@Test
	public void broadcastsReachListenersAndTheHeartbeatTellsTheConnection() throws Exception {
		final OBDManager obd = OBDManager.getInstance();
		// A listener that leaves in its callback does not keep the event from the others.
		obd.registerListener(new OBDManager.Listener() {
			@Override
			public void onObdEvent(int event, Object data, Object userData) {
				obd.unregisterListener(this);
			}
		}, null);
		obd.registerListener(listener, "user");
		// Failure broadcasts carry their reasonIndex as the event data, and the listener's user
		// data comes with it.
		send("com.ellaza.obd.startserver.failed", new Intent().putExtra("reasonIndex", OBDManager.ErrorCode.obdAppIsRunning));
		send("com.ellaza.obd.connect.failed", new Intent().putExtra("reasonIndex", OBDManager.ErrorCode.connectFailed));
		send("com.ellaza.obd.realtimedata.updated", new Intent().putExtra("protocolVersion", 0));
		assertEquals(3, events.size());
		assertEquals(Integer.valueOf(OBDManager.ErrorCode.obdAppIsRunning), events.get(0)[1]);
		assertEquals("user", events.get(0)[2]);
		assertEquals(OBDManager.Event.connectFailed, events.get(1)[0]);
		// A realtime broadcast whose protocolVersion differs from the local one is reported with
		// both versions in the text.
		assertEquals("Local: 1; Remote: 0", events.get(2)[1]);
		events.clear();

		// An alarm before the connection is held until the heartbeat.
		send("com.ellaza.obd.alarmdata.updated", new Intent().putExtra("type", OBDManager.AlarmType.speed)
				.putExtra("dataType", OBDManager.AlarmDataType.Integer).putExtra("data", new byte[] { 0, 0, 0, 1 }));
		assertTrue(events.isEmpty());
		// Realtime data is handed to the native side at once; the expected first value, (360 * 128
		// + 18) / 36, is 1280 after integer division.
		send("com.ellaza.obd.realtimedata.updated", new Intent().putExtra("speed", 36).putExtra("rpm", 2000));
		assertEquals(Boolean.TRUE, ShadowOBDManager.isRealtimeData);
		assertEquals((360 * 128 + 18) / 36, ShadowOBDManager.data[0]);
		// The heartbeat reports connected after realtime data, and then delivers the alarm held
		// since before the connection.
		next(OBDManager.Event.connected);
		assertNotNull(next(OBDManager.Event.alarmDataUpdated)[1]);
		send("com.ellaza.obd.realtimedata.updated", new Intent().putExtra("speed", 50));
		assertEquals(50, ((OBDManager.RealtimeData) next(OBDManager.Event.realtimeDataUpdated)[1]).speed);

		// With a lost delay of 3000 ms, advancing the clock 4 s without data makes the next
		// heartbeat report disconnected.
		obd.setLostDelay(3000);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		next(OBDManager.Event.disconnected);

		obd.unregisterListener(listener);
		// Removing the last listener stops the heartbeat thread and clears its field.
		assertNull(ReflectionHelpers.getStaticField(OBDManager.class, "mHeartbeatThread"));
	}
}
