package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 采购退货合同接口
 */
public interface PurchaseReturnContractHome extends PurchaseReturnContract, DocDeliverable, SysTodoHome {

    /**
     * 按照发运文档自动生成退货明细。
     *
     * @param attachment 附件
     * @param msgHdl     执行消息
     * @return 关联成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean attach(Object id, Object attachment, VariantHolder<String> msgHdl);

    /**
     * 清除由送货单、请款单自动生成的送赠明细。
     *
     * @param msgHdl 执行消息
     * @return 清除关联成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean detach(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购退货单供应商校验同意
     */
    @TxMode(TxMode.COMMIT)
    boolean venderChecked(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购退货单供应商校验取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderUnchecked(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购退货单供应商收货同意
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReceived(Object id, Object condition, VariantHolder<String>
                           msgHdl);

    /*
     * 采购退货单供应商收货取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReverseReceived(Object id, Object condition, VariantHolder<String>
                                  msgHdl);

    /*
     * 采购退货单供应商终止
     */
    @TxMode(TxMode.COMMIT)
    boolean venderClosed(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购退货单供应商重启
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReused(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购退货单供应商作废
     */
    @TxMode(TxMode.COMMIT)
    boolean venderAbolished(Object id, VariantHolder<String> msgHdl);
}
