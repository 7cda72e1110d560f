package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.VariantHolder;

/** Lets a user pick condition values for an item (for example from a selection dialog). */
public interface ConditionValuePickable {
	/** Puts the picked value (a value or an array of values) into value; false when nothing was picked. */
	boolean pick(ConditionItem item, VariantHolder<Object> value);
}
