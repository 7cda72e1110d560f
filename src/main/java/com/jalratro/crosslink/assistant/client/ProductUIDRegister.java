/*
 * Stores a code together with its input record somewhere.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.Record;

public interface ProductUIDRegister {
	public void register(String uid, Record inputData);
}
