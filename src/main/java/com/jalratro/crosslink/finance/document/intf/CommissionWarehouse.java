/*
 * Extends EntityWaiter with an emptiness check and a lookup by vendee; neither method carries a
 * TxMode annotation.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>
 * Title: CommissionWarehouse
 * </p>
 */
public interface CommissionWarehouse extends EntityWaiter {
	
	/**
	 * The answer is the boolean return, and deep is a flag passed with the key.
	 */
	boolean isEmpty(Object key, boolean deep, VariantHolder<String> message)
			throws RemoteException;
	
	/**
	 * Mirrors CommissionedWarehouse.getByVender, but is keyed by vendee.
	 */
	boolean getByVendee(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
}
