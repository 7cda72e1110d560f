/*
 * Two-letter VIP discount site codes: common, single promotion and whole promotion.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface VipDiscountSite {
	public final static String ID_STRING = "VIP_DISC_SITE";
	
	public final static String COMMON = "CM";
	public final static String SINGLE_PROMOTION = "SP";
	public final static String WHOLE_PROMOTION = "WP";
}
