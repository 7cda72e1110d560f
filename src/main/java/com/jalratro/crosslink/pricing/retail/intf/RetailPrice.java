/*
 * Declares retail price lookups that are all marked as read transactions. get and getEx price one
 * product for a shop, reference and quantity, filling out with a PriceValue or a general object,
 * and list fills a record set holder. Each returns a boolean with an errToken holder for error
 * text.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface RetailPrice {

    @TxMode(TxMode.READ)
    boolean get(BigDecimal shopId, BigDecimal prdtId, String refHs, BigDecimal qty, VariantHolder<PriceValue> out, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean getEx(BigDecimal shopId, BigDecimal prdtId, String refHs, BigDecimal qty, VariantHolder<Object> out, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean list(Object dummy, Object fields, VariantHolder<Object> recordSet_DBID_81, VariantHolder<String> errToken) throws RemoteException;

}
