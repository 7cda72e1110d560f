/*
 * Static entry point that resolves an external system id to a new gateway driver through
 * DeviceSettings; each call builds a separate instance, so callers never share one driver.
 */
package com.jalratro.workbench.device;

/**
 * Gives the gateway driver that the settings name for an external system id (EX_SYS_ID). It is
 * used on the client (shop setup) and on the server (the synchronizing waiters), each reading
 * its own working folder's settings file.
 */
public final class ExSysGatewayFactory {

  static final String DEFAULT_DRIVER = "com.jalratro.workbench.device.standin.StandInExSysGateway";

  private ExSysGatewayFactory() {
  }

  public static ExSysGateway getDevice(String id) throws Exception {
    return DeviceSettings.create(id, ExSysGateway.class, DEFAULT_DRIVER);
  }
}
