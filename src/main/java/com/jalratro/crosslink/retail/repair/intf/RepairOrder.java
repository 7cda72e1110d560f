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

	@TxMode(1)
	boolean confirm(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(1)
	boolean redo(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
    
	@TxMode(1)
	boolean register(Object oKey, Object oParams, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	@TxMode(1)
	boolean deregister(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	@TxMode(1)
	boolean process(Object oKey, Object oParams, VariantHolder<Object> oData,
            VariantHolder<String> oMsg) throws RemoteException;
    
	/**
	 * Batch form of process: it takes several keys and has no oData holder, so only the message
	 * and the boolean result come back.
	 */
	@TxMode(1)
	boolean process(Object[] oKeys, Object oParams, VariantHolder<String> oMsg)
            throws RemoteException;
	
	@TxMode(1)
	boolean settle(Object oKey, Object oParams, VariantHolder<Object> oData, VariantHolder<String> oMsg)
        throws RemoteException;
    
	@TxMode(1)
	boolean unsettle(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	@TxMode(1)
	boolean abolish(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	@TxMode(1)
    boolean suspend(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
    
	@TxMode(1)
    boolean resume(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
            throws RemoteException;
}
