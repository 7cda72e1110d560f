/*
 * Contract for document comments: the editing operations of EntityMonoEditable plus listByDoc,
 * which reads one document's comments, keyed by type, unit id and number, into result.
 */
package com.jalratro.crosslink.assistant.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityMonoEditable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface DocComment extends EntityMonoEditable {
	
	@TxMode(TxMode.READ)
	public boolean listByDoc(String docType, BigDecimal docUnitId, String docNum, Object param,
			VariantHolder<Object> result, VariantHolder<String> messageHolder)
			throws RemoteException;
}
