// Stand-in for a card writer driver: writes each text as one line to the port or the console.
package com.jalratro.workbench.device.standin;

import com.jalratro.workbench.device.SynchronousOutputDevice;

import java.io.IOException;

public class StandInOutputDevice extends StandInDevice implements SynchronousOutputDevice {

  public void write(String text) throws IOException {
    sendLine(text);
  }
}
