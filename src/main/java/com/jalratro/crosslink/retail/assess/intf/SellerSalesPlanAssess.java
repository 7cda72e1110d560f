/*
 * Declares one read-mode report for seller sales plans, taking a shop id, an entry date as a
 * string, and criteria.
 */
package com.jalratro.crosslink.retail.assess.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SellerSalesPlanAssess {

	@TxMode(TxMode.READ)
	public boolean report(BigDecimal aShopId, String aEntryDate, Object aCriteria, VariantHolder<Object> aResult,
			VariantHolder<String> aError) throws RemoteException;

}
