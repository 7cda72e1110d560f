/*
 * Walks the pending list returned by an SlcSync remote stub and synchronizes each record by unit
 * id, document number, action and data id. A record that fails is suspended under "SLC" through
 * SyncLog's document call. Processing continues after that and stops only when the suspension
 * itself fails.
 */
package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.crosslink.threecolor.ci.common.intf.SyncLog;
import com.jalratro.crosslink.threecolor.ci.out.intf.SlcSync;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class SlcSyncTask extends Task {

	@Override
	public void run() {
		try {

			SyncLog syncLog = new RMIProxy(getSession()).newStub(SyncLog.class);
			SlcSync slcSync = new RMIProxy(getSession()).newStub(SlcSync.class);

			VariantHolder errMsg = new VariantHolder();
			VariantHolder rsHolder = new VariantHolder(); // RecordSetHolder
			rsHolder.value = new TransientRecordSet();

			// If the list cannot be fetched, nothing is synchronized and the exception message is
			// taken from errMsg.
			if (!slcSync.syncList(rsHolder, errMsg))
				throw new Exception((String) errMsg.value);

			RecordSet rs = (RecordSet) rsHolder.value;

			for (int i = 0; i < rs.recordCount(); i++) {

				Object srcKey[] = new Object[4];
				srcKey[0] = rs.getRecord(i).getField("DOC_UNIT_ID").getNumber();
				srcKey[1] = rs.getRecord(i).getField("DOC_NUM").getString();
				srcKey[2] = rs.getRecord(i).getField("DOC_ACTION").getString();
				srcKey[3] = rs.getRecord(i).getField("DATA_ID").getString();

				VariantHolder destKey = new VariantHolder();

				// errMsg is shared by synchronize and suspendDocTask, so the thrown message is
				// whatever the suspension call left there.
				if (!slcSync.synchronize(srcKey, destKey, errMsg))
					if (!syncLog.suspendDocTask("SLC", srcKey, "CI", errMsg))
						throw new Exception((String) errMsg.value);
			}

		} catch (Throwable e) {
			// Exceptions never leave run; they are printed and the task returns.
			e.printStackTrace();
		}
	}

}
