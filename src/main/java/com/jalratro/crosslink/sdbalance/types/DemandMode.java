/*
 * Defines one-letter demand mode codes as interface constants, which are implicitly public static
 * final.
 */
package com.jalratro.crosslink.sdbalance.types;

public interface DemandMode {
	final static String ID_STRING = "DMD_MODE";

	final static String STOCK = "S"; // 随用随补
	final static String EXTERNAL = "E"; // 外部需求
	final static String BOUND = "B"; // 绑定需求
}
