/*
 * Declares three sync operations, each returning a boolean with an errMsg holder. Synchronize and
 * generate carry TxMode.COMMIT, while syncList carries TxMode.READ.
 */
package com.jalratro.crosslink.threecolor.ci.out.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ProdSync {

	@TxMode(TxMode.COMMIT)
	boolean synchronize(Object doc, VariantHolder<String> errMsg)
			throws RemoteException;
	
	/**
	 * Generate is keyed by a BigDecimal id rather than by a document object.
	 */
	@TxMode(TxMode.COMMIT)
	boolean generate(BigDecimal id, Object data, VariantHolder<String> errMsg)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

}
