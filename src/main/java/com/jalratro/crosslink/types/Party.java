/*
 * Holds the political party table's identifier and nothing else.
 */
package com.jalratro.crosslink.types;

/**
 * 政党类型代码表<br>
 *
 */
public interface Party {
	public static final String ID_STRING = "PARTY";
}
