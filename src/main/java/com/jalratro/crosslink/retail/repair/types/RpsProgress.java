/*
 * Progress codes under RPS_PROG: pending, confirmed, checked, then executed EX, identical to
 * RtiProgress and RtoProgress.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface RpsProgress {
	public static final String ID_STRING = "RPS_PROG";
	
	public static final String PENDING = "PG";//未确认
	public static final String CONFIRMED = "CN";//已确认
	public static final String CHECKED = "CK";//已检验
	public static final String EXECUTED = "EX";//已执行
}
