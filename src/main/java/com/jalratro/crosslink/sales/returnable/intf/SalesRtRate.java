/*
 * Declares a read-mode lookup that writes a return rate into a holder for one vender, vendee, PSC
 * type and product class, with message text alongside; listing is inherited.
 */
package com.jalratro.crosslink.sales.returnable.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SalesRtRate extends EntityListable {
	@TxMode(TxMode.READ)
	public boolean get(BigDecimal venderId, BigDecimal vendeeId, String pscType, BigDecimal prodClsId, VariantHolder<BigDecimal> rtnaRate,
			VariantHolder<String> message) throws RemoteException;

}
