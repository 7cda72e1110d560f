/*
 * String codes for the progress states of a box, grouped under the identifier held in ID_STRING.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface BoxProgress {
	public static final String ID_STRING = "BOX_PROG";

	public static final String PENDING = "PG";

	public static final String CONFIRMED = "CN";

	public static final String PACKED = "PK";

	public static final String UNPACKED = "UP";
}
