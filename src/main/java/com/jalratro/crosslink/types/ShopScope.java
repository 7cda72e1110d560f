/*
 * Bit flags for shop scope that combine with OR: OWN is 1, LOWER is 2.
 */
package com.jalratro.crosslink.types;

/**
 * 权限范围选项位定义<br>
 * 权限等级由低至高排列.
 *
 */
public interface ShopScope {

	public static final int OWN = 1;

	public static final int LOWER = 1 << 1;
}
