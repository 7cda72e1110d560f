/*
 * Declares one constant, ID_STRING, the identifier for this type.
 */
package com.jalratro.crosslink.customer.document.types;

public interface CustomerCreditLevel {
	public static final String ID_STRING = "CCR_LVL";
}
