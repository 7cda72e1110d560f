/*
 * Keeps a lazily loaded, class-wide cache of shop attribute definitions fetched through an RMI
 * stub. The class registers its clear method with BufferPool, so the cache can be dropped and
 * reloaded by the next getRecordSet call.
 */
package com.jalratro.crosslink.retail.document.client;

import com.jalratro.crosslink.retail.config.intf.ShopAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

public class ShopAttributeDefinitionHelper {
	private static RecordSet cachedRecordSet = null;

	static {
		BufferPool.register(ShopAttributeDefinitionHelper.class, "clear");
	}

	/**
	 * Fetches only while the cache is empty. A failed list call or a RemoteException becomes a
	 * RuntimeException and leaves the cache null, so the next call retries.
	 */
	public static synchronized void load() {
	    if (cachedRecordSet == null) {
	        RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
	  
	        ShopAttributeDefinition shopAttr = proxy.newStub
	        (ShopAttributeDefinition.class);

	        VariantHolder keys = new VariantHolder();
	        keys.value = new  TransientRecordSet();
	        VariantHolder errorMessage = new VariantHolder();

	        try {
	            if (!shopAttr.list(null, keys, errorMessage)) {
	                throw new RuntimeException( (String)errorMessage.value);
	            }
	        }
	        catch (RemoteException ex) {
	            throw new RuntimeException(ex.getMessage());
	        }

	        cachedRecordSet = (RecordSet) keys.value;
	    }
	}


	public static synchronized void clear() {
		cachedRecordSet = null;
	}

	/**
	 * Checks the cache without locking, then calls the synchronized load, which checks again
	 * before fetching.
	 */
	public static RecordSet getRecordSet() {
		if (cachedRecordSet == null) {
			load();
		}

		return cachedRecordSet;
	}

}
