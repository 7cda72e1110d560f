/*
 * Declares two read-mode remote calls: get reads by lastUpdateTime and vas, list reads by pageSize
 * and vas, and each fills var, reports text through msg and returns a boolean.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface Location {
    @TxMode(TxMode.READ)
    boolean get(BigDecimal lastUpdateTime,Object vas,VariantHolder<Object> var,VariantHolder<String> msg) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean list(BigDecimal pageSize, Object vas, VariantHolder<Object> var, VariantHolder<String> msg
    ) throws RemoteException;
}
