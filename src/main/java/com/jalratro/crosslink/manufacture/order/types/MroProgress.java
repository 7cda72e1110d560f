/*
 * Two-letter progress codes under ID_STRING, running from pending to delivered.
 */
package com.jalratro.crosslink.manufacture.order.types;

public interface MroProgress {
	String ID_STRING = "MRO_PROG";

	String PENDING = "PG";

	String CONFIRMED = "CN";

	String CHECKED = "CK";

	String DELIVERING = "DG";

	String DELIVERED = "DD";
}
