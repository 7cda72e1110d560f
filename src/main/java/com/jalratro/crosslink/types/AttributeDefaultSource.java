/*
 * Single-letter codes that choose whether an attribute value is fixed or read from a variable.
 */
package com.jalratro.crosslink.types;

/**
 * 属性取值来源
 *
 */
public interface AttributeDefaultSource {
	public static final String ID_STRING = "ATTR_DFLT_SRC";

	/**
	 * 固定值
	 */
	public static final String CONSTANT = "C";
	/**
	 * 变量取值
	 */
	public static final String VARIABLE = "V";

}
