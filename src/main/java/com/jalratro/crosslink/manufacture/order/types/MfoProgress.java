/*
 * Two-letter manufacture-order progress codes; the tally order picker filters on CHECKED.
 */
package com.jalratro.crosslink.manufacture.order.types;

public interface MfoProgress {
	String ID_STRING = "MFO_PROG";

	String PENDING = "PG";

	String CONFIRMED = "CN";

	String CHECKED = "CK";

	String RECEIVING = "RG";

	String RECEIVED = "RD";

	String CLOSED = "CL";
}
