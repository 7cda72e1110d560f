/*
 * String constants naming how customer material data privileges are scoped. Each single-mode value
 * equals its constant name, while the combined values contain spaces.
 */
package com.jalratro.crosslink.material.types;

public class CustomerMaterialDataPrivilegeField {
	/**
	 * 按仓库进行权限控制
	 */
	public final static String WAREHOUSE = "WAREHOUSE";

	/**
	 * 按业务伙伴进行权限控制
	 */
	public final static String VENDEE = "VENDEE";

	/**
	 * 按仓库和业务伙伴进行权限控制, 必须同时满足
	 */
	public final static String WAREHOUSE_AND_VENDEE = "WAREHOUSE AND VENDEE";

	/**
	 * 按仓库和业务伙伴进行权限控制, 满足其中之一即可
	 */
	public final static String WAREHOUSE_OR_VENDEE = "WAREHOUSE OR VENDEE";
}
