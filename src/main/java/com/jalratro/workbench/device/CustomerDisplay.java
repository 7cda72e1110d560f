/*
 * Contract for the customer-facing display, driven one call per screen element with a parameter
 * map: clear and welcome reset it, the order pair serves the counter and the payment trio serves
 * the pay dialogs. Every write may throw IOException, while the two Refreshable queries only
 * report what the display can do.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.HashMap;

/**
 * The display that faces the customer at the counter. The counter shows the order (summary and
 * current line) and the pay dialogs show the payment (summary, current line, change); a display
 * that cannot keep a summary beside the current line answers false to the *Refreshable calls, and
 * is then sent the summary only when the list is empty. A line map may be null for "no line".
 */
public interface CustomerDisplay extends Device {

  void clear() throws IOException;

  void welcome(HashMap<String, Object> parameters) throws IOException;

  boolean orderSummaryRefreshable();

  void displayOrderSummary(HashMap<String, Object> parameters) throws IOException;

  void displayOrderLine(HashMap<String, Object> parameters) throws IOException;

  /**
   * Asked separately from orderSummaryRefreshable, so a display may redraw one kind of summary
   * beside lines and not the other.
   */
  boolean paymentSummaryRefreshable();

  void displayPaymentSummary(HashMap<String, Object> parameters) throws IOException;

  void displayPaymentLine(HashMap<String, Object> parameters) throws IOException;

  void displayPaymentChange(HashMap<String, Object> parameters) throws IOException;
}
