/*
 * Keeps a generator's id and device_name from loadProperties for getId and getName; both stay null
 * until loadProperties runs.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import java.util.Properties;

public abstract class VoucherAbstractGenerator implements VoucherGenerator {
	public void loadProperties(Properties properties) {
		this.id = properties.getProperty("id");
		this.deviceName = properties.getProperty("device_name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return deviceName;
	}

	private String id;
	private String deviceName;
}
