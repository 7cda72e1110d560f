package com.jalratro.workbench.device;

/**
 * Gives the cash drawer driver that the client settings name for a device id (the system
 * parameter COUNTER_CASH_DRAWER_DEVICE holds the id).
 */
public final class CashDrawerFactory {

  static final String DEFAULT_DRIVER = "com.jalratro.workbench.device.standin.StandInCashDrawer";

  private CashDrawerFactory() {
  }

  public static CashDrawer getDevice(String id) throws Exception {
    return DeviceSettings.create(id, CashDrawer.class, DEFAULT_DRIVER);
  }
}
