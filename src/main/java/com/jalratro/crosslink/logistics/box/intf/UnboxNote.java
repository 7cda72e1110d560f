/*
 * Declares the operations on an unbox note entity; each reports success through its boolean and
 * hands its outputs back through VariantHolder arguments.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Unbox note contract; it mirrors BoxNote, with unpack in place of pack.
 */
public interface UnboxNote extends EntityWaiter {
    /**
     * Confirms the note for a business id; bootParam and message carry the results back.
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object businessId, VariantHolder<Object> bootParam,
                          VariantHolder<String> message)
            throws RemoteException;

    /**
     * Redo hands a data version back through dataVer.
     */
    @TxMode(TxMode.COMMIT)
    boolean redo(Object businessId, VariantHolder<Object> dataVer,
                   VariantHolder<String> message)
            throws RemoteException;

    /**
     * Hands back the primary key and the box number of the unpacked box.
     */
    @TxMode(TxMode.COMMIT)
    boolean unpack(Object boxLoad, VariantHolder<Object> boxPkid,
                   VariantHolder<String> boxNo)
            throws RemoteException;

    /**
     * Abolish takes the same arguments as redo and returns the data version the same way.
     */
    @TxMode(TxMode.COMMIT)
    boolean abolish(Object businessId, VariantHolder<Object> dataVer,
                    VariantHolder<String> message)
            throws RemoteException;

    /**
     * Lists boxes by related document type, id and relDecode.
     */
    @TxMode(TxMode.COMMIT)
    boolean listByRelDoc(String relDocType, BigDecimal relDocId,
                  String relDecode,
                  VariantHolder<Object> boxNos,
                  VariantHolder<String> boxStatuses)
            throws RemoteException;
}
