package com.jalratro.workbench.device;

/**
 * A cash drawer at the counter; the frames open it after a cash payment or on request.
 */
public interface CashDrawer extends Device {

  /** Opens the drawer; false when the drawer could not be opened. */
  boolean open();
}
