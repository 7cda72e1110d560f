/*
 * Defines the shop-type identifier and one two-letter code for each of its four shop kinds.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * ShopType.java
 *
 * 网点类型（自营、专柜、商城、电商）
 */
public interface ShopType {
	public final static String ID_STRING = "SHOP_TYPE";
	public final static String SELF_SUPPORT = "SS";
	public final static String COUNTER = "CT";
	public final static String MALL = "ML";
	public final static String E_SHOP = "EC";	
}
