/*
 * Two-letter retail mode codes (normal, manual price, present) under ID_STRING RT_MODE.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface RetailMode {
	public final static String ID_STRING = "RT_MODE";
	
	public final static String NORMAL = "NM";
	public final static String MANUAL_PRICE = "MP";
	public final static String PRESENT = "PS";
}
