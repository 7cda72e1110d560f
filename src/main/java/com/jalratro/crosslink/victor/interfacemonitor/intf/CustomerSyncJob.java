/*
 * Has the same shape as CustomerSendJob: one READ-mode execute(Object, VariantHolder<String>)
 * returning boolean. The two are separate types, so an implementation of one does not satisfy the
 * other.
 */
package com.jalratro.crosslink.victor.interfacemonitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerSyncJob {

    /**
     * @param aRequest
     *            Object
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    public boolean execute(Object aRequest,
            VariantHolder<String> messageBuffer) throws RemoteException;

}
