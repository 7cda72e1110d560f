package com.jalratro.crosslink.retail.transaction.types;

/**
 * 支付交易操作入口
 */
public interface PygOperationEntrance {
    /**
     * Values are stored as plain words rather than two-letter codes, so the column must fit eleven
     * characters.
     */
    public static final String ID_STRING = "PYG_OP_ENT";

    public static final String COUNTER = "COUNTER"; // 收银台 - 支付
    public static final String MIS_POS = "MIS_POS"; // 收银台 - 退货
    public static final String PYG_LOG = "PYG_LOG"; // 支付流水管理 - 关闭
    public static final String WEB_COUNTER = "WEB_COUNTER"; // WEB - 支付
    public static final String WEB_MIS_POS = "WEB_MIS_POS"; // WEB - 退货
}
