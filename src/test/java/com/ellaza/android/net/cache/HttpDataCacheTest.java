/*
 * Checks HttpDataCache status values across memory and disk, and its shelf lives: files aged past
 * them are deleted when a cache is made over their folder.
 */
package com.ellaza.android.net.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDataCacheTest {

	/**
	 * 24 x 3600 x 1000 = 86,400,000 ms.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		HttpDataCache.destory();
	}

	/**
	 * Creates an empty file where the cache keeps the URL's data and moves its modification time
	 * back by age.
	 */
	private static File aged(File root, String url, long age) throws Exception {
		File f = HttpDataCache.buildCachedPath(root, url);
		f.createNewFile();
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	@Test
	public void memoryThenDiskWithStatus() throws Exception {
		File root = tmp.newFolder();
		HttpDataCache cache = HttpDataCache.getInstance(root);
		byte[] body = { 4, 5, 6 };
		assertEquals(3, cache.getStatus("http://h/a"));
		cache.saveData("http://h/a", body);
		assertEquals(1, cache.getStatus("http://h/a"));
		assertTrue(HttpDataCache.buildCachedPath(root, "http://h/a").exists());

		// A second cache over the same folder starts with empty memory, so the entry shows 2 until
		// loadData reads it from disk, and 1 after.
		HttpDataCache fresh = HttpDataCache.generateInstance(root, DAY, 5);
		assertEquals(2, fresh.getStatus("http://h/a"));
		assertArrayEquals(body, (byte[]) fresh.loadData("http://h/a"));
		assertEquals(1, fresh.getStatus("http://h/a"));
		assertNull(fresh.loadData("http://h/missing"));

		// destory is expected to delete the saved file as well.
		HttpDataCache.destory();
		assertFalse(HttpDataCache.buildCachedPath(root, "http://h/a").exists());
	}

	@Test
	public void filesOlderThanTheShelfLifeGoWhenTheRootIsSet() throws Exception {
		File week = tmp.newFolder();
		File threeDays = aged(week, "http://h/3d", 3 * DAY);
		File eightDays = aged(week, "http://h/8d", 8 * DAY);
		HttpDataCache.getInstance(week);
		assertTrue(threeDays.exists());
		// So getInstance's limit lies between 3 and 8 days, and getInstance_m's limit, below,
		// between 20 and 40 days.
		assertFalse(eightDays.exists());

		File month = tmp.newFolder();
		File twentyDays = aged(month, "http://h/20d", 20 * DAY);
		File fortyDays = aged(month, "http://h/40d", 40 * DAY);
		HttpDataCache.getInstance_m(month);
		assertTrue(twentyDays.exists());
		assertFalse(fortyDays.exists());
	}
}
