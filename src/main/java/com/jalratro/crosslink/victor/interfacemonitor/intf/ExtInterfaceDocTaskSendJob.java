/*
 * Declares one READ-mode execute(Object, VariantHolder<String>) returning boolean, the same
 * signature as the other job contracts. ExtInterfaceDocTask.send, by contrast, is marked COMMIT.
 */
package com.jalratro.crosslink.victor.interfacemonitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ExtInterfaceDocTaskSendJob {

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
