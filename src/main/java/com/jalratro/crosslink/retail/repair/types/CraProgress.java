/*
 * Progress codes under CRA_PROG, from pending PG through confirmed, checked and repaired to
 * returned RT.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraProgress {
	public static final String ID_STRING = "CRA_PROG";
	
	public static final String PENDING = "PG"; //未确认
	public static final String CONFIRMED = "CN"; //已确认
	public static final String CHECKED = "CK"; //已检修
	public static final String REPAIRED = "RP"; //已修复
	public static final String RETURNED = "RT"; //已返回
}
