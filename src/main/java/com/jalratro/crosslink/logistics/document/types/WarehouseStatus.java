/*
 * Single-letter string codes for warehouse status, declared as interface constants alongside an
 * ID_STRING constant.
 */
package com.jalratro.crosslink.logistics.document.types;

public interface WarehouseStatus {

	public static final String ID_STRING = "WAREH_STATUS";
	
	public static final String ACTIVE = "A";	//激活
	
	public static final String INACTIVE = "I";//停用
	
	public static final String DELETED = "D";//删除
}
