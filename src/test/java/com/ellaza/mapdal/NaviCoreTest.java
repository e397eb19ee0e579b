/*
 * Checks NaviCore's version and last data change, the metadata it reads from a data file and the
 * parsing and formatting of data version strings.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaviCoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void versionAndDataMetadata() throws Exception {
		assertEquals("stand-in", NaviCore.getVersion());
		assertEquals(0, NaviCore.getLastDataChangeVersion());
		File data = tmp.newFile("cn.dat");
		Files.write(data.toPath(), "roads".getBytes());
		data.setLastModified(1709193909000L);
		// The guid is the MD5 digest of the file's bytes, and the compile time comes from the
		// file's last-modified time, shown as yyyy/MM/dd HH:mm:ss.
		NaviDataMetadata meta = NaviCore.getNaviDataMetadata(data.getPath());
		assertTrue(meta.fileExist);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("roads".getBytes()), meta.guid);
		assertEquals(0, meta.dataVersions.length);
		assertEquals("2024/02/29 08:05:09", meta.compileTime.toString());
		// For a missing file the guid is an empty array, not null.
		NaviDataMetadata missing = NaviCore.getNaviDataMetadata(new File(tmp.getRoot(), "none.dat").getPath());
		assertFalse(missing.fileExist);
		assertEquals(0, missing.guid.length);
	}

	@Test
	public void dataVersionsFromAndToText() {
		// Text in the form vendor year.month.build is split into fields; toString pads month and
		// build to two digits, so 3 becomes 03.
		NaviDataVersion v = new NaviDataVersion("Navinfo 2024.3.17");
		assertEquals("Navinfo", v.vendorName);
		assertEquals(2024, v.year);
		assertEquals(3, v.month);
		assertEquals(17, v.build);
		assertEquals("Navinfo 2024.03.17", v.toString());
		// The encrypted string is the Base64 form of the toString text.
		assertEquals("Navinfo 2024.03.17", new String(Base64.decode(v.toEncryptedString(), Base64.DEFAULT)));
		// Text that does not parse leaves the fields at null and 0.
		NaviDataVersion bad = new NaviDataVersion("not a version");
		assertNull(bad.vendorName);
		assertEquals(0, bad.year);
	}
}
