/*
 * Holds only the identifier string for the shop-mode code type.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * ShopMode.java
 *
 * 经营方式
 */
public interface ShopMode {
	public final static String ID_STRING = "SHOP_MODE";
}
