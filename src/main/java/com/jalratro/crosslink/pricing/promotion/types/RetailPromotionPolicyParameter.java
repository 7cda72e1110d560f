/*
 * Holds the parameter keys a promotion policy can carry. RetailPromotionPolicyType repeats these
 * values as string literals instead of referring to these constants, so a value changed here must
 * also be changed in each of those arrays.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyParameter {
	public final static String ID_STRING = "TPP_PARM";

	public final static String PRODUCT_CODE = "PROD_CODE";

	public final static String PRODUCT_CODE_DESCRIPTION = "PROD_CODE_DESC";

	public final static String EXCLUDED_PRODUCT_CODE = "EX_PROD_CODE";

	public final static String EXCLUDED_PRODUCT_CODE_DESCRIPTION = "EX_PROD_CODE_DESC";

	/**
	 * BF_CODE, EXCLUDED_BF_CODE and BF_SPECIAL_OFFER appear only in the WR1, WR2 and WP1 parameter
	 * lists.
	 */
	public final static String BF_CODE = "BF_CODE";

	public final static String EXCLUDED_BF_CODE = "EX_BF_CODE";

	public final static String PRODUCT_CLASS_QUANTITY = "PROD_CLS_QTY";

	public final static String PURCHASE_QUANTITY = "PU_QTY";

	public final static String PURCHASE_VALUE = "PU_VAL";

	/**
	 * PRESENT_INCLUDED is in every W-prefixed type's list and in no S-prefixed one.
	 */
	public final static String PRESENT_INCLUDED = "PS_INCLD";

	public final static String DISCOUNT_RATE_LOWER_LIMIT = "DR_LM";

	public final static String SPECIAL_OFFER = "SPEC_OFR";

	public final static String BF_SPECIAL_OFFER = "BF_SPEC_OFR";

	public final static String ADDITIVE_VALUE = "ADT_VAL";

	public final static String ADDITIVE_DISCOUNT_RATE = "ADT_DISC_RATE";

	public final static String DISCOUNT_RATE = "DISC_RATE";

	public final static String PROGRESSIVE_DISCOUNT = "PRSV_DISC";

	public final static String PRESENT_QUANTITY = "PS_QTY";

	public final static String PRESENT_SUM = "PS_SUM";

	public final static String PRESENT_VALUE = "PS_VAL";

	public final static String PRESENT_COUNTER_BALANCE = "PS_CB";

	public final static String PRESENT_WAY = "PS_WAY";

	public final static String PRESENT_CODE = "PS_CODE";

	public final static String PRESENT_CODE_DESCRIPTION = "PS_CODE_DESC";

	public final static String BUNDLE_PRICE = "BD_PRC";

	public final static String PRESENT_PRICE = "PS_PRC";

	public final static String PRESENT_PRICE_CONTROL = "PS_PRC_CTRL";

}
