/*
 * Processing mode codes under CRA_PROC_MODE: transfer T and in-house repair R.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraProcessMode {
	public static final String ID_STRING = "CRA_PROC_MODE";
	
	public static final String TRANSFER = "T"; //转包
	public static final String REPAIR = "R"; //自修
}
