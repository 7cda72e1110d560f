/*
 * Holds the four policy status codes under TPP_STATUS. Letters are unique only within one set:
 * INACTIVE here and RetailPromotionPolicyMode.INDIVIDUAL are both "I", so a stored value needs its
 * ID_STRING to be read.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyStatus {
	public final static String ID_STRING = "TPP_STATUS";

	public final static String ACTIVE = "A";

	public final static String INACTIVE = "I";

	public final static String CONFIRMED = "C";
	
	public final static String DELETED="D";
}
