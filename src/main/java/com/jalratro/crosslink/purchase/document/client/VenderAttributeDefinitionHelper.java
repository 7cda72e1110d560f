/*
 * Fetches the vender attribute definition list from a remote service once and keeps it in a static
 * cache until clear() drops it. getRecordSet() triggers the load on first use.
 */
package com.jalratro.crosslink.purchase.document.client;

import com.jalratro.crosslink.purchase.config.intf.VenderAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

public class VenderAttributeDefinitionHelper {

	/**
	 * Null means not loaded yet or cleared.
	 */
	private static RecordSet cachedRecordSet = null;

	static {
		BufferPool.register(VenderAttributeDefinitionHelper.class, "clear");
	}

	public static synchronized void load() {
		// Rechecked under the lock, so concurrent first callers make only one remote call.
		if (cachedRecordSet == null) {
			VenderAttributeDefinition proxy = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(VenderAttributeDefinition.class);
			VariantHolder results = new VariantHolder();

			results.value = new TransientRecordSet();

			VariantHolder errorMessage = new VariantHolder();

			try {
				// A false return becomes an unchecked exception with the service's message, and
				// the cache stays null so a later call retries.
				if (!proxy.list(null, results, errorMessage)) {
					throw new RuntimeException((String) errorMessage.value);
				}
			} catch (RemoteException e) {
				throw new RuntimeException(e.getMessage());
			}

			cachedRecordSet = (RecordSet) results.value;
		}
	}

	public static synchronized void clear() {
		cachedRecordSet = null;
	}

	public static RecordSet getRecordSet() {
		// Unsynchronized fast path; load() repeats the check.
		if (cachedRecordSet == null) {
			load();
		}

		return cachedRecordSet;
	}
}
