/*
 * Keeps one client-side copy of the record set returned by the cost group service's list call,
 * tied to the OWNER_ID value in the default consumer's environment. getRecordSet serves that copy
 * while the owner id is unchanged and fetches again through an RMI stub otherwise, load warms the
 * cache, and clear, registered with BufferPool under its method name, empties it.
 */
package com.jalratro.crosslink.finance.document.client;

import com.jalratro.crosslink.finance.document.intf.CostGroup;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.math.BigDecimal;

public class CostGroupHelper {

	static {
		BufferPool.register(CostGroupHelper.class, "clear");
	}

	private static BigDecimal cachedOwnerId = Global.UNKNOWN_ID;
	private static RecordSet cachedRecordSet = null;

	public synchronized static void load() {
		getRecordSet();
	}

	public synchronized static void clear() {
		cachedOwnerId = Global.UNKNOWN_ID;
		cachedRecordSet = null;
	}

	public static RecordSet getRecordSet() {
		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");

		// A hit needs the stored owner id to equal the current one and a stored record set, so
		// after clear the next call always fetches.
		if (cachedOwnerId != null && cachedOwnerId.equals(ownerId)
				&& cachedRecordSet != null) {
			return cachedRecordSet;
		}

		CostGroup svc = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(CostGroup.class);

		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder resultInfoHolder = new VariantHolder();

		try {
			if (!svc.list(null, recordSetHolder, resultInfoHolder)) {
				throw new Exception((String) resultInfoHolder.value);
			}

			// The cache is written only after a successful list, so a failed call leaves the
			// previous owner id and record set in place and surfaces only the message in a
			// RuntimeException.
			cachedOwnerId = ownerId;
			cachedRecordSet = (RecordSet) recordSetHolder.value;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}

		return cachedRecordSet;
	}

}
