/*
 * Holds the two policy mode codes, TEAM and INDIVIDUAL, under the TPP_MODE identifier.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyMode {
	public final static String ID_STRING = "TPP_MODE";

	public final static String TEAM = "T";

	public final static String INDIVIDUAL = "I";
}
