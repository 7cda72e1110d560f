/*
 * Holds the two policy property codes, REACH and PER, under the TPP_PROP identifier.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyProperty {
	public final static String ID_STRING = "TPP_PROP";

	public final static String REACH = "R";

	public final static String PER = "P";
}
