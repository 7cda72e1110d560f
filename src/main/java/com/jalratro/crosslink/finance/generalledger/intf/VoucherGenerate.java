/*
 * Lists the available generators in read mode, then generates or ungenerates by key in commit
 * mode.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface VoucherGenerate {
	/**
	 * The generator list comes back as an Object in data, with any message in retMsg.
	 */
	@TxMode(value = TxMode.READ)
	boolean listGenerator(VariantHolder<Object> data, VariantHolder<String> retMsg) throws RemoteException;

	/**
	 * Unlike export, generate has no output holder besides retMsg, and its key is a BigDecimal.
	 */
	@TxMode(value = TxMode.COMMIT)
	boolean generate(BigDecimal key, String generator, Object dummy, VariantHolder<String> retMsg)
			throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean ungenerate(Object key, VariantHolder<String> retMsg) throws RemoteException;
}
