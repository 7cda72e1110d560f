/*
 * Remote stock synchronization contract. A false return from execute means failure, with the
 * reason in pmsgHolder. The call is annotated TxMode.COMMIT.
 */
package com.jalratro.crosslink.retail.external.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface ExternalStockSynchronize {

	@TxMode(TxMode.COMMIT)
	public boolean execute(String exSysId, HashMap<String, Object> params, VariantHolder<String> pmsgHolder) throws RemoteException;
}
