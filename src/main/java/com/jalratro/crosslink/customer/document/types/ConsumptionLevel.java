/*
 * Declares one constant, ID_STRING, the identifier for this type.
 */
package com.jalratro.crosslink.customer.document.types;

public interface ConsumptionLevel {
	public static final String ID_STRING = "CST_LVL";
}
