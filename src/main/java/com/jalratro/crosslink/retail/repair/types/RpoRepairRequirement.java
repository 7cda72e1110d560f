/*
 * Requested handling codes: repair P, return R and replace L. RpoJudgeResult reuses these same
 * three letters.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单要求</p>
 */
public interface RpoRepairRequirement {
	public static final String ID_STRING = "RPO_REP_REQM";
	
	public static final String REPAIR = "P"; //维修
	public static final String RETURN = "R"; //退货
	public static final String REPLACE = "L"; //更换
}
