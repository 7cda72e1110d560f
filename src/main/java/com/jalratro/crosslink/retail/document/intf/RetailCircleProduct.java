/*
 * Remote contract for the products of a retail circle and seller group at three levels: product
 * category, product class and single product. Each level has a list method that takes a condition
 * and a flush method that takes data, both keyed by rcNum and sgId and reporting through records
 * and message holders.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface RetailCircleProduct extends EntityFlushable {
    @TxMode (0)
    boolean  listProductCatogory(String rcNum, BigDecimal sgId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    /**
     * The flush methods are tagged TxMode 1, while the list methods carry 0.
     */
    @TxMode (1)
    boolean  flushProductCatogory(String rcNum, BigDecimal sgId, Object data, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  listProductClass(String rcNum, BigDecimal sgId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (1)
    boolean  flushProductClass(String rcNum, BigDecimal sgId, Object data, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  listProduct(String rcNum, BigDecimal sgId, Object condition, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (1)
    boolean  flushProduct(String rcNum, BigDecimal sgId, Object data, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;
}
