/*
 * Holds the PRC_SCP code set key and its codes, D and U.
 */
package com.jalratro.crosslink.pricing.types;

public interface PricingScope {
	static final String ID_STRING = "PRC_SCP";

	static final String DEFAULT = "D";

	static final String UNIT = "U";
}
