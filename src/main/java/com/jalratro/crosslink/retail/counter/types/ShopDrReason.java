/*
 * Two-letter shop reason codes (deposit, return, daily) under ID_STRING SDR_RSN.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface ShopDrReason {
	public final static String ID_STRING = "SDR_RSN";
	
	public final static String DEPOSIT = "DP";
	public final static String RETURN = "RT";
	public final static String DAILY = "DL";
}
