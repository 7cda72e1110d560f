/*
 * Remote order-sync service: syncList fills a caller-supplied list, and the other four calls act
 * on one document by key, each reporting through errMsg beside a boolean result.
 */
package com.jalratro.crosslink.threecolor.ci.in.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface OrdSync {

	/**
	 * Unlike GdnSync and GrnSync, execute, abolish and generate use TxMode 2 while synchronize
	 * uses TxMode 1.
	 */
	@TxMode(TxMode.THROW)
	boolean execute(Object key, VariantHolder<String> errMsg)
					throws RemoteException;

	@TxMode(TxMode.THROW)
	boolean abolish(Object srcKey, Object key,
					VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * OrdSyncTask passes a four-part Object array as srcKey and a fresh, empty holder for the
	 * resulting key.
	 */
	@TxMode(TxMode.COMMIT)
	boolean synchronize(Object srcKey,
						VariantHolder<Object> key, VariantHolder<String> errMsg)
					throws RemoteException;

	@TxMode(TxMode.THROW)
	boolean generate(Object key, Object grnNum,
					 VariantHolder<Object> outKey,
					 VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> list, VariantHolder<String> errMsg)
					throws RemoteException;

}
