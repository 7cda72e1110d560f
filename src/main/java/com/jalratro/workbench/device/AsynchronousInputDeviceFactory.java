package com.jalratro.workbench.device;

/**
 * Gives the input device driver that the client settings name for a device id.
 */
public final class AsynchronousInputDeviceFactory {

  static final String DEFAULT_DRIVER = "com.jalratro.workbench.device.standin.StandInInputDevice";

  private AsynchronousInputDeviceFactory() {
  }

  public static AsynchronousInputDevice getDevice(String id) throws Exception {
    return DeviceSettings.create(id, AsynchronousInputDevice.class, DEFAULT_DRIVER);
  }
}
