/*
 * Lists the promotion policy type codes and, for each, the parameter keys that type uses, then
 * joins them in PP_MAP. Type codes fall under four prefixes, SR, SP, WR and WP. Each code has a
 * matching _PARAMETERS array of RetailPromotionPolicyParameter values written as literals. PP_MAP
 * holds each code at index 0 and its String[] at index 1, both typed Object, so readers must cast.
 */
package com.jalratro.crosslink.pricing.promotion.types;

public interface RetailPromotionPolicyType {
	public final static String ID_STRING = "TPP_TYPE";

	/**
	 * Each code string equals its constant name, so a stored type value can be matched against
	 * these constants with equals.
	 */
	public final static String SR1 = "SR1";

	public final static String SR2 = "SR2";

	public final static String SR3 = "SR3";

	public final static String SR4 = "SR4";

	public final static String SR5 = "SR5";

	public final static String SP1 = "SP1";

	public final static String SP2 = "SP2";

	public final static String SP3 = "SP3";

	public final static String SP4 = "SP4";

	public final static String SP5 = "SP5";

	public final static String SP6 = "SP6";

	public final static String SP7 = "SP7";

	public final static String SP8 = "SP8";

	public final static String WR1 = "WR1";

	public final static String WR2 = "WR2";

	public final static String WR3 = "WR3";

	public final static String WR4 = "WR4";

	public final static String WR5 = "WR5";

	public final static String WP1 = "WP1";

	public final static String WP3 = "WP3";

	public final static String WP4 = "WP4";

	public final static String WP5 = "WP5";

	/**
	 * In every array the first four entries are the product and excluded-product keys with their
	 * descriptions, and the entries after them set the type's inputs. For example, DISC_RATE and
	 * PRSV_DISC appear only here and in WR1_PARAMETERS.
	 */
	public final static String[] SR1_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "DISC_RATE",
			"PRSV_DISC" };

	/**
	 * SR2_PARAMETERS and SP1_PARAMETERS hold the same entries in the same order but are separate
	 * arrays, so editing one leaves the other unchanged.
	 */
	public final static String[] SR2_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "PS_VAL", "PS_CB",
			"PS_WAY" };

	/**
	 * PS_SUM appears only in the SR3, SP3, WR3 and WP3 lists.
	 */
	public final static String[] SR3_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_CODE", "PS_CODE_DESC", "PS_QTY", "PS_SUM" };

	/**
	 * PS_PRC appears only in the SR4, SP4, WR4 and WP4 lists, and each of those also has
	 * PS_PRC_CTRL.
	 */
	public final static String[] SR4_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_CODE", "PS_CODE_DESC", "PS_PRC_CTRL", "PS_PRC", "PS_QTY" };

	/**
	 * ADT_DISC_RATE appears only in the SR5, SP8, WR5 and WP5 lists, and none of these has
	 * ADT_VAL.
	 */
	public final static String[] SR5_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_DISC_RATE",
			"PS_CODE", "PS_CODE_DESC", "PS_QTY" };

	public final static String[] SP1_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "PS_VAL", "PS_CB",
			"PS_WAY" };

	public final static String[] SP2_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_QTY" };

	public final static String[] SP3_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_CODE", "PS_CODE_DESC", "PS_QTY", "PS_SUM" };

	public final static String[] SP4_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE_DESC", "EX_PROD_CODE", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_CODE", "PS_CODE_DESC", "PS_PRC_CTRL", "PS_PRC", "PS_QTY" };

	/**
	 * At nine keys this is the shortest list. It is the only one with BD_PRC and the only one
	 * without PU_VAL.
	 */
	public final static String[] SP5_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "BD_PRC" };

	/**
	 * SP6 and SP7 hold identical lists that have PS_PRC_CTRL but no PS_PRC.
	 */
	public final static String[] SP6_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_CODE", "PS_CODE_DESC", "PS_PRC_CTRL", "PS_QTY" };

	public final static String[] SP7_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_VAL",
			"PS_CODE", "PS_CODE_DESC", "PS_PRC_CTRL", "PS_QTY" };

	public final static String[] SP8_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PROD_CLS_QTY", "PU_QTY", "PU_VAL", "ADT_DISC_RATE",
			"PS_CODE", "PS_CODE_DESC", "PS_QTY" };
	/**
	 * W-prefixed lists have no PROD_CLS_QTY and add PS_INCLD. Only WR1, WR2 and WP1 also add
	 * BF_CODE, EX_BF_CODE and BF_SPEC_OFR.
	 */
	public final static String[] WR1_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "BF_CODE",
			"EX_BF_CODE", "DR_LM", "SPEC_OFR", "BF_SPEC_OFR", "PU_QTY",
			"PU_VAL", "PS_INCLD", "DISC_RATE", "PRSV_DISC" };

	public final static String[] WR2_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "BF_CODE",
			"EX_BF_CODE", "DR_LM", "SPEC_OFR", "BF_SPEC_OFR", "PU_QTY",
			"PU_VAL", "PS_INCLD", "PS_VAL", "PS_CB", "PS_WAY" };

	public final static String[] WR3_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PU_QTY", "PU_VAL", "PS_INCLD", "ADT_VAL", "PS_CODE",
			"PS_CODE_DESC", "PS_QTY", "PS_SUM" };

	public final static String[] WR4_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PU_QTY", "PU_VAL", "PS_INCLD", "ADT_VAL", "PS_CODE",
			"PS_CODE_DESC", "PS_PRC_CTRL", "PS_PRC", "PS_QTY" };

	public final static String[] WR5_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PU_QTY", "PU_VAL", "PS_INCLD", "ADT_DISC_RATE",
			"PS_CODE", "PS_CODE_DESC", "PS_QTY" };

	/**
	 * WP1 matches WR2 entry for entry, just as WP3, WP4 and WP5 match WR3, WR4 and WR5.
	 */
	public final static String[] WP1_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "BF_CODE",
			"EX_BF_CODE", "DR_LM", "SPEC_OFR", "BF_SPEC_OFR", "PU_QTY",
			"PU_VAL", "PS_INCLD", "PS_VAL", "PS_CB", "PS_WAY" };

	public final static String[] WP3_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PU_QTY", "PU_VAL", "PS_INCLD", "ADT_VAL", "PS_CODE",
			"PS_CODE_DESC", "PS_QTY", "PS_SUM" };

	public final static String[] WP4_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PU_QTY", "PU_VAL", "PS_INCLD", "ADT_VAL", "PS_CODE",
			"PS_CODE_DESC", "PS_PRC_CTRL", "PS_PRC", "PS_QTY" };

	public final static String[] WP5_PARAMETERS = { "PROD_CODE",
			"PROD_CODE_DESC", "EX_PROD_CODE", "EX_PROD_CODE_DESC", "DR_LM",
			"SPEC_OFR", "PU_QTY", "PU_VAL", "PS_INCLD", "ADT_DISC_RATE",
			"PS_CODE", "PS_CODE_DESC", "PS_QTY" };

	/**
	 * Has 22 rows, one per type constant, in declaration order; the trailing comma adds no row.
	 * Rows hold the arrays above by reference, not copies, so an edit to an array shows through
	 * PP_MAP. For example, a scan comparing index 0 against "SP5" matches the tenth row, whose
	 * index 1 is the nine-key SP5_PARAMETERS, while a code not listed matches no row.
	 */
	public final static Object[][] PP_MAP = new Object[][] {
			{ SR1, SR1_PARAMETERS }, { SR2, SR2_PARAMETERS },
			{ SR3, SR3_PARAMETERS }, { SR4, SR4_PARAMETERS },
			{ SR5, SR5_PARAMETERS }, { SP1, SP1_PARAMETERS },
			{ SP2, SP2_PARAMETERS }, { SP3, SP3_PARAMETERS },
			{ SP4, SP4_PARAMETERS }, { SP5, SP5_PARAMETERS },
			{ SP6, SP6_PARAMETERS }, { SP7, SP7_PARAMETERS },
			{ SP8, SP8_PARAMETERS }, { WR1, WR1_PARAMETERS },
			{ WR2, WR2_PARAMETERS }, { WR3, WR3_PARAMETERS },
			{ WR4, WR4_PARAMETERS }, { WR5, WR5_PARAMETERS },
			{ WP1, WP1_PARAMETERS }, { WP3, WP3_PARAMETERS },
			{ WP4, WP4_PARAMETERS }, { WP5, WP5_PARAMETERS }, };

}
