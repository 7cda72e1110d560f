/*
 * Pairs a READ-marked bill query for a shop with a COMMIT-marked issue that takes items. Both
 * return a boolean and pass data or messages through holder arguments.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface DepartmentStoreBill {
    @TxMode(TxMode.READ)
    public boolean bill(java.math.BigDecimal shopId,
            Object options,
            VariantHolder<Object> retData,
            VariantHolder<String> retMessage) throws RemoteException;

    
    /**
     * Unlike bill, issue has no data holder, so only errors and a message accompany its boolean.
     * It also takes both items and options for the shop.
     */
    @TxMode(TxMode.COMMIT)
    public boolean issue(java.math.BigDecimal shopId,
            Object items,
            Object options,
            VariantHolder<Object> errors,
            VariantHolder<String> message) throws RemoteException;
}
