package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 采购合同接口
 */
public interface PurchaseContract extends EntityWaiter, DocBidirectional {

    /**
     * 确认采购合同。检查合同主信息、收货定义、合约明细是否可用，并计算合约明细的净数量与净金额，如果都可用则做确认处理。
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
     * 重作采购合同。将状态为Confirm的采购合同取消确认，转成ToBeConfirmed状态。释放库存，释放订货直运，释放请款认可项。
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
     * 校验采购合同。将状态为Confirm的采购合同的校验标志置为“是”（已经校验的采购合同不能被修改）。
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
     * 取消校验采购合同。将状态为Confirmed的采购合同的校验标志置为“否”（如果下面有验收、送赠、请款等单据，则不能再取消校验）。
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
     * 将状态为Confirm的采购合同中止执行，转成Suspended状态。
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
     * 将状态为Suspended的采购合同恢复执行，转成Confirm状态，并重新计算净数量与净金额。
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
     * 作废采购合同。将采购合同状态ToBeConfirmed或者是Confirmed时转成Abolished，并不再允许转为Confirm状态。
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
     * 关闭采购合同。将Confirm状态的采购合同转成Closed状态，释放库存，释放订货直运，释放请款认可项。
     * （有”集团”系统参数的Server，上传给集团Confirmed状态的采购合同时，做CLOSED状态处理）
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
     * 重用Closed状态采购合同，改为Confirm状态，并计算净数量与净金额。（有”集团”系统参数的Server，下传给业务伙伴ClosedB状态的采购合同时，做CLOSED状态处理）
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
     * 将Confirm状态采购合同转成InSales状态，并释放客户订货，并不再允许转为Confirmed状态。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 待转采购成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean joinSales(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 将ToSales状态的采购合同退出采购，转回Confirmed状态。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 退出成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean quitSales(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 将ToSales状态的采购合同退出采购，转回Confirmed状态。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 完成采购成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean finishSales(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 将Finished的采购合同重新转成InSales状态。
     *
     * @param condition 查询条件（无）
     * @param newData   查询结果不使用。
     * @param msgHdl    执行消息
     * @return 重新采购成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean restartSales(Object condition, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 生成订货直运。对报价单上的处理规则为“订货直运”的产品，生成订货直运，并修改该采购合同的待发货状态为Contiguous（有”集团”系统参数的Server不生成进口BM）。
     *
     * @param condition 查询条件（无）
     * @param ext       SLC附加条件<BR>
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
    boolean generateSlc(Object condition, Object ext, VariantHolder<Object> newData, VariantHolder<String> msgHdl) throws
            RemoteException;

    /**
     * 完成收货。将Confirm状态的采购合同的待收货状态转成Completed。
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
     * 重新收货。将Completed状态的采购合同的待收货状态转成Contiguous。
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
