package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 采购合同自动生成接口
 * <p>
 * 基础需求供应需求生成订单接口
 */
public interface PurchaseContractGenerate {

    /**
     * 列出可供生成的请购单列表
     *
     * @param param     无用
     * @param condition 查询条件(供应商)
     * @param result    罗列的结果集
     * @param msgHdl    执行消息
     * @return 罗列成功时为真，否则为假
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    boolean listRequirement(Object param, Object condition, VariantHolder<Object> result, VariantHolder<String> msgHdl)
            throws RemoteException;

    /**
     * 自动生成采购合同（多个）
     *
     * @param condition 查询条件（无）
     * @param data      查询结果
     * @param msgHdl    执行消息
     * @return 生成成功时为真，否则为假
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    boolean generate(Object condition, Object data, VariantHolder<String> msgHdl) throws
            RemoteException;

}
