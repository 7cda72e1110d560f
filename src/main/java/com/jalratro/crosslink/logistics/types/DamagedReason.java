package com.jalratro.crosslink.logistics.types;

/**
 * <p>
 * Title: 交易链库存系统
 * </p>
 * <p>
 * Description: 商品损坏/报损原因
 * </p>
 * 
 * 
 */
public interface DamagedReason {
	/**
	 * Name of this code type; it carries no fixed values of its own.
	 */
	String ID_STRING = "DMG_RSN";
}
