package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <code>CustomerOrder</code>'s home interface.
 *
 */

public interface CustomerOrderHome extends CustomerOrder {

    /**
     * 开始分配
     *
     * @param coKey
     *            客户订单主键
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean startAdmeasure(Object coKey, VariantHolder<String> errMsg);

    /**
     * 停止分配
     *
     * @param coKey
     *            客户订单主键
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean stopAdmeasure(Object coKey, VariantHolder<String> errMsg);

    /**
     * 分配
     *
     * @param coKey
     *            客户订单主键
     * @param invoiceTime
     *            时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean admeasure(Object coKey, Object invoiceTime,
            VariantHolder<String> errMsg);

    /**
     * 撤销分配
     *
     * @param coKey
     *            客户订单主键
     * @param invoiceDate
     *            日期
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseAdmeasure(Object coKey, Object invoiceDate,
            VariantHolder<String> errMsg);

    /**
     * 分配过账
     *
     * @param coKey
     *            客户订单主键
     * @param invoiceTime
     *            时间
     * @param paidOff
     *            是否已付清
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean postAdmeasure(Object coKey, Object invoiceTime,
            boolean paidOff, VariantHolder<String> errMsg);

    /**
     * 取走
     *
     * @param coKey
     *            客户订单主键
     * @param disburseTime
     *            取走时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean takeAway(Object coKey, Object disburseTime,
            VariantHolder<String> errMsg);

    /**
     * 撤销取走
     *
     * @param coKey
     *            客户订单主键
     * @param reverseDisburseTime
     *            撤销取走时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseTakeAway(Object coKey, Object reverseDisburseTime,
            VariantHolder<String> errMsg);

    /**
     * 退回
     *
     * @param coKey
     *            客户订单主键
     * @param giveBackTime
     *            退回时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean giveBack(Object coKey, Object giveBackTime,
            VariantHolder<String> errMsg);

    /**
     * 撤销退回
     *
     * @param coKey
     *            客户订单主键
     * @param reverseGiveBackTime
     *            撤销退回时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseGiveBack(Object coKey, Object reverseGiveBackTime,
            VariantHolder<String> errMsg);

    /**
     * 签核
     *
     * @param coKey
     *            客户订单主键
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean signOff(Object coKey, VariantHolder<String> errMsg);

    /**
     * 撤销签核
     *
     * @param coKey
     *            客户订单主键
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseSignOff(Object coKey, VariantHolder<String> errMsg);

    /**
     * 付款
     *
     * @param coKey
     *            客户订单主键
     * @param payTime
     *            付款时间
     * @param errMsg
     *            错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean pay(Object coKey, Object payTime, VariantHolder<String> errMsg);

}
