package com.jalratro.crosslink.sales.returnable.homeintf;

import com.jalratro.crosslink.sales.returnable.intf.SalesRtvQuota;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Server-only operations on returnable quota by PSC product class. Failures are reported through
 * errorMessage.
 */
public interface SalesRtvQuotaHome extends SalesRtvQuota {

    /**
     * 
     * @param prodClsId PSC的产品分类ID
     * @param psaId PSA的ID
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean accumulate(BigDecimal prodClsId, BigDecimal psaId, VariantHolder<String> errorMessage);

    /**
     * 
     * @param prodClsId PSC的产品分类ID
     * @param psaId PSA的ID
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean consume(BigDecimal prodClsId, BigDecimal psaId, VariantHolder<String> errorMessage);

    /**
     * 
     * @param prodClsId PSC的产品分类ID
     * @param psaId PSA的ID
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean freeze(BigDecimal prodClsId, String orderId, BigDecimal freezeAmount, String psaId,
            BigDecimal rmanyId,  VariantHolder<String> errorMessage);

    /**
     * 
     * @param prodClsId PSC的产品分类ID
     * @param psaId PSA的ID
     * @param errorMessage 错误信息
     * @return 成功/失败
     */
    @TxMode(TxMode.COMMIT)
    public boolean defreeze(BigDecimal prodClsId, String orderId, BigDecimal freezeAmount, String psaId,
            VariantHolder<String> errorMessage);

}
