package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: 交易链物流系统</p>
 *
 * <p>Description: 货物持有状态</p>
 *
 *
 */

public interface TransferStockHolder {

    /**
     * Adds INTERMEDIATOR "I" to the same D and R codes used by DrRole.
     */
    String ID_STRING =  "TRANS_STK_HLDR";

    /**
     * 发送者
     */
    String DELIVERER = "D";
    /**
     * 接收者
     */
    String RECEIVER = "R";
    /**
     * 中转方
     */
    String INTERMEDIATOR = "I";
}
