/*
 * Remote shop seller contract. get looks up one seller by shop id and login name, and list is
 * overloaded with and without a filtering condition, each filling records and message holders.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ShopSeller {
    @TxMode (0)
    boolean  get(BigDecimal shopId, String loginName, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  list(BigDecimal shopId, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  list(BigDecimal shopId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

}
