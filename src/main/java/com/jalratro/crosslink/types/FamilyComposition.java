/*
 * Holds just the family member type table identifier and declares no codes.
 */
package com.jalratro.crosslink.types;

/**
 * 家庭成员类型代码表<br>
 *
 */
public interface FamilyComposition {
	public static final String ID_STRING = "FAM_COMP";
}
