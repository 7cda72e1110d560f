/*
 * Adds shop and trade fair codes to the workbench SubSystemType list.
 */
package com.jalratro.crosslink.types;

/**
 * 子系统类型
 *
 */
public interface SubSystemType
	extends com.jalratro.workbench.maintenance.types.SubSystemType {

	public static final String SHOP = "SHOP";
	
	/**
	 * 展会系统
	 */
	public static final String TRADE_FAIR = "TFR";
}
