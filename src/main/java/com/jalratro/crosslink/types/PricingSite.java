/*
 * Two-letter codes for where a price applies: the place stated in the contract, or the measuring,
 * delivery or receiving site.
 */
package com.jalratro.crosslink.types;

/**
 * 定价地点代码表<br>
 *
 */
public interface PricingSite {
	public static final String ID_STRING = "PRC_SITE";
	/**
	 * 合同注明地点
	 */
	public static final String CONTRACT = "CT";
	/**
	 * 计量上地
	 */
	public static final String ADMEASURE = "AD";
	/**
	 * 交货上地
	 */
	public static final String DELIVER = "DL";
	/**
	 * 收货上地
	 */
	public static final String RECEIVE = "RC";
}
