/*
 * Two-letter string constants hold progress codes, and ID_STRING names their code set.
 */
package com.jalratro.crosslink.logistics.receiving.types;

public interface GrnProgress {
	public final static String ID_STRING = "GRN_PROG";

	public final static String PENDING = "PG";

	public final static String CONFIRMED = "CN";

	public final static String TAKING_OVER = "TI";

	public final static String TAKEN_OVER = "TD";

	/**
	 * RD also appears in SroProgress with the same value.
	 */
	public final static String RECEIVED = "RD";

	public final static String STORING = "SI";

	public final static String STORED = "SD";
}
