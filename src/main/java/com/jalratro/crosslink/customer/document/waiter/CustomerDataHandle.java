/*
 * Defines a callback that receives an array of record sets and may throw.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.econnect.dataformat.RecordSet;

public interface CustomerDataHandle {
	public void handle(RecordSet[] data) throws Exception;
}
