/*
 * Declares the type's identifier string and one-letter codes for active, inactive and deleted.
 */
package com.jalratro.crosslink.customer.document.types;

public interface DepositAccountStatus {
	public static final String ID_STRING = "DA_STATUS";

	public static final String ACTIVE = "A";
	public static final String INACTIVE = "I";
	public static final String DELETED = "D";
}
