/*
 * Describes one field that conditions can be set on: its name, caption, numeric type code, length,
 * decimals, display width and character case, plus an optional picker. The picker is transient, so
 * a serialized item arrives without one. toString gives the caption, so lists of items show their
 * labels.
 */
package com.jalratro.econnect.condutil;

import com.borland.dx.dataset.CharacterCase;

import java.io.Serializable;

/** A field a user may put conditions on: its name, caption, type and input attributes. */
public class ConditionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String label;
	public int type;
	public int length;
	public int decimal;
	public int width;
	public CharacterCase characterCase;
	/** Picks values for conditions on this item (null: values are typed in). */
	public transient ConditionValuePickable picker;

	public ConditionItem(String name, String label, int type, int length, int decimal, int width,
			CharacterCase characterCase) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.length = length;
		this.decimal = decimal;
		this.width = width;
		this.characterCase = characterCase;
	}

	public String toString() {
		return label;
	}
}
