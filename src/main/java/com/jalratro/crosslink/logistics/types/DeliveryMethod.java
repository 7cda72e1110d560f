package com.jalratro.crosslink.logistics.types;

/**
 * <p>
 * Title: 交易链库存系统
 * </p>
 * <p>
 * Description: 物流追踪单发货方式
 * </p>
 * 
 * 
 */

public interface DeliveryMethod {

	/**
	 * Name of this code type; it carries no fixed values of its own.
	 */
	String ID_STRING = "DELIV_MTHD";
}
