/*
 * Pairs a READ-annotated list, which filters by criteria and orders by orderBy into a data set,
 * with a COMMIT-annotated generate. generate builds from a map of source document loads under a
 * businessId and returns a data version. Both return a message.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface BoxGenerate {
    @TxMode(TxMode.READ)
    boolean list(Object criteria, Object orderBy,
                  VariantHolder<Object> dataSet, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean generate(HashMap<String, Object> srcDocsLoad, Object businessId,
                      VariantHolder<Object> dataVer,
                      VariantHolder<String> message)
            throws RemoteException;
}
