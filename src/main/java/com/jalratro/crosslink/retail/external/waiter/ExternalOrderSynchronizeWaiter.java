/*
 * Synchronizes orders on the server. For each shop id in the semicolon-separated SHOP_ID_LIST
 * parameter, it asks the gateway for exSysId to download orders, optionally narrowed by
 * EX_CUO_NUM. The first failure ends the loop; its message goes into pmsgHolder, the transaction
 * is flagged for rollback, and execute returns false.
 */
package com.jalratro.crosslink.retail.external.waiter;

import com.jalratro.crosslink.retail.external.homeintf.ExternalOrderSynchronizeHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.ExSysGateway;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class ExternalOrderSynchronizeWaiter implements ExternalOrderSynchronizeHome {

	@Override
	public boolean execute(String exSysId, HashMap<String, Object> params, VariantHolder<String> pmsgHolder) {

		boolean rc = false;

		try {
			// Check if the product is enabled:
			AttributeJudger.checkEnabled("RETAIL.EXTERNAL");

			// If SHOP_ID_LIST is missing or empty, the call returns true having done nothing; the
			// catch resets this flag to false.
			rc = true;

			String shopIdList = (String) params.get("SHOP_ID_LIST");

			String exCuoNum = (String) params.get("EX_CUO_NUM");

			if ((shopIdList != null) && (shopIdList.length() > 0)) {
				// "3; ;7" yields shops 3 and 7 and skips the blank entry. A non-numeric entry
				// throws in the BigDecimal constructor and fails the whole call.
				for (String shopIdString : shopIdList.split(";")) {
					shopIdString = shopIdString.trim();
					if (shopIdString.length() != 0) {
						// A gateway and fresh holders are fetched for each shop.
						ExSysGateway gateway = ExSysGatewayFactory.getDevice(exSysId);
						VariantHolder<HashMap<String, Object>> dhHolder = new VariantHolder<HashMap<String, Object>>();
						dhHolder.value = new HashMap<String, Object>();
						HashMap<String, Object> fkHolder = new HashMap<String, Object>();
						fkHolder.put("SHOP_ID", new BigDecimal(shopIdString));

						// EX_CUO_NUM is passed on as received; the order frame sends it trimmed
						// and only when it is non-blank.
						if (exCuoNum != null) {
							fkHolder.put("EX_CUO_NUM", exCuoNum);
						}

						if (!gateway.downloadOrder(fkHolder, dhHolder, pmsgHolder)) {
							throw new Exception(pmsgHolder.value);
						}
					}
				}
			}
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, pmsgHolder);

			// The exception text is written to pmsgHolder first, then the transaction is flagged
			// for rollback.
			TxUnit.setRollback();

			rc = false;
		}

		return rc;
	}
}
