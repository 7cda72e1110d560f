package com.jalratro.crosslink.purchase.types;

/**
 * Constants naming which data privilege fields restrict purchase data.
 */
public class PurchaseDataPrivilegeField {
	public final static String VENDER = "VENDER"; //the data privilege field of vender
	public final static String WAREHOUSE = "WAREHOUSE";//the data privilege field of warehouse
	/**
	 * The combined values contain spaces, so they never equal the single field names and are
	 * matched as whole strings.
	 */
	public final static String VENDER_AND_WAREHOUSE = "VENDER AND WAREHOUSE";//both the data privilege fields of vender and warehouse
	public final static String VENDER_OR_WAREHOUSE = "VENDER OR WAREHOUSE";//the data privilege field of either vender or warehouse
}
