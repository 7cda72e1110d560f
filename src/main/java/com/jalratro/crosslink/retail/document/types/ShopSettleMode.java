/*
 * Holds only the identifier string for the settlement-mode code type.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * ShopSettleMode.java
 *
 * 结算方式
 */
public interface ShopSettleMode {
	public final static String ID_STRING = "SHOP_STL_MODE";
}
