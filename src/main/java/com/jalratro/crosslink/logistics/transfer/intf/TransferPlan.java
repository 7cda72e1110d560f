/*
 * Declares the remote transfer plan operations, along with the waiter and listing contracts it
 * inherits. Each operation returns a boolean and hands its outputs back through VariantHolder
 * arguments, and each carries a transaction mode annotation.
 */
package com.jalratro.crosslink.logistics.transfer.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface TransferPlan extends EntityWaiter, EntityListable {
    /**
     * Marked with the COMMIT transaction mode, while the two operations below are marked READ.
     */
    @TxMode(TxMode.COMMIT)
    public boolean generate(Object unitId, Object prodId,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean listAssisInfo(Object unitId, Object tfnId,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean refreshWarehouseInfo(Object entityFilter, VariantHolder<Object> stbIdHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;
}
