/*
 * Two-letter supply mode codes (spot, book, regulate), with ID_STRING naming the code set.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface BookSupplyMode {
	public final static String ID_STRING = "BKS_MODE";
	
	public final static String SPOT = "ST";
	public final static String BOOK = "BK";
	public final static String REGULATE = "RG";
}
