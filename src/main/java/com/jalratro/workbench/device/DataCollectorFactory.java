package com.jalratro.workbench.device;

/**
 * Gives the data collector driver that the client settings name for a device id (the system
 * parameter DATA_COLLECTOR_DEVICE holds the id).
 */
public final class DataCollectorFactory {

  static final String DEFAULT_DRIVER = "com.jalratro.workbench.device.standin.StandInDataCollector";

  private DataCollectorFactory() {
  }

  public static DataCollector getDevice(String id) throws Exception {
    return DeviceSettings.create(id, DataCollector.class, DEFAULT_DRIVER);
  }
}
