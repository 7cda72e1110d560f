/*
 * Declares one constant, ID_STRING, the identifier for this type.
 */
package com.jalratro.crosslink.customer.document.types;

public interface GiftProperty1 {
	public static final String ID_STRING = "GIFT_PROP_1";
}
