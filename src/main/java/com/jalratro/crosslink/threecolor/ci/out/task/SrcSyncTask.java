/*
 * Fetches a pending list through an SrcSync remote stub and synchronizes each record by unit id,
 * document number, action and data id. Records that fail are suspended under "SRC" through
 * SyncLog. The loop continues until a suspension fails, and that aborts the rest of the list.
 */
package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.crosslink.threecolor.ci.common.intf.SyncLog;
import com.jalratro.crosslink.threecolor.ci.out.intf.SrcSync;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class SrcSyncTask extends Task {

	@Override
	public void run() {
		try {

			SyncLog syncLog = new RMIProxy(getSession()).newStub(SyncLog.class);
			SrcSync srcSync = new RMIProxy(getSession()).newStub(SrcSync.class);

			VariantHolder errMsg = new VariantHolder();
			VariantHolder rsHolder = new VariantHolder(); // RecordSetHolder
			rsHolder.value = new TransientRecordSet();

			// A failed list fetch ends the run at once, and its message comes from errMsg.
			if (!srcSync.syncList(rsHolder, errMsg))
				throw new Exception((String) errMsg.value);

			RecordSet rs = (RecordSet) rsHolder.value;

			for (int i = 0; i < rs.recordCount(); i++) {

				Object srcKey[] = new Object[4];
				srcKey[0] = rs.getRecord(i).getField("DOC_UNIT_ID").getNumber();
				srcKey[1] = rs.getRecord(i).getField("DOC_NUM").getString();
				srcKey[2] = rs.getRecord(i).getField("DOC_ACTION").getString();
				srcKey[3] = rs.getRecord(i).getField("DATA_ID").getString();

				VariantHolder destKey = new VariantHolder();

				// A refused suspension throws, so with 3 records and record 1 failing both calls,
				// record 2 is never processed.
				if (!srcSync.synchronize(srcKey, destKey, errMsg))
					if (!syncLog.suspendDocTask("SRC", srcKey, "CI", errMsg))
						throw new Exception((String) errMsg.value);
			}

		} catch (Throwable e) {
			// All failures are caught, printed and swallowed here.
			e.printStackTrace();
		}
	}

}
