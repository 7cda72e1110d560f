/*
 * Declares only the ID_STRING RLB_DTL_RMK for this code set, with no code values.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface RlbDetailRemarks {
	public final static String ID_STRING = "RLB_DTL_RMK";
	
}
