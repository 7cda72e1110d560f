/*
 * Listable contract over synchronizing rows, plus committing calls to suspend, resume or execute
 * one row by its key; the scheduled task executes each unsuspended row and suspends a row whose
 * execution fails.
 */
package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 单位成本同步服务行接口<br>
 */
public abstract interface StockCostSynchronizing extends EntityListable {

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object pk, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object pk, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean execute(Object pk, VariantHolder<String> message)
			throws RemoteException;

}
