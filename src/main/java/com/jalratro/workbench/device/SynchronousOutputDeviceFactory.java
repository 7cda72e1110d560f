package com.jalratro.workbench.device;

/**
 * Gives the output device driver that the client settings name for a device id.
 */
public final class SynchronousOutputDeviceFactory {

  static final String DEFAULT_DRIVER = "com.jalratro.workbench.device.standin.StandInOutputDevice";

  private SynchronousOutputDeviceFactory() {
  }

  public static SynchronousOutputDevice getDevice(String id) throws Exception {
    return DeviceSettings.create(id, SynchronousOutputDevice.class, DEFAULT_DRIVER);
  }
}
