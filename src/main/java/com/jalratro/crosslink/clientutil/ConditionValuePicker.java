/*
 * Subclass of the workbench condition value picker that keeps both parent constructors and hands
 * every pick to the shared ParameterValuePicker default instance, passing the owner, type,
 * parameters and multi-select flag stored by the parent.
 */
package com.jalratro.crosslink.clientutil;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Component;
import java.util.HashMap;

public class ConditionValuePicker extends com.jalratro.workbench.clientutil.ConditionValuePicker {
	public ConditionValuePicker(Component ownerComponent, String type, HashMap<String, String> parameters, boolean multiSelect) {
		super(ownerComponent, type, parameters, multiSelect);
	}
	
	public ConditionValuePicker(Component ownerComponent, String type, String parameters, boolean multiSelect) {
		super(ownerComponent, type, parameters, multiSelect);
	}

	@Override
	public boolean pick(ConditionItem item, VariantHolder<Object> selectedValue) {
		// The condition item is not used: the choice depends only on the stored settings, and the
		// result is whatever the default picker returns.
		return ParameterValuePicker.defaultPicker.pick(this.ownerComponent, this.type, this.parameters, this.multiSelect, selectedValue);
	}
}
