/*
 * Operations on an account book that, unlike those in AccountBook, take no book id. Refresh and
 * the period lookups are marked TxMode.READ. Storing, removing, locking, claiming, the setup steps
 * and the costing-mode change are marked TxMode.COMMIT. Every method returns a boolean and fills a
 * message holder, and most also fill an Object result holder.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>
 * Title: AccountBookReadme
 * </p>
 */
public interface AccountBookReadme {
	
	/**
	 * Takes no input; the current data comes back in resultSet.
	 */
	@TxMode(TxMode.READ)
	boolean refresh(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * data is the input record, and what the store produces is returned in result.
	 */
	@TxMode(TxMode.COMMIT)
	boolean store(Object data, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * The only call here without an Object holder, so the caller gets back just the boolean and
	 * the message.
	 */
	@TxMode(TxMode.COMMIT)
	boolean remove(VariantHolder<String> message) throws RemoteException;

	/**
	 * Pairs with unlock; both return the affected record in resultSet.
	 */
	@TxMode(TxMode.COMMIT)
	boolean lock(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean unlock(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Its output holder is named account2, while its counterpart disclaim uses resultSet.
	 */
	@TxMode(TxMode.COMMIT)
	boolean claim(VariantHolder<Object> account2,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean disclaim(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * startSetup, stopSetup and finishSetup share one signature and differ only in the operation
	 * invoked.
	 */
	@TxMode(TxMode.COMMIT)
	boolean startSetup(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean stopSetup(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean finishSetup(VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Apart from store, this is the only commit call taking an input value, the costingMode
	 * string.
	 */
	@TxMode(TxMode.COMMIT)
	boolean changeCostingMode(String costingMode,
			VariantHolder<Object> resultSet, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Same lookup as AccountBook.getPreviousPeriod without the book id argument.
	 */
	@TxMode(TxMode.READ)
	boolean getPreviousPeriod(VariantHolder<BigDecimal> periodId,
			VariantHolder<BigDecimal> periodNo, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean getNextPeriod(VariantHolder<BigDecimal> periodId,
			VariantHolder<BigDecimal> periodNo, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Same lookup as AccountBook.getPeriodByDate without the book id argument.
	 */
	@TxMode(TxMode.READ)
	boolean getPeriodByDate(java.util.Date accountingDate,
			VariantHolder<BigDecimal> periodId,
			VariantHolder<BigDecimal> periodNo, VariantHolder<String> message)
			throws RemoteException;
}
