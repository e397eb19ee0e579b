package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks that UnzipUtil.extractFile copies one named zip entry into a folder under the entry's
 * base name, dropping its folder path, and that it writes nothing when the entry is absent.
 */
public class UnzipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsTheNamedEntryWithoutItsFolders() throws Exception {
		File apk = tmp.newFile("app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// A folder entry and a same-named library under another folder come first, so the
			// entry has to be picked by its full name.
			zip.putNextEntry(new ZipEntry("lib/"));
			zip.putNextEntry(new ZipEntry("lib/x86/libmapbar_navicore.so"));
			zip.write(new byte[] { 9 });
			zip.putNextEntry(new ZipEntry("lib/armeabi/libmapbar_navicore.so"));
			zip.write(new byte[] { 1, 2, 3 });
		}
		File dst = tmp.newFolder("files");
		UnzipUtil.extractFile(apk.getPath(), "lib/armeabi/libmapbar_navicore.so", dst.getPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dst, "libmapbar_navicore.so").toPath()));
		UnzipUtil.extractFile(apk.getPath(), "lib/mips/libmapbar_navicore.so", tmp.newFolder("none").getPath());
		// Asking for an entry the archive lacks leaves the destination empty rather than failing.
		assertEquals(0, new File(tmp.getRoot(), "none").list().length);
	}
}
