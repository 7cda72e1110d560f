/*
 * Three progress codes with exactly the same values as RcrProgress, so only ID_STRING tells the
 * two sets apart.
 */
package com.jalratro.crosslink.logistics.receiving.types;

public interface PanProgress {
	public final static String ID_STRING = "PAN_PROG";

	public final static String PENDING = "PG";

	public final static String CONFIRMED = "CN";

	public final static String EXECUTED = "EX";
}
