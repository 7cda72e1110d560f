/*
 * Holds string constants whose four two-letter codes equal those in RiqProgress; only ID_STRING
 * differs.
 */
package com.jalratro.crosslink.purchase.regulation.types;

public interface RoqProgress {
	public static String ID_STRING = "ROQ_PROG";

	public static String PENDING = "PG";

	public static String CONFIRMED = "CN";

	public static String CHECKED = "CK";

	public static String CLOSED = "CL";
}
