/*
 * Keeps one shared keypad window whose visibility follows a static flag. setEnabled builds the
 * window only on the first enable, then just shows or hides it. Both methods are synchronized on
 * the class.
 */
package com.jalratro.workbench.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JWindow;

/**
 * A numeric keypad floating over the desktop in the lower right corner of the screen, for touch
 * screens. It never takes the focus, so its keys go to the field being edited. Screens that show a
 * keypad of their own switch it off while they are open.
 */
public class FloatingKeypad {
  private static boolean enabled = false;
  private static JWindow window;

  public static synchronized boolean isEnabled() {
    return enabled;
  }

  public static synchronized void setEnabled(boolean on) {
    enabled = on;
    // Without a display only the flag changes, so isEnabled still reports the choice but no window
    // is ever built.
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    if (on && window == null) {
      KeypadPanel keypad = new KeypadPanel();
      // A null formula gives the default numeric layout.
      keypad.build(null);
      window = new JWindow();
      window.setFocusableWindowState(false);
      window.setAlwaysOnTop(true);
      window.getContentPane().add(keypad, BorderLayout.CENTER);
      window.setSize(new Dimension(240, 200));
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      // The 240x200 window sits 10 pixels in from the right and bottom edges of the usable screen
      // area: x is the right edge minus 250, and y is the bottom edge minus 210.
      window.setLocation(screen.x + screen.width - 250, screen.y + screen.height - 210);
    }
    if (window != null) {
      window.setVisible(on);
    }
  }
}
