package com.jalratro.crosslink.pricing.retail.types;

/**
 * UTN progress codes, with the same values as TpnProgress.
 */
public interface UtnProgress {
	String ID_STRING = "UTN_PROG"; // Progress / 进展
	String PENDING = "PG"; // Pending / 待审核
	String CONFIRMED = "CN"; // Confirmed / 已确认
	String CHECKED = "CK"; 	 // Checked / 已检查
	String EXECUTED = "EX";  //Executed / 已执行
}
