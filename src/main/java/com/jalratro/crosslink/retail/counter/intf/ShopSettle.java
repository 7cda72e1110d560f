/*
 * Declares settlement of a shop up to an end date, marked COMMIT, alongside three READ-marked
 * operations keyed by a begin date. Every method reports a boolean and a message holder.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopSettle {
    @TxMode(TxMode.COMMIT)
    public boolean settle(java.math.BigDecimal shopId, java.util.Date endDate, VariantHolder<String> retMessage) throws RemoteException;

    /**
     * carryForward and carryBackward share their shop and begin-date parameters with
     * ShopSettleHome's doCarry methods. They report through the boolean and holder instead of
     * throwing.
     */
    @TxMode(TxMode.READ)
    public boolean carryForward(java.math.BigDecimal shopId, java.util.Date beginDate, VariantHolder<String> retMessage) throws RemoteException;
    @TxMode(TxMode.READ)
    public boolean carryBackward(java.math.BigDecimal shopId, java.util.Date beginDate, VariantHolder<String> retMessage) throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean adjust(java.math.BigDecimal shopId, java.util.Date beginDate, VariantHolder<String> retMessage) throws RemoteException;
}
