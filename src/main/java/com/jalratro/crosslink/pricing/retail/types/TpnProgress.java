package com.jalratro.crosslink.pricing.retail.types;

/**
 * Note progress codes; the clone path advances notes through CN, then CK, then EX.
 */
public interface TpnProgress {
    String ID_STRING = "TPN_PROG"; // Progress / 进展
    String PENDING = "PG"; // Pending / 待审核
    String CONFIRMED = "CN"; // Confirmed / 已确认
    String CHECKED = "CK"; // Checked / 已检查
    String EXECUTED = "EX"; // Executed / 已执行
}
