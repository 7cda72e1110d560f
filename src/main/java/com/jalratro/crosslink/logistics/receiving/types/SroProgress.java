/*
 * Six two-letter progress codes belonging to the set that ID_STRING names.
 */
package com.jalratro.crosslink.logistics.receiving.types;

public interface SroProgress {
	public final static String ID_STRING = "SRO_PROG";

	/**
	 * PG and CN match the first two codes of the other progress interfaces.
	 */
	public final static String PENDING = "PG";

	public final static String CONFIRMED = "CN";

	public final static String CHECKED = "CK";

	public final static String RECEIVING = "RG";

	public final static String RECEIVED = "RD";

	public final static String CLOSED = "CL";
}
