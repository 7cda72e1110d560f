/*
 * Holds only the ID_STRING identifier, and no attribute values are defined.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单属性2</p>
 */
public interface RepairOrderAttribute2 {
	public static final String ID_STRING = "RPO_ATTR_2";
}
