/*
 * Home-side interface for the quota that works from RecordSet totals. It adds four movements to
 * PurchaseRtqQuota's calculate: accumulate from a total RecordSet, consume against a consumeMain
 * RecordSet, and freeze or defreeze per owner, vTyp, venId and psaCt. Each movement is tagged
 * TxMode.COMMIT and returns a boolean with a message holder.
 */
package com.jalratro.crosslink.purchase.returnable.homeintf;

import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtqQuota;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface PurchaseRtqQuotaHome extends PurchaseRtqQuota{
    
    /**
     * 累计商品退货额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean accumulate(BigDecimal ownerId, RecordSet total, VariantHolder<String> message);
    
    /**
     * 扣减商品退货额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean consume(BigDecimal ownerId, RecordSet consumeMain, VariantHolder<String> message);

    /**
     * 冻结退货额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean freeze(BigDecimal ownerId, String vTyp, BigDecimal venId, String psaCt, RecordSet total, VariantHolder<String> message);
    
    /**
     * 解冻退货额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean defreeze(BigDecimal ownerId, String vTyp, BigDecimal venId, String psaCt, VariantHolder<String> message);
}
