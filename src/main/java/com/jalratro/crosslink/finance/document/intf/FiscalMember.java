/*
 * Listable contract for fiscal members. It lists candidates in READ mode and recruits or dismisses
 * in COMMIT mode, each call filling a message holder.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>
 * Title: FiscalMember
 * </p>
 */
public interface FiscalMember extends EntityListable {

	/**
	 * Takes no filter argument; the candidate listing comes back in result.
	 */
	@TxMode(TxMode.READ)
	boolean listCandidates(VariantHolder<Object> result,
		VariantHolder<String> message) throws RemoteException;

	/**
	 * Takes a company id, while dismiss takes a fiscal member id, so the two calls are keyed
	 * differently.
	 */
	@TxMode(TxMode.COMMIT)
	boolean recruit(BigDecimal company, VariantHolder<String> message)
		throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean dismiss(BigDecimal fiscalMemberId, VariantHolder<String> message)
		throws RemoteException;
}
