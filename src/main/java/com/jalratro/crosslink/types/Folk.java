/*
 * Declares only the identifier string of the ethnic group table.
 */
package com.jalratro.crosslink.types;

/**
 * 民族代码表<br>
 *
 */
public interface Folk {
	public static final String ID_STRING = "FOLK";
}
