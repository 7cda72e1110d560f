/*
 * Only the order type table identifier; it declares no order type codes.
 */
package com.jalratro.crosslink.types;

/**
 * 订货类型代码表<br>
 *
 */
public interface OrderType {
	public static final String ID_STRING = "ORD_TYPE";
}
