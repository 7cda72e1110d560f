/*
 * Declares only the ID_STRING SCB_TYPE for this code set, with no code values.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface ShopCashBusinessType {
	public final static String ID_STRING = "SCB_TYPE";
	
}
