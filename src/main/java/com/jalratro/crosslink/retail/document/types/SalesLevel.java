/*
 * Holds only the identifier string for the sales-level code type.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * SalesLevel.java
 *
 * 月销售额档次
 */
public interface SalesLevel {
	public final static String ID_STRING = "SALES_LVL";
}
