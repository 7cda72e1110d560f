/*
 * Single-letter string codes for LWA modes, declared as interface constants alongside the
 * ID_STRING constant "LWA_MODE".
 */
package com.jalratro.crosslink.logistics.document.types;

public interface LwaMode {
	
	public static final String ID_STRING = "LWA_MODE";

	public static final String DISABLED = "D";
	
	public static final String NONE = "N";
	
	public static final String MANUFACTURER = "M";
	
	public static final String VENDER = "V";
	
	public static final String BRAND = "B";
}
