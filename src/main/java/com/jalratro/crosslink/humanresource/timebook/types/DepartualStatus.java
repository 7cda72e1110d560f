/*
 * Gives a departure-status code, keyed by DPT_STATUS: unknown, normal or early.
 */
package com.jalratro.crosslink.humanresource.timebook.types;

public abstract interface DepartualStatus {
	final public static String ID_STRING = "DPT_STATUS";

	public static final String UNKNOWN = "U";
	public static final String NORMAL = "N";
	public static final String EARLY = "E";
}
