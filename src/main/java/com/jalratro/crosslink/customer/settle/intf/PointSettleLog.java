/*
 * Read-only remote contract for querying point settle log entries.
 */
package com.jalratro.crosslink.customer.settle.intf;

import com.jalratro.econnect.plant.TxMode;

/**
 * <code>PointSettleLog</code>的远程接口。
 *
 */
public interface PointSettleLog {
	/**
	 * Looks up entries by query name and filter, delivering output in result and failure text in
	 * errorMsg.
	 */
	@TxMode(TxMode.READ)
	public boolean list(
			String queryName,
			Object filter,
			com.jalratro.econnect.dataformat.VariantHolder<Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<java.lang.String> errorMsg)
			throws com.jalratro.econnect.session.RemoteException;
}
