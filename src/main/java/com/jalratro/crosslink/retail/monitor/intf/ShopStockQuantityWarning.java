/*
 * Remote contract for shop stock quantity warnings, with both methods marked TxMode.READ. list
 * gathers entries for a company and shop, and examine checks a given quantity for one item. Their
 * data and any message come back through the VariantHolder arguments.
 */
package com.jalratro.crosslink.retail.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ShopStockQuantityWarning {
	
	@TxMode(TxMode.READ)
	public boolean list(
			String companyID,
			String shopID,
			Object parameters,
			VariantHolder<Object> list,
			VariantHolder<String> msg) throws RemoteException;
	
	@TxMode(TxMode.READ)
	public boolean examine(
			BigDecimal quantity, 
			String companyID, 
			String shopID, 
			String itemID, 
			VariantHolder<Object> result, 
			VariantHolder<String> msg) throws RemoteException;
}
