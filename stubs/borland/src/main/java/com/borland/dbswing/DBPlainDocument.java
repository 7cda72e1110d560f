// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.CharacterCase;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text document that changes the case of typed text and limits its length (0 or -1: no limit). */
public class DBPlainDocument extends PlainDocument {
	private final CharacterCase characterCase;
	private final int maxLength;

	public DBPlainDocument(CharacterCase characterCase, int maxLength) {
		this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if (text == null)
			return;
		String s = characterCase.apply(text);
		if (maxLength > 0 && getLength() + s.length() > maxLength)
			s = s.substring(0, Math.max(0, maxLength - getLength()));
		super.insertString(offset, s, attributes);
	}
}
