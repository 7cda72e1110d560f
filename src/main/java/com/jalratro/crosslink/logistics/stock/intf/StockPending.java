/*
 * Declares two TxMode.READ queries over pending stock that share one signature and differ only in
 * naming their second parameter stockCode or locCode. Both return a boolean and fill summary and
 * detail holders.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface StockPending {
	@TxMode(TxMode.READ)
	boolean list(int itemCode, Object stockCode, Object summary,
			VariantHolder<Object> pendingSummary,
			VariantHolder<String> pendingDetail) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(int itemCode, Object locCode, Object summary,
			VariantHolder<Object> pendingSummary,
			VariantHolder<String> pendingDetail) throws RemoteException;
}
