/*
 * Declares one constant, ID_STRING, the identifier for this type.
 */
package com.jalratro.crosslink.customer.document.types;

public interface CustomerArea1 {
	public static final String ID_STRING = "CUST_AREA_1";
}
