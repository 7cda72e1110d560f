/*
 * Declares nine remote operations on an EntityWaiter: the seven shared with the requisition
 * interface plus two receive steps. Each is annotated TxMode.COMMIT, returns a boolean and may
 * throw RemoteException. Each takes an Object criterion, an Object VariantHolder and a String
 * VariantHolder.
 */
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
	/**
	 * The params holder is typed to String while expression accepts any Object, so only strings
	 * can be placed in params.
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirm(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean redo(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean check(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean suspend(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean resume(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean abolish(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	/**
	 * Receiving steps run under the same transaction mode as the other state changes.
	 */
	@TxMode(TxMode.COMMIT)
	boolean completeReceive(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	/**
	 * restartReceive has exactly the same signature as completeReceive, so a caller can switch
	 * between the two without changing its arguments.
	 */
	@TxMode(TxMode.COMMIT)
	boolean restartReceive(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

}
