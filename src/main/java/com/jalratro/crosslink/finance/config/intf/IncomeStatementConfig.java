/*
 * Remote contract that reads income statement settings by key value and global fiscal period in
 * READ mode and flushes records in COMMIT mode, returning a count and a reason through holders.
 */
package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 *
 * IncomeStatementConfig interface
 *
 */
public interface IncomeStatementConfig {

	@TxMode(TxMode.READ)
	public boolean list(String keyValue, Object globalFiscalPeriodId, VariantHolder<Object> recordSet, VariantHolder<String> reason)
		throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flush(String keyValue, Object records, VariantHolder<Object> count, VariantHolder<String> reason) throws RemoteException;

}
