/*
 * Remote operations on a BOM named by key. check, uncheck and calculate run in commit transaction
 * mode, while listCalculated runs in read mode and hands back results through a holder. Each
 * returns a boolean and passes a message back through aMsg.
 */
package com.jalratro.crosslink.material.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface BOM extends EntityWaiter {

    @TxMode(TxMode.COMMIT)
    boolean check(Object aBOMKey, VariantHolder<String> aMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object aBOMKey, VariantHolder<String> aMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean calculate(Object aBOMKey, VariantHolder<String> aMsg) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean listCalculated(Object aBOMKey, VariantHolder<Object> aoaProductBOMCalculated, VariantHolder<String> aMsg) throws RemoteException;
}
