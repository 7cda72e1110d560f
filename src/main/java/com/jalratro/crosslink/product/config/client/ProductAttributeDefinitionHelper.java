/*
 * Keeps a client-side copy of all product attribute definitions, fetched once from the server
 * through an RMI stub of ProductAttributeDefinition. getRecordSet triggers the fetch on first use,
 * and clear drops the copy so the next call fetches again.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.config.intf.ProductAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

public class ProductAttributeDefinitionHelper {
	private static RecordSet cachedRecordSet = null;

	static {
		// clear is passed by name, so this string has to match the method below.
		BufferPool.register(ProductAttributeDefinitionHelper.class, "clear");
	}

	public synchronized static void load() {
		// Rechecked under the lock so that callers racing past getRecordSet's check fetch only
		// once.
		if (cachedRecordSet == null) {
			ProductAttributeDefinition bean = (new RMIProxy(
					Consumer.getDefaultConsumer().getSession()))
					.newStub(ProductAttributeDefinition.class);

			VariantHolder result = new VariantHolder();

			// The holder is preset with an empty TransientRecordSet that list fills in.
			result.value = new TransientRecordSet();

			VariantHolder errorMessage = new VariantHolder();

			try {
				// Both a false return and a RemoteException become a RuntimeException carrying
				// only the message; the cache stays null, so the next call tries again.
				if (!bean.list(null, result, errorMessage)) {
					throw new RuntimeException((String) errorMessage.value);
				}
			} catch (RemoteException e) {
				throw new RuntimeException(e.getMessage());
			}

			cachedRecordSet = (RecordSet) result.value;
		}
	}

	public synchronized static void clear() {
		cachedRecordSet = null;
	}

	public static RecordSet getRecordSet() {
		if (cachedRecordSet == null) {
			load();
		}
		return cachedRecordSet;
	}

}
