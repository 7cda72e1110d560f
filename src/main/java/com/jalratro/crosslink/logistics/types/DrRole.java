package com.jalratro.crosslink.logistics.types;

/**
 * <p>
 * Title: 交易链库存系统
 * </p>
 * <p>
 * Description: 物流角色
 * </p>
 * 
 * 
 */

public interface DrRole {

	/**
	 * DELIVERER and RECEIVER share their codes with DrType and TransferStockHolder.
	 */
	String ID_STRING = "DR_ROLE";

	String DELIVERER = "D";
	String RECEIVER = "R";
}
