/*
 * Delivery mode codes under CRA_DELIV_MODE: mail M and self-collection S.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraDeliveryMode {
	public static final String ID_STRING = "CRA_DELIV_MODE";
	
	public static final String MAIL = "M"; //邮寄 
	public static final String SELF_COLLECTION = "S"; //自取
}
