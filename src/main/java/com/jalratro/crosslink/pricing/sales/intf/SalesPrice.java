/*
 * Remote read contract for sales prices: one price looked up by vender, vendee, type, scope and
 * product class, and a filtered listing. Each method reports success as a boolean and hands data
 * back through holders, one for the result and one for message text, and both are marked for read
 * transactions.
 */
package com.jalratro.crosslink.pricing.sales.intf;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SalesPrice {

    @TxMode(TxMode.READ)
    public boolean get(BigDecimal venderId, BigDecimal vendeeId, String xpType, String prcScp,
                       BigDecimal prodClsId, VariantHolder<PriceValue> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean list(Object filter, Object options, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

}
