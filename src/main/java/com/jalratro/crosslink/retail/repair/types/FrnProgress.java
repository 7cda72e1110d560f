/*
 * Progress codes under FRN_PROG: pending PG, confirmed CN and submitted SM.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface FrnProgress {
	public static final String ID_STRING = "FRN_PROG";
	
	public static final String PENDING = "PG";//未确认
	public static final String CONFIRMED = "CN";//已确认
	public static final String SUBMITTED = "SM";//已发出
}
