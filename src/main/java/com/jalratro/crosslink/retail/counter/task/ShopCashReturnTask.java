/*
 * Runs as a server task that fetches a list of companies from a remote ShopCashReturnJob and then
 * runs the job once for each COMPANY_ID in that list. The list call fills a RecordSet through a
 * holder. If the list call fails, its error text is thrown, logged by the outer catch, and the run
 * ends.
 */
package com.jalratro.crosslink.retail.counter.task;

import com.jalratro.crosslink.retail.counter.intf.ShopCashReturnJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.math.BigDecimal;

public class ShopCashReturnTask extends Task {
    
    @Override
    public void run() {
        try {
            ShopCashReturnJob job = new RMIProxy(getSession()).newStub(ShopCashReturnJob.class);
            VariantHolder errorHolder = new VariantHolder();
            VariantHolder holder = new VariantHolder();
            // Pre-filled with an empty TransientRecordSet, which is read back below as the
            // RecordSet of companies.
            holder.value = new TransientRecordSet();
            if (!job.list(null, holder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

            RecordSet recordSet = (RecordSet) holder.value;
            Object criteria = null;

            // A failing company's error is logged and processing continues with the next company.
            for (int i = 0; i < recordSet.recordCount(); i++) {
                BigDecimal companyId = recordSet.getRecord(i).getField("COMPANY_ID").getNumber();
                // errorHolder is reused for every company, so each failure's message overwrites
                // the previous one before it is logged.
                if (!job.execute(companyId, errorHolder)) {
                    getOwner().log((String) errorHolder.value, false);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including a failed list call, stops the whole run; only its message
            // is logged.
            getOwner().log(e.getMessage(), false);
        }
    }
}
