/*
 * Uses the same SG, PD and FR codes as DeliveryDateControl, but for required dates on a document.
 */
package com.jalratro.crosslink.types;

/**
 * 要求日期控制模式<br>
 *
 */
public interface RequiredDateControl {
	public static final String ID_STRING = "RQD_CTRL";
	/**
	 * 单据统一
	 */
	public static final String SINGLE = "SG";
	/**
	 * 商品区分
	 */
	public static final String PRODUCT = "PD";
	/**
	 * 自由区分
	 */
	public static final String FREE = "FR";
}
