/*
 * Holds the two suite type codes, FIXED and OPTIONAL, under the TSU_TYPE identifier.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailSuiteType {
	public final static String ID_STRING = "TSU_TYPE";

	public final static String FIXED = "FC";

	public final static String OPTIONAL = "OC";
}
