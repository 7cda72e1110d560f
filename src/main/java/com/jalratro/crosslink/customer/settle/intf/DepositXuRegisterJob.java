/*
 * Remote contract for the deposit registration job.
 */
package com.jalratro.crosslink.customer.settle.intf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <code>DepositXuRegisterJob</code>的远程接口。
 *
 */
public interface DepositXuRegisterJob {
	/**
	 * Takes an untyped job parameter, while the home interface adds a throwing variant scoped to a
	 * unit.
	 */
	@TxMode(TxMode.READ)
	boolean register(Object jobParam, com.jalratro.econnect.dataformat.VariantHolder<String> errorMsg)
			throws RemoteException;
}
