/*
 * Declares two read-mode remote lookups of warehouse stock: one by product code and warehouse
 * number, and one by a condition map whose keys the implementation reads.
 */
package com.jalratro.crosslink.retail.assistant.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface StockPromptQuery {
    @TxMode(TxMode.READ)
    boolean list(String prodCode, String warehNum, VariantHolder<Object> data,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean list(HashMap<String, Object> condition, VariantHolder<Object> data,
            VariantHolder<String> message) throws RemoteException;
}
