/*
 * Declares one remote read that fills a record set with retail price history rows.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote listing of retail price history records.
 */
public interface RetailPriceHistory {

    /**
     * Marked READ like RetailPrice.list, with the rows placed in the recordSet_DBID_128 holder.
     */
    @TxMode(TxMode.READ)
    boolean list(Object dummy, Object fields, VariantHolder<Object> recordSet_DBID_128, VariantHolder<String> errToken) throws RemoteException;

}
