/*
 * Checks NaviDataManager over a data store file: init needs NativeEnv, the store is loaded and
 * refreshed, purchases and local data are tracked per entity, and listener events report each
 * step. The manager is a singleton, so tearDown cleans it and TestEnv up for the next test.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaviDataManagerTest {

	private final NaviDataManager manager = NaviDataManager.getInstance();
	private final List<String> events = new ArrayList<String>();
	private final NaviDataManager.Listener listener = (type, arg) -> events.add(type + ":" + arg);

	@After
	public void tearDown() {
		manager.cleanup();
		TestEnv.cleanup();
	}

	@Test
	public void theDataStoreAppliesAndDeletesData() throws Exception {
		// Init before NativeEnv is set up throws, and with no store loaded the entity count is -1.
		try {
			manager.init();
			fail("init needs NativeEnv");
		} catch (InitializationException expected) {
		}
		assertEquals(-1, manager.getEntityNumber());
		File root = TestEnv.init();
		manager.init();
		// A listener that leaves in its callback does not keep the event from the others.
		manager.registerListener(new NaviDataManager.Listener() {
			@Override
			public void onNaviDataManagerEvent(int type, Object arg) {
				if (type == NaviDataManager.Event.applySucceed) {
					manager.unregisterListener(this);
				}
			}
		});
		manager.registerListener(listener);
		// A null listener is accepted and later events still arrive normally.
		manager.registerListener(null);

		// With no store file yet, a refresh reports datastoreRefreshFailed with a null argument.
		manager.refreshDataStore();
		assertEquals("[" + NaviDataManager.Event.datastoreRefreshFailed + ":null]", events.toString());
		events.clear();
		File store = new File(root, "datastore.txt");
		// Each line is data id, name, version, size, then the four coordinates of the bounding
		// box, which come back as Rect left, top, right, bottom.
		Files.write(store.toPath(), ("bj,Beijing,3,1024,11550000,4100000,11750000,3950000\n"
				+ "sh,Shanghai,4,2048,12100000,3150000,12200000,3100000\n").getBytes());
		manager._loadDataStoreFromFile(store.getPath());
		assertEquals(2, manager.getEntityNumber());
		// With datastore.txt now under the root, a refresh reports datastoreRefreshed and then
		// dataEntitiesChanged.
		manager.refreshDataStore();
		assertEquals("[" + NaviDataManager.Event.datastoreRefreshed + ":null, " + NaviDataManager.Event.dataEntitiesChanged + ":null]",
				events.toString());
		events.clear();

		manager.setUrlBase("http://127.0.0.1/data");
		assertEquals("http://127.0.0.1/data", manager.getUrlBase());
		manager._setVersionLimit(7);
		assertEquals(7, manager._getVersionLimit());

		NaviDataEntity beijing = manager.getEntityByIndex(0);
		assertEquals("Beijing", beijing.name);
		assertEquals(3, beijing.version);
		assertEquals(1024, beijing.size);
		assertFalse(beijing.hasVipRight);
		assertFalse(beijing.hasLocalData);
		assertNull(manager.getEntityByIndex(5));
		assertNull(manager.getEntityByDataId("xx"));
		// Purchases are a comma-separated list of data ids; an id with no entity, such as gz, is
		// ignored.
		manager.setPurchasedDataIds("sh,gz");
		assertTrue(manager.getEntityByDataId("sh").hasVipRight);

		// Applying reports started, progress 100 and success, with the data id as the argument,
		// and marks the entity as having local data.
		assertTrue(manager.applyData(beijing));
		assertEquals("[" + NaviDataManager.Event.applyStarted + ":bj, " + NaviDataManager.Event.applyProgressChanged
				+ ":100, " + NaviDataManager.Event.applySucceed + ":bj]", events.toString());
		assertTrue(manager.getEntityByDataId("bj").hasLocalData);
		assertTrue(manager.applyDataByIndex(1));
		// An index past the end gives false instead of throwing.
		assertFalse(manager.applyDataByIndex(9));
		events.clear();
		manager.deleteLocalData(beijing);
		manager.deleteLocalDataByIndex(1);
		assertFalse(manager.getEntityByIndex(0).hasLocalData);
		assertFalse(manager.getEntityByIndex(1).hasLocalData);
		// Each delete reports one event and clears the local data flag.
		assertEquals(2, events.size());

		// A province id is the entity's index in the store, looked up by name; an unknown name or
		// table gives -1, and the bounding box is looked up by that index.
		assertEquals(1, manager._getProvinceId("Shanghai"));
		assertEquals(-1, manager._getProvinceId("Tianjin"));
		assertEquals(-1, manager._getTableId("roads"));
		assertEquals(new Rect(12100000, 3150000, 12200000, 3100000), manager._getBoundingBox(1, -1));
		assertNull(manager._getBoundingBox(-1, -1));

		manager.unregisterListener(listener);
		manager.refreshDataStore();
		// After the listener is removed, the refresh adds no events.
		assertEquals(2, events.size());
		manager.cleanup();
		assertFalse(manager.isInited());
		assertNull(manager.getUrlBase());
	}
}
