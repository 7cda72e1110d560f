/*
 * Two-letter scope codes that CategoryStockLimitWaiter compares against its unitScope argument to
 * choose how rows are filtered.
 */
package com.jalratro.crosslink.logistics.document.types;

public interface StockLimitScope {
	
	public static final String ID_STRING = "STK_LMT_SCP";
	
	public static final String GLOBAL = "GL";
	
	public static final String COMPANY = "CP";
	
	public static final String LOWER_UNITS = "LU";
}
