package com.jalratro.workbench.device;

/**
 * Gives the MIS POS driver that the client settings name for a device id (the system parameter
 * MIS_POS_PAY_MODE_FORMULA maps pay modes to ids: "code=id;code=id").
 */
public final class MisPosFactory {

  static final String DEFAULT_DRIVER = "com.jalratro.workbench.device.standin.StandInMisPos";

  private MisPosFactory() {
  }

  public static MisPos getDevice(String id) throws Exception {
    return DeviceSettings.create(id, MisPos.class, DEFAULT_DRIVER);
  }
}
