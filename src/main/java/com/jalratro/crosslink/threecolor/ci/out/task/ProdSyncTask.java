/*
 * Reads a list of items from a ProdSync remote stub and synchronizes each one with a two-part key
 * of object id and data id. There is no output key holder. A failed item is suspended through
 * SyncLog's item-level call under "PROD_CLS". Only a failed suspension halts the loop.
 */
package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.crosslink.threecolor.ci.common.intf.SyncLog;
import com.jalratro.crosslink.threecolor.ci.out.intf.ProdSync;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class ProdSyncTask extends Task {

	@Override
	public void run() {
		try {

			SyncLog syncLog = new RMIProxy(getSession()).newStub(SyncLog.class);
			ProdSync prodSync = new RMIProxy(getSession()).newStub(ProdSync.class);

			VariantHolder errMsg = new VariantHolder();
			VariantHolder rsHolder = new VariantHolder(); // RecordSetHolder
			rsHolder.value = new TransientRecordSet();

			if (!prodSync.syncList(rsHolder, errMsg))
				throw new Exception((String) errMsg.value);

			RecordSet rs = (RecordSet) rsHolder.value;

			for (int i = 0; i < rs.recordCount(); i++) {

				// Slot 0 is a number and slot 1 a string. This array is the whole key passed to
				// synchronize.
				Object srcKey[] = new Object[2];
				srcKey[0] = rs.getRecord(i).getField("OBJ_ID").getNumber();
				srcKey[1] = rs.getRecord(i).getField("DATA_ID").getString();

				// The suspension takes only the object id, read again from the record, plus the
				// fixed "#" and "CI" arguments, not the full srcKey.
				if (!prodSync.synchronize(srcKey, errMsg))
					if (!syncLog.suspendItemTask("PROD_CLS", rs.getRecord(i).getField("OBJ_ID").getNumber(), "#", "CI", errMsg))
						throw new Exception((String) errMsg.value);
			}

		} catch (Throwable e) {
			// The run ends here on any failure, after printing the trace.
			e.printStackTrace();
		}
	}

}
