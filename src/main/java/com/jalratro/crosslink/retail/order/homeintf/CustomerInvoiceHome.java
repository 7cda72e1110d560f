package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerInvoice;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <code>CustomerInvoice</code>'s home interface.
 *
 */

public interface CustomerInvoiceHome extends CustomerInvoice {

    /**
     * 派单
     *
     * @param ciKey
     *            单据主键
     * @param pushTime
     *            派单时间
     * @param errMsg
     *            错误信息
     * @return 操作是否成功
     */
    @TxMode(TxMode.COMMIT)
    public boolean dispatch(Object ciKey, Object pushTime,
            VariantHolder<String> errMsg);

    /**
     * 撤回派单
     *
     * @param ciKey
     *            单据主键
     * @param reversePushTime
     *            撤回时间
     * @param errMsg
     *            错误信息
     * @return 操作是否成功
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseDispatch(Object ciKey, Object reversePushTime,
            VariantHolder<String> errMsg);

}
