/*
 * Holds string constants: a type identifier and four two-letter codes for pending, success,
 * failure and cancellation states.
 */
package com.jalratro.crosslink.retail.transaction.types;

/**
 * 支付交易状态
 */
public interface PygStatus {
    public static final String ID_STRING = "PYG_STATUS";

    public static final String PENDING = "PG"; // 待处理
    public static final String SUCCESS = "SC"; // 成功
    public static final String FAILED = "FL"; // 失败
    public static final String CANCELLED = "CL"; // 已取消
}
