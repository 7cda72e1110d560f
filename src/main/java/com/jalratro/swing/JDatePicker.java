/*
 * Keeps a date in a text field beside a button that pops up a month grid. Typed text is parsed
 * strictly with the picker's pattern on Enter or focus loss, a day button in the popup picks a
 * date, and both paths go through setDate, which updates the field and fires the "date" property
 * change. shownMonth is the month the popup shows, set from the date each time the button opens it
 * and moved by the arrow buttons.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A date field with a month calendar to pick from. The date (null when empty) is the bound
 * property "date"; a new picker holds the current date (callers clear it with setDate(null)); text typed as yyyy-MM-dd is taken when the field loses focus or Enter is
 * pressed, and text that is not a date is reverted.
 */
public class JDatePicker extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Non-lenient, so an impossible day such as the 30th of February is refused instead of rolling
   * into the next month.
   */
  private final SimpleDateFormat format;
  private final JTextField field = new JTextField(10);
  private final JButton button = new JButton("...");
  /**
   * Only its year and month matter to the popup; the day is set to 1 while drawing.
   */
  private final Calendar shownMonth = Calendar.getInstance();
  /**
   * Holds the full time of day; getDate drops it and getValue keeps it.
   */
  private Date date;

  public JDatePicker() {
    this("yyyy-MM-dd");
  }

  /**
   * Subclasses pass the pattern used both to show and to parse the date.
   */
  protected JDatePicker(String pattern) {
    super(new BorderLayout());
    format = new SimpleDateFormat(pattern);
    format.setLenient(false);
    button.setMargin(new Insets(0, 2, 0, 2));
    add(field, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    field.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commitText();
      }
    });
    field.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        commitText();
      }
    });
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        shownMonth.setTime(date == null ? new Date() : date);
        showCalendar();
      }
    });
    // A new picker starts at the current moment, so it shows today.
    setDate(new Date());
  }

  public Date getDate() {
    if (date == null) {
      return null;
    }
    // Returns a copy at local midnight, so callers get the day without its time.
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  public void setDate(Date date) {
    Date old = this.date;
    // Kept as a copy so a caller changing its Date object later does not change the picker.
    this.date = date == null ? null : new Date(date.getTime());
    field.setText(date == null ? "" : format.format(date));
    // No event is fired when old and new are equal non-null dates.
    firePropertyChange("date", old, this.date);
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    field.setEnabled(enabled);
    // The button follows both flags, so a disabled or read-only picker cannot open the calendar;
    // setEditable below keeps the same rule.
    button.setEnabled(enabled && field.isEditable());
  }

  public void setEditable(boolean editable) {
    field.setEditable(editable);
    button.setEnabled(editable && isEnabled());
  }

  public boolean requestFocusInWindow() {
    return field.requestFocusInWindow();
  }

  /** The date with its time of day (for pickers whose pattern shows the time). */
  protected Date getValue() {
    return date == null ? null : new Date(date.getTime());
  }

  private void commitText() {
    String text = field.getText().trim();
    try {
      Date typed = text.length() == 0 ? null : format.parse(text);
      // Equal dates are left alone, so an unchanged field fires nothing; text parsed with a
      // day-only pattern carries midnight, so it differs from a date that holds a time of day and
      // replaces it.
      if (typed == null ? date != null : !typed.equals(date)) {
        setDate(typed);
      }
    } catch (ParseException e) {
      // Unparseable text is replaced by the current date's text, so the field never shows a value
      // the picker does not hold.
      field.setText(date == null ? "" : format.format(date));
    }
  }

  /**
   * Each call builds a new popup; the arrow buttons hide the current one and call this again after
   * moving shownMonth, which is how the shown month changes.
   */
  private void showCalendar() {
    final JPopupMenu popup = new JPopupMenu();
    JPanel header = new JPanel(new BorderLayout());
    JButton previous = new JButton("<");
    JButton next = new JButton(">");
    header.add(previous, BorderLayout.WEST);
    header.add(new JLabel(new SimpleDateFormat("yyyy-MM").format(shownMonth.getTime()), SwingConstants.CENTER),
        BorderLayout.CENTER);
    header.add(next, BorderLayout.EAST);
    previous.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        popup.setVisible(false);
        shownMonth.add(Calendar.MONTH, -1);
        showCalendar();
      }
    });
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        popup.setVisible(false);
        shownMonth.add(Calendar.MONTH, 1);
        showCalendar();
      }
    });
    JPanel days = new JPanel(new GridLayout(0, 7));
    // The weekday names are indexed by the Calendar constants SUNDAY to SATURDAY, 1 to 7, hence
    // the loop bounds.
    String[] names = new DateFormatSymbols().getShortWeekdays();
    for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
      days.add(new JLabel(names[i], SwingConstants.CENTER));
    }
    Calendar day = (Calendar) shownMonth.clone();
    day.set(Calendar.DAY_OF_MONTH, 1);
    // Blank cells fill the columns before the first day; e.g. a month starting on Wednesday,
    // DAY_OF_WEEK 4, gets three.
    for (int i = Calendar.SUNDAY; i < day.get(Calendar.DAY_OF_WEEK); i++) {
      days.add(new JLabel());
    }
    int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
    for (int d = 1; d <= last; d++) {
      // Each button gets its own calendar so its listener sets exactly that day.
      final Calendar picked = (Calendar) day.clone();
      picked.set(Calendar.DAY_OF_MONTH, d);
      JButton dayButton = new JButton(String.valueOf(d));
      dayButton.setMargin(new Insets(1, 1, 1, 1));
      dayButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          popup.setVisible(false);
          // With no date, the picked day keeps the time of day shownMonth got when the popup was
          // opened.
          if (date != null) {
            // The time of day (shown by date-time pickers) is kept.
            Calendar old = Calendar.getInstance();
            old.setTime(date);
            for (int f : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND }) {
              picked.set(f, old.get(f));
            }
          }
          setDate(picked.getTime());
        }
      });
      days.add(dayButton);
    }
    JPanel content = new JPanel(new BorderLayout());
    content.add(header, BorderLayout.NORTH);
    content.add(days, BorderLayout.CENTER);
    popup.add(content);
    // Shown just below the picker, aligned with its left edge.
    popup.show(this, 0, getHeight());
  }
}
