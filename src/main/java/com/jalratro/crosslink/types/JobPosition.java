/*
 * Only the identifier for the position and job type table.
 */
package com.jalratro.crosslink.types;

/**
 * 岗位,职位,工种代码表<br>
 *
 */
public interface JobPosition {
	public static final String ID_STRING = "JOB_POS";
}
