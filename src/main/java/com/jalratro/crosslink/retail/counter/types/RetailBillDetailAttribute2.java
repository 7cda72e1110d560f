/*
 * Declares only the ID_STRING RLB_DTL_ATTR_2 for this code set, with no code values.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface RetailBillDetailAttribute2 {
	public final static String ID_STRING = "RLB_DTL_ATTR_2";
	
}
