/*
 * Three two-letter progress codes under CDR_PROG: pending, confirmed and posted.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface CdrProgress {
	public final static String ID_STRING = "CDR_PROG";
	
	public final static String PENDING = "PG";
	public final static String CONFIRMED = "CN";
	public final static String POSTED = "PS";
}
