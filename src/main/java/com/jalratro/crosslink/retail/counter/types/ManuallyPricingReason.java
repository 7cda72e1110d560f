/*
 * Declares only the ID_STRING MPR_RSN for this code set, with no code values.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface ManuallyPricingReason {
	public final static String ID_STRING = "MPR_RSN";
	
}
