/*
 * Receives each accepted code's record set; a thrown exception is shown as an error.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.RecordSet;

public interface ProductUIDInputListener {
	public void input(RecordSet inputData) throws Exception;
}
