/*
 * Runs every listed UIDRetailPriceJob entry in one pass. It lists all rows through a stub on the
 * task's session, then executes each one keyed by its UNIT_ID number and UTN_NUM string. The first
 * failure stops the pass, and any error is logged through the owner instead of being thrown.
 */
package com.jalratro.crosslink.pricing.retail.task;

import com.jalratro.crosslink.pricing.retail.intf.UIDRetailPriceJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class UIDRetailPriceJobTask extends Task {
	@Override
	public void run() {
		try {
			RMIProxy proxy = new RMIProxy(this.getSession());
			UIDRetailPriceJob job = proxy
					.newStub(UIDRetailPriceJob.class);

			VariantHolder allSet94Holder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();

			allSet94Holder.value = new TransientRecordSet();
			if (!job.list(null, allSet94Holder, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			RecordSet set94All = (RecordSet) allSet94Holder.value;
			for (int i = 0; i < set94All.recordCount(); i++) {
				Object[] key = new Object[] {
						set94All.getRecord(i).getField("UNIT_ID").getNumber(),
						set94All.getRecord(i).getField("UTN_NUM").getString()};
				// Only a false return becomes an exception here, and it carries the message the
				// job wrote into errorHolder.
				if (!job.execute(key, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
			}
		} catch (Throwable e) {
			getOwner().log(e.getMessage(), false);
		}
	}
}
