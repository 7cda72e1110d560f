/*
 * Contract of two calls keyed by document type, unit id and number: listByDoc, marked READ,
 * returns data through result, and flush, marked COMMIT, takes input. Both report the outcome as a
 * boolean, with text in messageHolder.
 */
package com.jalratro.crosslink.assistant.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface DocFollower {
	
	@TxMode(TxMode.READ)
	public boolean listByDoc(String docType, BigDecimal docUnitId, String docNum, Object param,
			VariantHolder<Object> result, VariantHolder<String> messageHolder)
			throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	public boolean flush(String docType, BigDecimal docUnitId, String docNum, Object input,
			VariantHolder<Object> result, VariantHolder<String> messageHolder)
			throws RemoteException;
}
