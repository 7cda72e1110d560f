/*
 * Scheduled task that lists sales price jobs through a remote stub bound to its session, then
 * executes each listed job in row order, logging the first failure and stopping there.
 */
package com.jalratro.crosslink.pricing.sales.task;

import com.jalratro.crosslink.pricing.sales.intf.SalesPriceJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class SalesPriceJobTask extends Task {

    @Override
    public void run() {
        try {
            SalesPriceJob salesPriceJob = (new RMIProxy(getSession())).newStub(SalesPriceJob.class);
            VariantHolder message = new VariantHolder();
            VariantHolder results = new VariantHolder();
            results.value = new TransientRecordSet();
            if (!salesPriceJob.list(null, results, message)) {
                throw new Exception((String) message.value);
            }
            RecordSet recordSet = (RecordSet) results.value;
            for (int i = 0; i < recordSet.recordCount(); i++) {
                // The job key is a two-element array: the row's UNIT_ID number, then its SPN_NUM
                // string.
                if (!salesPriceJob.execute(new Object[]{
                        recordSet.getRecord(i).getField("UNIT_ID").getNumber(),
                        recordSet.getRecord(i).getField("SPN_NUM").getString()}, message)) {
                    throw new Exception((String) message.value);
                }
            }
        } catch (Throwable t) {
            // Any failure, whether in listing or in an execute, ends up here, so the jobs after
            // the failing row are skipped and the error is logged, not rethrown.
            getOwner().log(t.getMessage(), false);
        }
    }

}
