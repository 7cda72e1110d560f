/*
 * Submit mode codes S, M and F, sharing their letters with RpoReturnMode, so a stored code needs
 * its set to be read.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修提交方式</p>
 */
public interface RpoSubmitMode {
	public static final String ID_STRING = "RPO_SMT_MODE";
	
	public static final String SELF = "S";	// 自送.
	public static final String MAIL = "M";	// 快递.
	public static final String FEIGHT = "F";	// 货运.
}
