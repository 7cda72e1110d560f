/*
 * String codes for the reason a box is unpacked, grouped under ID_STRING.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface UnboxReason {
	public static final String ID_STRING = "UNBOX_RSN";

	public static final String RECEIVE = "R";

	public static final String DELIVER = "D";

	public static final String DAILY = "L";
}
