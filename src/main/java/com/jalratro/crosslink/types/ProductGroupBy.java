/*
 * Product grouping keys, by product, class, brand, category, color, edition or spec; several
 * values abbreviate their field names, for example PROD_CAT for CATEGORY.
 */
package com.jalratro.crosslink.types;

public interface ProductGroupBy {
	public static final String ID_STRING = "PROD_GRP_BY";
	
	public static final String PRODUCT = "PRODUCT";
	
	public static final String PRODUCT_CLASS = "PROD_CLS";
	
	public static final String BRAND = "BRAND";
	
	public static final String CATEGORY = "PROD_CAT";
	
	public static final String PRODUCT_COLOR = "PROD_COLOR";
	
	public static final String EDITION = "EDITION";
	
	public static final String PRODUCT_SPEC = "PROD_SPEC";
}
