/*
 * Declares remote calls on keys, each returning a boolean and filling errMsg. GdnSyncTask first
 * calls syncList (TxMode READ) and reads a RecordSet back from the list holder. It then calls
 * synchronize (TxMode THROW) for each row. The execute, abolish and generate calls run under
 * TxMode COMMIT.
 */
package com.jalratro.crosslink.threecolor.ci.in.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface GdnSync {

	@TxMode(TxMode.COMMIT)
	boolean execute(Object key, VariantHolder<String> errMsg)
					throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean abolish(Object srcKey, Object key,
					VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * GdnSyncTask passes srcKey as an Object array of DOC_UNIT_ID, DOC_NUM, DOC_ACTION and
	 * DATA_ID, and on false passes that same array to SyncLog.suspendDocTask.
	 */
	@TxMode(TxMode.THROW)
	boolean synchronize(Object srcKey,
						VariantHolder<Object> key, VariantHolder<String> errMsg)
					throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean generate(Object key, Object grnNum,
					 VariantHolder<Object> outKey,
					 VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> list, VariantHolder<String> errMsg)
					throws RemoteException;

}
