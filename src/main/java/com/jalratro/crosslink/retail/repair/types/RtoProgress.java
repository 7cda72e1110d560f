/*
 * Progress codes under RTO_PROG, four stages from pending PG to executed EX, shared with
 * RpsProgress and RtiProgress.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface RtoProgress {
	public static final String ID_STRING = "RTO_PROG";
	
	public static final String PENDING = "PG";//未确认
	public static final String CONFIRMED = "CN";//已确认
	public static final String CHECKED = "CK";//已检验
	public static final String EXECUTED = "EX";//已执行
}
