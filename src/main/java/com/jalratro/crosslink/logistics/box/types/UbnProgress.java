/*
 * Progress codes grouped under ID_STRING; they reuse the pending, confirmed and unpacked values of
 * BoxProgress.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface UbnProgress {
	public static final String ID_STRING = "UBN_PROG";

	public static final String PENDING = "PG";

	public static final String CONFIRMED = "CN";

	public static final String UNPACKED = "UP";
}
