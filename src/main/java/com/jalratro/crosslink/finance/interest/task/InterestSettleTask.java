/*
 * Runs the interest settlement job as a server task: the unit_id and days_delayed settings become
 * a parameter map, the job is called through a remote stub, and failures are logged rather than
 * thrown.
 */
package com.jalratro.crosslink.finance.interest.task;

import com.jalratro.crosslink.finance.interest.intf.InterestSettleJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class InterestSettleTask extends Task {
    @Override
    public void run() {
        try {
            InterestSettleJob job = new RMIProxy(getSession()).
                    newStub(InterestSettleJob.class);

            HashMap params = new HashMap();

            String unitId = getParameters().getProperty("unit_id");
            String daysDelayed = getParameters().getProperty("days_delayed");

            // Only a non-empty unit_id limits the run to one unit; otherwise GLOBAL is true.
            if (unitId != null && unitId.length() > 0) {
                params.put("GLOBAL", false);
                params.put("UNIT_ID", unitId);
            } else {
                params.put("GLOBAL", true);
            }

            if (daysDelayed != null && daysDelayed.length() > 0) {
                params.put("DAYS_DELAYED", new Integer(daysDelayed));
            }

            VariantHolder message = new VariantHolder();

            // A false return carries its reason in message, which is rethrown so the catch below
            // logs it.
            if (!job.execute(params, message)) {
                throw new Exception((String) message.value);
            }
        } catch (Throwable ex) {
            getOwner().log(ex.getMessage(), false);
        }
    }
}
