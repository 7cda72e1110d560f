package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: 交易链库存系统</p>
 * <p>Description: 接收原因</p>
 *
 *
 */
public interface ReceiveReason {
	/**
	 * Name of this code type; it carries no fixed values of its own.
	 */
	String ID_STRING = "RCV_RSN";
}
