/*
 * Synchronizes products on the server. For each shop id in the semicolon-separated SHOP_ID_LIST
 * parameter, it asks the gateway for exSysId to download products. The first failure stops the
 * loop, writes its message into pmsgHolder, flags the transaction for rollback and makes execute
 * return false.
 */
package com.jalratro.crosslink.retail.external.waiter;

import com.jalratro.crosslink.retail.external.homeintf.ExternalProductSynchronizeHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.ExSysGateway;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class ExternalProductSynchronizeWaiter implements ExternalProductSynchronizeHome {

	@Override
	public boolean execute(String exSysId, HashMap<String, Object> params, VariantHolder<String> pmsgHolder) {

		boolean rc = false;

		try {
			// Check if the product is enabled:
			AttributeJudger.checkEnabled("RETAIL.EXTERNAL");

			// If SHOP_ID_LIST is missing or empty, the call returns true having done nothing.
			rc = true;

			String shopIdList = (String) params.get("SHOP_ID_LIST");

			if ((shopIdList != null) && (shopIdList.length() > 0)) {
				// Blank entries such as the middle of "3; ;7" are skipped. A non-numeric id throws
				// and fails the call.
				for (String shopIdString : shopIdList.split(";")) {
					shopIdString = shopIdString.trim();
					if (shopIdString.length() != 0) {
						ExSysGateway gateway = ExSysGatewayFactory.getDevice(exSysId);
						VariantHolder<HashMap<String, Object>> dhHolder = new VariantHolder<HashMap<String, Object>>();
						dhHolder.value = new HashMap<String, Object>();
						HashMap<String, Object> fkHolder = new HashMap<String, Object>();
						fkHolder.put("SHOP_ID", new BigDecimal(shopIdString));

						if (!gateway.downloadProduct(fkHolder, dhHolder, pmsgHolder)) {
							throw new Exception(pmsgHolder.value);
						}
					}
				}
			}
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, pmsgHolder);

			// Shops already processed in this call do not stop the rollback flag being set.
			TxUnit.setRollback();

			rc = false;
		}

		return rc;
	}
}
