/*
 * Holds the XP_TYPE code set key and three codes: spot, futures and commission.
 */
package com.jalratro.crosslink.pricing.types;

public interface XpType {
	static final String ID_STRING = "XP_TYPE";
	static final String SPOT = "SP";	/* 现货 */
	static final String FUTURES = "FT";	/* 期货 */
	static final String COMMISSION = "CM";	/* 佣金 */
}
