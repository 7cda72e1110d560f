/*
 * Runs as a server Task that calls OrdSync.syncList and reads a RecordSet back from the list
 * holder. It then calls synchronize once per row, with a key built from that row. A row whose
 * synchronize returns false is passed to SyncLog.suspendDocTask as type AOR. Only a failed
 * suspension stops the loop, and every error ends in the print below.
 */
package com.jalratro.crosslink.threecolor.ci.in.task;

import com.jalratro.crosslink.threecolor.ci.common.intf.SyncLog;
import com.jalratro.crosslink.threecolor.ci.in.intf.OrdSync;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class OrdSyncTask extends Task {

	public void run() {
		try {
			SyncLog syncLog = new RMIProxy(getSession()).newStub(SyncLog.class);
			OrdSync porSync = new RMIProxy(getSession()).newStub(OrdSync.class);
			VariantHolder errMsg = new VariantHolder();
			VariantHolder list = new VariantHolder();
			list.value = new TransientRecordSet();
			if (!porSync.syncList(list, errMsg)) {
				throw new Exception((String) errMsg.value);
			} else {

				// The cast assumes syncList left a RecordSet in the holder; the empty
				// TransientRecordSet seeded above satisfies it when nothing is replaced.
				RecordSet rs = (RecordSet) list.value;
				for (int i = 0; i < rs.recordCount(); i++) {
					// One four-element array per row, in fixed order, is sent unchanged to both
					// synchronize and suspendDocTask.
					Object[] key = new Object[4];
					key[0] = rs.getRecord(i).getField("DOC_UNIT_ID").getNumber();
					key[1] = rs.getRecord(i).getField("DOC_NUM").getString();
					key[2] = rs.getRecord(i).getField("DOC_ACTION").getString();
					key[3] = rs.getRecord(i).getField("DATA_ID").getString();
					VariantHolder outKey = new VariantHolder();
					if (!porSync.synchronize(key, outKey, errMsg)) {
						// errMsg is one holder reused across rows. If suspension also fails, the
						// exception ends the loop: with three rows and a double failure on row
						// one, rows two and three are skipped.
						if (!syncLog.suspendDocTask("AOR", key, "IC", errMsg))
							throw new Exception((String) errMsg.value);
					}

				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
