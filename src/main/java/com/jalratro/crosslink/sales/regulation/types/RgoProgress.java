/*
 * Holds the codes for one progress field. ID_STRING names the field, and each other constant is a
 * two-letter state code.
 */
package com.jalratro.crosslink.sales.regulation.types;

public interface RgoProgress {
	public static final String ID_STRING				= "RGO_PROG";
	
	/**
	 * The states run from pending and confirmed, through per-unit checks, to delivered and
	 * received.
	 */
	public static final String PENDING					= "PG";
	public static final String CONFIRMED				= "CN";
	public static final String DELIVERY_UNIT_CHECKED	= "DK";
	public static final String RECEIVING_UNIT_CHECKED	= "RK";
	public static final String TRANSFER_UNIT_CHECKED	= "TK";
	public static final String CHECKED					= "CK";
	public static final String DELIVERED				= "DD";
	public static final String TRANSFER_UNIT_RECEIVED	= "TR";
	public static final String TRANSFER_UNIT_DELIVERED	= "TD";
	public static final String RECEIVED					= "RD";
}
