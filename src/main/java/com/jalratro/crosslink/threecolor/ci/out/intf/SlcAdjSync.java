/*
 * Declares five adjustment sync operations, each returning a boolean and taking an errMsg holder.
 * Execute, abolish and generate carry TxMode.THROW, synchronize carries TxMode.COMMIT and syncList
 * carries TxMode.READ.
 */
package com.jalratro.crosslink.threecolor.ci.out.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SlcAdjSync  {

	@TxMode(TxMode.THROW)
	boolean execute(Object data, VariantHolder<String> errMsg)
			throws RemoteException;
	
	@TxMode(TxMode.THROW)
	boolean abolish(Object doc, Object data, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Synchronize alone is marked COMMIT here, and it takes data as a VariantHolder instead of a
	 * plain Object.
	 */
	@TxMode(TxMode.COMMIT)
	boolean synchronize(Object doc, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(TxMode.THROW)
	boolean generate(Object doc, Object data, VariantHolder<Object> dataSet, VariantHolder<String> errMsg) throws RemoteException;
	
	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
	
}
