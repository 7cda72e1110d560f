/*
 * Runs the interest accumulation job as a server task: it turns the task's unit_id and
 * days_delayed settings into a parameter map, calls the job through a remote stub, and logs any
 * failure instead of throwing it.
 */
package com.jalratro.crosslink.finance.interest.task;

import com.jalratro.crosslink.finance.interest.intf.InterestAccumulateJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class InterestAccumulateTask extends Task {
    @Override
    public void run() {
        try {
            InterestAccumulateJob job = new RMIProxy(getSession()).
                    newStub(InterestAccumulateJob.class);

            HashMap params = new HashMap();

            String unitId = getParameters().getProperty("unit_id");
            String daysDelayed = getParameters().getProperty("days_delayed");

            // An empty unit_id counts as absent, so the job then covers all units.
            if (unitId != null && unitId.length() > 0) {
                params.put("GLOBAL", false);
                params.put("UNIT_ID", unitId);
            } else {
                params.put("GLOBAL", true);
            }

            if (daysDelayed != null && daysDelayed.length() > 0) {
                // A non-numeric value throws here and ends up logged by the catch below.
                params.put("DAYS_DELAYED", new Integer(daysDelayed));
            }

            VariantHolder message = new VariantHolder();

            if (!job.execute(params, message)) {
                throw new Exception((String) message.value);
            }
        } catch (Throwable ex) {
            getOwner().log(ex.getMessage(), false);
        }
    }
}
