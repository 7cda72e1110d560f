/*
 * Runs a deposit settlement remotely. It reads the task's unit_hier_id and days_delayed
 * properties, packs them into a map, and calls settle on a DepositSettleJob stub created from the
 * task session. Any failure, including a false result, ends as a single log entry on the owner.
 */
package com.jalratro.crosslink.customer.settle.task;

import com.jalratro.crosslink.customer.settle.intf.DepositSettleJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class DepositSettleJobTask extends Task {
	public void run() {
		try {
			// Creates remote method proxy
			DepositSettleJob job = new RMIProxy(getSession())
					.newStub(DepositSettleJob.class);

			boolean result;

			// Determines parameter variables
			HashMap parameterMap = new HashMap();
			String unitHierId = getParameters().getProperty("unit_hier_id");
			String daysDelayedProperty = getParameters().getProperty(
					"days_delayed");
			// An absent or empty unit_hier_id makes the run global; otherwise only that hierarchy
			// id is sent.
			if (unitHierId != null && unitHierId.length() > 0) {
				parameterMap.put("GLOBAL", false);
				parameterMap.put("UNIT_HIER_ID", unitHierId);
			} else {
				parameterMap.put("GLOBAL", true);
			}
			// A non-numeric value such as "7d" throws NumberFormatException here, which the catch
			// below logs.
			if (daysDelayedProperty != null && daysDelayedProperty.length() > 0) {
				parameterMap.put("DAYS_DELAYED", new Integer(
						daysDelayedProperty));
			}

			// Invokes remote method "settle"
			VariantHolder[] outs = { new VariantHolder() };
			result = job.settle(parameterMap, outs[0]);

			if (!result) {
				throw new Exception((String) outs[0].value);
			}
		} catch (Throwable e) {
			getOwner().log(e.getMessage(), false);
		}
	}
}
