/*
 * Answers whether a code already exists in some store.
 */
package com.jalratro.crosslink.assistant.client;

public interface ProductUIDValidator {
	public boolean locate(String uid);
}
