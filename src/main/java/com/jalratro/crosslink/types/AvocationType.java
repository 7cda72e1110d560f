/*
 * Only the part-time job type table's identifier; it declares no codes.
 */
package com.jalratro.crosslink.types;

/**
 * 兼职类型代码表<br>
 *
 */
public interface AvocationType {
	public static final String ID_STRING = "AVOC_TYPE";
}
