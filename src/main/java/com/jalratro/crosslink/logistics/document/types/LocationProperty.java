/*
 * Two-letter string codes for location properties, declared as interface constants alongside the
 * ID_STRING constant "LOC_PROP".
 */
package com.jalratro.crosslink.logistics.document.types;

public interface LocationProperty {

	public static final String ID_STRING = "LOC_PROP";
	
	public static final String ADMEASURE = "AD";
	
	public static final String STORE = "ST";
	
	public static final String INFERIOR = "IF";
	
	public static final String ALL_ROUND = "AL";
	
	public static final String RESERVED = "RS";
}
