/*
 * Six two-letter progress codes under ID_STRING RLB_PROG: pending, confirmed, executed, posting,
 * posted and closed. The posting code is PI, which differs from posted (PS).
 */
package com.jalratro.crosslink.retail.counter.types;

public interface RlbProgress {
	public final static String ID_STRING = "RLB_PROG";
	
	public final static String PENDING = "PG";
	public final static String CONFIRMED = "CN";
	public final static String EXECUTED = "EX";
	public final static String POSTING = "PI";
	public final static String POSTED = "PS";
	public final static String CLOSED = "CL";
}
