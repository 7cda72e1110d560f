/*
 * Base for counter actions: bind hands in the host frame and a shared data map for execute to use,
 * and isEnabled is true unless a subclass overrides it.
 */
package com.jalratro.crosslink.retail.counter.client;

import java.util.HashMap;

import javax.swing.JInternalFrame;

/**
 * <p>Title: CounterInlet</p>
 */

public abstract class CounterInlet {
  protected JInternalFrame frame;
  protected HashMap<String, Object> data;

  public void bind(JInternalFrame frame, HashMap<String, Object> data) {
    this.frame = frame;
    this.data = data;
  }

  public boolean isEnabled() {
    return true;
  }

  public abstract boolean execute();
}
