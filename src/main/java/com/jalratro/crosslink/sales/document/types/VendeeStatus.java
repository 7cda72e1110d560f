/*
 * String codes for the VDE_STATUS field: active, inactive and deleted.
 */
package com.jalratro.crosslink.sales.document.types;

public interface VendeeStatus {
	public static final String ID_STRING="VDE_STATUS";
	
	public static final String ACTIVE="A";
	
	public static final String INACTIVE="I";
	
	public static final String DELETED="D";

}
