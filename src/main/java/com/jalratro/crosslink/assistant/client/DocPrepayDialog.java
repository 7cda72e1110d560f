/*
 * Asks in a loop for an advance total until it parses as a number within the optional limits, then
 * passes that total as every amount to DocPayDialog.settle over the caller's payment lines. The
 * lines are copied into a clone of their structure before settle and copied back when settle
 * returns false, so a cancelled payment leaves them as they were. On success the new line total is
 * stored in options under ADV_PAY_VAL. Both total and copyRows walk a dataset from first until
 * inBounds fails, so they move its cursor.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Takes the advance payment of a document. The operator first enters the total to be paid in
 * advance (prefilled with what the advance lines already hold, within the optional limits), which
 * is then gathered in DocPayDialog with the caller's options (EX_PAY_MODES, KEYPAD_ENABLED, ...),
 * so every payment mode, card account and payment device works as at settlement.
 */
public class DocPrepayDialog {
  /**
   * @param unitId the unit the payment is taken for (the shop)
   * @param upperLimit the highest advance total, null for none
   * @param lowerLimit the lowest advance total, null for none
   * @param options DocPayDialog's options; on success ADV_PAY_VAL holds the advance total
   * @param payLines the advance payment lines, in DocPayDialog's layout
   * @return true when the advance payment was confirmed; otherwise the lines are left as they were
   */
  public static boolean prepay(Component invoker, BigDecimal unitId, BigDecimal upperLimit,
      BigDecimal lowerLimit, HashMap<String, Object> options, RecordSet payModeSet,
      StorageDataSet payLines) {
    String title = DataModel.getDefault().getCaption("PREPAY");
    String caption = DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL");
    BigDecimal paid = total(payLines);
    // A zero total prefills an empty field rather than "0"; lines summing to 12.50 prefill
    // "12.50".
    String text = paid.signum() == 0 ? "" : paid.toPlainString();
    BigDecimal value;

    // The loop ends only through break with a valid value or through return false on cancel.
    while (true) {
      text = (String) JOptionPane.showInputDialog(invoker, DataModel.getDefault().getLabel(
          "RLB_PAY.PAY_VAL"), title, JOptionPane.QUESTION_MESSAGE, null, null, text);
      // Null means the operator dismissed the input dialog.
      if (text == null) {
        return false;
      }
      try {
        value = new BigDecimal(text.trim());
        // Both limits are inclusive and each is skipped when null: with lower 10 and upper 50,
        // entering 50 passes and 50.01 asks again.
        if ((upperLimit == null || value.compareTo(upperLimit) <= 0)
            && (lowerLimit == null || value.compareTo(lowerLimit) >= 0)) {
          break;
        }
      } catch (NumberFormatException e) {
      }
      // Reached for unparsable text and for out-of-range values alike; text keeps the rejected
      // entry, so the next prompt shows it for correction.
      JOptionPane.showMessageDialog(invoker, MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_INVALID_OBJECT"), caption, text), title, JOptionPane.ERROR_MESSAGE);
    }

    // DocPayDialog keeps what was entered when it is cancelled; a cancelled advance payment must
    // leave the lines untouched, so they are restored from this copy.
    StorageDataSet saved = payLines.cloneDataSetStructure();
    // The clone holds only the structure, so it is opened empty before the rows are copied in.
    saved.open();
    copyRows(payLines, saved);

    // The entered total is passed in all three amount positions.
    if (!DocPayDialog.settle(invoker, unitId, value, value, value, options, payModeSet, payLines)) {
      // Emptied first so the restored rows replace, rather than join, whatever settle left.
      payLines.empty();
      copyRows(saved, payLines);
      return false;
    }
    // Summed from the lines rather than taken from value, so it reflects the PAY_VAL amounts that
    // settle left.
    options.put("ADV_PAY_VAL", total(payLines));
    return true;
  }

  private static void copyRows(StorageDataSet from, StorageDataSet to) {
    // Each source row becomes a new posted row in to; from's cursor ends past its last row.
    for (from.first(); from.inBounds(); from.next()) {
      to.insertRow(false);
      from.copyTo(to);
      to.post();
    }
  }

  private static BigDecimal total(StorageDataSet payLines) {
    BigDecimal sum = BigDecimal.ZERO;
    for (payLines.first(); payLines.inBounds(); payLines.next()) {
      // A null PAY_VAL adds nothing, and an empty set totals zero.
      if (!payLines.isNull("PAY_VAL")) {
        sum = sum.add(payLines.getBigDecimal("PAY_VAL"));
      }
    }
    return sum;
  }
}
