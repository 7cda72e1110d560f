/*
 * Single-letter codes distinguishing customer from deposit business, with an identifier string.
 */
package com.jalratro.crosslink.customer.types;

public interface CustomerBusiness {
	static final String ID_STRING = "CUST_BIZ";

	static final String BUSINESS_CUSTOMER = "C";
	static final String BUSINESS_DEPOSIT = "D";
}
