/*
 * Groups shop data either by individual shop or by shop owner.
 */
package com.jalratro.crosslink.types;

/**
 * 分组方式代码表
 *
 */
public interface ShopGroupBy {
	public static final String ID_STRING = "SHOP_GRP_BY";
	
	public static final String SHOP = "SHOP";
	
	public static final String SHOP_OWNER = "SHOP_OWNER";
}
