/*
 * Starts a worker whose job throws SilentException and waits up to about 5 s for it to go idle. It
 * then polls about a second more for any showing JDialog. Finally it disposes every window and
 * asserts that no dialog appeared.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JDialog;

import org.junit.Test;

/** A job that aborts silently ends without a message box. */
public class VisibleWireWorkerTest {
  @Test
  public void silentAbortShowsNothing() throws Exception {
    VisibleWireWorker worker = new VisibleWireWorker("Job", VisibleWireWorker.DESKTOP, null, null);
    worker.setWorker(() -> {
      throw new SilentException();
    });
    // start is called on the event thread, where Swing work must run.
    EventQueue.invokeAndWait(worker::start);
    for (int i = 0; i < 100 && !worker.isIdle(); i++) {
      Thread.sleep(50);
    }
    boolean[] shown = new boolean[1];
    // Keeps looking after the worker is idle, since a message box could open on the event thread a
    // little later.
    for (int i = 0; i < 20 && !shown[0]; i++) {
      Thread.sleep(50);
      EventQueue.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          shown[0] |= w instanceof JDialog && w.isShowing();
        }
      });
    }
    // Disposes all windows so that a leftover dialog cannot affect later GUI tests in the same
    // JVM.
    EventQueue.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
    assertFalse(shown[0]);
  }
}
