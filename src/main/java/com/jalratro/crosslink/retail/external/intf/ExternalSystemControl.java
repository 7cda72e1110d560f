/*
 * Remote contract for per-shop settings of an external system, each call identified by exSysId and
 * shopId and marked COMMIT: fetch reads a keyed value, store writes one, and lock takes no key.
 */
package com.jalratro.crosslink.retail.external.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Per-shop key/value settings and locking for an external system.
 */
public interface ExternalSystemControl {

	/**
	 * The value read for ctrlKey comes back through the ctrlValue holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean fetch(String exSysId, BigDecimal shopId, String ctrlKey, VariantHolder<String> ctrlValue, VariantHolder<String> pmsgHolder) throws RemoteException;

	/**
	 * Unlike fetch, ctrlValue is a plain String here because it is only sent.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean store(String exSysId, BigDecimal shopId, String ctrlKey, String ctrlValue, VariantHolder<String> pmsgHolder) throws RemoteException;

	/**
	 * Applies to the whole shop rather than to one key.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean lock(String exSysId, BigDecimal shopId, VariantHolder<String> pmsgHolder) throws RemoteException;

}
