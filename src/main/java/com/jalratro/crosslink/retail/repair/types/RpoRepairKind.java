package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 维修形式</p>
 */
public interface RpoRepairKind {
	/**
	 * Only two kinds are defined: customer and internal.
	 */
	public static final String ID_STRING = "RPO_REP_KIND";
	
	public static final String CUSTOMER = "C";	// 客户
	public static final String INTERNAL = "I";	// 内部
}
