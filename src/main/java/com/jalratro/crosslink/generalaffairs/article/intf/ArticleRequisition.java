/*
 * Declares seven remote operations on an EntityWaiter. Each is annotated TxMode.COMMIT, returns a
 * boolean and may throw RemoteException. All of them take an untyped criterion plus two
 * VariantHolder wrappers, one holding any Object and one holding a String, so callers use one
 * calling pattern for every operation.
 */
package com.jalratro.crosslink.generalaffairs.article.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same operation set as the lending order, but the home interface pairs it only with delivery.
 */
public interface ArticleRequisition extends EntityWaiter {
	/**
	 * All operations here share TxMode(1) and the same three-argument signature.
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirm(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;

	/**
	 * Same parameter types and order as confirm; changing one signature here without the others
	 * breaks that shared pattern.
	 */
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

	/**
	 * RemoteException is declared on every call here, so each caller must catch or declare it.
	 */
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object criterionArg, VariantHolder<Object> expression,
			VariantHolder<String> params) throws RemoteException;
}
