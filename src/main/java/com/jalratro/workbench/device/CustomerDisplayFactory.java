package com.jalratro.workbench.device;

/**
 * Gives the customer display driver that the client settings name for a device id (the system
 * parameter COUNTER_CUSTOMER_DISPLAY_DEVICE holds the id).
 */
public final class CustomerDisplayFactory {

  static final String DEFAULT_DRIVER =
      "com.jalratro.workbench.device.standin.StandInCustomerDisplay";

  private CustomerDisplayFactory() {
  }

  public static CustomerDisplay getDevice(String id) throws Exception {
    return DeviceSettings.create(id, CustomerDisplay.class, DEFAULT_DRIVER);
  }
}
