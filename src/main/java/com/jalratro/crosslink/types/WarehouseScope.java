/*
 * Bit flags OWN=1, LOWER=2, MONITORED=4 and FISCAL=8 combine with OR; for example, OWN|FISCAL is
 * 9.
 */
package com.jalratro.crosslink.types;

/**
 * 权限范围选项位定义<br>
 * 权限等级由低至高排列.
 *
 */
public interface WarehouseScope {

	public static final int OWN = 1;

	public static final int LOWER = 1 << 1;
	
	public static final int MONITORED = 1 << 2;
	
	public static final int FISCAL = 1 << 3;
}
