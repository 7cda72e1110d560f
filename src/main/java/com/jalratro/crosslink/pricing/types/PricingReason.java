/*
 * Holds only the PRC_RSN code set key, with no codes.
 */
package com.jalratro.crosslink.pricing.types;

public interface PricingReason {
	static final String ID_STRING = "PRC_RSN";
}
