/*
 * Declares the order operations a purchase application exposes; each takes an order ID plus two
 * out-holders and carries the same TxMode.COMMIT tag. PurchaseApplicationHome adds vender-keyed
 * variants that drop the data holder and the RemoteException clause.
 */
package com.jalratro.crosslink.purchase.application.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Order lifecycle operations; each returns a boolean result, may pass data back through data and a
 * message through ret.
 */
public interface PurchaseApplication extends EntityWaiter, DocBidirectional {
    /**
     * All order transitions share transaction mode 1 and may throw RemoteException across the
     * session boundary.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    /**
     * Matches confirm's signature and annotation exactly, so callers tell the two apart only by
     * method name; the same holds for every operation below.
     */
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    /**
     * The home interface's venderChecked and venderUnchecked instead take a vender ID and declare
     * no RemoteException.
     */
    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean resume(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    /**
     * Unlike the vender forms in PurchaseApplicationHome, this can pass results back through data
     * as well as through the boolean and ret.
     */
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean close(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean reuse(Object orderID, VariantHolder<Object> data, VariantHolder<String> ret)
            throws RemoteException;
}
