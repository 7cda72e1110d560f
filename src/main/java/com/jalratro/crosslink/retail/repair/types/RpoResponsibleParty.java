/*
 * Responsible party codes: customer C, keeper K and manufacturer M. Here M does not mean mail as
 * it does in the mode sets.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单责任方</p>
 */
public interface RpoResponsibleParty {
	public static final String ID_STRING = "RPO_RSP_PTY";
	
	public static final String CUSTOMER = "C";	// 客户
	public static final String KEEPER = "K";	// 保管方
	public static final String MANUFACTURER = "M";	// 生产厂家
}
