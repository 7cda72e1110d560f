/*
 * Declares one constant, ID_STRING, the identifier for this type.
 */
package com.jalratro.crosslink.customer.document.types;

public interface CustomerSmsTemplet {
	public static final String ID_STRING = "CUST_SMS_TEMPLET";
}
