/*
 * Single-letter service scope codes; CustomerServiceScopeParser matches P and C ignoring case, A
 * exactly, and S as an "S@" prefix.
 */
package com.jalratro.crosslink.customer.types;

public interface CustomerServiceScope {
	static final String ID_STRING = "CUST_SVC_SCP";

	static final String PRIVATE = "P"; // 仅自己使用
	static final String CHANNEL = "C"; // 渠道共用
	static final String ALL = "A"; // 所有
	static final String SCOPE = "S"; // 销售人员
}
