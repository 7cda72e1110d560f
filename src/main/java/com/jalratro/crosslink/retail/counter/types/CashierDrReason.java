/*
 * Two-letter cashier reason codes (on duty, daily, off duty), grouped under ID_STRING CDR_RSN.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface CashierDrReason {
	public final static String ID_STRING = "CDR_RSN";
	
	public final static String ON_DUTY = "ON";
	public final static String DAILY = "DL";
	public final static String OFF_DUTY = "OD";
}
