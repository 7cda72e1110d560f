/*
 * Refresh and store pair for interest control data, with the read marked TxMode.READ and the write
 * marked TxMode.COMMIT.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>
 * Title: InterestControlReadme
 * </p>
 */
public interface InterestControlReadme {

	/**
	 * Takes no input; the current data comes back in result.
	 */
	@TxMode(TxMode.READ)
	boolean refresh(VariantHolder<Object> result,
		VariantHolder<String> message) throws RemoteException;

	/**
	 * data is the input record, and the outcome is returned in result.
	 */
	@TxMode(TxMode.COMMIT)
	boolean store(Object data, VariantHolder<Object> result,
		VariantHolder<String> message) throws RemoteException;
}
