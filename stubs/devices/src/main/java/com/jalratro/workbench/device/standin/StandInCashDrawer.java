// Stand-in for a cash drawer driver: sends the ESC/POS drawer kick to the port (a receipt printer
// with the drawer behind it) or shows it on the console.
package com.jalratro.workbench.device.standin;

import com.jalratro.workbench.device.CashDrawer;

import java.io.IOException;

public class StandInCashDrawer extends StandInDevice implements CashDrawer {

  /** ESC p 0: pulse on drawer pin 2, 50 ms on, 500 ms off. */
  private static final byte[] KICK = {27, 'p', 0, 25, (byte) 250};

  public boolean open() {
    try {
      send(KICK, "open drawer");
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
