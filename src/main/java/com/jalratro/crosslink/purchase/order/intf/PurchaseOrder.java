package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 采购单接口
 */
public interface PurchaseOrder extends EntityWaiter, DocBidirectional {

    /**
     * 确认采购单。检查采购单是否可用，并计算采购单的净数量与净金额，如果都可用则做确认处理。如果是直送厂商则扣减授信额度。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 确认成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 重作采购单。将状态为Confirm的采购单取消确认，转成ToBeConfirmed状态。释放采购订单合约量
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 重作成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean redo(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 校验采购单。将状态为Confirm的采购单的校验标志置为“是”（已经校验的采购单不能被修改）。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 校验成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean check(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 取消校验采购单。将状态为Confirmed的采购单的校验标志置为“否”（如果下面有及时明细和托运明细，则不能再取消校验）。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 取消校验成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 将状态为Confirm的采购单中止执行，转成Suspended状态。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 中止执行成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean suspend(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 将状态为Suspended的采购单恢复执行，转成Confirm状态，并重新计算净数量与净金额。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 恢复执行成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean resume(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 作废采购单。将采购单状态ToBeConfirmed或者是Confirmed时转成Abolished，并不再允许转为Confirm状态。合约量冲销
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 作废成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean abolish(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 完成收货。将Confirm状态的采购单的待收货状态转成Completed。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 完成收货成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean completeReceive(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 重新收货。将Completed状态的采购单的待收货状态转成Contiguous。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 重新收货成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean restartReceive(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

}
