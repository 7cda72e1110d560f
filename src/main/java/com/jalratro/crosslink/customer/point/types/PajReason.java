/*
 * Type key for batch point adjustment reason codes.
 */
package com.jalratro.crosslink.customer.point.types;

/**
 * 积分变动批处理单据(BPB)调整原因类型定义
 *
 */
public interface PajReason {
	public static final String ID_STRING = "PAJ_RSN";
}
