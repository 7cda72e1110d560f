/*
 * Declares the remote operations on a repair order, each on one record key except the batch
 * process, which takes an array of keys. Only register, process and settle accept an oParams
 * object, while deregister and unsettle take just the key. Every method carries TxMode.COMMIT,
 * returns a boolean and can throw RemoteException, so callers must handle both a false result and
 * a remote failure.
 */
package com.jalratro.crosslink.retail.repair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Holds the most operations of the repair documents; register, process and settle take extra
 * parameters in oParams.
 */
public interface RepairOrder extends EntityWaiter {

	@TxMode(TxMode.COMMIT)
	boolean confirm(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean redo(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
    
	/**
	 * oParams is a plain Object, so this signature does not fix its contents; callers and the
	 * implementation must agree on them.
	 */
	@TxMode(TxMode.COMMIT)
	boolean register(Object oKey, Object oParams, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	@TxMode(TxMode.COMMIT)
	boolean deregister(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	/**
	 * The process overloads differ in arity, four arguments here and three in the batch form, so a
	 * call binds by argument count and an array passed as oKey still reaches this single-key
	 * version.
	 */
	@TxMode(TxMode.COMMIT)
	boolean process(Object oKey, Object oParams, VariantHolder<Object> oData,
            VariantHolder<String> oMsg) throws RemoteException;
    
	/**
	 * Batch form of process: it takes several keys and has no oData holder, so only the message
	 * and the boolean result come back.
	 */
	@TxMode(TxMode.COMMIT)
	boolean process(Object[] oKeys, Object oParams, VariantHolder<String> oMsg)
            throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean settle(Object oKey, Object oParams, VariantHolder<Object> oData, VariantHolder<String> oMsg)
        throws RemoteException;
    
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
}
