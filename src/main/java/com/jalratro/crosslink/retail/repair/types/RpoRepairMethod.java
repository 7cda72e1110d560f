/*
 * Defines only its ID_STRING identifier and no code values.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 维修方式</p>
 */
public interface RpoRepairMethod {
	public static final String ID_STRING = "RPO_REP_MTHD";
}
