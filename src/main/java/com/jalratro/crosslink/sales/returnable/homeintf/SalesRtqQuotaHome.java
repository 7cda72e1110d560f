package com.jalratro.crosslink.sales.returnable.homeintf;

import com.jalratro.crosslink.sales.returnable.intf.SalesRtqQuota;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Server-only operations on returnable quota by seller product category. Each reports failure
 * through errorMessage and runs under transaction mode 1.
 */
public interface SalesRtqQuotaHome extends SalesRtqQuota {

    /**
     * 
     * @param prodCatId 在卖方品目分类的ID
     * @param psaRecord PSA的记录
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean accumulate(BigDecimal prodCatId, RecordSet psaRecord, VariantHolder<String> errorMessage);

    /**
     * 
     * @param prodCatId 在卖方品目分类的ID
     * @param psaRecord PSA的记录
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean consume(BigDecimal prodCatId,  RecordSet psaRecord, VariantHolder<String> errorMessage);

    /**
     * 
     * @param prodCatId 在卖方品目分类的ID
     * @param psaRecord PSA的记录
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean freeze(BigDecimal prodCatId, String orderId, BigDecimal freezeAmount, String psaCurr,
            RecordSet psaRecord, VariantHolder<String> errorMessage);

    /**
     * 
     * @param prodCatId 在卖方品目分类的ID
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean defreeze(BigDecimal prodCatId, String orderId, BigDecimal freezeAmount, String psaCurr,
            VariantHolder<String> errorMessage);

}
