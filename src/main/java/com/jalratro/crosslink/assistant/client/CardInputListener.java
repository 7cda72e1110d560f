/*
 * Callback contract that passes a RecordSet of cards to an implementer.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.RecordSet;

public interface CardInputListener{
	/**
	 * Implementations may throw any checked exception back to the caller.
	 */
	public abstract void input(RecordSet cardList)throws Exception;
}
