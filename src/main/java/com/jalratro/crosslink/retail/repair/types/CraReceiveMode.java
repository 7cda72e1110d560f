/*
 * Receive mode codes under CRA_RCV_MODE: mail M and self-delivery S.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraReceiveMode {
	public static final String ID_STRING = "CRA_RCV_MODE";
	
	public static final String MAIL = "M"; //邮寄
	public static final String SELF_DELIVER = "S"; //自送
}
