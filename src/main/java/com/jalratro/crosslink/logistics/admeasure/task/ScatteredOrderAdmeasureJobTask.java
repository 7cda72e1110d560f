/*
 * Runs the scattered-order automatic admeasure job from a server task. It copies the task's string
 * properties into a map under the upper-case keys that ScatteredOrderAdmeasureJob.execute reads,
 * then calls execute through an RMI stub bound to the task's session. A false result or anything
 * thrown by the call goes to the owner's log instead of escaping run.
 */
package com.jalratro.crosslink.logistics.admeasure.task;

import com.jalratro.crosslink.logistics.admeasure.intf.ScatteredOrderAdmeasureJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.workbench.types.BoolStr;

import java.util.HashMap;
import java.util.Map;

public class ScatteredOrderAdmeasureJobTask extends Task {

	@Override
	public void run() {
		Map params = new HashMap(); 
		params.put("SUB_TASK_ID", getParameters().getProperty("sub_task_id"));
		params.put("RCC_ID", getParameters().getProperty("rcc_id"));
		params.put("USER", getParameters().getProperty("user"));
		params.put("FILTER", getParameters().getProperty("filter"));
		String maxRows = getParameters().getProperty("max_rows");
		// "25" becomes Integer 25, while a missing or empty property becomes null, which execute's
		// contract treats as no row limit.
		params.put("MAX_ROWS",
				(maxRows == null ||maxRows.length() ==0) ? null : Integer
						.parseInt(maxRows));
		params.put("WAREH_SCP", getParameters().getProperty("warehouse_scope"));
		params.put("MEET_BY_SGL_WAREH", BoolStr.getBoolean(getParameters()
				.getProperty("meet_by_single_warehouse")));
		params.put("MEET_ALL",
				BoolStr.getBoolean(getParameters().getProperty("meet_all")));
		params.put("FST_FTR", getParameters().getProperty("first_factor"));
		ScatteredOrderAdmeasureJob orderAdmeasureTask = new RMIProxy(
				getSession())
				.newStub(ScatteredOrderAdmeasureJob.class); 
		VariantHolder message = new VariantHolder();
		try {
			// A false result is turned into an exception carrying the holder's text, so it takes
			// the same logging path as a remote failure.
			if (!orderAdmeasureTask.execute(params,message))
				throw new Exception((String) message.value);
		} catch (Throwable t) {
			// Failures are only logged, not rethrown, so the task's caller is not told that the
			// job failed.
			getOwner().log(t.getMessage(),false);
		}
	}
}
