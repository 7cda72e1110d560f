/*
 * Declares nine remote operations on top of EntityWaiter, all marked TxMode.COMMIT and all with
 * the same shape: a filter object in, result and message VariantHolder out-parameters, and a
 * boolean return. Compared with RegulationIncomeApplication, it adds close and reuse but has no
 * read-mode candidate listing or candidate confirmation.
 */
package com.jalratro.crosslink.purchase.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RegulationIqNote extends
		EntityWaiter {
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean close(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reuse(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Every method declared here, this last one included, throws RemoteException, so callers must
	 * handle remote failure apart from a false return.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;		
	
}
