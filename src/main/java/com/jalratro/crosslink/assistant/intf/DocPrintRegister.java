/*
 * Contract for registering printed documents keyed by type, unit id and number, for one document
 * or several in one call, and for reading the stored count back with getPrintTimes.
 */
package com.jalratro.crosslink.assistant.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface DocPrintRegister {
	
	@TxMode(TxMode.COMMIT)
	public boolean register(String docType, BigDecimal docUnitId, String docNum,
			VariantHolder<String> messageHolder) throws RemoteException;
	
	/**
	 * Parallel arrays: element i of each array names one document.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean register(String[] docTypes, BigDecimal[] docUnitIds,
			String[] docNums, VariantHolder<String> messageHolder) throws RemoteException;
	
	@TxMode(TxMode.READ)
	public int getPrintTimes(String docType, BigDecimal docUnitId, String docNum) throws RemoteException;

}
