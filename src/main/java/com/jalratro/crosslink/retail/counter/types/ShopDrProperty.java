/*
 * Declares only the ID_STRING SDR_PROP for this code set, with no code values.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface ShopDrProperty {
	public final static String ID_STRING = "SDR_PROP";
	
}
