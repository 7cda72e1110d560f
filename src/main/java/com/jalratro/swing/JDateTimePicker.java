/*
 * A JDatePicker with a date-and-time pattern; getDateTime and setDateTime read and set the full
 * value with its time of day, while the inherited getDate still cuts it to midnight.
 */
package com.jalratro.swing;

import java.util.Date;

/**
 * A date picker that also shows and keeps the time of day (yyyy-MM-dd HH:mm:ss).
 */
public class JDateTimePicker extends JDatePicker {
  private static final long serialVersionUID = 1L;

  public JDateTimePicker() {
    super("yyyy-MM-dd HH:mm:ss");
  }

  public Date getDateTime() {
    return getValue();
  }

  public void setDateTime(Date dateTime) {
    setDate(dateTime);
  }
}
