/*
 * Holds the two policy kind codes, SINGLE and WHOLE, under the TPP_KIND identifier.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyKind {
	public final static String ID_STRING = "TPP_KIND";

	public final static String SINGLE = "S";

	public final static String WHOLE = "W";
}
