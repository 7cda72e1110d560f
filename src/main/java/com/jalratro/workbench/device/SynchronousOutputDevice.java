/*
 * Its one call, write, sends a text and reports failures as IOException.
 */
package com.jalratro.workbench.device;

import java.io.IOException;

/**
 * A device written to and waited for, such as a card writer.
 */
public interface SynchronousOutputDevice extends Device {

  void write(String text) throws IOException;
}
