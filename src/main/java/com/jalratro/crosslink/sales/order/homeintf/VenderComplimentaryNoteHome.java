package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 供应商销售赠品
 *
 */


public interface VenderComplimentaryNoteHome extends VenderComplimentaryNote, DocDeliverable, SysTodoHome {

	//==================== 对客户 =====================

    /**
     * 采购方核对赠品
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeChecked(Object handle, VariantHolder<String> retmsg);

    /**
     * 采购方反核对赠品
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeUnchecked(Object handle, VariantHolder<String> retmsg);

    /**
     * 采购方确认检核重签
     *
     * @param handle 句柄
     * @param recObject 双向收回对象,包括合同数量
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeReceived(Object handle, Object recObject, VariantHolder<String> retmsg);

    /**
     * 采购方取消确认检核重签
     *
     * @param handle 句柄
     * @param recObject 双向收回对象,包括合同数量
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeReverseReceived(Object handle, Object recObject, VariantHolder<String> retmsg);

    /**
     * 采购方废止赠品
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeAbolished(Object handle, VariantHolder<String> retmsg);

}
