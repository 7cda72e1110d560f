/*
 * Keeps one process-wide cached record set of vendee attribute definitions, fetched from the
 * server through a remote list call on first use. load() fills the cache only when it is empty,
 * and clear() empties it. The static block registers the class and the method name "clear" with
 * BufferPool. getRecordSet triggers load() when the cache is empty, so callers never call load()
 * themselves. A failed fetch throws a RuntimeException and leaves the cache null, so the next
 * request tries again.
 */
package com.jalratro.crosslink.sales.document.client;

import com.jalratro.crosslink.sales.config.intf.VendeeAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

public class VendeeAttributeDefinitionHelper {
	private static RecordSet cachedRecordSet = null;

	static {
		// The method is registered by name, so renaming clear() would break this registration.
		BufferPool.register(VendeeAttributeDefinitionHelper.class, "clear");
	}

	/**
	 * The method is synchronized and re-checks for null, so concurrent first calls perform only
	 * one remote fetch.
	 */
	public static synchronized void load() {
		if (cachedRecordSet == null) {
			VendeeAttributeDefinition rmi = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(VendeeAttributeDefinition.class);
			VariantHolder rsHolder = new VariantHolder();

			rsHolder.value = new TransientRecordSet();

			VariantHolder resultHolder = new VariantHolder();

			try {
				// A false result carries the server's message in resultHolder, which becomes the
				// RuntimeException text.
				if (!rmi.list(null, rsHolder, resultHolder)) {
					throw new RuntimeException((String) resultHolder.value);
				}
			} catch (RemoteException ex) {
				throw new RuntimeException(ex.getMessage());
			}

			// The cache is assigned only after a successful call, so a failure never stores a
			// partial result.
			cachedRecordSet = (RecordSet) rsHolder.value;
		}
	}

	public static synchronized void clear() {
		cachedRecordSet = null;
	}

	public static RecordSet getRecordSet() {
		if (cachedRecordSet == null) {
			load();
		}

		// Every caller receives the same shared RecordSet instance until clear() runs.
		return cachedRecordSet;
	}
}
