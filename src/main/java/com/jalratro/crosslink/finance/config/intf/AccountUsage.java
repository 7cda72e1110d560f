/*
 * Remote contract for account usage keyed by a BigDecimal unit id. get and list read in READ mode,
 * and flush commits records for that unit. Results and a reason come back through VariantHolder
 * outputs beside the boolean result.
 */
package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 *
 * AccountUsage interface
 *
 */
public interface AccountUsage {

	@TxMode(TxMode.READ)
	public boolean get(BigDecimal unitId, Object globalFiscalPeriodId, VariantHolder<Object> recordSet, VariantHolder<String> reason)
		throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean list(BigDecimal unitId, VariantHolder<Object> recordSet, VariantHolder<String> reason) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flush(BigDecimal unitId, Object records, VariantHolder<String> reason) throws RemoteException;

}
