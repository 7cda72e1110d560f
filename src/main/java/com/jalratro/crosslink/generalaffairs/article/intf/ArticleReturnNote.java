package com.jalratro.crosslink.generalaffairs.article.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Adds completeReceive and restartReceive to the common operation set, matching the receiving-only
 * home interface.
 */
public interface ArticleReturnNote extends EntityWaiter {
	@TxMode(1)
	boolean confirm(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean redo(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean check(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean uncheck(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean suspend(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean resume(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean abolish(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	/**
	 * Receiving steps run under the same transaction mode as the other state changes.
	 */
	@TxMode(1)
	boolean completeReceive(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(1)
	boolean restartReceive(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

}
