/*
 * Answers whether a licensed attribute is enabled by asking the server once per attribute through
 * an RMI stub of SysInformation and keeping each answer in a static map. clear() empties the map,
 * so later calls ask the server again.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.intf.SysInformation;

import java.util.HashMap;

/**
 * Tells the client whether a licensed product attribute (such as FINANCE.ARAP) is enabled; the
 * server decides from its licence. Answers are kept until BufferPool.clear().
 */
public class AttributeChecker {
  /**
   * Keyed by attribute name; false answers are kept too, so a disabled attribute is also asked
   * about only once.
   */
  private static final HashMap<String, Boolean> answers = new HashMap<String, Boolean>();

  static {
    BufferPool.register(AttributeChecker.class, "clear");
  }

  public static synchronized boolean isEnabled(String attribute) {
    Boolean enabled = answers.get(attribute);
    if (enabled == null) {
      enabled = new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(SysInformation.class).isAttributeEnabled(attribute);
      answers.put(attribute, enabled);
    }
    return enabled;
  }

  static synchronized void clear() {
    answers.clear();
  }
}
