/*
 * Two-letter modes for delivery dates: one date for the whole document, one per product, or freely
 * assigned.
 */
package com.jalratro.crosslink.types;

/**
 * 交货日期控制模式<br>
 *
 */
public interface DeliveryDateControl {
	public static final String ID_STRING = "DVD_CTRL";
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
