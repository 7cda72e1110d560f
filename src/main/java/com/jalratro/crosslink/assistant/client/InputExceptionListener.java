/*
 * A callback that receives failures which the input panels would otherwise rethrow.
 */
package com.jalratro.crosslink.assistant.client;

public interface InputExceptionListener {
	public void onException(Exception e);

}
