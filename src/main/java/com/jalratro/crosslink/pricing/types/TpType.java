/*
 * Holds the TP_TYPE code set key and its codes, PB and MB.
 */
package com.jalratro.crosslink.pricing.types;

public class TpType {
	public static final String ID_STRING = "TP_TYPE";

	public static final String PUBLIC = "PB";

	public static final String MEMBER = "MB";
}
