/*
 * Holds the present price control codes, with ID_STRING naming the set. Its value equals
 * RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL, so one string serves as both keys.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface PresentPriceControl {
	public final static String ID_STRING = "PS_PRC_CTRL";

	public final static String EQUAL = "EQ";

	public final static String NO_GREATER_THAN = "NG";

	public final static String LESS_THAN = "LS";
}
