// Stand-in for Borland DataExpress: the formatter of a column's values, written from the project's callers.
package com.borland.dx.text;

import com.borland.dx.dataset.Variant;

/** Turns a column value into the text the controls show, and typed text back into a value. */
public abstract class VariantFormatter {
	public abstract String format(Variant value);

	public abstract void parse(String text, Variant value) throws InvalidFormatException;

	/** The Variant type this formatter reads and writes. */
	public abstract int getVariantType();
}
