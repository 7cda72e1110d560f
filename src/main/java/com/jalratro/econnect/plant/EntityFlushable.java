/*
 * Declares the batch save of an entity; the COMMIT mode makes the whole batch one transaction, so
 * an exception or setRollback undoes every change together.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * An entity whose rows are saved as one batch of client changes (a DeltaRecordSet of adds,
 * modifications and deletes).
 */
public interface EntityFlushable {
    @TxMode(TxMode.COMMIT)
    boolean flush(Object changes, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
}
