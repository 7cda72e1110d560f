package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: 交易链库存系统</p>
 * <p>Description: 库存类型</p>
 *
 *
 */
public interface StockType {

    /**
     * 名称
     */
    String ID_STRING="STK_TYPE";

    /**
     * 现有库存
     */
    String ON_HAND="OH";
    /**
     * 预期库存
     */
    String EXPECTED="EP";
    /**
     * 在途库存
     */
    String IN_TRANSIT="IT";
    /**
     * 预定库存
     */
    String BOOKED="BK";
    /**
     * 已经承诺库存
     */
    String COMMITTED="CM";
}
