/*
 * String constants naming how self material data privileges are scoped. They parallel the customer
 * set but use VENDER where it uses VENDEE, and the combined values contain spaces.
 */
package com.jalratro.crosslink.material.types;

public class SelfMaterialDataPrivilegeField {
	/**
	 * 按仓库进行权限控制
	 */
	public final static String WAREHOUSE = "WAREHOUSE";

	/**
	 * 按业务伙伴进行权限控制
	 */
	public final static String VENDER = "VENDER";

	/**
	 * 按仓库和业务伙伴进行权限控制, 必须同时满足
	 */
	public final static String WAREHOUSE_AND_VENDER = "WAREHOUSE AND VENDER";

	/**
	 * 按仓库和业务伙伴进行权限控制, 满足其中之一即可
	 */
	public final static String WAREHOUSE_OR_VENDER = "WAREHOUSE OR VENDER";
}
