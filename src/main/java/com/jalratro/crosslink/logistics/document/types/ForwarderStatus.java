/*
 * Single-letter string codes for forwarder status, declared alongside an ID_STRING constant.
 */
package com.jalratro.crosslink.logistics.document.types;

public interface ForwarderStatus {
	
	public static final String ID_STRING = "FWDR_STATUS";
	
	public static final String ACTIVE = "A";// 激活
	
	public static final String INACTIVE = "I";// 未激活
	
	public static final String DELETED = "D";// 已删除
}
