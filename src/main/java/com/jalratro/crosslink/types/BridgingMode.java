/*
 * Pairs the table identifier with two one-letter bridging codes, direct and indirect.
 */
package com.jalratro.crosslink.types;

/**
 * 桥接方式代码表<br>
 *
 */
public interface BridgingMode {
	public static final String ID_STRING = "BRDG_MODE";
	/**
	 * 直接指定
	 */
	public static final String DIRECT = "D";
	/**
	 * 间接指定
	 */
	public static final String TRANSIT = "T";
}
