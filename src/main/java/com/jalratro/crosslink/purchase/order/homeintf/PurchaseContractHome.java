package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.DocMemoAccountable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivableEx;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 采购合同接口
 */
public interface PurchaseContractHome extends PurchaseContract, DocReceivableEx, DocMemoAccountable, SysTodoHome {
    /**
     * 开始检校采购订单。
     *
     * @param msgHdl 执行消息
     * @return 开始成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean startAdmeasure(Object id, VariantHolder<String> msgHdl);

    /**
     * 完成检校采购订单。
     *
     * @param msgHdl 执行消息
     * @return 完成成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean stopAdmeasure(Object id, VariantHolder<String> msgHdl);

    /**
     * 检校采购订单。根据指定规则，检校采购订单中的数量、金额与送货单、请款单等单据中的数量、金额的不同，并生成相应的检校表单。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 检校成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean admeasure(Object id, Object condition, VariantHolder<String>
            msgHdl);

    /**
     * 清除采购订单检校结果。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 清除成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean reverseAdmeasure(Object id, Object condition, VariantHolder<String> msgHdl);

    /**
     * 入账。根据采购合同的相关参数，将送货文档、请款文档相应入账，并冲销检校追补满足入账条件的赠品。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 堤供条件符合要求时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean postAdmeasure(Object id, Object condition, boolean journal,
                          VariantHolder<String> msgHdl);

    /**
     * 赠品续单。按照指定的规则续单部分转入下期。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 续单成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean renew(Object id, Object condition, VariantHolder<String> msgHdl);

    /**
     * 赠品反向续单。将原赠品单的续单部分重新转入本期，新赠品单可以作废；续单之后，部分续单或全部续单的赠品单不能再生成供应商核销表。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 反向续单成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean reverseRenew(Object id, Object condition, VariantHolder<String>
            msgHdl);

    /**
     * 赠品供应商退款后转采购。直接将赠品单转成采购，由供应商退款；通常指本期未退款则下期转采购，或本期已退款，入账时未冲销，对应退款金额转采购。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 退款后转采购成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean forward(Object id, Object condition, VariantHolder<String> msgHdl);

    /**
     * 赠品反向转采购。直接将赠品单所冲销的采购或退货单恢复。
     *
     * @param condition 查询条件（无）
     * @param msgHdl    执行消息
     * @return 反向转采购成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean reverseForward(Object id, Object condition, VariantHolder<String>
            msgHdl);

    /**
     * 按照附件中的文档自动生成赠品明细、退货明细。
     *
     * @param attachment 附件
     * @param msgHdl     执行消息
     * @return 关联附件成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean attach(Object id, Object attachment, VariantHolder<String> msgHdl);

    /**
     * 删除由赠品或供应商退货通知单自动生成的赠品明细、退货明细。
     *
     * @param msgHdl 执行消息
     * @return 清除关联成功时为真，否则为假
     */
    @TxMode(TxMode.COMMIT)
    boolean detach(Object id, VariantHolder<String> msgHdl);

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
     * 赠品通知单供应商校验生效
     */
    @TxMode(TxMode.COMMIT)
    boolean venderAdmeasured(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商检校取消
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReverseAdmeasured(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商送货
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
     * 赠品通知单供应商终止
     */
    @TxMode(TxMode.COMMIT)
    boolean venderClosed(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商重启
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReused(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商续单
     */
    @TxMode(TxMode.COMMIT)
    boolean venderRenewed(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商反向续单
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReverseRenewed(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商转采购
     */
    @TxMode(TxMode.COMMIT)
    boolean venderForwarded(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商反向转采购
     */
    @TxMode(TxMode.COMMIT)
    boolean venderReverseForwarded(Object id, VariantHolder<String> msgHdl);

    /*
     * 赠品通知单供应商作废
     */
    @TxMode(TxMode.COMMIT)
    boolean venderAbolished(Object id, VariantHolder<String> msgHdl);

    /**
     * 采购换货
     */
    @TxMode(TxMode.COMMIT)
    boolean returnDeliver(Object id, Object condition, VariantHolder<String>
            msgHdl);

    /*
     * 采购换货反向发运
     */
    @TxMode(TxMode.COMMIT)
    boolean reverseReturnDeliver(Object id, Object condition, VariantHolder<String>
            msgHdl);
}
