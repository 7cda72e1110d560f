/*
 * Holds the PS_WAY code set key and its codes, R and A.
 */
package com.jalratro.crosslink.pricing.types;

public interface PresentWay {
	static final String ID_STRING = "PS_WAY";

	static final String REMISSION = "R";

	static final String ADDITION = "A";
}
