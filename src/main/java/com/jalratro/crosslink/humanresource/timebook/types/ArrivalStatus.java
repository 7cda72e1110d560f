/*
 * Gives an arrival-status code, keyed by ARV_STATUS: unknown, normal or late.
 */
package com.jalratro.crosslink.humanresource.timebook.types;

public abstract interface ArrivalStatus {

	final public static String ID_STRING = "ARV_STATUS";

	public static final String UNKNOWN = "U";
	public static final String NORMAL = "N";
	public static final String LATE = "L"; 
}
