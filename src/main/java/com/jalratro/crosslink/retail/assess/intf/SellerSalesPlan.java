/*
 * Declares the state-changing operations on seller sales plans on top of EntityWaiter. Each takes
 * criteria and reports through result and error holders.
 */
package com.jalratro.crosslink.retail.assess.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SellerSalesPlan extends EntityWaiter {

	/**
	 * Every operation here is annotated TxMode.COMMIT, while the report in SellerSalesPlanAssess
	 * is TxMode.READ. All of them share one signature: criteria in, boolean out, with data in
	 * aResult and a message in aError.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean assess(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean unassess(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException;

}
