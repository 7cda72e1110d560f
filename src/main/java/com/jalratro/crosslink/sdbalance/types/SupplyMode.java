/*
 * Supply mode codes use the same letters, S, E and B, as the demand modes.
 */
package com.jalratro.crosslink.sdbalance.types;

public interface SupplyMode {
	final static String ID_STRING = "SUP_MODE";

	final static String STOCK = "S"; // 随用随补
	final static String EXTERNAL = "E"; // 外部供应
	final static String BOUND = "B"; // 绑定供应
}
