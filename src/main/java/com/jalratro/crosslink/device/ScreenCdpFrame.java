/*
 * Runs a black customer-display window with three label areas and keeps it updated from order and
 * payment events. Each public display method turns a parameter map into caption-prefixed text rows
 * and passes them to show, which writes the labels on the Swing event thread. Order and payment
 * screens go through showActive, which also restarts the one-shot ad timer, so the welcome screen
 * returns only after a quiet spell. welcome and clear write the labels without touching the timer.
 * The last welcome parameters are kept so that a timer-driven return can redraw the shop and
 * cashier rows.
 */
package com.jalratro.crosslink.device;

import com.jalratro.econnect.DataModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The window of the screen customer display: a head line (welcome text or the screen's title), the
 * current order or payment line in the middle and the totals at the bottom. Settings: welcome
 * (head text), fontTimes (font size multiplier, default 2), adEnabled and adDelay (ms): with ads
 * on, the welcome screen comes back after adDelay ms without a new order or payment display.
 */
class ScreenCdpFrame extends JFrame {
  private final JLabel headLabel = new JLabel("", SwingConstants.CENTER);
  /**
   * Four middle rows: displayOrderLine fills all four, other screens fill fewer, and fill blanks
   * the rest.
   */
  private final JLabel[] lineLabels = new JLabel[4];
  /**
   * Three bottom rows; displayPaymentChange puts the change in index 2 and blanks the other two
   * with null entries.
   */
  private final JLabel[] totalLabels = new JLabel[3];
  private final String welcomeText;
  /**
   * Stays null until welcome is called, and showWelcome then uses an empty map, so only the
   * welcome text shows.
   */
  private HashMap<String, Object> welcomeParameters;
  /**
   * Null unless adEnabled is TRUE; otherwise it fires once, because repeats are off.
   */
  private Timer adTimer;

  ScreenCdpFrame(GraphicsConfiguration configuration, HashMap<String, Object> settings) {
    super(configuration);
    welcomeText = settings.get("welcome") == null ? "" : (String) settings.get("welcome");
    // Sizes scale with times: fontTimes 3 gives a 48 pt head, 36 pt rows, 42 pt totals and 30 px
    // gaps and borders; values below 1 are raised to 1.
    int times = settings.get("fontTimes") == null ? 2 : Math.max(1, (Integer) settings.get("fontTimes"));
    JPanel content = new JPanel(new BorderLayout(0, 10 * times));
    content.setBackground(Color.BLACK);
    content.setBorder(BorderFactory.createEmptyBorder(10 * times, 10 * times, 10 * times, 10 * times));
    setContentPane(content);
    style(headLabel, 16 * times, Color.WHITE);
    content.add(headLabel, BorderLayout.NORTH);
    content.add(labelPanel(lineLabels, 12 * times, Color.WHITE), BorderLayout.CENTER);
    content.add(labelPanel(totalLabels, 14 * times, Color.YELLOW), BorderLayout.SOUTH);
    if (Boolean.TRUE.equals(settings.get("adEnabled"))) {
      // adDelay is unboxed from an Integer, so it must be present whenever adEnabled is TRUE.
      adTimer = new Timer((Integer) settings.get("adDelay"), e -> showWelcome());
      adTimer.setRepeats(false);
    }
    // The first screen shows the welcome text with blank shop and cashier rows, because no welcome
    // parameters have arrived yet.
    showWelcome();
  }

  private static JPanel labelPanel(JLabel[] labels, int size, Color color) {
    JPanel panel = new JPanel(new GridLayout(labels.length, 1));
    panel.setOpaque(false);
    for (int i = 0; i < labels.length; i++) {
      // Rows start as a space rather than empty text, so each grid row keeps its height before any
      // text arrives.
      labels[i] = new JLabel(" ");
      style(labels[i], size, color);
      panel.add(labels[i]);
    }
    return panel;
  }

  private static void style(JLabel label, int size, Color color) {
    // deriveFont keeps the label's current font family and changes only its style and size.
    label.setFont(label.getFont().deriveFont(Font.BOLD, (float) size));
    label.setForeground(color);
  }

  void clear() {
    // A null head leaves the head line as it is, and the empty arrays blank every row and total;
    // the ad timer is not restarted.
    show(null, new String[0], new String[0]);
  }

  void welcome(HashMap<String, Object> parameters) {
    welcomeParameters = parameters;
    showWelcome();
  }

  void displayOrderSummary(HashMap<String, Object> p) {
    // Without CUST_NAME the first row is null and is blanked, instead of showing a caption with no
    // value.
    String customer = p.get("CUST_NAME") == null ? null
        : pair("CUST.CUST_NAME", p.get("CUST_NAME"));
    // Passing null for lines leaves the current order line in the middle rows and replaces only
    // the totals.
    showActive(null, new String[] {customer, pair("RLB.TTL_QTY", p.get("TTL_QTY")),
        pair("RLB.TTL_VAL", p.get("TTL_VAL"))});
  }

  void displayOrderLine(HashMap<String, Object> p) {
    // A null map blanks the middle rows but keeps the totals, and it still restarts the ad timer.
    if (p == null) {
      showActive(new String[0], null);
      return;
    }
    // pair always writes its caption, even when the value is missing; join skips absent
    // attributes.
    showActive(new String[] {join(p, "PROD_CODE", "PROD_NAME"),
        join(p, "COLOR_NAME", "SPEC_NAME", "EDITION_DESC", "BRAND_NAME"),
        pair("RLB_DTL.UNIT_PRICE", p.get("UNIT_PRICE")) + "   "
            + pair("RLB_DTL.FNL_PRICE", p.get("FNL_PRICE")),
        pair("RLB_DTL.QTY", p.get("QTY")) + "   " + pair("RLB_DTL.VAL", p.get("VAL"))}, null);
  }

  void displayPaymentSummary(HashMap<String, Object> p) {
    // The expected total appears under the RLB.TTL_VAL caption, and the third total row is
    // blanked.
    showActive(null, new String[] {pair("RLB.TTL_VAL", p.get("TTL_EXPD_VAL")),
        pair("RLB.TTL_PAY_VAL", p.get("TTL_PAY_VAL")), null});
  }

  void displayPaymentLine(HashMap<String, Object> p) {
    if (p == null) {
      showActive(new String[0], null);
      return;
    }
    showActive(new String[] {join(p, "PAY_MODE_NAME", "CURR_NAME"),
        pair("RLB_PAY.ORG_PAY_VAL", p.get("ORG_PAY_VAL")),
        pair("RLB_PAY.PAY_VAL", p.get("PAY_VAL"))}, null);
  }

  void displayPaymentChange(HashMap<String, Object> p) {
    // Only the first middle row is given, so the other three are blanked, while the change goes to
    // the last total row.
    showActive(new String[] {join(p, "PAY_MODE_NAME", "CURR_NAME")},
        new String[] {null, null, pair("CHANGE", p.get("CHG_VAL"))});
  }

  private void showWelcome() {
    HashMap<String, Object> p = welcomeParameters == null ? new HashMap<String, Object>()
        : welcomeParameters;
    show(welcomeText, new String[] {join(p, "SHOP_NUM", "SHOP_NAME"),
        p.get("USER_NAME") == null ? null : pair("CASHIER", p.get("USER_NAME"))}, new String[0]);
  }

  /** An order or payment screen: the head shows the display's title and the ad timer restarts. */
  private void showActive(String[] lines, String[] totals) {
    // The head shows the DISPLAY caption instead of welcomeText.
    show(DataModel.getDefault().getCaption("DISPLAY"), lines, totals);
    if (adTimer != null) {
      adTimer.restart();
    }
  }

  /** Null arrays keep what the labels show; null entries blank a label. */
  private void show(String head, String[] lines, String[] totals) {
    // All label changes run later on the event dispatch thread in one runnable, so a call's head,
    // rows and totals change together.
    SwingUtilities.invokeLater(() -> {
      if (head != null) {
        // An empty head becomes a space so the head line keeps its height.
        headLabel.setText(head.length() == 0 ? " " : head);
      }
      fill(lineLabels, lines);
      fill(totalLabels, totals);
    });
  }

  private static void fill(JLabel[] labels, String[] texts) {
    if (texts == null) {
      return;
    }
    for (int i = 0; i < labels.length; i++) {
      // Labels past the end of texts are blanked, so a shorter array clears the remaining rows.
      String text = i < texts.length ? texts[i] : null;
      labels[i].setText(text == null || text.length() == 0 ? " " : text);
    }
  }

  private static String pair(String captionKey, Object value) {
    // A missing value gives just the caption followed by ": ".
    return DataModel.getDefault().getCaption(captionKey) + ": " + text(value);
  }

  private static String join(HashMap<String, Object> p, String... keys) {
    StringBuilder sb = new StringBuilder();
    for (String key : keys) {
      if (p.get(key) != null) {
        // Present values are separated by two spaces, and null ones are skipped without leaving a
        // gap; only PROD_CODE set gives just the code.
        sb.append(sb.length() > 0 ? "  " : "").append(text(p.get(key)));
      }
    }
    return sb.toString();
  }

  private static String text(Object value) {
    // For BigDecimal values, 12.500 shows as 12.5 and 100.00 shows as 100, where
    // stripTrailingZeros alone would print 1E+2.
    return value == null ? "" : value instanceof BigDecimal
        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
  }
}
