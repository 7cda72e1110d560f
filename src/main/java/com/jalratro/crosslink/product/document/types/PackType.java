/*
 * Keeps the pack type codes SGL, RGL and ULT beside the PCK_TYPE id string, all as static String
 * constants.
 */
package com.jalratro.crosslink.product.document.types;

public interface PackType {

	/**
	 * 单品
	 */
	public static final String SINGLE = "SGL";

	/**
	 * 常规
	 */
	public static final String REGULA = "RGL";

	/**
	 * 终端
	 */
	public static final String ULTIMATE = "ULT";

	/**
	 * Id String: PCK_TYPE
	 */
	public static final String ID_STRING = "PCK_TYPE";

}
