/*
 * Declares one COMMIT-marked settle over a shop for a begin-to-end date range with a whole amount.
 * It returns a boolean and a message holder.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopDeferredSettle {
    @TxMode(TxMode.COMMIT)
    public boolean settle(java.math.BigDecimal shopId, java.util.Date beginDate, java.util.Date endDate, 
            java.math.BigDecimal wholeAmount, VariantHolder<String> retMessage) throws RemoteException;
}
