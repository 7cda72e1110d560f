/*
 * Client-side cache of all box standards. The list is fetched once through a remote BoxStandard
 * stub and dropped by clear, and the class is registered by name with BufferPool under the method
 * name "clear". Until clear runs, later lookups reuse the cached record set.
 */
package com.jalratro.crosslink.logistics.config.client;

import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

import java.text.MessageFormat;

public class BoxStandardHelper {

	private static RecordSet recordSet = null;

	static {
		// Runs once when the class is first used.
		BufferPool.register(BoxStandardHelper.class, "clear");
	}

	public static synchronized void load() {
		// The null check inside the synchronized method makes concurrent callers load only once.
		if (recordSet == null) {
			BoxStandard model = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(BoxStandard.class);
			VariantHolder recordSetHolder = new VariantHolder();

			recordSetHolder.value = new TransientRecordSet();

			VariantHolder errorMsg = new VariantHolder();

			try {
				// A false result or a remote failure becomes a RuntimeException. recordSet stays
				// null in that case, so the next call tries again.
				if (!model.list(null, recordSetHolder, errorMsg)) {
					throw new RuntimeException((String) errorMsg.value);
				}
			} catch (RemoteException e) {
				throw new RuntimeException(e.getMessage());
			}
			recordSet = (RecordSet) recordSetHolder.value;
		}
	}

	public static synchronized void clear() {
		recordSet = null;
	}

	public static RecordSet getRecordSet() {
		if (recordSet == null)
			load();

		return recordSet;
	}

	/**
	 * The argument is matched against the BOX_STD_ID column. Loads the cache if needed, and throws
	 * with the MSG_UNKNOWN_OBJECT sentence, filled with the column caption and the value, when no
	 * row matches.
	 */
	public static Record getByStandardId(String standardCode) {
		if (recordSet == null)
			getRecordSet();

		int index = recordSet.locate(0, "BOX_STD_ID", standardCode, 0);
		if (index >= 0) {
			return recordSet.getRecord(index);
		}

		throw new RuntimeException(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
				new Object[] {
						DataModel.getDefault().getCaption("BOX_STD.BOX_STD_ID"),
						standardCode }));
	}

}
