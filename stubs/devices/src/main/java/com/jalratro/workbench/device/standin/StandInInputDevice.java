// Stand-in for a card reader or password keypad driver: while open it reads text lines from the
// port (a serial device node, a pipe or a file) and hands each non-empty line to the listeners.
// Without a port nothing is ever read.
package com.jalratro.workbench.device.standin;

import com.jalratro.workbench.device.AsynchronousInputDevice;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInInputDevice extends StandInDevice implements AsynchronousInputDevice {

  private final List<InputListener> listeners = new CopyOnWriteArrayList<InputListener>();
  private volatile Thread reading;
  private volatile BufferedReader reader;

  public void addInputListener(InputListener listener) {
    listeners.add(listener);
  }

  /** Starts reading; the port is opened by the reading thread, as a pipe blocks until written. */
  public synchronized void open() throws IOException {
    if (reading != null || port() == null) {
      return;
    }
    final String port = port();
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(port), StandardCharsets.UTF_8))) {
          reader = in;
          String line;
          while (reading == Thread.currentThread() && (line = in.readLine()) != null) {
            if (line.trim().length() > 0 && reading == Thread.currentThread()) {
              for (InputListener listener : listeners) {
                listener.input(line.trim());
              }
            }
          }
        } catch (IOException e) {
          // The port was closed or cannot be read: no more input.
        }
      }
    }, "input device " + getId());
    thread.setDaemon(true);
    reading = thread;
    thread.start();
  }

  public synchronized void close() throws IOException {
    reading = null;
    BufferedReader in = reader;
    reader = null;
    if (in != null) {
      in.close();
    }
  }
}
