/*
 * Progress codes for point encashment bills; the batch bill codes minus a checked state.
 */
package com.jalratro.crosslink.customer.point.types;

/**
 * 积分兑换单据(PEB)进程类型定义
 *
 */
public interface PebProgress {
	public static final String ID_STRING = "PEB_PROG";
	
	public static final String PENDING = "PG";
	
	public static final String CONFIRMED = "CN";

	public static final String EXECUTED = "EX";

	public static final String POSTING = "PI";

	public static final String POSTED = "PS";
}
