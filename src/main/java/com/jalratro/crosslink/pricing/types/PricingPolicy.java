/*
 * Holds the PRC_PLCY code set key and its codes, D and R.
 */
package com.jalratro.crosslink.pricing.types;

public interface PricingPolicy {
	static final String ID_STRING = "PRC_PLCY";

	static final String DIRECTLY = "D";

	static final String BY_DISCOUNT_RATE = "R";
}
