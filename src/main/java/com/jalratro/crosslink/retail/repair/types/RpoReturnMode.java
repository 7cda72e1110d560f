/*
 * Return mode codes S, M and F. RpoSubmitMode uses identical letters, so only the set tells them
 * apart.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单返回方式</p>
 */
public interface RpoReturnMode {
	public static final String ID_STRING = "RPO_RTN_MODE";

	public static final String SELF = "S";	// 自取.
	public static final String MAIL = "M";	// 邮寄.
	public static final String FEIGHT = "F";	// 货运.
}
