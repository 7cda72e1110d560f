/*
 * Progress codes of a pricing note under PPN_PROG: pending, confirmed, checked and executed.
 */
package com.jalratro.crosslink.pricing.purchase.types;

public interface PpnProgress {

	public static final String ID_STRING = "PPN_PROG";
	public static final String PENDING = "PG";
	public static final String CONFIRMED = "CN";
	public static final String CHECKED = "CK";
	public static final String EXECUTED = "EX";
	
}
