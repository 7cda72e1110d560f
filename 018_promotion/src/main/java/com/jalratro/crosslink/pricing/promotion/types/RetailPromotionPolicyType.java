/*
 * Maps each promotion-policy type code to the ordered list of parameter keys that type takes,
 * built from the key constants of RetailPromotionPolicyParameter. Every list opens with the same
 * six keys in the same order: product code and its description, excluded product code and its
 * description, DISCOUNT_RATE_LOWER_LIMIT and SPECIAL_OFFER. Each S-prefixed list then adds
 * PRODUCT_CLASS_QUANTITY, which no W-prefixed list has. PP_MAP ties all 22 codes to their arrays
 * as {code, String[]} rows and holds the same array objects, so an edit to a list is seen both
 * through its own name and through PP_MAP.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyType {

	String ID_STRING = "TPP_TYPE";

	/**
	 * Codes come in four prefixed groups, SR, SP, WR and WP, and each code's string value equals
	 * its constant name.
	 */
	String SR1 = "SR1";

	String SR2 = "SR2";

	String SR3 = "SR3";

	String SR4 = "SR4";

	String SR5 = "SR5";
 
	String SP1 = "SP1";

	String SP2 = "SP2";
 
	String SP3 = "SP3";

	String SP4 = "SP4";

	String SP5 = "SP5";

	String SP6 = "SP6";

	String SP7 = "SP7";

	String SP8 = "SP8";

	String WR1 = "WR1";
 
	String WR2 = "WR2";
 
	String WR3 = "WR3";
 
	String WR4 = "WR4";
 
	String WR5 = "WR5";

	String WP1 = "WP1";

	/**
	 * No WP2 code is declared; WP3 follows WP1 directly, and PP_MAP has no WP2 row either.
	 */
	String WP3 = "WP3";

	String WP4 = "WP4";

	String WP5 = "WP5";

	/**
	 * After the shared six keys and PRODUCT_CLASS_QUANTITY, SR1 ends with the purchase quantity,
	 * the purchase value and DISCOUNT_RATE, for 10 keys; DISCOUNT_RATE appears only here and in
	 * WR1.
	 */
	String[] SR1_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.DISCOUNT_RATE };
 
	/**
	 * SR2 replaces SR1's DISCOUNT_RATE with PRESENT_VALUE and PRESENT_WAY, giving 11 keys;
	 * SP1_PARAMETERS holds the same keys in the same order.
	 */
	String[] SR2_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_VALUE,
			RetailPromotionPolicyParameter.PRESENT_WAY };
 
	/**
	 * SR3 follows the purchase keys with ADDITIVE_VALUE, then the present code, its description
	 * and PRESENT_QUANTITY, 13 keys in all; SP3_PARAMETERS matches it key for key.
	 */
	String[] SR3_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY };
 
	/**
	 * SR4 is SR3 with PRESENT_PRICE_CONTROL and PRESENT_PRICE placed just before PRESENT_QUANTITY,
	 * 15 keys; PRESENT_PRICE appears only here and in SP4, WR4 and WP4.
	 */
	String[] SR4_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL,
			RetailPromotionPolicyParameter.PRESENT_PRICE,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY };
 
	/**
	 * SR5 is SR3 with ADDITIVE_DISCOUNT_RATE in place of ADDITIVE_VALUE, 13 keys; SP8_PARAMETERS
	 * holds the same keys in the same order.
	 */
	String[] SR5_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_DISCOUNT_RATE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY };
 
	/**
	 * Same keys and order as SR2_PARAMETERS, but built as a separate array, so editing one leaves
	 * the other unchanged.
	 */
	String[] SP1_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_VALUE,
			RetailPromotionPolicyParameter.PRESENT_WAY };
 
	/**
	 * SP2 ends with ADDITIVE_VALUE and PRESENT_QUANTITY and carries no present code or description
	 * keys, unlike SR3 and SP3; it has 11 keys.
	 */
	String[] SP2_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY};

	/**
	 * Same 13 keys in the same order as SR3_PARAMETERS, kept as its own array, so a change to one
	 * does not reach the other.
	 */
	String[] SP3_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
    		RetailPromotionPolicyParameter.SPECIAL_OFFER,
    		RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY  };

	/**
	 * Holds the same keys in the same order as SR4_PARAMETERS.
	 */
	String[] SP4_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
      		RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
    		RetailPromotionPolicyParameter.SPECIAL_OFFER,
    		RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL,
			RetailPromotionPolicyParameter.PRESENT_PRICE,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY  };

	/**
	 * SP5 is the only list without PUCHASE_VALUE: after PURCHASE_QUANTITY it ends with
	 * BUNDLE_PRICE, the sole use of that key, for 9 keys.
	 */
	String[] SP5_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
    		RetailPromotionPolicyParameter.SPECIAL_OFFER,
    		RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
    		RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
  			RetailPromotionPolicyParameter.BUNDLE_PRICE };

	/**
	 * SP6 follows SR3's keys but puts PRESENT_PRICE_CONTROL before PRESENT_QUANTITY without any
	 * PRESENT_PRICE, giving 14 keys; SP7_PARAMETERS is identical.
	 */
	String[] SP6_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
      		RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
      		RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
      		RetailPromotionPolicyParameter.SPECIAL_OFFER,
    		RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
      		RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
      		RetailPromotionPolicyParameter.PUCHASE_VALUE,
      		RetailPromotionPolicyParameter.ADDITIVE_VALUE,
      		RetailPromotionPolicyParameter.PRESENT_CODE,
      		RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY };

	/**
	 * Same 14 keys in the same order as SP6_PARAMETERS, held in its own array.
	 */
	String[] SP7_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
      		RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
    		RetailPromotionPolicyParameter.SPECIAL_OFFER,
    		RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
      		RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
      		RetailPromotionPolicyParameter.PUCHASE_VALUE,
    		RetailPromotionPolicyParameter.ADDITIVE_VALUE,
    		RetailPromotionPolicyParameter.PRESENT_CODE,
    		RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY };
  
	/**
	 * Same 13 keys in the same order as SR5_PARAMETERS, ending with ADDITIVE_DISCOUNT_RATE and the
	 * present code, description and quantity.
	 */
	String[] SP8_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
      		RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
      		RetailPromotionPolicyParameter.SPECIAL_OFFER,
    		RetailPromotionPolicyParameter.PRODUCT_CLASS_QUANTITY,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
      		RetailPromotionPolicyParameter.ADDITIVE_DISCOUNT_RATE,
    		RetailPromotionPolicyParameter.PRESENT_CODE,
    		RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
    		RetailPromotionPolicyParameter.PRESENT_QUANTITY };
  
   	/**
   	 * The W-prefixed lists drop PRODUCT_CLASS_QUANTITY, so PURCHASE_QUANTITY follows SPECIAL_OFFER
   	 * directly; otherwise WR1 matches SR1, giving 9 keys.
   	 */
   	String[] WR1_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.DISCOUNT_RATE };
 
	/**
	 * SR2's keys without PRODUCT_CLASS_QUANTITY, 10 in all; WP1_PARAMETERS holds the same keys in
	 * the same order.
	 */
	String[] WR2_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_VALUE,
			RetailPromotionPolicyParameter.PRESENT_WAY };
 
	/**
	 * SR3's keys without PRODUCT_CLASS_QUANTITY, 12 in all; WP3_PARAMETERS is identical.
	 */
	String[] WR3_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY};
 
	/**
	 * Holds the same keys in the same order as WP4_PARAMETERS.
	 */
	String[] WR4_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL,
			RetailPromotionPolicyParameter.PRESENT_PRICE,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY};
 
	/**
	 * SR5's keys without PRODUCT_CLASS_QUANTITY, 12 in all, matching WP5_PARAMETERS key for key.
	 */
	String[] WR5_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_DISCOUNT_RATE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY};
 
	/**
	 * Same 10 keys in the same order as WR2_PARAMETERS, ending with PRESENT_VALUE and PRESENT_WAY.
	 */
	String[] WP1_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_VALUE,
			RetailPromotionPolicyParameter.PRESENT_WAY };  
  
	/**
	 * Same 12 keys in the same order as WR3_PARAMETERS, ending with ADDITIVE_VALUE and the present
	 * code, description and quantity.
	 */
	String[] WP3_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY  };
 
	/**
	 * SR4's keys without PRODUCT_CLASS_QUANTITY, 14 in all, with PRESENT_PRICE_CONTROL and
	 * PRESENT_PRICE just before PRESENT_QUANTITY.
	 */
	String[] WP4_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_VALUE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
  			RetailPromotionPolicyParameter.PRESENT_PRICE_CONTROL,
  			RetailPromotionPolicyParameter.PRESENT_PRICE,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY };    
 
	/**
	 * Same 12 keys in the same order as WR5_PARAMETERS, using ADDITIVE_DISCOUNT_RATE where WP3
	 * uses ADDITIVE_VALUE.
	 */
	String[] WP5_PARAMETERS = { RetailPromotionPolicyParameter.PRODUCT_CODE,
			RetailPromotionPolicyParameter.PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE,
			RetailPromotionPolicyParameter.EXCLUDED_PRODUCT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.DISCOUNT_RATE_LOWER_LIMIT,
			RetailPromotionPolicyParameter.SPECIAL_OFFER,
			RetailPromotionPolicyParameter.PURCHASE_QUANTITY,
			RetailPromotionPolicyParameter.PUCHASE_VALUE,
			RetailPromotionPolicyParameter.ADDITIVE_DISCOUNT_RATE,
			RetailPromotionPolicyParameter.PRESENT_CODE,
			RetailPromotionPolicyParameter.PRESENT_CODE_DESCRIPTION,
			RetailPromotionPolicyParameter.PRESENT_QUANTITY};

  /**
   * Each row is {code, keys}: element 0 is the type code String and element 1 its String[] key
   * list, so readers must cast element 1 back to String[]. Rows run SR1 to SR5, SP1 to SP8, WR1 to
   * WR5, then WP1, WP3, WP4 and WP5, one per declared code and 22 in all; a new type needs both
   * its own array and a row here.
   */
  Object[][] PP_MAP = {
      { SR1, SR1_PARAMETERS }, { SR2, SR2_PARAMETERS }, { SR3, SR3_PARAMETERS },
      { SR4, SR4_PARAMETERS }, { SR5, SR5_PARAMETERS }, { SP1, SP1_PARAMETERS },
      { SP2, SP2_PARAMETERS }, { SP3, SP3_PARAMETERS }, { SP4, SP4_PARAMETERS },
      { SP5, SP5_PARAMETERS }, { SP6, SP6_PARAMETERS }, { SP7, SP7_PARAMETERS },
			{ SP8, SP8_PARAMETERS }, { WR1, WR1_PARAMETERS },
			{ WR2, WR2_PARAMETERS }, { WR3, WR3_PARAMETERS },
			{ WR4, WR4_PARAMETERS }, { WR5, WR5_PARAMETERS },
			{ WP1, WP1_PARAMETERS }, { WP3, WP3_PARAMETERS },
			{ WP4, WP4_PARAMETERS }, { WP5, WP5_PARAMETERS } };  

}
