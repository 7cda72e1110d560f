/*
 * Holds the two-letter codes for participant group types, grouped under the code set named by
 * ID_STRING.
 */
package com.jalratro.crosslink.sales.types;

public class ParticipantGroupType {
	public static final String ID_STRING = "PGP_TYPE";

	public static final String PRODUCT_SCOPE = "PS";
	
	public static final String WAVE = "WV";

	public static final String DELIVERY_DATE = "DD";

	public static final String SPEC_PERCENTAGE = "SP";
}
