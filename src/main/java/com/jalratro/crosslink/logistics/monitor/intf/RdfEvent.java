/*
 * Has the same inherited read and list capabilities and the same confirm and redo signatures as
 * DdfEvent, and differs from it only in type.
 */
package com.jalratro.crosslink.logistics.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RdfEvent extends EntityMonoReadable,
                                  EntityListable
{
    /**
     * Takes an operator in addition to the event id, which redo does not.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object      anEvtid,
                           Object      aOperator,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Reports through a boolean plus result and message holders, and may throw RemoteException.
     */
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object      anEvtid,
                        VariantHolder<Object> result,
                        VariantHolder<String> msg) throws RemoteException;

}
