/*
 * Declares seven lifecycle operations for a material requisition: confirm, redo, check, uncheck,
 * suspend, resume and abolish. Each one is marked TxMode.COMMIT, takes an organisation key, and
 * returns a boolean. Each passes the document key in a VariantHolder, so an implementation can
 * read or replace it, fills a String error holder, and may throw RemoteException.
 */
package com.jalratro.crosslink.material.selfsupply.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface MaterialRequisition extends EntityWaiter, DocBidirectional {
	/**
	 * The COMMIT mode is set separately on each method, so a method added here gets that mode only
	 * if it carries its own annotation.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;
}
