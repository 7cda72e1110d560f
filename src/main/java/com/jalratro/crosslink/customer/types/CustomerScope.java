/*
 * Single-letter scope codes, under one identifier string, for VIP-only, common-only or shared use.
 */
package com.jalratro.crosslink.customer.types;

public interface CustomerScope {
	static final String ID_STRING = "CUST_SCP";

	static final String VIP = "V"; // 仅VIP使用
	static final String COMMON = "C"; // 仅普通使用
	static final String BOTH = "B"; // 两者都可用
}
