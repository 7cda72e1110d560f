/*
 * Declares seven state-changing operations on an EntityWaiter, from confirm through abolish. Each
 * takes the same three arguments, returns a boolean, may throw RemoteException and carries
 * TxMode.COMMIT.
 */
package com.jalratro.crosslink.generalaffairs.article.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ArticleLendingOrder extends EntityWaiter {
	/**
	 * All seven methods share this signature. The expression and params arguments are
	 * VariantHolder objects of Object and String rather than plain values, so one pair of holders
	 * can be passed to whichever operation the caller picks.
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
}
