// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Variant;

/** An editor for a date and time, bound to a column or holding its own value (see getDate, setDate). */
public class JdbDateTimePicker extends DatePickerBase {
	public JdbDateTimePicker() {
		super(Variant.TIMESTAMP);
	}
}
