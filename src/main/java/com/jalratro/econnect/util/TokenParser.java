/*
 * Scans text for tokens between delimiter characters; reset must be called to set the text and
 * delimiters, each find resumes at the previous token's end, and get and the index getters read
 * the token found, valid only after find returned true.
 */
package com.jalratro.econnect.util;

/**
 * Splits text into tokens at delimiter characters, e.g. a formula "$6001$-$6401$" at "+-";
 * tokens are trimmed, and the text between two tokens holds the delimiter.
 */
public class TokenParser {
	private String text = "";
	private String delimiters = "";
	private int begin;
	private int end;

	public void reset(String text, String delimiters) {
		this.text = text;
		this.delimiters = delimiters;
		begin = -1;
		end = 0;
	}

	/** Moves to the next non-empty token; false when there is none. */
	public boolean find() {
		int i = end;
		while (i < text.length()) {
			// Skips delimiters and whitespace before the token.
			while (i < text.length() && (delimiters.indexOf(text.charAt(i)) >= 0 || Character.isWhitespace(text.charAt(i)))) {
				i++;
			}
			int j = i;
			while (j < text.length() && delimiters.indexOf(text.charAt(j)) < 0) {
				j++;
			}
			int k = j;
			// Trailing whitespace is trimmed, so in "$6001$ - $6401$" split at "+-" the first
			// token ends right after the second '$'.
			while (k > i && Character.isWhitespace(text.charAt(k - 1))) {
				k--;
			}
			if (k > i) {
				begin = i;
				end = k;
				return true;
			}
			// A stretch holding only whitespace is not a token; scanning goes on from the
			// delimiter that ended it.
			i = j;
		}
		begin = -1;
		// end at the text length makes later calls return false until reset.
		end = text.length();
		return false;
	}

	public String get() {
		return text.substring(begin, end);
	}

	public int getBeginIndex() {
		return begin;
	}

	public int getEndIndex() {
		return end;
	}
}
