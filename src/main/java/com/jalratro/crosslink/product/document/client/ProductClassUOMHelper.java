/*
 * Fetches the fifth record set returned by ProductClass.get for a class id and caches it per id.
 * clear drops the cache and is registered with BufferPool.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.math.BigDecimal;
import java.util.HashMap;

public class ProductClassUOMHelper {

	static {
		BufferPool.register(ProductClassUOMHelper.class, "clear");
	}

	private static HashMap<BigDecimal, RecordSet> tableCache = null;

	public synchronized static void clear() {
		if (tableCache != null) {
			tableCache.clear();
			tableCache = null;
		}
	}

	static public RecordSet getTable(BigDecimal line) {
		RecordSet skuTable = null;

		// On the first call the map is created and the lookup skipped, since the map is empty.
		if (tableCache == null) {
			tableCache = new HashMap<BigDecimal, RecordSet>();
		} else {
			skuTable = tableCache.get(line);
		}

		if (skuTable == null) {
			try {
				ProductClass intfi = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductClass.class);
				VariantHolder rsh = new VariantHolder();
				// Only slot 4 is allocated, and it is the one read back after the call.
				RecordSet[] rsa = new RecordSet[] {
						null,
						null,
						null,
						null,
						new TransientRecordSet() };
				rsh.value = rsa;
				VariantHolder noh = new VariantHolder();
				// Any failure, including a false return, leaves skuTable null and caches nothing,
				// so the method returns null.
				if (!intfi.get(line, rsh, noh)) {
					throw new Exception((String) noh.value);
				}
				skuTable = ((RecordSet[]) rsh.value)[4];

				if (tableCache != null) {
					// Past 2000 entries the whole map is emptied before the new table is added.
					if (tableCache.size() > 2000) {
						tableCache.clear();
					}

					tableCache.put(line, skuTable);
				}
			} catch (Exception e) {}
		}

		return skuTable;
	}

}
