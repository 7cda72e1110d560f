/*
 * Triggers deposit XU registration remotely. The task's unit_hier_id decides whether the map sent
 * to DepositXuRegisterJob.register is global or limited to one hierarchy. A false result becomes
 * an exception carrying the remote message, so every failure reaches the single log call in the
 * catch.
 */
package com.jalratro.crosslink.customer.settle.task;

import com.jalratro.crosslink.customer.settle.intf.DepositXuRegisterJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class DepositXuRegisterJobTask extends Task {
	public void run() {
		try {
			// Creates remote method proxy
			DepositXuRegisterJob job = new RMIProxy(
					getSession()).newStub(DepositXuRegisterJob.class);

			boolean result;

			// Determines parameter variables
			HashMap parameterMap = new HashMap();
			String unitHierId = getParameters().getProperty("unit_hier_id");

			// Null and empty unit_hier_id are treated alike, and both give GLOBAL true.
			if (unitHierId != null && unitHierId.length() > 0) {
				parameterMap.put("GLOBAL", false);
				parameterMap.put("UNIT_HIER_ID", unitHierId);
			} else {
				parameterMap.put("GLOBAL", true);
			}

			// Invokes remote method "register"
			VariantHolder[] outs = { new VariantHolder() };
			result = job.register(parameterMap, outs[0]);

			if (!result) {
				throw new Exception((String) outs[0].value);
			}
		} catch (Throwable e) {
			getOwner().log(e.getMessage(), false);
		}
	}
}
