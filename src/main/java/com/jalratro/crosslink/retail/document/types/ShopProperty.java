/*
 * Holds only the identifier string for the shop-property code type.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * ShopProperty.java
 *
 * 经营性质
 */
public interface ShopProperty {
	public final static String ID_STRING = "SHOP_PROP";
}
