/*
 * Resolves file names against the JVM's working directory, read from the user.dir system property
 * on every call.
 */
package com.jalratro.econnect.util;

import java.io.File;

/** The directory the program was started in, where its local files (settings, data sources) live. */
public class LaunchDirectory {
	private LaunchDirectory() {
	}

	/** The path of a file in the launch directory. */
	public static String getFileName(String name) {
		return new File(System.getProperty("user.dir"), name).getPath();
	}
}
