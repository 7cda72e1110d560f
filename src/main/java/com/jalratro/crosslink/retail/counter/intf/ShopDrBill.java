/*
 * Declares the remote calls on a deploy bill: nine state changes marked TxMode.COMMIT, and one
 * listLower query marked TxMode.READ. Each call returns a boolean outcome, fills the holders the
 * caller passes in and may throw RemoteException. listLower hands its entities back through its
 * own holder.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Every state change takes itemDeployBill and reports per-item errors plus a message.
 */
public interface ShopDrBill extends EntityWaiter {
    /**
     * The boolean gives the overall outcome, while detail for single items comes back through
     * errors.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    /**
     * Shares confirm's exact signature, so a caller can switch between the two without changing
     * its arguments.
     */
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    /**
     * check, uncheck, suspend, resume, post and unpost come as opposite pairs, so each pair should
     * change together.
     */
    @TxMode(TxMode.COMMIT)
    public boolean check(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean resume(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    /**
     * Unlike the paired calls around it, abolish has no opposite call declared here.
     */
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean post(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    /**
     * Has the same signature as post, so a caller can use either one with the same arguments.
     */
    @TxMode(TxMode.COMMIT)
    public boolean unpost(Object itemDeployBill, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    
    /**
     * Declared with TxMode 0 and returns entities for the given partner and keys.
     */
    @TxMode(TxMode.READ)
    public boolean listLower(String partnerId, Object keys, VariantHolder<Object> entities,
            VariantHolder<String> message) throws RemoteException;
}
