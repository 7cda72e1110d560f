// Stand-in for the vendor drivers of the counter hardware (cash drawer, customer display, card
// reader and writer, data collector, MIS POS terminal) that no registry serves: the common part
// of the stand-in drivers. The setting "port" names the file or device node the hardware is
// reached through; without it an output driver shows what it would send on the console.
package com.jalratro.workbench.device.standin;

import com.jalratro.workbench.device.Device;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class StandInDevice implements Device {

  protected Properties properties = new Properties();

  public void loadProperties(Properties properties) {
    this.properties = properties;
  }

  public String getId() {
    return properties.getProperty("id");
  }

  public String getName() {
    return properties.getProperty("device_name");
  }

  /** The port setting, or null when none is set. */
  protected String port() {
    String port = properties.getProperty("port");
    return port == null || port.trim().length() == 0 ? null : port.trim();
  }

  /** Appends bytes to the port, or prints the text on the console when no port is set. */
  protected void send(byte[] data, String text) throws IOException {
    if (port() == null) {
      System.out.println("[" + getId() + "] " + text);
      return;
    }
    try (OutputStream out = new FileOutputStream(port(), true)) {
      out.write(data);
    }
  }

  protected void sendLine(String text) throws IOException {
    send((text + "\n").getBytes(StandardCharsets.UTF_8), text);
  }
}
