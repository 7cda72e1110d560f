/*
 * Declares one committing purge call that takes an id condition and reports a boolean outcome plus
 * a message.
 */
package com.jalratro.crosslink.customer.deposit.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * 电子券清理
 *
 */
public interface EgcPurge {

	@TxMode(TxMode.COMMIT)
	boolean purge(
			Object idcond,
			VariantHolder<String> message) throws RemoteException;
}
