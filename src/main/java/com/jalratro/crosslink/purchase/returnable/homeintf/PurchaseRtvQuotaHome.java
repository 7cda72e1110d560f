/*
 * Home-side interface for the quota that works from single ids and a BigDecimal total. It adds
 * accumulate by id, consume by pscApplyMainId, and freeze or defreeze per owner, vTyp, venId and
 * psaCt. All four are tagged TxMode.COMMIT and return a boolean with a message holder.
 */
package com.jalratro.crosslink.purchase.returnable.homeintf;

import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtvQuota;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface PurchaseRtvQuotaHome extends PurchaseRtvQuota{
    /**
     * 累计额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean accumulate(BigDecimal ownerId, BigDecimal id, VariantHolder<String> message);
    
    /**
     * 扣减额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean consume(BigDecimal ownerId, BigDecimal pscApplyMainId, VariantHolder<String> message);

    /**
     * 冻结额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean freeze(BigDecimal ownerId, String vTyp, BigDecimal venId, String psaCt, BigDecimal total, VariantHolder<String> message);
    
    /**
     * 解冻额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean defreeze(BigDecimal ownerId, String vTyp, BigDecimal venId, String psaCt, VariantHolder<String> message);
}
