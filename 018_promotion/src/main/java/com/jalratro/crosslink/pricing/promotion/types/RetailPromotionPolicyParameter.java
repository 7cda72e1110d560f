/*
 * Defines the string keys that name promotion-policy parameters; RetailPromotionPolicyType builds
 * its per-type key lists from these constants, so changing a value here changes every list entry
 * that refers to it. As interface fields they are implicitly public, static and final.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyParameter {

  String ID_STRING = "TPP_PARM";

  String PRODUCT_CODE = "PROD_CODE";

  String PRODUCT_CODE_DESCRIPTION = "PROD_CODE_DESC";

  String EXCLUDED_PRODUCT_CODE = "EX_PROD_CODE";

  String EXCLUDED_PRODUCT_CODE_DESCRIPTION = "EX_PROD_CODE_DESC";

  String PRODUCT_CLASS_QUANTITY = "PROD_CLS_QTY";

  String PURCHASE_QUANTITY = "PU_QTY";

  String PUCHASE_VALUE = "PU_VAL";

  String DISCOUNT_RATE_LOWER_LIMIT = "DR_LM";

  String SPECIAL_OFFER = "SPEC_OFR";

  String ADDITIVE_VALUE = "ADT_VAL";

  String ADDITIVE_DISCOUNT_RATE = "ADT_DISC_RATE";

  String DISCOUNT_RATE = "DISC_RATE";

  String PRESENT_QUANTITY = "PS_QTY";

  String PRESENT_VALUE = "PS_VAL";

  String PRESENT_WAY = "PS_WAY";

  String PRESENT_CODE = "PS_CODE";

  String PRESENT_CODE_DESCRIPTION = "PS_CODE_DESC";

  String BUNDLE_PRICE = "BD_PRC";

  String PRESENT_PRICE = "PS_PRC";

  String PRESENT_PRICE_CONTROL = "PS_PRC_CTRL";

}
