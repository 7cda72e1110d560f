/*
 * Runs every purchase pricing job that the list call returns, through a remote stub on the task's
 * session. Each job is executed with a key that pairs its UNIT_ID with its PPN_NUM. The first
 * failure stops the run and is logged.
 */
package com.jalratro.crosslink.pricing.purchase.task;

import com.jalratro.crosslink.pricing.purchase.intf.PurchasePriceJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class PurchasePriceJobTask extends Task {

	public void run() {
		try {
			PurchasePriceJob job = new RMIProxy(getSession()).newStub(PurchasePriceJob.class);
			
			VariantHolder message = new VariantHolder();
			VariantHolder result = new VariantHolder();
			result.value = new TransientRecordSet();
			
			// list fills result with the jobs; when it fails, the returned message becomes the
			// exception text.
			if(!job.list(null, result, message)) throw new Exception((String)message.value);
			RecordSet recordSet = (RecordSet)result.value;
			for(int i = 0; i < recordSet.recordCount(); i++) {
				if(!job.execute(new Object[] 
				                           {
											recordSet.getRecord(i).getField("UNIT_ID").getNumber(),
											recordSet.getRecord(i).getField("PPN_NUM").getString()
				                          }, message)
				) throw new Exception((String)message.value);
			}
		} catch(Throwable t) {
			// Any error, including a failed execute, ends the loop after its message is logged, so
			// later jobs in the list are not run.
			getOwner().log(t.getMessage(), false);
		}
	}
}
