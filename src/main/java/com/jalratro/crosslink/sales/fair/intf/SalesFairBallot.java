/*
 * Declares remote actions on a ballot row: issue and unissue, vote and unvote, plus abolish, a
 * criteria-driven generate, and a listDetail and flushDetail pair. Every method returns a boolean
 * and declares RemoteException, and the interface also extends EntityWaiter.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface SalesFairBallot extends EntityWaiter {

	/**
	 * Each row action takes the row as Object and uses the outRow and message holders for its
	 * results.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean issue(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean unissue(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * vote and unvote repeat the shape of issue and unissue.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean vote(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean unvote(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * generate takes a criteria map keyed by String and returns only a message, with no row
	 * holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(HashMap<String, Object> criteria,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * listDetail and flushDetail take the same four parameters.
	 */
	@TxMode(TxMode.READ)
	public boolean listDetail(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean flushDetail(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;
}
