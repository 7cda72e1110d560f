/*
 * Decimal scales for field constants: money keeps 2 digits after the point, while quantities,
 * prices, rates and unit costs keep 4.
 */
package com.jalratro.crosslink.types;

/**
 * 对实体文件字段中生成常量的扩充
 *
 */
public interface Global
	extends com.jalratro.workbench.types.Global {

	public static final int SCALE_DECIMAL_QUANTITY = 4;

	public static final int SCALE_MONEY = 2;

	public static final int SCALE_UNIT_PRICE = 4;

	public static final int SCALE_DISCOUNT_RATE = 4;

	public static final int SCALE_UNIT_COST = 4;

	public static final int SCALE_TAX_RATE = 4;

	public static final int SCALE_EXCHANGE_RATE = 4;
}
