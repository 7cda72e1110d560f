package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 供应商赠品接口
 */
public interface VendeeComplimentaryNote extends EntityWaiter, DocBidirectional {
    /**
     * 确认赠品通知单。检查合同主信息、收货定义、合约明细是否可用，并计算合约明细的净数量与净金额，如果都可用则做确认处理。
     * （有”集团”系统参数的Server，上传给集团ToBeConfirmed状态的采购合同时，做Confirmed状态处理）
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
     * 重作赠品通知单。将状态为Confirm的赠品通知单取消确认，转成ToBeConfirmed状态。
     * （有”集团”系统参数的Server，下传给业务伙伴ToBeConfirmed状态的采购合同时，做ToBeConfirmed状态处理）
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
     * 校验赠品通知单。将状态为Confirm的赠品通知单的校验标志置为“是”（已经校验的赠品通知单不能被修改）。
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
     * 取消校验赠品通知单。将状态为Confirmed的赠品通知单的校验标志置为“否”（如果下面有核销单，则不能再取消校验）。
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
     * 将状态为Confirm的赠品通知单中止执行，转成Suspended状态。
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
     * 将状态为Suspended的赠品通知单恢复执行，转成Confirm状态，并重新计算净数量与净金额。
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
     * 作废赠品通知单。将赠品单状态ToBeConfirmed或者是Confirmed时转成Abolished，并不再允许转为Confirm状态。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 作废成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean abolish(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;
}
