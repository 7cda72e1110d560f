/*
 * Two-letter progress codes for batch point adjustment bills, grouped under the type key
 * ID_STRING.
 */
package com.jalratro.crosslink.customer.point.types;

/**
 * 积分变动批处理单据(BPB)进程类型定义
 *
 */
public interface BpbProgress {
	public static final String ID_STRING = "BPB_PROG";
	
	public static final String PENDING = "PG";
	
	public static final String CONFIRMED = "CN";

	public static final String CHECKED = "CK";

	public static final String EXECUTED = "EX";

	public static final String POSTING = "PI";

	public static final String POSTED = "PS";
}
