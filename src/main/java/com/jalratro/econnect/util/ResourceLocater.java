/*
 * Opens a named resource, preferring a file in the launch directory so that a local copy overrides
 * the one packaged on the class path.
 */
package com.jalratro.econnect.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** Finds a resource: a file of that name in the launch directory, else a class path resource. */
public class ResourceLocater {
	private ResourceLocater() {
	}

	/** The resource's content, or null when there is no such resource. */
	public static InputStream loadStream(String name) {
		File file = new File(LaunchDirectory.getFileName(name));
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// A file that cannot be opened after passing the isFile check gives null, without
				// falling back to the class path.
				return null;
			}
		}
		// Class loader names take no leading slash, so "/x.properties" is looked up as
		// "x.properties".
		return ResourceLocater.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
	}
}
