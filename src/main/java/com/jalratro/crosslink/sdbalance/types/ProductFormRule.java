/*
 * Defines two-letter product form rule codes as implicitly public static final interface
 * constants.
 */
package com.jalratro.crosslink.sdbalance.types;

public interface ProductFormRule {
	final static String ID_STRING = "PROD_FORM_RULE";

	final static String KEEP = "KP"; // 保持产品类型（产什么卖什么）
	final static String TO_BULK = "BK"; // 按散装卖
}
