/*
 * Tests the file cache kept in a .mbcache folder under the storage root. It covers entries with
 * expiry times, reloading caches found on disk, the week-old sweep, and how the root and each
 * cache's mbversion file behave. setUp takes the storage root from TestEnv. tearDown clears both
 * storage overrides before TestEnv.cleanup, so the next test sees the default paths.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

	private File root;

	@Before
	public void setUp() {
		root = TestEnv.init();
	}

	@After
	public void tearDown() {
		DataCacheEnvironment.setExternalStorageDirectory(null);
		DataCacheEnvironment.setExternalStorageState(null);
		TestEnv.cleanup();
	}

	/** The clock that the instrumented library reads. */
	private static long nowSeconds() {
		// Expiry times are in seconds, so the shadowed millisecond clock is divided by 1000.
		return ShadowSystem.currentTimeMillis() / 1000;
	}

	@Test
	public void putGetRemoveAndExpiry() throws Exception {
		byte[] tile = { 1, 2, 3 };
		// An expiry of now plus 3600 s keeps the entry live for the rest of the test.
		assertTrue(DataCache.put("map", "http://h/tile1", tile, nowSeconds() + 3600));
		assertArrayEquals(tile, DataCache.get("map", "http://h/tile1"));
		assertTrue(DataCache.contains("map", "http://h/tile1"));
		assertTrue(DataCache.remove("map", "http://h/tile1"));
		assertFalse(DataCache.contains("map", "http://h/tile1"));
		assertNull(DataCache.get("map", "http://h/tile1"));

		// One second in the past already counts as expired, so neither get nor contains sees the
		// entry.
		DataCache.put("map", "http://h/old", tile, nowSeconds() - 1);
		assertNull(DataCache.get("map", "http://h/old"));
		assertFalse(DataCache.contains("map", "http://h/old"));
		assertNull(DataCache.get("nosuchcache", "http://h/tile1"));

		// The caches found under the root come back at the next init.
		DataCache.put("map", "http://h/kept", tile, nowSeconds() + 3600);
		// cleanup drops the loaded caches; init finds the map folder on disk again, so the entry
		// written before it can still be read.
		DataCache.cleanup();
		DataCache.init(TestEnv.app());
		assertArrayEquals(tile, DataCache.get("map", "http://h/kept"));
		DataCache.destroy("map");
		assertNull(DataCache.get("map", "http://h/kept"));
		DataCache.put("poi", "http://h/p", tile, nowSeconds() + 3600);
		DataCache.destroy();
		assertNull(DataCache.get("poi", "http://h/p"));
		// The emptied cache keeps its folder, so an entry put after destroy is read back.
		DataCache.put("poi", "http://h/p2", tile, nowSeconds() + 3600);
		assertArrayEquals(tile, DataCache.get("poi", "http://h/p2"));
	}

	@Test
	public void destroyOldCacheDeletesFilesOlderThanAWeek() throws Exception {
		DataCache.put("map", "a", new byte[] { 1 }, nowSeconds() + 3600);
		DataCache.put("map", "b", new byte[] { 2 }, nowSeconds() + 3600);
		File dir = new File(root, ".mbcache/map");
		// mbversion sits beside the entry files and is left out, leaving the two entries a and b
		// in no set order.
		File[] files = dir.listFiles((d, name) -> !name.equals("mbversion"));
		assertEquals(2, files.length);
		// Eight days is past the one-week limit and six is within it; each file is checked by its
		// own age, so their order does not matter.
		files[0].setLastModified(ShadowSystem.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		files[1].setLastModified(ShadowSystem.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
		DataCache.destroyOldCache();
		// The deletion is waited for, up to 100 polls of 20 ms, instead of being expected as soon
		// as destroyOldCache returns.
		for (int i = 0; i < 100 && files[0].exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(files[0].exists());
		assertTrue(files[1].exists());
	}

	@Test
	public void cacheRootAndVersionFile() throws Exception {
		assertEquals(root.getAbsolutePath() + "/.mbcache", DataCacheEnvironment.getCacheRoot());
		assertEquals(Environment.MEDIA_MOUNTED, DataCacheEnvironment.getExternalStorageState());
		DataCacheEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(Environment.MEDIA_UNMOUNTED, DataCacheEnvironment.getExternalStorageState());
		File other = new File(root, "other");
		// Pointing the storage directory elsewhere moves the cache root with it.
		DataCacheEnvironment.setExternalStorageDirectory(other.getPath());
		assertEquals(other.getAbsolutePath() + "/.mbcache", DataCacheEnvironment.getCacheRoot());

		// With the root not writable, a cache that init finds goes under the app's cache dir.
		new File(other, ".mbcache/map").mkdirs();
		DataCache.init(TestEnv.app());
		assertTrue(DataCache.put("map", "k", new byte[] { 1 }, nowSeconds() + 3600));
		// The entry lands in the app's cache dir, not under other, as exactly one file besides
		// mbversion.
		assertEquals(1, new File(TestEnv.app().getCacheDir(), ".mbcache/map").list((d, name) -> !name.equals("mbversion")).length);

		DataCacheImp imp = new DataCacheImp(other, "v");
		File dir = new File(other, ".mbcache/v");
		// mbversion holds the cache's creation time as hexadecimal milliseconds, the unit that
		// setLastModified uses below.
		long created = Long.parseLong(read(new File(dir, "mbversion")), 16);
		imp.saveFile("old", new byte[] { 1 }, 0);
		imp.saveFile("new", new byte[] { 2 }, 0);
		File old = new File(dir, listOne(dir, "old"));
		// Dating old one second before the creation time puts it before any later version, while
		// new keeps its own time.
		old.setLastModified(created - 1000);

		// A newer data version deletes the files made before it and is kept for the next start.
		imp.updateDataVersion(0, created + 1);
		assertFalse(imp.contains("old"));
		assertTrue(imp.contains("new"));
		assertEquals(created + 1, Long.parseLong(read(new File(dir, "mbversion")), 16));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath())).trim();
	}

	/** The file name that DataCacheImp gives an id. */
	private static String listOne(File dir, String id) {
		// A negative hash gets an MB prefix in front of its minus sign; "old" hashes to 110119, so
		// its file is named 110119.
		int hash = id.hashCode();
		return hash < 0 ? "MB" + hash : Long.toString(hash);
	}
}
