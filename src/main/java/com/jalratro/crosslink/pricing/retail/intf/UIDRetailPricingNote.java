/*
 * Declares, for UID notes, the same eight COMMIT operations as RetailPricingNote, each taking a
 * note key and returning a result holder and an errToken message, with entity basics from
 * EntityWaiter.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * UID counterpart of RetailPricingNote with the same workflow operations.
 */
public interface UIDRetailPricingNote extends EntityWaiter {

    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    /**
     * Check sits between confirm and execute, in the workflow order that RetailPricingNote
     * documents for its clone path.
     */
    @TxMode(TxMode.COMMIT)
    boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    /**
     * Unlike UIDRetailPriceJob.execute, which takes only a key and errToken, this workflow step
     * also hands back a result holder.
     */
    @TxMode(TxMode.COMMIT)
    boolean execute(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

}
