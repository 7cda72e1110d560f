/*
 * Judgement codes for a repair order. P, R and L equal RpoRepairRequirement's codes, while reject
 * J exists only in this set.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单判定结果</p>
 */
public interface RpoJudgeResult {
	public static final String ID_STRING = "RPO_JDG_RSLT";
	
	public static final String REPAIR = "P"; //维修
	public static final String RETURN = "R"; //退货
	public static final String REPLACE = "L"; //更换
	public static final String REJECT = "J"; //拒绝
}
