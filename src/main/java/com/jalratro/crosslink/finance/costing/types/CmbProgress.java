/*
 * Holds a type identifier and four two-letter progress codes. The code values match CabProgress;
 * only ID_STRING differs.
 */
package com.jalratro.crosslink.finance.costing.types;

public interface CmbProgress {
	public static final String ID_STRING = "CMB_PROG";
	public static final String PENDING   = "PG";
	public static final String CONFIRMED = "CN";
	public static final String CHECKED   = "CK";
	public static final String POSTED    = "PS";
}
