/*
 * Eight two-letter progress codes under IRC_PROG, identical value for value to IbcProgress.
 */
package com.jalratro.crosslink.internalbusiness.order.types;

public interface IrcProgress {
	public static final String ID_STRING = "IRC_PROG"; // IRC Progress

	public static final String PENDING = "PG";
	public static final String CONFIRMED = "CN";
	public static final String CHECKED = "CK";
	public static final String DELIVERING = "DG";
	public static final String DELIVERED = "DD";
	public static final String RECEIVING = "RG";
	public static final String RECEIVED = "RD";
	/**
	 * CL is absent from IboProgress, whose codes end at RD.
	 */
	public static final String CLOSED = "CL";
}
