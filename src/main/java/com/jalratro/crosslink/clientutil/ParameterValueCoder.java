/*
 * Installs this subclass as the inherited defaultCoder on class initialization.
 */
package com.jalratro.crosslink.clientutil;

public class ParameterValueCoder extends
		com.jalratro.workbench.clientutil.ParameterValueCoder {

	static {
		defaultCoder = new ParameterValueCoder();
	}
}
