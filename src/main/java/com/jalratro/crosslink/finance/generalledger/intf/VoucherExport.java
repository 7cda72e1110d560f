/*
 * Lists the available exporters in read mode, then exports or unexports by key in commit mode.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface VoucherExport {
	/**
	 * The exporter list comes back as an Object in data, with any message in retMsg.
	 */
	@TxMode(value = TxMode.READ)
	boolean listExporter(VariantHolder<Object> data, VariantHolder<String> retMsg) throws RemoteException;

	/**
	 * The key is a BigDecimal here but a plain Object in unexport; dummy2 and dummy3 are extra
	 * output holders besides retMsg.
	 */
	@TxMode(value = TxMode.COMMIT)
	boolean export(BigDecimal key, String exporter, Object dummy, VariantHolder<String> dummy2,
			VariantHolder<Object> dummy3, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean unexport(Object key, VariantHolder<String> retMsg) throws RemoteException;
}
