package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerFetchCode;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <code>CustomerFetchCode</code>'s home interface.
 *
 */

public interface CustomerFetchCodeHome extends CustomerFetchCode {

    /**
     * 生成取货码
     *
     * @param cdoKey
     *            商品配送单主键
     * @param fetchCode
     *            生成的取货码
     * @param errMsg
     *            错误信息
     * @return 生成结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean generate(String cdoKey, VariantHolder<Object> fetchCode,
            VariantHolder<String> errMsg);

    /**
     * 作废取货码
     *
     * @param cdoKey
     *            商品配送单主键
     * @param errMsg
     *            错误信息
     * @return 作废结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean revoke(String cdoKey, VariantHolder<String> errMsg);

}
