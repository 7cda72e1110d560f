/*
 * Holds string constants: ID_STRING plus four two-letter codes whose values match those in
 * RoqProgress.
 */
package com.jalratro.crosslink.purchase.regulation.types;

public interface RiqProgress {
	public static String ID_STRING = "RIQ_PROG";

	public static String PENDING = "PG";

	public static String CONFIRMED = "CN";

	public static String CHECKED = "CK";

	public static String CLOSED = "CL";
}
