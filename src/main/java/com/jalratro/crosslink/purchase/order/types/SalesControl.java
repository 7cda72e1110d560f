/*
 * String constants: one identifier plus three single-letter status codes, named ignored,
 * processing and finished.
 */
package com.jalratro.crosslink.purchase.order.types;

public class SalesControl {
	public static final String ID_STRING = "SL_CTRL";
	
	public static final String IGNORED = "I";
	
	public static final String PROCESSING = "P";
	
	public static final String FINISHED = "F";
}
