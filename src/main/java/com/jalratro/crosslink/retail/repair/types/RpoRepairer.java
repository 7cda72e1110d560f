/*
 * Defines only its ID_STRING identifier and no code values.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单维修者</p>
 */
public interface RpoRepairer {
	public static final String ID_STRING = "RPO_REPR";
}
