/*
 * Two-letter progress codes for one document kind, grouped under the ID_STRING code set.
 */
package com.jalratro.crosslink.material.types;

public interface MtuProgress {
	public final static String ID_STRING = "MTU_PROG";

	/**
	 * These values are identical to those in MrmProgress, so only ID_STRING tells the two sets
	 * apart.
	 */
	public final static String PENDING = "PG";
	public final static String CONFIRMED = "CN";
	public final static String DELIVERY_UNIT_CHECKED = "DK";
	public final static String RECEIVING_UNIT_CHECKED = "RK";
	public final static String CHECKED = "CK";
	public final static String DELIVERING = "DG";
	public final static String DELIVERED = "DD";
	public final static String RECEIVING = "RG";
	public final static String RECEIVED = "RD";
}
