/*
 * Account book contract that adds read-only queries to the inherited single-read and list
 * operations. These queries list subordinate entities and find accounting periods for a given book
 * id. Each added method is marked TxMode.READ, returns a boolean, and hands results back through
 * VariantHolder out-parameters, always including a message holder.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>
 * Title: AccountBook
 * </p>
 */
public interface AccountBook extends EntityMonoReadable, EntityListable {

	/**
	 * The xEntity string selects what is listed, param is passed along with it, and the listing
	 * comes back in result.
	 */
	@TxMode(TxMode.READ)
	boolean listSubordinate(String xEntity, Object param,
		VariantHolder<Object> result, VariantHolder<String> message)
		throws RemoteException;

	/**
	 * Fills both the period id and the period number for the period before the current one.
	 */
	@TxMode(TxMode.READ)
	boolean getPreviousPeriod(BigDecimal accountBookId,
		VariantHolder<BigDecimal> periodId, VariantHolder<BigDecimal> periodNo,
		VariantHolder<String> message) throws RemoteException;

	/**
	 * Same shape as getPreviousPeriod, but for the following period.
	 */
	@TxMode(TxMode.READ)
	boolean getNextPeriod(BigDecimal accountBookId,
		VariantHolder<BigDecimal> periodId, VariantHolder<BigDecimal> periodNo,
		VariantHolder<String> message) throws RemoteException;

	/**
	 * Finds the period matching the given accounting date and fills the same id and number
	 * holders.
	 */
	@TxMode(TxMode.READ)
	boolean getPeriodByDate(BigDecimal accountBookId,
		java.util.Date accountingDate, VariantHolder<BigDecimal> periodId,
		VariantHolder<BigDecimal> periodNo, VariantHolder<String> message)
		throws RemoteException;
}
