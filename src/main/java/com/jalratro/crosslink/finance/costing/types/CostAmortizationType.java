/*
 * Declares only the type identifier string, with no code values.
 */
package com.jalratro.crosslink.finance.costing.types;

public interface CostAmortizationType {
	public static final String ID_STRING    = "CAM_TYPE"; 
}
