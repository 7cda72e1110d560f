/*
 * Defines the identifier for stock-publishing control and single-letter codes that choose control
 * by product category, product class or single product.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * StockPublishControl.java
 *
 * 库存出版中的控制方式
 */
public interface StockPublishControl {
	public final static String ID_STRING = "STK_PUBL_CTRL";
	public final static String PRODUCT_CATEGORY = "T";
	public final static String PRODUCT_CLASS = "C";
	public final static String PRODUCT = "P";
}
