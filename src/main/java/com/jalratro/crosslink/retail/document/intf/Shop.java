/*
 * Remote shop contract that adds three list queries to EntityWaiter, each filling a records holder
 * and a message holder.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface Shop extends EntityWaiter {
    /**
     * The parent id is a String here, while listCounter keys by a BigDecimal warehouse id.
     */
    @TxMode (0)
    boolean  listSubordinate(String parentShopId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  listCounter(BigDecimal warehId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  listByEmployee(Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

}
