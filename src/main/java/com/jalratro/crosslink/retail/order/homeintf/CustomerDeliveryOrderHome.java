package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverable;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryOrder;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <code>CustomerDeliveryOrder</code>'s home interface.
 *
 */

public interface CustomerDeliveryOrderHome extends CustomerDeliveryOrder,
    ScatteredOrderDeliverable, SysTodoHome {

    /**
     * 派单
     *
     * @param cdoKey
     *            客户商品配送单主键
     * @param dispatchTime
     *            派单时间
     * @param errMsg
     *            错误信息
     * @return 操作是否成功
     */
    @TxMode(TxMode.COMMIT)
    public boolean dispatch(Object cdoKey, Object dispatchTime,
            VariantHolder<String> errMsg);

    /**
     * 撤回派单
     *
     * @param cdoKey
     *            客户商品配送单主键
     * @param reverseDispatchTime
     *            撤单时间
     * @param errMsg
     *            错误信息
     * @return 操作是否成功
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseDispatch(Object cdoKey, Object reverseDispatchTime,
            VariantHolder<String> errMsg);

    /**
     * 开票
     *
     * @param cdoKey
     *            客户商品配送单主键
     * @param invoiceTime
     *            开票时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean invoice(Object cdoKey, Object invoiceTime,
            VariantHolder<String> errMsg);

    /**
     * 撤销开票
     *
     * @param cdoKey
     *            客户商品配送单主键
     * @param reverseInvoiceTime
     *            撤销时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseInvoice(Object cdoKey, Object reverseInvoiceTime,
            VariantHolder<String> errMsg);

    /**
     * 退回
     *
     * @param cdoKey
     *            客户商品配送单主键
     * @param giveBackTime
     *            退回时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean giveBack(Object cdoKey, Object giveBackTime,
            VariantHolder<String> errMsg);

    /**
     * 撤销退回
     *
     * @param cdoKey
     *            客户商品配送单主键
     * @param reverseGiveBackTime
     *            撤销退回时间
     * @param errMsg
     *            返回错误信息
     * @return <code>boolean</code>value
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseGiveBack(Object cdoKey, Object reverseGiveBackTime,
            VariantHolder<String> errMsg);

}
