/*
 * Codes choosing whether dates are based on the transaction time or the fiscal, that is
 * accounting, date.
 */
package com.jalratro.crosslink.types;

/**
 * 时间基准
 *
 */
public interface TimeBase {
	public static final String ID_STRING = "TIME_BASE";

	/** 交易日期 */
	public static final String TRANSACTION_TIME = "TX_TIME";
	/** 会计日期 */
	public static final String FISCAL_DATE = "FSCL_DATE";
}
