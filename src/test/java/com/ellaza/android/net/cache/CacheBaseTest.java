/*
 * Checks CacheBase's least-recently-used memory and its status codes. Setting the disk folder must
 * delete only the files the policy ejects, while removeAll must delete every file of the current
 * folder.
 */
package com.ellaza.android.net.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheBaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final DiskCachePolicy OLD_GOES = new DiskCachePolicy() {
		@Override
		public boolean eject(File cachedFile) {
			return cachedFile.getName().startsWith("old");
		}
	};

	private static File write(File dir, String name) throws IOException {
		File f = new File(dir, name);
		new FileOutputStream(f).close();
		return f;
	}

	@Test
	public void leastRecentlyUsedGoesFirstAndStatusTellsMemory() {
		// A null folder is allowed, since deleteFiles skips it. With room for 2 entries, reading a
		// makes b the eldest, so putting c evicts b.
		CacheBase<String, Object> cache = new CacheBase<String, Object>(null, OLD_GOES, 2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		cache.put("c", 3);
		assertNull(cache.get("b"));
		assertEquals(1, cache.get("a"));
		assertEquals(1, cache.getStatus("c"));
		assertEquals(3, cache.getStatus("b"));
	}

	@Test
	public void settingTheRootEjectsAndRemoveAllEmptiesIt() throws IOException {
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		File kept = write(first, "new1");
		File ejected = write(first, "old1");
		File ejectedLater = write(second, "old2");
		// The constructor already sets the folder, so old1 goes at once while new1 stays.
		CacheBase<String, Object> cache = new CacheBase<String, Object>(first, OLD_GOES, 5);
		assertTrue(kept.exists());
		assertFalse(ejected.exists());
		cache.setCacheRoot(second);
		assertFalse(ejectedLater.exists());
		assertEquals(second, cache.getCacheRoot());

		File stored = write(second, "new2");
		cache.put("a", 1);
		// removeAll clears the memory and deletes every file of the current folder, new ones too,
		// but leaves the earlier folder alone.
		cache.removeAll();
		assertNull(cache.get("a"));
		assertFalse(stored.exists());
		assertTrue(kept.exists());
	}
}
