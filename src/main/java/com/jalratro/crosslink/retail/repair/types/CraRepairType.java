/*
 * Defines only its ID_STRING identifier and no code values.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraRepairType {
	public static final String ID_STRING = "CRA_REP_TYPE";
}
