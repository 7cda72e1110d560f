/*
 * Repair result codes. Here S means success, unlike the S in the mode sets, so a code is only
 * meaningful together with its set.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraRepairResult {
	public static final String ID_STRING = "CRA_REP_RSLT";
	
	public static final String SUCCESS = "S"; //成功
	public static final String PARTIALLY_COMPLETED = "P"; //部分完成
	public static final String ABANDONED = "A"; //放弃
}
