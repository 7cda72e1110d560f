/*
 * Declares the read-only history queries on plain stock; unlike the assorted and boxed history
 * queries, each returns a detail object and a String header rather than rst and message.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

/**
 * Both queries take summary and stockSummary as untyped Objects before the result holders.
 */
public interface StockHistory {
	@TxMode(TxMode.READ)
	boolean list(String xStockID, Date cxPeriod, int itemCode, Object summary,
			Object stockSummary, VariantHolder<Object> xStockDetail,
			VariantHolder<String> xStockHeader) throws RemoteException;

	/**
	 * Same parameter types and order as list; only the names of the stock code and period
	 * parameters differ.
	 */
	@TxMode(TxMode.READ)
	boolean listLocation(String stockCode, Date xPeriod, int itemCode,
			Object summary, Object stockSummary, VariantHolder<Object> xStockDetail,
			VariantHolder<String> xStockHeader) throws RemoteException;
}
