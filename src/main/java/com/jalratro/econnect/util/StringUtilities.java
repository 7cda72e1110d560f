/*
 * Stateless string helpers; Encrypter uses the hex encoder below to render its cipher bytes.
 */
package com.jalratro.econnect.util;

import java.nio.charset.StandardCharsets;

/** Small string helpers. */
public class StringUtilities {
	private StringUtilities() {
	}

	/** count times the character. */
	public static String stringOfChar(char c, int count) {
		// A negative count gives an empty string, and Math.max keeps the builder's initial
		// capacity from being negative.
		StringBuilder s = new StringBuilder(Math.max(count, 0));
		for (int i = 0; i < count; i++) {
			s.append(c);
		}
		return s.toString();
	}

	/** Whether text matches pattern, where '*' stands for any run of characters and '?' for one. */
	public static boolean match(String pattern, String text) {
		if (pattern == null || text == null) {
			return pattern == text;
		}
		// star remembers the last '*' seen in the pattern and mark the text position up to which
		// that star absorbs; on a mismatch the star swallows one more character and matching
		// resumes right after it.
		int p = 0, t = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star >= 0) {
				// E.g. pattern "a*c" against "abc": the '*' first takes nothing, 'c' fails against
				// 'b', so mark moves to 1, t to 2, and 'c' then matches 'c'.
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		// Trailing stars match the empty rest, so "ab*" matches "ab".
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	/** Text whose characters are the bytes of UTF-8 text (as read by java.util.Properties), decoded. */
	public static String utf8ToUnicode(String s) {
		return s == null ? null : new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/** Bytes as printable text (two upper-case hexadecimal digits each). */
	public static String encodeObfuscatedString(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 15 after the shift undoes sign extension, so the byte -1 gives "FF".
			s.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
		}
		return s.toString();
	}
}
