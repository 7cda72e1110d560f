package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 采购退货合同接口
 */
public interface PurchaseReturnContract extends EntityWaiter, DocBidirectional {
    /**
     * 确认采购退货合同。检查合同主信息、收货定义、合约明细是否可用，并计算合约明细的净数量与净金额，如果都可用则做确认处理。
     * （有”集团”系统参数的Server，上传给集团ToBeConfirmed状态的采购退货合同时，做Confirmed状态处理）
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
     * 重作采购退货合同。将状态为Confirm的采购退货合同取消确认，转成ToBeConfirmed状态。释放供应厂商退货，释放发货单入账认可项。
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
     * 校验采购退货合同。将状态为Confirm的采购退货合同的校验标志置为“是”（如果下面有请款单，则不能再取消校验；已经校验的采购退货合同不能被修改）。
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
     * 取消校验采购退货合同。将状态为Confirmed的采购退货合同的校验标志置为“否”（如果下面有发货单、送货请款等单据，则不能再取消校验）。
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
     * 将状态为Confirm的采购退货合同中止执行，转成Suspended状态。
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
     * 将状态为Suspended的采购退货合同恢复执行，转成Confirm状态，并重新计算净数量与净金额。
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
     * 作废采购退货合同。将采购退货合同状态ToBeConfirmed或者是Confirmed时转成Abolished，并不再允许转为Confirm状态。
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
     * 关闭采购退货合同。将Confirm状态的采购退货合同转成Closed状态，释放库存，释放发货单，释放请款认可项。
     * （有”集团”系统参数的Server，上传给集团Confirmed状态的采购退货合同时，做CLOSED状态处理）
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 关闭成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean close(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 重用Closed状态采购退货合同，改为Confirm状态，并计算净数量与净金额。
     * （有”集团”系统参数的Server，下传给业务伙伴Closed状态的采购合同时，做ClosedB状态处理）
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 重用成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean reuse(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * --------------------------------代理商功能---------------------------------<BR>
     * 生成发货单。对Confirm的采购退货合同，生成发货单的发货单，并修改该采购退货合同的供应商退货状态为ToReceived。
     *
     * @param condition 查询条件（无）
     * @param ext       SLS附加条件<BR>
     *                  <TABLE BORDER="1">
     *                  <TR>
     *                  <TH>字段</TH>
     *                  <TH>Java 数据类型</TH>
     *                  <TH>是否必需</TH>
     *                  </TR>
     *                  <TR>
     *                  <TD>full_load_mthd</TD>
     *                  <TD>String</TD>
     *                  <TD>是</TD>
     *                  </TR>
     *                  <TR>
     *                  <TD>rqstd_shpmn_date</TD>
     *                  <TD>Date</TD>
     *                  <TD>否</TD>
     *                  </TR>
     *                  <TR>
     *                  <TD>part_shpmn_nbr</TD>
     *                  <TD>String</TD>
     *                  <TD>否</TD>
     *                  </TR>
     *                  <TR>
     *                  <TD>pick_lvl</TD>
     *                  <TD>String</TD>
     *                  <TD>否</TD>
     *                  </TR>
     *                  </TABLE>
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 生成订货直运成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean generateSrc(Object condition, Object ext, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

}
