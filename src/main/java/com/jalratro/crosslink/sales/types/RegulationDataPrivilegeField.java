/*
 * Names the deliver and receiver fields for regulation data privileges, plus two combined values
 * formed by joining them with AND or OR.
 */
package com.jalratro.crosslink.sales.types;

public class RegulationDataPrivilegeField {
	public static final String DELIVER = "DELIVER";

	public static final String RECEIVER = "RECEIVER";

	// 二者皆需
	public static final String DELIVER_AND_RECEIVER = "DELIVER AND RECEIVER";

	// 二者取其一
	public static final String DELIVER_OR_RECEIVER = "DELIVER OR RECEIVER";
}
