/*
 * Extends workbench PersonnelType with two-letter codes for employees and customers.
 */
package com.jalratro.crosslink.types;

/**
 * 人员类型
 *
 */
public interface PersonnelType
	extends com.jalratro.workbench.document.types.PersonnelType {

	public static final String EMPLOYEE = "EM";

	public static final String CUSTOMER = "CU";
}
