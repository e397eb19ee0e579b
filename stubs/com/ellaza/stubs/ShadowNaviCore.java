/*
 * Stand-in for the native navigation engine's version and data file queries, not the engine.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.NaviCore;
import com.ellaza.mapdal.NaviDataMetadata;
import com.ellaza.mapdal.NaviDataVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NaviCore.class)
public class ShadowNaviCore {

	@Implementation
	protected static String nativeGetVersion() {
		return "stand-in";
	}

	@Implementation
	protected static int nativeGetLastDataChangeVersion() {
		return 0;
	}

	@Implementation
	protected static NaviDataMetadata nativeGetNaviDataMetadata(String naviDataFile) {
		File file = new File(naviDataFile);
		byte[] guid = new byte[0];
		try {
			guid = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		} catch (IOException | NoSuchAlgorithmException e) {
		}
		Calendar t = ShadowDateTime.gmt(0, 0, 0, 1970, 1, 1);
		t.setTimeInMillis(file.lastModified());
		return ReflectionHelpers.callConstructor(NaviDataMetadata.class,
				ClassParameter.from(boolean.class, file.isFile()),
				ClassParameter.from(byte[].class, guid),
				ClassParameter.from(NaviDataVersion[].class, new NaviDataVersion[0]),
				ClassParameter.from(NaviDataVersion.class, null),
				ClassParameter.from(short.class, (short) t.get(Calendar.HOUR_OF_DAY)),
				ClassParameter.from(short.class, (short) t.get(Calendar.MINUTE)),
				ClassParameter.from(short.class, (short) t.get(Calendar.SECOND)),
				ClassParameter.from(short.class, (short) t.get(Calendar.YEAR)),
				ClassParameter.from(short.class, (short) (t.get(Calendar.MONTH) + 1)),
				ClassParameter.from(short.class, (short) t.get(Calendar.DAY_OF_MONTH)));
	}
}
