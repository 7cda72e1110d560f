/*
 * Declares a read-mode remote lookup of retail prices for a product class and a list of shops.
 * Success is the boolean result, with output in data and error text in message.
 */
package com.jalratro.crosslink.retail.assistant.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RetailPricePromptQuery {
    /**
     * @param shopNums
     *            以";"分隔的店铺编号字串
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    boolean list(String prodClsCode, String shopNums, String tpType,
            VariantHolder<Object> data, VariantHolder<String> message)
            throws RemoteException;
}
