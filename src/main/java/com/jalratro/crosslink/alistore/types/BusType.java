/*
 * Key names: the business-type ID element and the two synchronisation type values.
 */
package com.jalratro.crosslink.alistore.types;

public interface BusType {
	public static String ID_STRING = "BUS_TYPE"; // 业务类型ID元素名称
	
	public static String MB_SYNC  = "MB_SYNC";    // 会员同步
	public static String TT_PROD_SYNC  = "TT_PROD_SYNC";    // 淘淘商品同步
}
