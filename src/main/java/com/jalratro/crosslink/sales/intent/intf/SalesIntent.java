/*
 * Declares the remote service contract for sales intent documents on top of EntityWaiter and
 * DocBidirectional. Every operation is marked TxMode.COMMIT, takes a key, returns a boolean, may
 * throw RemoteException, and passes back an object and a text message through its two
 * VariantHolder arguments.
 */
package com.jalratro.crosslink.sales.intent.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 服务接口
 */
public interface SalesIntent extends EntityWaiter,DocBidirectional {
    
    /**
     * The same shape of key, obj holder and message holder repeats for redo, check, uncheck,
     * suspend, resume and abolish.
     */
    @TxMode(TxMode.COMMIT)
    public abstract boolean confirm (Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;
    
    @TxMode(TxMode.COMMIT)
    public abstract boolean redo(Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;
    
    @TxMode(TxMode.COMMIT)
    public abstract boolean check(Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public abstract boolean uncheck(Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;
    
    @TxMode(TxMode.COMMIT)
    public abstract boolean suspend(Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public abstract boolean resume(Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public abstract boolean abolish(Object pscKey, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;
    
    /**
     * generatePui is the only operation here with an extra argument, puiData, placed between the
     * key and the holders.
     */
    @TxMode(TxMode.COMMIT)
    public abstract boolean generatePui(Object pscKey,Object puiData, VariantHolder<Object> obj,VariantHolder<String> message) throws RemoteException;
    
}
