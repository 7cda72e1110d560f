/*
 * Defines this code type's identifier string and two-letter codes for shop, warehouse and main
 * store.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * RetailSite.java
 *
 * 销售点性质
 */
public interface RetailSite {
	public final static String ID_STRING = "RT_SITE";
	public final static String SHOP = "SH";
	public final static String WAREHOUSE = "WH";
	public final static String MAIN_STORE = "MS";
}
