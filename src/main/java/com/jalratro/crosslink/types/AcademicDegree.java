/*
 * Declares only the code table's identifier string, with no code values.
 */
package com.jalratro.crosslink.types;

/**
 * 学历代码表<br>
 *
 */
public interface AcademicDegree {
	public static final String ID_STRING = "ACAD_DEG";
}
