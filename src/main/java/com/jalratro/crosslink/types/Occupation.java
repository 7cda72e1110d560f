/*
 * Declares only the occupation type table's identifier, with no code values.
 */
package com.jalratro.crosslink.types;

/**
 * 职业类型代码表<br>
 *
 */
public interface Occupation {
	public static final String ID_STRING = "OCCUPATION";
}
