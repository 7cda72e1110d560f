// Stand-in for a customer display driver: writes each screen as one text line
// ("PAYMENT_SUMMARY TTL_EXPD_VAL=10 TTL_PAY_VAL=0") to the port or the console.
package com.jalratro.workbench.device.standin;

import com.jalratro.workbench.device.CustomerDisplay;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class StandInCustomerDisplay extends StandInDevice implements CustomerDisplay {

  private void show(String screen, HashMap<String, Object> parameters) throws IOException {
    StringBuilder line = new StringBuilder(screen);
    if (parameters != null) {
      for (Map.Entry<String, Object> e : new TreeMap<String, Object>(parameters).entrySet()) {
        line.append(' ').append(e.getKey()).append('=').append(e.getValue());
      }
    }
    sendLine(line.toString());
  }

  public void clear() throws IOException {
    show("CLEAR", null);
  }

  public void welcome(HashMap<String, Object> parameters) throws IOException {
    show("WELCOME " + properties.getProperty("welcome", ""), parameters);
  }

  public boolean orderSummaryRefreshable() {
    return true;
  }

  public void displayOrderSummary(HashMap<String, Object> parameters) throws IOException {
    show("ORDER_SUMMARY", parameters);
  }

  public void displayOrderLine(HashMap<String, Object> parameters) throws IOException {
    show("ORDER_LINE", parameters);
  }

  public boolean paymentSummaryRefreshable() {
    return true;
  }

  public void displayPaymentSummary(HashMap<String, Object> parameters) throws IOException {
    show("PAYMENT_SUMMARY", parameters);
  }

  public void displayPaymentLine(HashMap<String, Object> parameters) throws IOException {
    show("PAYMENT_LINE", parameters);
  }

  public void displayPaymentChange(HashMap<String, Object> parameters) throws IOException {
    show("PAYMENT_CHANGE", parameters);
  }
}
