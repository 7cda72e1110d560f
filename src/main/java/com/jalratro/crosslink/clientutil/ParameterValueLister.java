/*
 * Installs this subclass as the inherited defaultLister on class initialization.
 */
package com.jalratro.crosslink.clientutil;

public class ParameterValueLister extends
		com.jalratro.workbench.clientutil.ParameterValueLister {

	static {
		defaultLister = new ParameterValueLister();
	}
}
