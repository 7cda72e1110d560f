/*
 * A callback that receives the record set for a location entered by the user.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.RecordSet;

public interface LocationInputListener {
	public void input(RecordSet locationRecord) throws Exception;
}
