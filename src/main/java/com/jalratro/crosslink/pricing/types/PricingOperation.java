/*
 * Holds the PRC_OPR code set key and its codes, M and D.
 */
package com.jalratro.crosslink.pricing.types;

public interface PricingOperation {
	static final String ID_STRING = "PRC_OPR";

	static final String MODIFY = "M";

	static final String DELETE = "D";
}
