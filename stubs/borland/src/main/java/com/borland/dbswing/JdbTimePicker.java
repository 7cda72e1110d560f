// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Variant;

/** An editor for a time of day, bound to a column or holding its own value (see getDate, setDate). */
public class JdbTimePicker extends DatePickerBase {
	public JdbTimePicker() {
		super(Variant.TIME);
	}
}
