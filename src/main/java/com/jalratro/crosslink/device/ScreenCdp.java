/*
 * Shows a customer display as a Swing window on the last attached screen. The first loadProperties
 * call builds one ScreenCdpFrame from the properties. Later calls only reuse and show that frame.
 * Every display method passes its parameters straight to the frame and does nothing until the
 * frame exists. The frame is static and shared by all instances, so only the first instance's
 * frame settings take effect, while id and name stay per instance.
 */
package com.jalratro.crosslink.device;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.WindowConstants;

public class ScreenCdp implements CustomerDisplay {

  /**
   * Static and built lazily by loadProperties, so a single window serves every ScreenCdp instance.
   */
  static ScreenCdpFrame frame = null;

  private String deviceId;
  private String deviceName;

  @Override
  public void loadProperties(Properties properties) {
    deviceId = properties.getProperty("id");
    deviceName = properties.getProperty("device_name");
    // Frame settings are read only when no frame exists yet.
    if (frame == null) {
      HashMap<String, Object> settings = new HashMap<String, Object>();
      settings.put("welcome", properties.getProperty("welcome"));
      boolean adEnabled = BoolStr.getBoolean(properties.getProperty("ad_enabled"));
      settings.put("adEnabled", adEnabled);
      if (adEnabled) {
        int delayMs = 0;
        try {
          delayMs = Integer.parseInt(properties.getProperty("ad_delay"));
        } catch (Exception e) {
        }
        if (delayMs <= 0) {
          delayMs = 15000;
        }
        settings.put("adDelay", delayMs);
      }
      try {
        // font_times is optional: when it is missing or not an integer, the fontTimes key is left
        // out of settings.
        int fontTimes = Integer.parseInt(properties.getProperty("font_times"));
        settings.put("fontTimes", fontTimes);
      } catch (Exception e) {
      }
      // The last screen device hosts the customer display
      GraphicsDevice[] gdevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
      // With a single screen, index 0 picks the only one.
      GraphicsDevice gdevice = gdevices[gdevices.length - 1];
      frame = new ScreenCdpFrame(gdevice.getDefaultConfiguration(), settings);
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.setAlwaysOnTop(true);
      frame.setFocusable(false);
      // One screen gives a titled 640x480 window; two or more give a borderless window maximized
      // on the last screen.
      if (gdevices.length <= 1) {
        frame.setTitle(DataModel.getDefault().getCaption("DISPLAY"));
        frame.setSize(640, 480);
      } else {
        frame.setUndecorated(true);
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      }
    }
    // Runs on every call, including when the frame already existed.
    frame.setVisible(true);
  }

  @Override
  public String getId() {
    return deviceId;
  }

  @Override
  public String getName() {
    return deviceName;
  }

  @Override
  public void clear() throws java.io.IOException {
    // Calls made before loadProperties has built the frame are silently ignored; the other display
    // methods do the same.
    if (frame == null) return;
    frame.clear();
  }

  @Override
  public void welcome(java.util.HashMap<String, Object> parameters) throws java.io.IOException {
    if (frame == null) return;
    frame.welcome(parameters);
  }

  @Override
  public boolean orderSummaryRefreshable() {
    return true;
  }

  @Override
  public void displayOrderSummary(java.util.HashMap<String, Object> parameters) throws java.io.IOException {
    if (frame == null) return;
    frame.displayOrderSummary(parameters);
  }

  @Override
  public void displayOrderLine(java.util.HashMap<String, Object> parameters) throws java.io.IOException {
    if (frame == null) return;
    frame.displayOrderLine(parameters);
  }

  @Override
  public boolean paymentSummaryRefreshable() {
    return true;
  }

  @Override
  public void displayPaymentSummary(java.util.HashMap<String, Object> parameters) throws java.io.IOException {
    if (frame == null) return;
    frame.displayPaymentSummary(parameters);
  }

  @Override
  public void displayPaymentLine(java.util.HashMap<String, Object> parameters) throws java.io.IOException {
    if (frame == null) return;
    frame.displayPaymentLine(parameters);
  }

  @Override
  public void displayPaymentChange(java.util.HashMap<String, Object> parameters) throws java.io.IOException {
    if (frame == null) return;
    frame.displayPaymentChange(parameters);
  }

}
