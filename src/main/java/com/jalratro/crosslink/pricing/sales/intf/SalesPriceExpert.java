/*
 * Remote contract that clones one vendee's price list onto other vendees in a committing
 * transaction, with success as the boolean return and failure text handed back in message.
 */
package com.jalratro.crosslink.pricing.sales.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface SalesPriceExpert {

    @TxMode(TxMode.COMMIT)
    public boolean clonePriceList(BigDecimal venderId, BigDecimal vendeeId, BigDecimal[] vendeeIds,
                                  HashMap<String, Object> options, VariantHolder<String[]> result, VariantHolder<String> message) throws RemoteException;

}
