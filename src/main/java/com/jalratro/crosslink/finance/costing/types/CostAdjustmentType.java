/*
 * Declares only the type identifier string, with no code values.
 */
package com.jalratro.crosslink.finance.costing.types;

public interface CostAdjustmentType {
	public static final String ID_STRING    = "CAD_TYPE"; 
}
