/*
 * Fixed two-letter progress codes, together with the ID_STRING that names this set of codes.
 */
package com.jalratro.crosslink.manufacture.costing.types;

/**
 * 成本单（MCS）进度。
 * 
 */

public interface McsProgress {
		
	
	 
	  public final static String ID_STRING = "MCS_PROG";	
	/**
	 * 挂起。
	 */
	public final static String PENDING = "PG";
	
	/**
	 * 确定。
	 */
	public final static String CONFIRMED = "CN";
	
	/**
	 * 复核。
	 */
	public final static String CHECKED = "CK";
	
	
}
