/*
 * Progress codes grouped under ID_STRING; they reuse the pending, confirmed and packed values of
 * BoxProgress.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface BxnProgress {
	public static final String ID_STRING = "BXN_PROG";

	public static final String PENDING = "PG";

	public static final String CONFIRMED = "CN";

	public static final String PACKED = "PK";
}
