/*
 * Walks a text from symbol to symbol: find moves begin and end to the next opening-closing pair,
 * and the getters read that pair, so they are valid only after find returned true. Each search
 * resumes just after the previous symbol; reset starts over from the beginning.
 */
package com.jalratro.econnect.util;

/**
 * Finds the symbols of a template, the names between an opening and a closing character, e.g.
 * "{NAME}" in "Dear {NAME}".
 */
public class SymbolParser {
	private final String text;
	private final char open;
	private final char close;
	/**
	 * begin is -1 whenever no symbol is current; end is where the next find starts searching.
	 */
	private int begin = -1;
	private int end;

	public SymbolParser(String text, char open, char close) {
		this.text = text;
		this.open = open;
		this.close = close;
	}

	/** Starts over at the beginning of the text. */
	public void reset() {
		begin = -1;
		end = 0;
	}

	/** Moves to the next symbol; false when there is none. */
	public boolean find() {
		int b = text.indexOf(open, end);
		// The closing character is searched only after the opener, and inner openers are not
		// paired: in "{a{b}" the symbol found is "{a{b}", and "a{b" has none.
		int e = b < 0 ? -1 : text.indexOf(close, b + 1);
		if (e < 0) {
			begin = -1;
			// Moving end to the text length makes later find calls keep returning false until
			// reset.
			end = text.length();
			return false;
		}
		begin = b;
		end = e + 1;
		return true;
	}

	/** The current symbol with its opening and closing characters. */
	public String get() {
		return text.substring(begin, end);
	}

	/** The name inside the current symbol. */
	public String getNet() {
		return text.substring(begin + 1, end - 1);
	}

	/** Where the current symbol starts. */
	public int getBeginIndex() {
		return begin;
	}

	/** Just after the current symbol. */
	public int getEndIndex() {
		return end;
	}
}
