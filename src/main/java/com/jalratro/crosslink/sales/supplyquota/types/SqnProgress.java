/*
 * Holds the progress codes of a supply quota note as two-letter values, with ID_STRING naming the
 * code set they belong to.
 */
package com.jalratro.crosslink.sales.supplyquota.types;

public interface SqnProgress {
	public static final String ID_STRING = "SQN_PROG";

	public static final String PENDING = "PG";

	public static final String CONFIRMED = "CN";

	public static final String CHECKED = "CK";

	public static final String EXECUTED = "EX";

}
