/*
 * Holds the four suite status codes under TSU_STATUS. The letters match
 * RetailPromotionPolicyStatus one for one, but the two sets have different identifiers.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailSuiteStatus {
	public final static String ID_STRING = "TSU_STATUS";

	public final static String ACTIVE = "A";

	public final static String CONFIRMED = "C";

	public final static String INACTIVE = "I";
	
	public final static String DELETED="D";
}
