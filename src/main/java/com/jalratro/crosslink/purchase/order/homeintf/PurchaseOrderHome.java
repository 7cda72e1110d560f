package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivableEx;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 采购单接口
 */
public interface PurchaseOrderHome extends PurchaseOrder, DocReceivableEx, SysTodoHome {
    /*
     * 采购单供应商校验生效
     */
    @TxMode(TxMode.COMMIT)
    boolean venderChecked(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购单供应商校验取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderUnchecked(Object id, VariantHolder<String> msgHdl);

    /*
     * 采购单供应商送货生效
     */
    @TxMode(TxMode.COMMIT)
    boolean venderDelivered(Object id, Object condition, VariantHolder<String>
                            msgHdl);

    /*
     * 采购单供应商送货取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReverseDelivered(Object id, Object condition, VariantHolder<String>
                                   msgHdl);

    /*
     * 采购单供应商作废
     */
    @TxMode(TxMode.COMMIT)
    boolean venderAbolished(Object id, VariantHolder<String> msgHdl);
}
