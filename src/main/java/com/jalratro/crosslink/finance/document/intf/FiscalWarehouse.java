/*
 * Listable and flushable contract for fiscal warehouses, shaped like FiscalMember but with
 * candidates split into internal and partner lists. The two candidate listings are TxMode.READ,
 * and recruit and dismiss are TxMode.COMMIT.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>
 * Title: FiscalWarehouse
 * </p>
 */
public interface FiscalWarehouse extends EntityListable, EntityFlushable {

	/**
	 * Takes no filter; the internal candidate listing comes back in result.
	 */
	@TxMode(TxMode.READ)
	boolean listInternalCandidates(VariantHolder<Object> result,
		VariantHolder<String> message) throws RemoteException;

	/**
	 * Same shape as listInternalCandidates, returning the partner candidate listing.
	 */
	@TxMode(TxMode.READ)
	boolean listPartnerCandidates(VariantHolder<Object> result,
		VariantHolder<String> message) throws RemoteException;

	/**
	 * Takes a vender id, while dismiss takes a fiscal warehouse id.
	 */
	@TxMode(TxMode.COMMIT)
	boolean recruit(BigDecimal vender, VariantHolder<String> message)
		throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean dismiss(BigDecimal fiscalWarehouseId, VariantHolder<String> message)
		throws RemoteException;
}
