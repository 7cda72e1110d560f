/*
 * Defines this code type's identifier string and two single-letter codes, AVAILABLE and PUBLISHED.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * AdmeasureStockSource.java
 *
 * 配货库存来源
 */
public interface AdmeasureStockSource {
	public final static String ID_STRING = "ADM_STK_SRC";
	public final static String AVAILABLE = "A";
	public final static String PUBLISHED = "P";
}
