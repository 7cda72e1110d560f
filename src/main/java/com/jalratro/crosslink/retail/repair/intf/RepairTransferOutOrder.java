/*
 * Declares the remote operations on a repair transfer-out order. All eight methods take a single
 * record key, report through the oData and oMsg holders plus a boolean result, and may throw
 * RemoteException, and none accepts an oParams argument.
 */
package com.jalratro.crosslink.retail.repair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same operations as the settle and transfer-in orders; every one is marked TxMode(1).
 */
public interface RepairTransferOutOrder extends EntityWaiter {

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
	 * execute shares the key-and-holders signature of check and uncheck, so no extra parameters
	 * reach this step either.
	 */
	@TxMode(TxMode.COMMIT)
	boolean execute(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean suspend(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg) throws RemoteException;
    
	@TxMode(TxMode.COMMIT)
	boolean resume(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg) throws RemoteException;
    
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg) throws RemoteException;
}
