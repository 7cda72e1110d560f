/*
 * Holds an exporter's device settings read from a Properties object. loadProperties copies id,
 * device_name, file_host, auto_path (converted by BoolStr) and path into fields that the getters
 * return unchanged; until it runs, the strings are null and autoPath is false.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.workbench.types.BoolStr;

import java.util.Properties;

public abstract class VoucherAbstractExporter implements VoucherExporter {
	public void loadProperties(Properties properties) {
		this.id = properties.getProperty("id");
		this.deviceName = properties.getProperty("device_name");
		this.fileHost = properties.getProperty("file_host");
		this.autoPath = BoolStr
				.getBoolean(properties.getProperty("auto_path"));
		this.path = properties.getProperty("path");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return deviceName;
	}

	public String getFileHost() {
		return fileHost;
	}

	public boolean isAutoPath() {
		return autoPath;
	}

	public String getPath() {
		return path;
	}

	private String id;
	private String deviceName;
	private String fileHost;
	private boolean autoPath;
	private String path;
}
