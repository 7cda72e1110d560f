/*
 * Repair order progress codes, two letters each, running from pending through settled to returned.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单进度</p>
 */
public interface RpoProgress {
	public static final String ID_STRING = "RPO_PROG";
	
	/**
	 * PG and CN match the pending and confirmed codes of every other progress set in this package.
	 */
	public static final String PENDING = "PG"; //未确认
	public static final String CONFIRMED = "CN"; //已确认
	public static final String REGISTERED = "RG"; //已登记
	public static final String ADMITTED = "AM"; //已收货
	public static final String NEGOTIATING = "NI"; //协商中
	public static final String JUDGED = "JD"; //已判定
	public static final String RECHECKING = "RH"; //复核中
	public static final String REPAIRED = "RP"; //已修理
	/**
	 * RECLAIMED is RL, which RpoOperation assigns to REPLACE, while RpoOperation's RECLAIM is RC.
	 */
	public static final String RECLAIMED = "RL"; //已赔付
	public static final String REISSUED = "RI"; //已补发
	public static final String SETTLED = "ST"; //已结算
	public static final String RETURNED = "RT"; //已退回
}
