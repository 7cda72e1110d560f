/*
 * Six progress codes under SCV_PROG with the same names and the same values as RlbProgress, so PG,
 * CN, EX, PI, PS and CL mean the same here.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface ScvProgress {
	public final static String ID_STRING = "SCV_PROG";
	
	public final static String PENDING = "PG";
	public final static String CONFIRMED = "CN";
	public final static String EXECUTED = "EX";
	public final static String POSTING = "PI";
	public final static String POSTED = "PS";
	public final static String CLOSED = "CL";
}
