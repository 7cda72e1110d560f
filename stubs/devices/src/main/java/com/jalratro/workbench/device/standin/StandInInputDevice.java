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
  private volatile BufferedReader reader;

  public void addInputListener(InputListener listener) {
    listeners.add(listener);
  }

  public synchronized void open() throws IOException {
    if (reader != null || port() == null) {
      return;
    }
    final BufferedReader in = new BufferedReader(
        new InputStreamReader(new FileInputStream(port()), StandardCharsets.UTF_8));
    reader = in;
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          String line;
          while ((line = in.readLine()) != null && reader == in) {
            if (line.trim().length() > 0) {
              for (InputListener listener : listeners) {
                listener.input(line.trim());
              }
            }
          }
        } catch (IOException e) {
          // The port was closed.
        }
      }
    }, "input device " + getId());
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void close() throws IOException {
    BufferedReader in = reader;
    reader = null;
    if (in != null) {
      in.close();
    }
  }
}
