/*
 * Adds a transaction-number check to the deposit offline-transaction remote contract.
 */
package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.DepositOfflineTransaction;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <code>DepositOfflineTransactionHome</code>的远程主接口。
 *
 */
public interface DepositOfflineTransactionHome extends DepositOfflineTransaction {
	/**
	 * Unlike the inherited reverse, it declares no RemoteException, so callers read its outcome
	 * from the boolean and the errorMsg holder.
	 */
	@TxMode(TxMode.COMMIT)
	boolean check(String transNo, VariantHolder<String> errorMsg);
}
