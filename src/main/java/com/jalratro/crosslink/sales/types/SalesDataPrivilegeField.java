/*
 * Names the vendee and warehouse fields for sales data privileges, plus two combined values formed
 * by joining them with AND or OR.
 */
package com.jalratro.crosslink.sales.types;

public class SalesDataPrivilegeField {
	public static final String VENDEE = "VENDEE";

	public static final String WAREHOUSE = "WAREHOUSE";

	// 二者皆需
	public static final String VENDEE_AND_WAREHOUSE = "VENDEE AND WAREHOUSE";

	// 二者取其一
	public static final String VENDEE_OR_WAREHOUSE = "VENDEE OR WAREHOUSE";
}
