/*
 * Contract for push-style input drivers: listeners are registered with addInputListener, open
 * starts delivery to them and close stops it.
 */
package com.jalratro.workbench.device;

import java.io.IOException;

/**
 * A device that delivers text on its own (card reader, password keypad, scanner). While open, each
 * input is passed to every listener, possibly on another thread than the event thread.
 */
public interface AsynchronousInputDevice extends Device {

  interface InputListener {
    /**
     * May be called off the event thread, so UI work done here must be moved onto that thread.
     */
    void input(String text);
  }

  void addInputListener(InputListener listener);

  void open() throws IOException;

  void close() throws IOException;
}
