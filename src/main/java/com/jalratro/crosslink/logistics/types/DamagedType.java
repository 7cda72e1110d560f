package com.jalratro.crosslink.logistics.types;

/**
 * <p>
 * Title: 交易链库存系统
 * </p>
 * <p>
 * Description: 商品损坏状况
 * </p>
 * 
 * 
 */

public interface DamagedType {

	/**
	 * Name of this code type; it carries no fixed values of its own.
	 */
	String ID_STRING = "DMG_TYPE";

}
