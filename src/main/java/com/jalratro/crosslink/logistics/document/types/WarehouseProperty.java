/*
 * Holds only the ID_STRING constant and declares no property codes.
 */
package com.jalratro.crosslink.logistics.document.types;

public interface WarehouseProperty {

	public static final String ID_STRING = "WAREH_PROP";
}
