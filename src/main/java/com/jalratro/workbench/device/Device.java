/*
 * DeviceSettings calls loadProperties once, just after construction and before handing the driver
 * out, so getId and getName can rely on it.
 */
package com.jalratro.workbench.device;

import java.util.Properties;

/**
 * What every device driver has: the factories create a driver by its class name and hand it the
 * settings of its device id through loadProperties ("id", "device_name" and the driver's own
 * keys).
 */
public interface Device {

  void loadProperties(Properties properties);

  String getId();

  String getName();
}
