package com.jalratro.crosslink.logistics.types;

/**
 * <p>
 * Title: 交易链库存系统
 * </p>
 * <p>
 * Description: 物流客户类型
 * </p>
 * 
 * 
 */

public interface DrType {

	/**
	 * Codes match DrRole, so a value alone cannot tell which type it came from.
	 */
	String ID_STRING = "DR_TYPE";

	String DELIVERER = "D";
	String RECEIVER = "R";
}
