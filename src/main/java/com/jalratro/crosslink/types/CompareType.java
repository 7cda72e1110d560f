/*
 * Two-letter comparison codes for equal, not less than and not greater than, plus NN when the
 * relation is undetermined.
 */
package com.jalratro.crosslink.types;

/**
 * 比较关系代码表<br>
 *
 */
public interface CompareType {
	public static final String ID_STRING = "CMP_TYPE";
	/**
	 * 不确定
	 */
	public static final String NONE = "NN";
	/**
	 * 等于
	 */
	public static final String EQUAL = "EQ";
	/**
	 * 不小于
	 */
	public static final String NO_LESS_THAN = "NL";
	/**
	 * 不大于
	 */
	public static final String NO_GREATER_THAN = "NG";
}
