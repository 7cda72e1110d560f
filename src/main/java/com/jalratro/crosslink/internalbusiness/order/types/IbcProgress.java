/*
 * Fixed two-letter progress codes, held as constants under the identifier string IBC_PROG.
 */
package com.jalratro.crosslink.internalbusiness.order.types;

public interface IbcProgress {
	public static final String ID_STRING = "IBC_PROG"; // IBC Progress

	public static final String PENDING = "PG";
	public static final String CONFIRMED = "CN";
	public static final String CHECKED = "CK";
	public static final String DELIVERING = "DG";
	public static final String DELIVERED = "DD";
	public static final String RECEIVING = "RG";
	public static final String RECEIVED = "RD";
	/**
	 * CL has no counterpart in IboProgress, whose codes stop at RD.
	 */
	public static final String CLOSED = "CL";
}
