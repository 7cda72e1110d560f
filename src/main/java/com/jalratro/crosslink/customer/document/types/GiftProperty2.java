/*
 * Declares one constant, ID_STRING, the identifier for this type.
 */
package com.jalratro.crosslink.customer.document.types;

public interface GiftProperty2 {
	public static final String ID_STRING = "GIFT_PROP_2";
}
