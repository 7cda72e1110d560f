/*
 * Holds the two-letter participant type codes, grouped under the code set named by ID_STRING.
 */
package com.jalratro.crosslink.sales.types;

public class ParticipantType {
	public static final String ID_STRING = "PTP_TYPE";

	public static final String VENDEE = "VE";

	public static final String SHOP = "SH";

}
