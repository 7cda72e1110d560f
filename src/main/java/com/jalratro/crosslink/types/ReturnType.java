/*
 * Declares only the return type table identifier, with no codes.
 */
package com.jalratro.crosslink.types;

/**
 * 退货类型代码表<br>
 *
 */
public interface ReturnType {
	public static final String ID_STRING = "RTN_TYPE";
}
