/*
 * Runs as a server task that fetches shop ids from a remote ShopSettleJob and then runs the job
 * once for each SHOP_ID. A failed list call is thrown, logged by the outer catch, and ends the
 * run. A failure for one shop is logged and the loop moves on to the next shop.
 */
package com.jalratro.crosslink.retail.counter.task;

import com.jalratro.crosslink.retail.counter.intf.ShopSettleJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.math.BigDecimal;

public class ShopSettleTask extends Task {

    public void run() {
        try {
            ShopSettleJob job = new RMIProxy(this.getSession()).newStub(ShopSettleJob.class);
            VariantHolder errorHolder = new VariantHolder();
            VariantHolder shopIdsHolder = new VariantHolder();
            // Starts as an empty TransientRecordSet that the list call fills with the SHOP_ID
            // records read below.
            shopIdsHolder.value = new TransientRecordSet();
            if (!job.list(null, shopIdsHolder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }
            RecordSet shopIds = (RecordSet) shopIdsHolder.value;
            Object criteria = null;

            for (int i = 0; i < shopIds.recordCount(); i++) {
                BigDecimal shopId = shopIds.getRecord(i).getField("SHOP_ID").getNumber();

                if (!job.execute(shopId, errorHolder)) {
                    // The message is prefixed with the shop id, e.g. "12-" plus the error text, so
                    // the log shows which shop failed.
                    this.getOwner().log(shopId + "-" + (String) errorHolder.value, false);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including a failed list call, ends the run; only its message is
            // logged.
            this.getOwner().log(e.getMessage(), false);
        }
    }
}
