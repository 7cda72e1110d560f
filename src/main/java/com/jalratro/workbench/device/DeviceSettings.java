/*
 * Every factory funnels into create: it keeps the settings keys under device.<id>. with that
 * prefix stripped, picks the driver class, instantiates it by reflection, checks its type, then
 * hands it the filtered properties.
 */
package com.jalratro.workbench.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds device drivers from the device entries of the client settings file. The file is the one
 * named by the system property "workbench.settings", else workbench.properties in the working
 * folder; without a file every device gets its factory's default driver. For a device id X:
 * <pre>
 * device.X.class=driver class (default: the factory's stand-in driver)
 * device.X.device_name=name shown to the user (default: X)
 * device.X.key=value     any further key, handed to the driver as key=value
 * </pre>
 * Each call reads the file again and creates a new driver, so every caller owns its instance.
 */
final class DeviceSettings {

  static final String FILE_PROPERTY = "workbench.settings";

  private DeviceSettings() {
  }

  static <T extends Device> T create(String id, Class<T> type, String defaultDriver)
      throws Exception {
    // A null or blank id is rejected before the file is read, because it would give no usable
    // device.<id>. prefix.
    if (id == null || id.trim().length() == 0) {
      throw new IllegalArgumentException("No " + type.getSimpleName() + " device id given");
    }
    id = id.trim();
    String prefix = "device." + id + ".";
    Properties settings = load();
    Properties properties = new Properties();
    // Example: for id till1, device.till1.port=COM3 becomes port=COM3, while device.till10.port is
    // skipped because the prefix ends with the dot.
    for (String key : settings.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        properties.setProperty(key.substring(prefix.length()), settings.getProperty(key));
      }
    }
    // class is removed so the driver never sees it among its own keys; a blank value counts as
    // unset.
    String driver = ((String) properties.remove("class"));
    driver = driver == null || driver.trim().length() == 0 ? defaultDriver : driver.trim();
    // id is always overwritten with the trimmed id, even when the file sets device.X.id; a
    // configured device_name is kept.
    properties.setProperty("id", id);
    if (properties.getProperty("device_name") == null) {
      properties.setProperty("device_name", id);
    }
    // Needs an accessible no-argument constructor; any reflection failure propagates as the
    // declared Exception.
    Object device = Class.forName(driver).getDeclaredConstructor().newInstance();
    if (!type.isInstance(device)) {
      throw new ClassCastException("Driver " + driver + " of device " + id + " is not a "
          + type.getSimpleName());
    }
    T result = type.cast(device);
    result.loadProperties(properties);
    return result;
  }

  private static Properties load() throws IOException {
    Properties settings = new Properties();
    File file = new File(System.getProperty(FILE_PROPERTY, "workbench.properties"));
    // A missing file is not an error: the empty Properties makes every id fall back to its
    // factory's default driver.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        settings.load(in);
      }
    }
    return settings;
  }
}
