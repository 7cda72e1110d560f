package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.purchase.order.intf.VendeeComplimentaryNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 供应商赠品接口
 */
public interface VendeeComplimentaryNoteHome extends VendeeComplimentaryNote, DocReceivable, SysTodoHome {

    /*
     * 赠品通知单供应商校验同意
     */
    @TxMode(TxMode.COMMIT)
    boolean venderChecked(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商校验取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderUnchecked(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商送货同意
     */
    @TxMode(TxMode.COMMIT)
    boolean venderDelivered(Object id, Object condition, VariantHolder<String>
                            msgHdl);

    /*
     * 赠品通知单供应商送货取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReverseDelivered(Object id, Object condition, VariantHolder<String>
                                   msgHdl);

    /*
     * 赠品通知单供应商作废
     */
    @TxMode(TxMode.COMMIT)
    boolean venderAbolished(Object id, VariantHolder<String> msgHdl);
}
