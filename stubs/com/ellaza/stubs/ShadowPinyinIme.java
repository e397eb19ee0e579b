/*
 * Stand-in for the native navigation engine's pinyin input, not the engine: a dictionary file
 * under the data root, one pinyin syllable a line, searched by keypad digits.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.PinyinIme;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PinyinIme.class)
public class ShadowPinyinIme {

	private static final String KEYPAD = "22233344455566677778889999";

	private static final Map<Long, List<String>> dictionaries = new HashMap<Long, List<String>>();
	private static long lastHandle = 0;

	/** The keypad digits of a syllable. */
	private static String digits(String py) {
		StringBuilder sb = new StringBuilder();
		for (char c : py.toLowerCase().toCharArray()) {
			sb.append(c >= 'a' && c <= 'z' ? KEYPAD.charAt(c - 'a') : c);
		}
		return sb.toString();
	}

	private static synchronized List<String> syllables(long handle) {
		List<String> list = dictionaries.get(handle);
		return list != null ? list : new ArrayList<String>();
	}

	@Implementation
	protected static synchronized long nativeCreate() {
		dictionaries.put(++lastHandle, new ArrayList<String>());
		return lastHandle;
	}

	@Implementation
	protected static synchronized void nativeDestroy(long handle) {
		dictionaries.remove(handle);
	}

	@Implementation
	protected static void nativeOpen(long handle, String name) {
		List<String> list = syllables(handle);
		try {
			for (String line : Files.readAllLines(new File(ShadowNativeEnv.appPath, name).toPath())) {
				if (!line.trim().isEmpty()) {
					list.add(line.trim());
				}
			}
		} catch (IOException e) {
		}
	}

	@Implementation
	protected static String[] nativeGetPySuggestions(long handle, String key, int limit) {
		List<String> found = new ArrayList<String>();
		for (String py : syllables(handle)) {
			if (found.size() < limit && digits(py).startsWith(key)) {
				found.add(py);
			}
		}
		return found.toArray(new String[0]);
	}

	@Implementation
	protected static boolean[] nativeGetKeySuggestions(long handle, String key) {
		boolean[] letters = new boolean[26];
		for (String py : syllables(handle)) {
			for (int i = 0; i < 26; i++) {
				letters[i] |= py.startsWith(key + (char) ('a' + i));
			}
		}
		return letters;
	}

	@Implementation
	protected static String nativeLookupPyStr(long handle, String key) {
		for (String py : syllables(handle)) {
			if (digits(py).equals(key)) {
				return py;
			}
		}
		return "";
	}
}
