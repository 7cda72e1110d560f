/*
 * Same three codes as PanProgress, so ID_STRING is what distinguishes which set a value belongs
 * to.
 */
package com.jalratro.crosslink.logistics.receiving.types;

public interface RcrProgress {
	public final static String ID_STRING = "RCR_PROG";

	public final static String PENDING = "PG";

	public final static String CONFIRMED = "CN";

	public final static String EXECUTED = "EX";
}
