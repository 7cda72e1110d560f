/*
 * Extends EntityWaiter with an emptiness check and a lookup by vender; neither method carries a
 * TxMode annotation.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>
 * Title: CommissionedWarehouse
 * </p>
 */
public interface CommissionedWarehouse extends EntityWaiter {

	/**
	 * The answer is the boolean return, and deep is a flag passed with the key.
	 */
	boolean isEmpty(Object key, boolean deep, VariantHolder<String> message)
			throws RemoteException;
	
	/**
	 * Mirrors CommissionWarehouse.getByVendee, but is keyed by vender.
	 */
	boolean getByVender(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
}
