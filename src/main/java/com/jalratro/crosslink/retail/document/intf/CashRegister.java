/*
 * Remote cash register contract made of the inherited read and flush operations plus listAll and
 * flushAll. Both methods return a boolean and fill records and message holders.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CashRegister extends EntityReadable, EntityFlushable {
    @TxMode (0)
    boolean  listAll(Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (1)
    boolean  flushAll(Object data, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;
}
