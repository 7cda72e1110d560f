/*
 * Four string constants; the last two join the values DELIVER and RECEIVER with AND or OR, spaces
 * included.
 */
package com.jalratro.crosslink.internalbusiness.types;

public class InternalBusinessDataPrivilegeField {
	public static final String DELIVER = "DELIVER";
	public static final String RECEIVER = "RECEIVER";
	public static final String DELIVER_AND_RECEIVER = "DELIVER AND RECEIVER";
	public static final String DELIVER_OR_RECEIVER = "DELIVER OR RECEIVER";
}
