/*
 * Four two-letter progress codes under SDR_PROG: pending, confirmed, checked and posted. CHECKED
 * (CK) takes the place of the executed step in the other progress sets.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface SdrProgress {
	public final static String ID_STRING = "SDR_PROG";
	
	public final static String PENDING = "PG";
	public final static String CONFIRMED = "CN";
	public final static String CHECKED = "CK";
	public final static String POSTED = "PS";
}
