/*
 * Adds a change call to the FiscalWarehouse contract.
 */
package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.FiscalWarehouse;

/**
 * <p>
 * Title: FiscalWarehouse
 * </p>
 */
public interface FiscalWarehouseHome extends FiscalWarehouse {
	
	/**
	 * Returns nothing and declares a bare Exception instead of taking a message holder; the new id
	 * travels with a String-keyed map.
	 */
	@com.jalratro.econnect.plant.TxMode(1)
	void change(java.math.BigDecimal newWhId, java.util.HashMap<String, Object> whs) throws Exception;

}
