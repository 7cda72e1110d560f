/*
 * Declares the remote operations on a customer repair application, each addressed by an opaque key
 * oKey. Every method reports through a boolean result plus two caller-supplied holders: oData
 * receives a value and oMsg receives a message text. Most operations come in opposite-named pairs
 * (confirm/redo, check/uncheck, process/unprocess, settle/unsettle, suspend/resume), while abolish
 * and listFlow stand alone.
 */
package com.jalratro.crosslink.retail.repair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerRepairApplication extends EntityWaiter {

	/**
	 * Every operation from confirm through resume is marked TxMode.COMMIT; listFlow is the only
	 * method here without a TxMode annotation.
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirm(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean redo(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean check(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
	
	/**
	 * Only process and settle take an extra oParams argument, placed between the key and the
	 * holders; their counterparts unprocess and unsettle take none.
	 */
	@TxMode(TxMode.COMMIT)
	boolean process(Object oKey, Object oParams, VariantHolder<Object> oData,
            VariantHolder<String> oMsg) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean unprocess(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean settle(Object oKey, Object oParams, VariantHolder<Object> oData,
            VariantHolder<String> oMsg) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean unsettle(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
    @TxMode(TxMode.COMMIT)
    boolean suspend(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
    @TxMode(TxMode.COMMIT)
    boolean resume(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
    /**
     * Like the others, listFlow delivers its output through oData and oMsg rather than a return
     * value, with the boolean as the only direct result.
     */
    boolean listFlow(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
    		throws RemoteException;
}
