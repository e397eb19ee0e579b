/*
 * Stand-in for the native navigation engine's data version text, not the engine: the form is
 * "<vendor> <year>.<month, 2 digits>.<build>", and the encrypted form is its Base64.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.NaviDataVersion;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NaviDataVersion.class)
public class ShadowNaviDataVersion {

	private static final Pattern FORM = Pattern.compile("(.*) (\\d+)\\.(\\d+)\\.(\\d+)");

	@Implementation
	protected static String nativeDataVersionToString(String vendorName, int year, int month, int build) {
		return String.format("%s %d.%02d.%d", vendorName, year, month, build);
	}

	@Implementation
	protected static void nativeDataVersionFromString(NaviDataVersion version, String value) {
		Matcher m = FORM.matcher(value == null ? "" : value);
		if (m.matches()) {
			version.vendorName = m.group(1);
			version.year = Integer.parseInt(m.group(2));
			version.month = Integer.parseInt(m.group(3));
			version.build = Integer.parseInt(m.group(4));
		}
	}

	@Implementation
	protected static String nativeDataVersionToEncryptedString(String vendorName, int year, int month,
			int build) {
		return Base64.getEncoder().encodeToString(nativeDataVersionToString(vendorName, year, month,
				build).getBytes(StandardCharsets.UTF_8));
	}
}
