/*
 * Two-letter price source codes for purchase, sales, retail, list and cost price; the list price
 * uses TP, not LP.
 */
package com.jalratro.crosslink.types;

/**
 * 价格取价来源代码表
 *
 */
public interface PriceSource {
	public static final String ID_STRING = "PRC_SRC";
	/**
	 * 采购价
	 */
	public static final String PURCHASE_PRICE = "PP";
	/**
	 * 销售价
	 */
	public static final String SALES_PRICE = "SP";

	/**
	 * 零售价
	 */
	public static final String RETAIL_PRICE = "RP";
	
	/**
	 * 吊牌价
	 */
	public static final String LIST_PRICE = "TP";

	/**
	 * 成本价
	 */
	public static final String UNIT_COST =  "UC";

}
