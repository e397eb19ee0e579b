/*
 * Checks PinyinIme's keypad lookup against a small syllable list written to the data root. Digit
 * strings map to syllables through the phone-keypad letters, the count argument caps or suppresses
 * the results, and a typed syllable yields the letters that can follow it.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinImeTest {

	@After
	public void tearDown() {
		TestEnv.cleanup();
	}

	@Test
	public void keypadDigitsFindSyllables() throws Exception {
		File root = TestEnv.init();
		Files.write(new File(root, "py.txt").toPath(), "a\nai\nan\nba\nbai\nban\nca\ncan\n".getBytes());
		PinyinIme ime = new PinyinIme();
		ime.open("py.txt");
		assertArrayEquals(new String[] { "a", "ai", "an" }, ime.getPySuggestions("2", 3));
		assertArrayEquals(new String[] { "ba", "bai", "ban", "ca", "can" }, ime.getPySuggestions("22", 10));
		// A limit of zero gives null rather than an empty array.
		assertNull(ime.getPySuggestions("2", 0));
		boolean[] next = ime.getKeySuggestions("ba");
		assertEquals("[i, n]", letters(next));
		assertEquals("ban", ime.lookupPyStr("226"));
		// A digit string that matches no syllable gives the empty string, not null.
		assertEquals("", ime.lookupPyStr("999"));
	}

	/**
	 * Turns the flag array back into letters, with index 0 being 'a'; flags at 8 and 13 give "[i,
	 * n]".
	 */
	private static String letters(boolean[] keys) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i]) {
				sb.append(sb.length() > 0 ? ", " : "").append((char) ('a' + i));
			}
		}
		// Wrapping the joined string in a one-element list only adds the surrounding brackets.
		return Arrays.asList(sb.toString()).toString();
	}
}
