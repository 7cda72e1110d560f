/*
 * Shop cash contract with inherited read and flush operations, plus listLower, which lists by a
 * String shopId and a condition.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopCash extends EntityReadable, EntityFlushable {
    @TxMode (0)
    boolean  listLower(String shopId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;
}
