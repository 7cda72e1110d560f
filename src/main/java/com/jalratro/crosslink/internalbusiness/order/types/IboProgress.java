/*
 * Seven two-letter progress codes under IBO_PROG; IbcProgress and IrcProgress reuse identical
 * values, so a code alone doesn't show its set.
 */
package com.jalratro.crosslink.internalbusiness.order.types;

public interface IboProgress {
	public static final String ID_STRING = "IBO_PROG"; // IBO Progress

	public static final String PENDING = "PG";
	public static final String CONFIRMED = "CN";
	public static final String CHECKED = "CK";
	public static final String DELIVERING = "DG";
	public static final String DELIVERED = "DD";
	public static final String RECEIVING = "RG";
	public static final String RECEIVED = "RD";
}
