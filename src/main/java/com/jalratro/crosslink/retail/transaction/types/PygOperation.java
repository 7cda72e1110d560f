/*
 * Holds string constants: a type identifier and four two-letter codes for pay, refund, reversal
 * and adjustment operations.
 */
package com.jalratro.crosslink.retail.transaction.types;

/**
 * 支付交易操作类型
 */
public interface PygOperation {
    public static final String ID_STRING = "PYG_OP";

    public static final String PAY = "PY"; // 支付
    public static final String REFUND = "RF"; // 退货
    public static final String REVERSE = "RV"; // 冲正
    public static final String ADJUST = "AJ"; // 调账
}
