/*
 * String codes for the reason a box is made, grouped under ID_STRING.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface BoxReason {
	public static final String ID_STRING = "BOX_RSN";

	public static final String RECEIVE = "R";

	public static final String DELIVER = "D";

	public static final String DAILY = "L";
}
