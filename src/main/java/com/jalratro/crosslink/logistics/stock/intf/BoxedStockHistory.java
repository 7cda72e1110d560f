/*
 * Declares the boxed stock history queries; each is a TxMode.READ call that may throw
 * RemoteException and reports through rst and message.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

/**
 * Same signatures as AssortedStockHistory.
 */
public interface BoxedStockHistory {
	/**
	 * summary is an untyped Object, so the compiler does not check what callers pass for it.
	 */
	@TxMode(TxMode.READ)
	boolean list(String xStockID, Date cxPeriod, int itemCode, Object summary,
			VariantHolder<Object> rst, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(String xStockID, Date cxPeriod, int itemCode,
			Object summary, VariantHolder<Object> rst,
			VariantHolder<String> message) throws RemoteException;
}
