/*
 * Declares only the identifier of the permission group category table.
 */
package com.jalratro.crosslink.types;

/**
 * 权限群组分类代码表
 *
 */
public interface Station {
	public static final String ID_STRING = "STATION";
}
