/*
 * Only the identifier for the field-of-study table; it declares no codes.
 */
package com.jalratro.crosslink.types;

/**
 * 所学专业类型代码表<br>
 *
 */
public interface Specialty {
	public static final String ID_STRING = "SPECIALTY";
}
