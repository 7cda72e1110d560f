/*
 * Remote read contract listing sales price history by filter and options, with rows in result and
 * failure text in message.
 */
package com.jalratro.crosslink.pricing.sales.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesPriceHistory {

    @TxMode(TxMode.READ)
    public boolean list(Object filter, Object options, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

}
