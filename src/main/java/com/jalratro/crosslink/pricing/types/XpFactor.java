/*
 * Holds the XP_FTR code set key and its codes, D and C.
 */
package com.jalratro.crosslink.pricing.types;

public interface XpFactor {
	static final String ID_STRING = "XP_FTR";

	static final String DEFAULT = "D";
	static final String PSC_TYPE = "C";
}
