/*
 * Extends EntityWaiter with box-note operations, all COMMIT-annotated and all throwing
 * RemoteException. confirm, redo and abolish share one shape: a businessId goes in, and a data
 * holder plus a message come out. pack turns a box load into a primary key and a box number.
 * listByRelDoc finds box numbers and statuses through a related document.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface BoxNote extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object businessId, VariantHolder<Object> bootParam,
                          VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object businessId, VariantHolder<Object> dataVer,
                   VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean pack(Object boxLoad, VariantHolder<Object> boxPkid,
                      VariantHolder<String> boxNo)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object businessId, VariantHolder<Object> dataVer,
                       VariantHolder<String> message)
            throws RemoteException;

    /**
     * Box numbers come back as an Object, but statuses come back as a String.
     */
    @TxMode(TxMode.COMMIT)
    boolean listByRelDoc(String relDocType, BigDecimal relDocId,
                  String relDecode,
                  VariantHolder<Object> boxNos,
                  VariantHolder<String> boxStatuses)
            throws RemoteException;
}
