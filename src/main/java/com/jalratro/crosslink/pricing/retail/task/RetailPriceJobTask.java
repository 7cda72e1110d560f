/*
 * Runs every listed retail price job in one pass. It opens a RetailPriceJob stub over the task's
 * session, lists all entries, then calls execute once per row in list order. An error from any
 * step ends the pass and is logged through the owner instead of being thrown.
 */
package com.jalratro.crosslink.pricing.retail.task;

import com.jalratro.crosslink.pricing.retail.intf.RetailPriceJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class RetailPriceJobTask extends Task{

    @Override
    public void run() {
        try {
            RMIProxy proxy = new RMIProxy(this.getSession());
            RetailPriceJob job = proxy.newStub(RetailPriceJob.class);

            VariantHolder errorHolder = new VariantHolder();

            // The holder is seeded with an empty TransientRecordSet for list to fill; the result
            // is read back as a RecordSet.
            VariantHolder allSet81Holder = new VariantHolder();
            allSet81Holder.value = new TransientRecordSet();
            if (!job.list(null, allSet81Holder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

            RecordSet set81All = (RecordSet) allSet81Holder.value;
            for (int i = 0; i < set81All.recordCount(); i++) {
                // Each key is a two-element array built from the row's UNIT_ID number and its
                // TPN_NUM string, in that order.
                Object[] key = new Object[]{set81All.getRecord(i).getField("UNIT_ID").getNumber(),
                                            set81All.getRecord(i).getField("TPN_NUM").getString()};
                // The first failed execute stops the loop, so the rows after it are not run in
                // this pass.
                if (!job.execute(key, errorHolder)) {
                    throw new Exception((String) errorHolder.value);
                }
            }
        } catch (Throwable e) {
            getOwner().log(e.getMessage(), false);
        }
    }
}
