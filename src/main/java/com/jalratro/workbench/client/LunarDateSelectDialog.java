/*
 * Shows three spinners for a lunar date with a live label of the matching solar date, and converts
 * the choice through LunarCalendar on OK. Lunar dates travel as one int, year*10000 + month*100 +
 * day. One ChangeListener serves all three spinners, and value rebuilds that int from them
 * whenever it is needed.
 */
package com.jalratro.workbench.client;

import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.LunarCalendar;

import java.awt.Component;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks a date by its lunar year, month and day, showing the solar date it falls on.
 */
public class LunarDateSelectDialog {
  /** The solar date of the lunar date picked, or null when cancelled. */
  public static Date select(Component parent, Date initial) {
    // Division unpacks the int: /10000 gives the year, /100%100 the month and %100 the day.
    int lunar = LunarCalendar.getLunarDate(initial == null ? new Date() : initial);
    // The year is bounded to 1901 to 2099. The day spinner allows up to 30 whatever the month.
    final JSpinner year = new JSpinner(new SpinnerNumberModel(lunar / 10000, 1901, 2099, 1));
    final JSpinner month = new JSpinner(new SpinnerNumberModel(lunar / 100 % 100, 1, 12, 1));
    final JSpinner day = new JSpinner(new SpinnerNumberModel(lunar % 100, 1, 30, 1));
    // The "0" pattern shows the year without a grouping separator.
    year.setEditor(new JSpinner.NumberEditor(year, "0"));
    final JLabel solar = new JLabel();
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    ChangeListener update = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        solar.setText(" = " + format.format(LunarCalendar.getSolarDate(value(year, month, day))));
      }
    };
    year.addChangeListener(update);
    month.addChangeListener(update);
    day.addChangeListener(update);
    // Called once by hand so the solar label is filled before the dialog opens; listeners fire
    // only on later changes.
    update.stateChanged(null);
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(year);
    panel.add(month);
    panel.add(day);
    panel.add(solar);
    // The title shows the lunar date as first selected and is not updated while the spinners
    // change.
    if (JOptionPane.showConfirmDialog(parent, panel, LunarCalendar.getLunarDateString(value(year, month, day)),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return null;
    }
    // The result is converted again from the spinners, not read from the label.
    return LunarCalendar.getSolarDate(value(year, month, day));
  }

  private static int value(JSpinner year, JSpinner month, JSpinner day) {
    return (Integer) year.getValue() * 10000 + (Integer) month.getValue() * 100 + (Integer) day.getValue();
  }
}
