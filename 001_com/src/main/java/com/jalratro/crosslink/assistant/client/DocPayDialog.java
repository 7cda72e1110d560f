/*
 * Runs a modal settlement dialog. A caller passes an amount due and its own data set of payment
 * lines to the static settle method, which builds the dialog, shows it and blocks until it closes.
 * When the window opens, a background worker runs prepareData to read system parameters and lookup
 * record sets, and its hook prepared then filters the payment modes, fills the combos and
 * normalises existing lines. ENTER in the input fields leads to commitInput, which checks the card
 * and amount, adds or merges rows and calls validatePay to recompute the summary, restoring the
 * touched rows on failure. Lines of terminal-linked modes are charged, refunded or cancelled
 * through a MisPos device, and Confirm adds a change line and sets result before dispose.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.device.CustomerDisplayFactory;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.device.MisPosFactory;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.ElementList;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Holds one settlement session. payDataSet is the caller's data set and every action edits it in
 * place. summaryDataSet is local, and validatePay rewrites its TTL_PAY_VAL, CHG_VAL, PAY_MODE_ID,
 * CURR_ID, EXCH_RATE, CARD_NUM, REF_NUM and CARD_VALD columns after each change to the lines.
 * Amounts stay positive while the dialog is open: for a refund, prepared flips the signs on entry,
 * and confirm or cancel flips them back.
 */
public class DocPayDialog extends JDialog {
  /**
   * Deletes the payment line under the payDataSet cursor. Lines of modes listed in misPosPayModes
   * were charged through a terminal device, so they normally need a confirmed, successful device
   * cancel before the row may go.
   */
  private class DeleteAction extends AbstractAction {
    DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Ignored while the loader started in windowOpened is not idle, because payModeCodeMap,
      // payModeDataSet and the combo models are filled only when its hook runs.
      if (!worker.isIdle()) {
        return;
      }

      String payModeCode = payDataSet.getString("PAY_MODE_CODE");
      if (misPosPayModes.containsKey(payModeCode)) {
        // During a refund, device-linked lines may be removed only for the codes "SAP" and "CRM";
        // any other such code is refused with a message.
        if (returning && !payModeCode.equals("SAP")
                && !payModeCode.equals("CRM")) {
          JOptionPane.showMessageDialog(DocPayDialog.this,
                  res.getString("MSG_MIS_POS_CANCEL_NOT_ALLOWED"),
                  getTitle(), JOptionPane.ERROR_MESSAGE);
          return;
        }
        // Traced by case: a refund with "SAP" skips both the prompt and misPosCancel and deletes
        // at once. A refund with "CRM", and every non-refund case, asks Yes/No, and misPosCancel
        // runs only after Yes because of the short-circuit. A No or a failed cancel leaves the row
        // in place.
        if ((!returning || !payModeCode.equals("SAP"))
                && (JOptionPane.showConfirmDialog(DocPayDialog.this,
                        res.getString("MSG_MIS_POS_CANCEL_PROMPT"),
                        getTitle(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION
                || !misPosCancel(payDataSet.getRow()))) {
          return;
        }
      }

      // After the deletion the summary is recomputed, showStatus enables or disables this action
      // by the new row count, and the customer display shows the current line.
      payDataSet.deleteRow();
      validatePay();
      showStatus();
      displayCdpPayment(false);
    }
  }

  private DeleteAction deleteAction = new DeleteAction();

  /**
   * Finishes the settlement. It commits any amount still typed, checks that the payments cover the
   * amount due, records change as an extra line, restores refund signs and closes with result set.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("CONFIRM"));
    }

    public void actionPerformed(ActionEvent e) {
      // Clicks and the button's own ENTER binding carry confirmButton as source, and they are
      // acted on only while the button holds focus. The hot key and the ENTER handlers of the
      // fields pass other sources and skip this test.
      if (e.getSource() == confirmButton && !confirmButton.hasFocus()) {
        return;
      }

      if (!worker.isIdle()) {
        return;
      }

      // A pending edit of TTL_EXPD_VAL is posted first so its column validator runs. A rejection
      // goes to the registered exception listeners and confirmation stops; windowOpened registers
      // summaryDataSet with the adapter. With no listeners, the exception propagates.
      if (summaryDataSet.isEditing()) {
        try {
          summaryDataSet.post();
        } catch (DataSetException ex) {
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners()
                    .dispatch(new ExceptionEvent(summaryDataSet, null, ex));
            return;
          } else {
            throw ex;
          }
        }
      }

      // With no lines yet but an amount in payValField (prepared fills it with the outstanding
      // sum), a synthetic ENTER is sent so that PayValFieldKeyAdapter commits that amount as a
      // line. Card-bound modes with an empty card number are skipped here, because that handler
      // would open the card reader instead of committing.
      if (payDataSet.rowCount() == 0 && payValField.getText().length() > 0) {
        String payModeCode = "";
        if (payModeCombo.getSelectedIndex() >= 0) {
          BigDecimal payModeId = (BigDecimal) ((CodeValue) payModeCombo
                  .getSelectedItem()).code;
          payModeCode = (String) payModeCodeMap.get(payModeId);
        }
        String cardNum = cardNumField.getText().trim();
        boolean cardNumReqd = payModeCode.equals(egcPayModeCode)
                || payModeCode.equals(pointPayModeCode)
                || depositPayModeCodes.containsKey(payModeCode);
        if (cardNumReqd && cardNum.length() <= 0) {
          // No operations needed.
        } else {
          // Simulate ENTER KEY TYPED event on payValField to continue.
          payValField.dispatchEvent(new KeyEvent(payValField, KeyEvent.KEY_TYPED,
                  System.currentTimeMillis(), 0, 0, '\n'));
        }
      }

      // validatePay shows its own overpay message before it returns false.
      if (!validatePay()) {
        return;
      }

      // Underpayment, for example 80 paid against 100 due, is refused and focus returns to the pay
      // mode combo.
      if (summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
              summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) < 0) {
        JOptionPane.showMessageDialog(DocPayDialog.this,
                res.getString("MSG_TTL_PAY_VAL_IS_NOT_ENOUGH"), getTitle(),
                JOptionPane.ERROR_MESSAGE);
        payModeCombo.requestFocusInWindow();
        return;
      }

      // Nonzero change becomes one more line in the mode, currency and rate chosen by validatePay,
      // with the amount negated. Example: 97 due and one change-giving line of 100 at rate 1 give
      // CHG_VAL 3.00. That adds ORG_PAY_VAL -3.00 and PAY_VAL -3.00, so the lines total 97.
      if (summaryDataSet.getBigDecimal("CHG_VAL").compareTo(BigDecimal.ZERO) != 0) {
        payDataSet.insertRow(false);
        // A new line takes the data set's MAX_LINE_NUM column plus one as its LINE_NUM;
        // commitInput uses the same rule.
        payDataSet.setBigDecimal("LINE_NUM",
                payDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
        payDataSet.setBigDecimal("PAY_MODE_ID",
                summaryDataSet.getBigDecimal("PAY_MODE_ID"));
        payDataSet.setBigDecimal("CURR_ID",
                summaryDataSet.getBigDecimal("CURR_ID"));
        payDataSet.setBigDecimal("ORG_PAY_VAL",
                summaryDataSet.getBigDecimal("CHG_VAL").negate());
        payDataSet.setBigDecimal("EXCH_RATE",
                summaryDataSet.getBigDecimal("EXCH_RATE"));
        payDataSet.setBigDecimal("PAY_VAL",
                payDataSet.getBigDecimal("ORG_PAY_VAL").multiply(
                        payDataSet.getBigDecimal("EXCH_RATE")));
        payDataSet.setString("CARD_NUM", summaryDataSet.getString("CARD_NUM"));
        payDataSet.setString("REF_NUM", summaryDataSet.getString("REF_NUM"));
        payDataSet.setString("CARD_VALD", summaryDataSet.getString("CARD_VALD"));
      }

      // For a refund, the positive amounts that prepared wrote are turned back to negative,
      // including the change line just added, so the caller receives lines with the sign of
      // totalValue.
      if (totalValue.compareTo(BigDecimal.ZERO) < 0) {
        payDataSet.first();
        for (int i = 0; i < payDataSet.rowCount(); i++) {
          payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
                  .getBigDecimal("ORG_PAY_VAL").negate());
          payDataSet.setBigDecimal("PAY_VAL", payDataSet.getBigDecimal(
                  "PAY_VAL").negate());
          payDataSet.next();
        }
      }

      displayCdpPayment(true);

      // settle reads result after the modal setVisible returns; every other way out leaves it
      // false.
      result = true;
      dispose();
    }
  }

  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Abandons the session. It is refused while any device-linked line remains, because those were
   * charged on the terminal and must first be deleted through DeleteAction. Otherwise refund signs
   * are restored and the dialog closes with result false. Lines added during the session stay in
   * the caller's data set.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Walks every row with first/next and checks PAY_MODE_CODE against the device mode table.
      payDataSet.first();
      for(int i=0;i<payDataSet.rowCount();i++){
        if(misPosPayModes.containsKey(payDataSet.getString("PAY_MODE_CODE"))){
          JOptionPane.showMessageDialog(DocPayDialog.this, res.getString("MSG_LINKED_PAYMENT_MUST_BE_CANCELLED_FIRST"), getTitle(), JOptionPane.ERROR_MESSAGE);
          return;
        }
        payDataSet.next();
      }

      // The isEmpty test lets an empty refund close without touching the data set.
      if (totalValue.compareTo(BigDecimal.ZERO) < 0
              && !payDataSet.isEmpty()) {
        payDataSet.first();
        for (int i = 0; i < payDataSet.rowCount(); i++) {
          payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
                  .getBigDecimal("ORG_PAY_VAL").negate());
          payDataSet.setBigDecimal("PAY_VAL", payDataSet
                  .getBigDecimal("PAY_VAL").negate());
          payDataSet.next();
        }
      }
      dispose();
    }
  }

  private CancelAction cancelAction = new CancelAction();

  /**
   * Moves focus to the first input that offers a choice. prepared also runs it once, after the
   * default mode has been selected.
   */
  private class HomeAction extends AbstractAction {
    HomeAction() {
      super(DataModel.getDefault().getCaption("HOME"), null);
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("HOME"));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("HOME"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }

      // A combo with one entry or none is passed over. For example, one pay mode and two
      // currencies put focus on currTypeCombo. Otherwise focus goes to the card field if it is
      // editable, else to the amount field.
      if (payModeCombo.getModel().getSize() > 1) {
        payModeCombo.requestFocusInWindow();
      } else if (currTypeCombo.getModel().getSize() > 1) {
        currTypeCombo.requestFocusInWindow();
      } else if (cardNumField.isEditable()) {
        cardNumField.requestFocusInWindow();
      } else {
        payValField.requestFocusInWindow();
      }
    }
  }

  private HomeAction homeAction = new HomeAction();

  /**
   * Clears every line and the computed summary so entry can start over, keeping the amount due in
   * TTL_EXPD_VAL.
   */
  private class ResetAction extends AbstractAction {
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("RESET"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }

      boolean misPosFound = false;
      // Rows are read by index into one reused Variant, so the cursor does not move; the loop
      // stops at the first device-linked line.
      Variant v = new Variant();
      for (int i = 0; i < payDataSet.getRowCount(); i++) {
        payDataSet.getVariant("PAY_MODE_CODE", i, v);
        if (misPosPayModes.containsKey(v.getString())) {
          misPosFound = true;
          break;
        }
      }
      // Reset would drop device-linked lines without a terminal cancel, so it is refused while any
      // exists.
      if (misPosFound) {
        JOptionPane.showMessageDialog(DocPayDialog.this,
                res.getString("MSG_RESET_IS_NOT_ALLOWED_WHEN_MIS_POS_PAYMENT_FOUND"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }

      payDataSet.deleteAllRows();
      // The computed columns are nulled first. validatePay then writes TTL_PAY_VAL as zero and
      // CHG_VAL as the negative amount due; for example, 100 due gives CHG_VAL -100.
      summaryDataSet.setAssignedNull("TTL_PAY_VAL");
      summaryDataSet.setAssignedNull("CHG_VAL");
      summaryDataSet.setAssignedNull("PAY_MODE_ID");
      summaryDataSet.setAssignedNull("CURR_ID");
      validatePay();
      displayCdpPayment(false);
    }
  }

  private ResetAction resetAction = new ResetAction();

  /**
   * Shows or hides the hint panel to match the check box and repacks so the dialog resizes. settle
   * disables this action in keypad mode.
   */
  private class HintSwitchAction extends AbstractAction {

    HintSwitchAction() {
      super(DataModel.getDefault().getCaption("PROMPT"), null);
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("PROMPT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }

      hintPanel.setVisible(hintSwitchCheck.isSelected());
      pack();
    }
  }

  private HintSwitchAction hintSwitchAction = new HintSwitchAction();

  private JPanel buttonPaddingPanel;
  private JLabel payModeLabel;
  private JComboBox payModeCombo;
  private JButton cancelButton;
  private JButton confirmButton;
  private JPanel buttonPanel;
  private JPanel leftPanel;
  /**
   * Caller-owned payment lines, set by settle before the dialog is shown. The code reads and
   * writes LINE_NUM, MAX_LINE_NUM, PAY_MODE_ID, PAY_MODE_CODE, CURR_ID, ORG_PAY_VAL, EXCH_RATE,
   * PAY_VAL, CARD_NUM, REF_NUM, SWF_NUM, CARD_PSWD and CARD_VALD, plus PAY_MODE_NAME and CURR_NAME
   * for the customer display.
   */
  private StorageDataSet payDataSet;
  /**
   * Local totals and chosen change mode, bound to the summary fields. Only TTL_EXPD_VAL can be
   * typed by the user; validatePay writes the rest.
   */
  private StorageDataSet summaryDataSet;
  /**
   * Payment modes after the filtering in prepared. validatePay reads EX_PMTD, GIVE_CHG and the
   * optional FIXED column from it, and it feeds the PAY_MODE_NAME pick list.
   */
  private StorageDataSet payModeDataSet;
  /**
   * Currencies loaded in prepared; they feed the CURR_NAME and EXCH_RATE pick lists of
   * summaryDataSet.
   */
  private StorageDataSet currencyDataSet;
  private JPanel payPanel;
  private TableScrollPane payPane;
  private JdbTable payTable;
  private JPanel inputPanel;
  private JLabel currTypeLabel;
  private JComboBox currTypeCombo;
  private JLabel cardNumLabel;
  private JTextField cardNumField;
  private JLabel payValLabel;
  private JTextField payValField;
  private JPanel summaryPanel;
  private JLabel ttlExpdValLabel;
  private JdbTextField ttlExpdValField;
  private JLabel ttlPayValLabel;
  private JdbTextField ttlPayValField;
  private JLabel chgPayModeLabel;
  private JdbTextField chgPayModeField;
  private JLabel chgCurrTypeLabel;
  private JdbTextField chgCurrTypeField;
  private JLabel chgValLabel;
  private JdbTextField chgValField;
  private JPanel summaryPaddingPanel;
  private JButton deleteButton;
  private JCheckBox hintSwitchCheck;
  private JPanel hintPanel;
  private JLabel hotKeyLabel;
  private JLabel hotKeyDescLabel;
  private JPanel hintPaddingPanel;
  private KeypadPanel keypadPanel;

  /**
   * Unit passed to the service-scope lookups in prepareData; null when settle is called through
   * the shorter overloads.
   */
  private BigDecimal relUnitId;
  /**
   * Signed amount due after settle clamps it to the range given by minValue and maxValue; a
   * negative value means a refund.
   */
  private BigDecimal totalValue;
  /**
   * maxValue and minValue bound the editable TTL_EXPD_VAL, compared by absolute value in the
   * column validator.
   */
  private BigDecimal maxValue;
  private BigDecimal minValue;
  /**
   * Caller options, which may be null. The keys read are EX_PAY_MODES, PNT_ACPT, DEP_ACPT,
   * EGC_ACPT, PNT_ENC_FML, KEYPAD_ENABLED, CUST_ID, CUST_OWNER_ID, OP_ENTER, CUST_CARD_NUM,
   * CUST_DA_ID, BRAND_LIST, BRAND_VALUES, DATE_TYPE, SL_DOC_TYPE, SL_DOC_UNIT_ID and SL_DOC_NUM.
   */
  private HashMap<String, Object> env = null;
  /**
   * Service-scope record sets from prepareData. commitInput refuses a customer or deposit account
   * whose non-empty UNIT_HIER_ID is not located in the matching set.
   */
  private RecordSet customerUnitHierRs;
  private RecordSet daUnitHierRs;
  /**
   * Optional caller list of allowed PAY_MODE_ID values with display aliases; null keeps every
   * mode.
   */
  private RecordSet payModeFilterRs;
  /**
   * Raw "code=device;..." parameter from which misPosPayModes is built.
   */
  private String misPosPayModeFormula;
  private String homeCurrencyCode;
  private BigDecimal homeCurrencyId;
  private String pointCurrencyCode;
  /**
   * Falls back to homeCurrencyId in prepared when no currency carries the point currency code.
   */
  private BigDecimal pointCurrencyId = null;
  private String egcPayModeCode;
  private String pointPayModeCode;
  /**
   * Maps each deposit pay mode code to its '+'-separated list of allowed account types, or to null
   * when any type is allowed.
   */
  private HashMap<String, String> depositPayModeCodes = new HashMap<String, String>();
  /**
   * Deposit mode code mapped to an upper-cased input mode; "SP" makes showStatus lock the amount
   * field and open the card field.
   */
  private HashMap<String, String> depositPaymentInputModes = new HashMap<String, String>();
  private String defaultPayModeCode;
  /**
   * Combo index of the default pay mode: the matched mode, else 0, or -1 when no modes remain.
   */
  private int defaultPayModeIndex;
  private boolean customerBrandControl;
  /**
   * From the POINT_EXCHANGE_RATE parameter, else from the point currency's rate. An encash formula
   * result can override it for a single line.
   */
  private BigDecimal pointExchangeRate = null;
  private String pointEncashFormula;
  /**
   * Pipe of codes with a trailing ';', searched with code + ';' so that the last code also
   * matches.
   */
  private String externalPayModeCodes;
  private boolean negativePointAllowed;
  private boolean cardNumberRequiredWhenExternalPaying;
  /**
   * Looked up with the pay mode code before the card reader opens; a true result passes
   * MANUAL_INPUT_FORBIDDEN to the reader.
   */
  private PatternedCodeTable depositCardNumberManualInputForbiddenParser;
  /**
   * Deposit mode code mapped to '+'-joined account types refused for that mode, built from
   * EX_PAY_MODES in prepared.
   */
  private HashMap<String, String> excludedDaTypes = new HashMap<String, String>();
  private boolean result = false;
  /**
   * Runs prepareData off the dialog's listeners and then prepared. Every action checks isIdle
   * before doing anything.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * currNameMap, exchRateMap and payModeCodeMap are filled in prepared and keyed by the numeric
   * ids the combos hold in CodeValue.code.
   */
  private HashMap<BigDecimal, String> currNameMap = new HashMap<BigDecimal, String>();
  private HashMap<BigDecimal, BigDecimal> exchRateMap = new HashMap<BigDecimal, BigDecimal>();
  private HashMap<BigDecimal, String> payModeCodeMap = new HashMap<BigDecimal, String>();
  /**
   * True only when env asks for it and DOC_PAY_KEYPAD_FORMULA is not empty; it is also passed on
   * to the card reader.
   */
  private boolean keypadEnabled = false;
  private String keypadFormula;
  /**
   * Record returned by the last card reader call; it supplies CARD_NUM and CARD_PSWD. A mode
   * change and a successful commit clear it.
   */
  private Record cardReadRc = null;
  /**
   * Set by settle when totalValue is negative; it switches device calls from pay to refund and
   * limits deletions.
   */
  private boolean returning = false;
  /**
   * Pay mode code mapped to its MisPos device. A code found here marks a line that is charged on
   * the terminal after it is validated.
   */
  private HashMap<String, Object> misPosPayModes = new HashMap<String, Object>();
  /**
   * One request map shared by misPosPay, misPosCancel and misPosRefund. Entries are only put, so
   * keys written by an earlier call remain.
   */
  private HashMap<String, Object> misAfferentInfo = new HashMap<String, Object>();
  /**
   * Built on first commit from payDataSet metadata, so that rows can be snapshotted into Records
   * for rollback.
   */
  private RecordFormat payFormat = null;
  /**
   * Internal row id of each row touched by the current commitInput, mapped to its prior snapshot,
   * or to null for a row that was inserted. Cleared at the start of each commit.
   */
  private HashMap<Long, Record> rowsChanged = new HashMap<Long, Record>();
  private CustomerDisplay customerDisplay = null;

  /**
   * Called from the worker's work callback. It only reads remote helpers and system parameters
   * into fields and returns the lookup record sets; prepared applies them to the components
   * afterwards.
   */
  private Object prepareData() throws Exception {
    // The array order is fixed and prepared indexes it: 0 pay modes, 1 currencies, 2 customer
    // service scope, 3 deposit service scope.
    RecordSet[] lookupSets = new RecordSet[4];

    lookupSets[0] = PaymentModeHelper.getRecordSet();
    lookupSets[1] = CurrencyHelper.getRecordSet();
    lookupSets[2] = CustomerServiceScopeHelper.getRecordSet(null,
            this.relUnitId,
            CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
    lookupSets[3] = CustomerServiceScopeHelper.getRecordSet(null,
            this.relUnitId,
            CustomerServiceScopeHelper.BUSINESS_DEPOSIT);

    this.homeCurrencyCode = SysParameterHelper.getValue("HOME_CURRENCY_CODE");
    this.pointCurrencyCode = SysParameterHelper
            .getValue("POINT_CURRENCY_CODE");
    this.egcPayModeCode = SysParameterHelper.getValue("EGC_PAY_MODE_CODE");
    this.pointPayModeCode = SysParameterHelper.getValue("POINT_PAY_MODE_CODE");
    // Parses "code=types;code" entries. For example, "DA1=A+B;DA2" maps DA1 to "A+B" and DA2 to
    // null, and blank entries are skipped.
    String[] elements = SysParameterHelper.getValue("DEPOSIT_PAY_MODE_CODE")
            .split(";");
    for (String element : elements) {
      String[] pair = element.split("=");
      String payModeCode = pair[0].trim();
      if (payModeCode.length() != 0) {
        this.depositPayModeCodes.put(payModeCode, (pair.length >= 2 ? pair[1].trim() : null));
      }
    }
     // Only entries with '=' are kept, and values are upper-cased; for example, "DA1=sp" stores
     // "SP".
     elements = SysParameterHelper.getValue("DEPOSIT_PAYMENT_INPUT_MODE").split(";");
    for (String element : elements) {
      String[] pair = element.split("=");
      String payModeCode = pair[0].trim();
      if (payModeCode.length() != 0 && pair.length >= 2) {
        this.depositPaymentInputModes.put(payModeCode,
                pair[1].trim().toUpperCase());
      }
    }
    this.defaultPayModeCode = SysParameterHelper.getValue("DEFAULT_PAY_MODE_CODE");
    this.customerBrandControl = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));
    // A missing or non-numeric parameter leaves pointExchangeRate null, and prepared then takes
    // the point currency's EXCH_RATE.
    try {
      this.pointExchangeRate = new BigDecimal(SysParameterHelper.getValue("POINT_EXCHANGE_RATE"));
    } catch(Exception e){
      // Do nothing.
    }
    this.pointEncashFormula = SysParameterHelper.getValue("POINT_ENCASH_FORMULA");
    // A non-blank PNT_ENC_FML in env replaces the system formula for this dialog only.
    if (this.env != null && this.env.containsKey("PNT_ENC_FML")) {
      Object val = this.env.get("PNT_ENC_FML");
      if (val != null) {
        String s = val.toString().trim();
        if (s.length() > 0) {
          this.pointEncashFormula = s;
        }
      }
    }
    // The appended ';' lets showStatus and commitInput test membership with indexOf(code + ';').
    this.externalPayModeCodes = SysParameterHelper.getValue("EXTERNAL_PAY_MODE_CODES") + ';';
    this.negativePointAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("NEGATIVE_POINT_ALLOWED"));
    this.cardNumberRequiredWhenExternalPaying = BoolStr.getBoolean(SysParameterHelper.getValue("CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING"));

    this.misPosPayModeFormula = SysParameterHelper.getValue("MIS_POS_PAY_MODE_FORMULA");
    // Each ';' entry is read as code=device, the part after '=' naming the device to fetch from
    // MisPosFactory. A blank parameter leaves the table empty.
    if (!this.misPosPayModeFormula.trim().equals("")) {
      String[] misPosPayMode = this.misPosPayModeFormula.split(";");
      this.misPosPayModes.clear();
      for (int i = 0; i < misPosPayMode.length; i++) {
        String[] misPosPayModeSplit = misPosPayMode[i].split("=");
        MisPos misPos = MisPosFactory.getDevice(misPosPayModeSplit[1]);
        this.misPosPayModes.put(misPosPayModeSplit[0], misPos);
      }
    }
    // Built once here and later queried with a one-element key of the pay mode code.
    this.depositCardNumberManualInputForbiddenParser = new PatternedCodeTable(SysParameterHelper.getValue("DEPOSIT_CARD_NUMBER_MANUAL_INPUT_FORBIDDEN"));
    return lookupSets;
  }

  /**
   * Worker hook that receives the array from prepareData. It filters modes, loads both lookup data
   * sets and combos, normalises the caller's lines for refunds, totals them and finally selects
   * the default mode on a later event.
   */
  private void prepared(Object value) {
    // Building excluded payment modes.
    ElementList excludedPayModes = null;
    if (this.env != null) {
      String s = (String) this.env.get("EX_PAY_MODES");
      if (s != null && s.length() > 0) {
        excludedPayModes = new ElementList(';', s);
        for (String mode : excludedPayModes.elements()) {
          // An "code=types" entry for a deposit mode also records account types to refuse for that
          // mode. Its '+' separators are kept, and appended lists are joined with '+'.
          String[] pair = mode.split("=");
          // Example: EX_PAY_MODES "DA1=X;DA1=Y" with DA1 a deposit mode leaves excludedDaTypes DA1
          // = "X+Y"; entries for non-deposit codes are not recorded here.
          if (pair.length >= 2
                  && this.depositPayModeCodes.containsKey(pair[0])) {
            String types = this.excludedDaTypes.get(pair[0]);
            if (types != null && types.length() > 0) {
              types += '+';
            } else {
              types = "";
            }
            this.excludedDaTypes.put(pair[0], types
                    + pair[1]);
          }
        }
      }
    }

    // Filtering pay mode record set.
    RecordSet payModeRs = (RecordSet) ((RecordSet[]) value)[0].clone();
    if (this.env != null) {
      // Iterates from the end so that delete(i) never shifts a record not yet visited.
      for (int i = payModeRs.recordCount() - 1; i >= 0; i--) {
        String payModeCode = payModeRs.getRecord(i).getField("PAY_MODE_CODE").getString();
        // A points, deposit or EGC mode is dropped only when env holds that flag as false; a
        // missing flag keeps it. A mode found in EX_PAY_MODES is dropped too.
        if (payModeCode.equals(this.pointPayModeCode) && this.env.get("PNT_ACPT") != null && !(Boolean) this.env.get("PNT_ACPT")
                 || this.depositPayModeCodes.containsKey(payModeCode) && this.env.get("DEP_ACPT") != null && !(Boolean) this.env.get("DEP_ACPT")
                 || payModeCode.equals(this.egcPayModeCode) && this.env.get("EGC_ACPT") != null && !(Boolean) this.env.get("EGC_ACPT")
                 || excludedPayModes != null && excludedPayModes.exist(payModeCode)) {
          payModeRs.delete(i);
        }
      }
    }
    // With a caller filter, only modes located in it survive, and a non-empty PAY_MODE_ALIAS
    // replaces the display name.
    if (this.payModeFilterRs != null) {
      for (int i = payModeRs.recordCount() - 1; i >= 0; i--) {
        int j = this.payModeFilterRs.locate(0, "PAY_MODE_ID", payModeRs.getRecord(i)
                .getField("PAY_MODE_ID").getNumber(), 0);
        if (j < 0) {
          payModeRs.delete(i);
        } else {
          String alias = this.payModeFilterRs.getRecord(j).getField("PAY_MODE_ALIAS").getString();
          if (alias.length() > 0) {
            payModeRs.getRecord(i).getField("PAY_MODE_NAME").setString(alias);
          }
        }
      }
    }

    // Payment modes.
    DataSetHelper.loadFromRecordSet(this.payModeDataSet, payModeRs);

    // Currencies.
    DataSetHelper.loadFromRecordSet(this.currencyDataSet, ((RecordSet[]) value)[1]);

    // Pay mode combo-box.
    Vector<CodeValue> ctPayMode = new Vector<CodeValue>();
    this.payModeCodeMap.clear();
    this.defaultPayModeIndex = -1;
    int i = 0;
    for (; i < payModeRs.recordCount(); i++) {
      ctPayMode.add(new CodeValue(payModeRs.getRecord(i).getField("PAY_MODE_ID").getNumber(), payModeRs
              .getRecord(i).getField("PAY_MODE_NAME").getString()));
      this.payModeCodeMap.put(payModeRs.getRecord(i).getField("PAY_MODE_ID").getNumber(), payModeRs
              .getRecord(i).getField("PAY_MODE_CODE").getString());
      // The match ignores case and does not stop, so the last mode with the default code wins.
      if(this.defaultPayModeCode.equalsIgnoreCase(payModeRs.getRecord(i).getField("PAY_MODE_CODE").getString())){
        this.defaultPayModeIndex=i;
      }
    }
    // With no match, the first mode becomes default; with no modes at all, the index stays -1.
    if(this.defaultPayModeIndex < 0 && payModeRs.recordCount() > 0){
      this.defaultPayModeIndex = 0;
    }    
    this.payModeCombo.setModel(new DefaultComboBoxModel(ctPayMode));

    // Currency type combo-box.
    RecordSet ds = ((RecordSet[]) value)[1];
    this.currNameMap.clear();
    for (i = 0; i < ds.recordCount(); i++) {
      BigDecimal currId = ds.getRecord(i).getField("CURR_ID").getNumber();
      String currCode = ds.getRecord(i).getField("CURR_CODE").getString();
      this.currNameMap.put(currId, ds.getRecord(i).getField("CURR_NAME")
              .getString());
      this.exchRateMap.put(currId, ds.getRecord(i).getField("EXCH_RATE").getNumber());
      // The else-if means that when home and point codes are equal, pointCurrencyId stays unset
      // and the fallback below makes it the home id.
      if (currCode.equals(this.homeCurrencyCode)) {
        this.homeCurrencyId = currId;
      } else if (currCode.equals(this.pointCurrencyCode)) {
        this.pointCurrencyId = currId;
        if (this.pointExchangeRate == null) {
          this.pointExchangeRate = ds.getRecord(i).getField("EXCH_RATE").getNumber();
        }
      }
    }
    if (this.pointCurrencyId == null) {
      this.pointCurrencyId = this.homeCurrencyId;
    }

    // Unit hierarchies.
    this.customerUnitHierRs = ((RecordSet[]) value)[2];
    this.daUnitHierRs = ((RecordSet[]) value)[3];

    // Setting TTL_EXPD_VAL fires the column validator, which calls validatePay. loading makes
    // validatePay return at once until the lines have been normalised.
    this.loading = true;
    try {
      this.summaryDataSet.setBigDecimal("TTL_EXPD_VAL", this.totalValue.abs());
      BigDecimal ttlPayVal = BigDecimal.ZERO;
      if (!this.payDataSet.isEmpty()) {
        this.payDataSet.first();
        {
          // Lines whose sign is opposite to totalValue are dropped, and the rest are negated for
          // refunds. Example: totalValue -50 with lines -20 and +5 deletes +5 and turns -20 into
          // 20. The counter advances only past kept rows, because a deletion shrinks rowCount.
          for (i = 0; i < this.payDataSet.rowCount();) {
            if (this.payDataSet.getBigDecimal("ORG_PAY_VAL").signum() * this.totalValue.signum() < 0) {
              this.payDataSet.deleteRow();
            } else {
              if (totalValue.compareTo(BigDecimal.ZERO) < 0) {
                this.payDataSet.setBigDecimal("ORG_PAY_VAL", this.payDataSet
                        .getBigDecimal("ORG_PAY_VAL").negate());
                this.payDataSet.setBigDecimal("PAY_VAL", this.payDataSet
                        .getBigDecimal("PAY_VAL").negate());
              }
              this.payDataSet.next();
              i++;
            }
          }
        }

        // Sums PAY_VAL for the initial total. loading is cleared before validatePay so that it
        // really recomputes the change; the finally clears it on every path.
        this.payDataSet.first();
        for (i = 0; i < this.payDataSet.rowCount(); i++) {
          ttlPayVal = ttlPayVal.add(this.payDataSet.getBigDecimal("PAY_VAL"));
          this.payDataSet.next();
        }
        this.loading = false;
        validatePay();
      } else {
        // With no lines, the change is zero rather than null so the summary field shows a number.
        this.summaryDataSet.setBigDecimal("CHG_VAL", BigDecimal.ZERO);
      }
      this.summaryDataSet.setBigDecimal("TTL_PAY_VAL", ttlPayVal);
    } finally {
      this.loading = false;
    }

    // Prefills the amount still owed; for example, 100 due with 30 already paid shows "70". A
    // fully paid or overpaid total leaves the field empty.
    BigDecimal toPayVal = this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL")
            .subtract(this.summaryDataSet.getBigDecimal("TTL_PAY_VAL"));
    if (toPayVal.compareTo(BigDecimal.ZERO) <= 0) {
      this.payValField.setText("");
    } else {
      this.payValField.setText(toPayVal.abs().toString());
    }

    // Customer displays.
    try {
      String customerDisplayDevice = SysParameterHelper.getValue(
              "COUNTER_CUSTOMER_DISPLAY_DEVICE").trim();
      // The customer display is optional. A factory error is shown, and the dialog continues with
      // customerDisplay null, which makes displayCdpPayment a no-op.
      if (customerDisplayDevice.length() > 0) {
        this.customerDisplay = CustomerDisplayFactory
                .getDevice(customerDisplayDevice);        
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(),
              JOptionPane.ERROR_MESSAGE);
    }

    displayCdpPayment(false);
    // Runs after the current event. The combo may already sit on the default index, because a new
    // DefaultComboBoxModel selects its first item. Deselecting first makes the next
    // setSelectedIndex fire an ItemEvent, so PayModeComboListener fills the currency combo.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (payModeCombo.getSelectedIndex() == defaultPayModeIndex){
          payModeCombo.setSelectedIndex(-1);
        }
        if (defaultPayModeIndex < payModeCombo.getItemCount()){
          payModeCombo.setSelectedIndex(defaultPayModeIndex);
        }
        homeAction.actionPerformed(null);
      }
    });
  }

  /**
   * Keys TTL_EXPD_VAL and TTL_PAY_VAL, read from summaryDataSet for the customer display.
   */
  private HashMap<String, Object> buildCdpPaymentSummary() {
    HashMap<String, Object> variables = new HashMap<String, Object>();
    variables.put("TTL_EXPD_VAL", this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL"));
    variables.put("TTL_PAY_VAL", this.summaryDataSet.getBigDecimal("TTL_PAY_VAL"));
    return variables;
  }
  
  /**
   * Collects display values from the row under the payDataSet cursor, skipping null columns;
   * returns null when there are no lines.
   */
  private HashMap<String, Object> buildCdpPaymentLine() {
    if(this.payDataSet.isEmpty()){
      return null;
    }
    HashMap<String, Object> variables = new HashMap<String, Object>();
   String[] fieldNames =
  { "PAY_MODE_NAME", "CURR_NAME", "ORG_PAY_VAL", "EXCH_RATE", "PAY_VAL" };
    for (String fieldName : fieldNames) {
      if (!this.payDataSet.isNull(fieldName)) {
        Variant v = new Variant();
        this.payDataSet.getVariant(fieldName, v);
        if (!v.isNull()) {
          variables.put(fieldName, v.getAsObject());
        }
      }
    }
    return variables;
  }

  /**
   * Change mode name, currency name and CHG_VAL, which the summary pick lists resolve from the ids
   * written by validatePay.
   */
  private HashMap<String, Object> buildCdpPaymentChange() {
    HashMap<String, Object> variables = new HashMap<String, Object>();
    variables.put("PAY_MODE_NAME", this.summaryDataSet.getString("PAY_MODE_NAME"));
    variables.put("CURR_NAME", this.summaryDataSet.getString("CURR_NAME"));
    variables.put("CHG_VAL", this.summaryDataSet.getBigDecimal("CHG_VAL"));
    return variables;
  }

  /**
   * The summary is resent when the device says it can refresh, or when there are no lines. Then
   * either the change (on completion) or the current line (null when empty) is shown. Device
   * exceptions are discarded so that the display does not interrupt payment.
   */
  private void displayCdpPayment(boolean completed) {
    if (this.customerDisplay == null) {
      return;
    }

    try {
      // Display payment summary.
      if (this.customerDisplay.paymentSummaryRefreshable() || this.payDataSet.isEmpty()) {        
        this.customerDisplay.displayPaymentSummary(buildCdpPaymentSummary());
      }
      // Display payment line.
      if (completed) {
         this.customerDisplay.displayPaymentChange(buildCdpPaymentChange());
      } else {
        this.customerDisplay.displayPaymentLine((payDataSet.isEmpty()) ? null : buildCdpPaymentLine());
      }
    } catch (Exception e) {
    }
  }

  /**
   * Messages and labels come from the bundle named after this package plus ".Res".
   */
  private static ResourceBundle res = ResourceBundle.getBundle(DocPayDialog.class.getPackage().getName()+".Res");

  /**
   * Shared constructor body. Components must exist before the hot key labels, keypad and focus
   * policy are set up, so initialize runs first, and an exception from it is only printed.
   */
  private void createDialog() {
    try {
      initialize();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The hot key and keypad formulas are read once per dialog from system parameters.
    hotKeys = SysParameterHelper.getValue("DOC_PAY_HOT_KEYS");
    buildHotKey();
    registerHotKey();

    keypadFormula = SysParameterHelper.getValue("DOC_PAY_KEYPAD_FORMULA");
    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);

    pack();

    // Registers the help key on the root pane, keyed by this class name.
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

    addWindowListener(new DocPayDialog.WindowListener());

    // Setting up focus traversal policy.
    Vector<Component> order = new Vector<Component>(8);
    // Traversal order used by MyOwnFocusTraversalPolicy, which skips disabled or read-only
    // entries.
    order.add(ttlExpdValField);
    order.add(payModeCombo);
    order.add(currTypeCombo);
    order.add(cardNumField);
    order.add(payValField);
    order.add(deleteButton);
    order.add(confirmButton);
    order.add(cancelButton);

    MyOwnFocusTraversalPolicy newPolicy = new MyOwnFocusTraversalPolicy(order);
    // ENTER on a focused button runs its action, which confirmButton's own source check accepts
    // while it has focus.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    deleteButton.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    setFocusTraversalPolicy(newPolicy);

    // Card numbers are upper-cased as they are typed.
    cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
  }

  /**
   * Three constructors: parentless, owned by a Dialog, or owned by a Frame. Each runs
   * createDialog, and settle picks one from the parent chain.
   */
  public DocPayDialog() {
    createDialog();
  }

  public DocPayDialog(Dialog owner) {
    super(owner);
    createDialog();
  }

  public DocPayDialog(Frame owner) {
    super(owner);
    createDialog();
  }

  /**
   * Builds the summary columns and the whole component tree. The lookup data sets are created
   * empty here and loaded later in prepared.
   */
  private void initialize() throws Exception {
    this.payModeDataSet = new StorageDataSet();
    this.currencyDataSet = new StorageDataSet();

    this.summaryDataSet = new StorageDataSet();
    {
      Column summaryDataSetTtlExpdVal = new Column();
      summaryDataSetTtlExpdVal.setModel("COL_MDL.VAL");
      summaryDataSetTtlExpdVal.setColumnName("TTL_EXPD_VAL");
      // Edits to TTL_EXPD_VAL go through SummaryDataSetTtlExpdValColumnChangeListener, which
      // range-checks them and recomputes the summary.
      summaryDataSetTtlExpdVal.addColumnChangeListener(new DocPayDialog.SummaryDataSetTtlExpdValColumnChangeListener());

      Column summaryDataSetTtlPayVal = new Column();
      summaryDataSetTtlPayVal.setModel("COL_MDL.VAL");
      summaryDataSetTtlPayVal.setColumnName("TTL_PAY_VAL");

      Column summaryDataSetPayModeId = new Column();
      summaryDataSetPayModeId.setModel("PAY_MODE.PAY_MODE_ID");
      // Id columns are hidden; they only drive the name and rate pick lists.
      summaryDataSetPayModeId.setVisible(0);

      Column summaryDataSetPayModeName = new Column();
      summaryDataSetPayModeName.setModel("PAY_MODE.PAY_MODE_NAME");
      // The pick list ties PAY_MODE_NAME to payModeDataSet by PAY_MODE_ID, so chgPayModeField can
      // show a name although validatePay writes only the id.
      summaryDataSetPayModeName.setPickList(new PickListDescriptor(
              payModeDataSet, new String[] {"PAY_MODE_ID"},
              new String[] {"PAY_MODE_NAME"},
              new String[] {"PAY_MODE_ID"},
              "PAY_MODE_NAME",
              true));

      Column summaryDataSetCurrId = new Column();
      summaryDataSetCurrId.setModel("CURR_TYPE.CURR_ID");
      summaryDataSetCurrId.setVisible(0);

      Column summaryDataSetCurrName = new Column();
      summaryDataSetCurrName.setModel("CURR_TYPE.CURR_NAME");
      summaryDataSetCurrName.setVisible(0);
      // CURR_NAME follows CURR_ID through currencyDataSet in the same way, for chgCurrTypeField.
      summaryDataSetCurrName.setPickList(new PickListDescriptor(currencyDataSet,
              new String[] {"CURR_ID"},
              new String[] {"CURR_NAME"},
              new String[] {"CURR_ID"},
              "CURR_NAME",
              true));

      Column summaryDataSetChgVal = new Column();
      summaryDataSetChgVal.setModel("COL_MDL.VAL");
      summaryDataSetChgVal.setColumnName("CHG_VAL");

      Column summaryDataSetCardNum = new Column();
      summaryDataSetCardNum.setModel("CARD.CARD_NUM");

      Column summaryDataSetExchRate = new Column();
      summaryDataSetExchRate.setModel("CURR_TYPE.EXCH_RATE");
      // EXCH_RATE also has a pick list on CURR_ID, yet validatePay sets it explicitly from the
      // chosen line.
      summaryDataSetExchRate.setPickList(new PickListDescriptor(
              currencyDataSet, new String[] {"CURR_ID"},
              new String[] {"EXCH_RATE"},
              new String[] {"CURR_ID"},
              "EXCH_RATE",
              true));

      Column summaryDataSetRefNum = new Column();
      summaryDataSetRefNum.setModel("RLB_PAY.REF_NUM");

      Column summaryDataSetCardVald = new Column();
      summaryDataSetCardVald.setModel("RLB_PAY.CARD_VALD");
      this.summaryDataSet.setColumns(new Column[] {summaryDataSetTtlExpdVal, summaryDataSetTtlPayVal, summaryDataSetPayModeId,
          summaryDataSetPayModeName, summaryDataSetCurrId, summaryDataSetCurrName, summaryDataSetChgVal, summaryDataSetCardNum,
          summaryDataSetExchRate, summaryDataSetRefNum, summaryDataSetCardVald});
    }
    // Opened here so the data-aware fields bound below have a live data set.
    summaryDataSet.open();

    // Layout
    setModal(true);
    // Closing the window is routed through windowClosing to cancelButton.doClick, so
    // CancelAction's checks also apply to the close box.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    leftPanel = new JPanel();
    leftPanel.setLayout(new BorderLayout());
    getContentPane().add(leftPanel, BorderLayout.CENTER);
    payPanel = new JPanel();
    payPanel.setBorder(new TitledBorder(null,
                                        MessageFormat.format(DataModel.getDefault().
        getCaption("DETAIL_OF"), DataModel.getDefault().getCaption("PAYMENT")),
                                        TitledBorder.DEFAULT_JUSTIFICATION,
                                        TitledBorder.DEFAULT_POSITION, null, null));
    payPanel.setLayout(new BorderLayout());
    leftPanel.add(payPanel, BorderLayout.CENTER);
    payPane = new com.borland.dbswing.
        TableScrollPane();
    payPanel.add(payPane, BorderLayout.CENTER);
    payTable = new JdbTable();
    payTable.setName("payTable");
    payTable.setEditable(false);
    payPane.setPreferredSize(new Dimension(payTable.getRowHeight()*15, payTable.getRowHeight()*5));
    payPane.setViewportView(payTable);
    inputPanel = new JPanel();
    GridBagLayout screeningPanelLayout = new GridBagLayout();
    screeningPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
    screeningPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
    inputPanel.setLayout(screeningPanelLayout);
    inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null, null));
    leftPanel.add(inputPanel, BorderLayout.SOUTH);
    payModeLabel = new JLabel();
    payModeLabel.setText(DataModel.getDefault().getLabel("PAY_MODE"));
    inputPanel.add(payModeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    payModeCombo = new JComboBox();
    payModeCombo.addKeyListener(new DocPayDialog.PayModeComboKeyAdapter());
    payModeCombo.addItemListener(new DocPayDialog.PayModeComboListener());

    inputPanel.add(payModeCombo, new GridBagConstraints(2, 0, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    currTypeLabel = new JLabel();
    currTypeLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE"));
    inputPanel.add(currTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    currTypeCombo = new JComboBox();
    currTypeCombo.addKeyListener(new DocPayDialog.CurrTypeComboKeyAdapter());
    currTypeCombo.setPrototypeDisplayValue("");

    inputPanel.add(currTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    cardNumLabel = new JLabel();
    cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
    inputPanel.add(cardNumLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    cardNumField = new JTextField();
    cardNumField.addKeyListener(new DocPayDialog.CardNumFieldKeyAdapter());

    inputPanel.add(cardNumField, new GridBagConstraints(2, 4, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    payValLabel = new JLabel();
    // The amount label reads as a gathering value here; settle swaps it for the refund text when
    // totalValue is negative.
    payValLabel.setText(res.getString("LBL_GTHR_VAL"));
    inputPanel.add(payValLabel,
                   new GridBagConstraints(1, 6, 1, 1, 0, 0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));
    payValField = new JTextField();
    payValField.addKeyListener(new DocPayDialog.PayValFieldKeyAdapter());
    payValField.addFocusListener(new DocPayDialog.PayValFocusListener());

    inputPanel.add(payValField, new GridBagConstraints(2, 6, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    JPanel eastPanel = new JPanel();
    eastPanel.setLayout(new BorderLayout());
    getContentPane().add(eastPanel, BorderLayout.EAST);
    summaryPanel = new JPanel();
    summaryPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUMMARY"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout rightPanelLayout = new GridBagLayout();
    rightPanelLayout.columnWidths = new int[] {5, 0, 5};
    rightPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    summaryPanel.setLayout(rightPanelLayout);
    eastPanel.add(summaryPanel, BorderLayout.WEST);
    ttlExpdValLabel = new JLabel();
    ttlExpdValLabel.setText(res.getString("LBL_STL_VAL"));
    summaryPanel.add(ttlExpdValLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlExpdValField = new JdbTextField();
    ttlExpdValField.setForeground(SystemColor.textHighlight);
    // Bound to TTL_EXPD_VAL; settle makes it read-only when the total is fixed.
    ttlExpdValField.setDataSet(summaryDataSet);
    ttlExpdValField.setColumnName("TTL_EXPD_VAL");
    ttlExpdValField.setColumns(8);
    Font font = ttlExpdValField.getFont();
    // The amount due is shown in bold at three times the base font size; chgValField reuses this
    // font.
    ttlExpdValField.setFont(new Font(font.getName(), Font.BOLD, font.getSize() * 3));
    summaryPanel.add(ttlExpdValField, new GridBagConstraints(1, 2, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValLabel = new JLabel();
    ttlPayValLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.PAY_VAL"));
    summaryPanel.add(ttlPayValLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValField = new JdbTextField();
    ttlPayValField.setEditable(false);
    ttlPayValField.setDataSet(summaryDataSet);
    ttlPayValField.setColumnName("TTL_PAY_VAL");
    summaryPanel.add(ttlPayValField, new GridBagConstraints(1, 6, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chgPayModeLabel = new JLabel();
    chgPayModeLabel.setText(DataModel.getDefault().getLabel("CHG_PAY_MODE"));
    summaryPanel.add(chgPayModeLabel, new GridBagConstraints(1, 8, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chgPayModeField = new JdbTextField();
    chgPayModeField.setEditable(false);
    chgPayModeField.setDataSet(summaryDataSet);
    // The change fields are read-only views of columns written by validatePay.
    chgPayModeField.setColumnName("PAY_MODE_NAME");

    summaryPanel.add(chgPayModeField, new GridBagConstraints(1, 10, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chgCurrTypeLabel = new JLabel();
    chgCurrTypeLabel.setText(DataModel.getDefault().getLabel("CHG_CURR_TYPE"));
    summaryPanel.add(chgCurrTypeLabel, new GridBagConstraints(1, 12, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chgCurrTypeField = new JdbTextField();
    chgCurrTypeField.setEditable(false);
    chgCurrTypeField.setDataSet(summaryDataSet);
    chgCurrTypeField.setColumnName("CURR_NAME");

    summaryPanel.add(chgCurrTypeField, new GridBagConstraints(1, 14, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chgValLabel = new JLabel();
    chgValLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.CHG_VAL"));
    summaryPanel.add(chgValLabel, new GridBagConstraints(1, 16, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chgValField = new JdbTextField();
    chgValField.setEditable(false);
    chgValField.setDataSet(summaryDataSet);
    chgValField.setColumnName("CHG_VAL");
    chgValField.setForeground(SystemColor.textHighlight);
    chgValField.setFont(new Font(font.getName(), Font.BOLD, font.getSize() * 3));
    summaryPanel.add(chgValField, new GridBagConstraints(1, 18, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    summaryPaddingPanel = new JPanel();
    // The padding panel takes the spare height so the summary rows stay at the top.
    summaryPanel.add(summaryPaddingPanel, new GridBagConstraints(1, 19, 2, 1, 1, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    hintPanel = new JPanel();
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    hintPanel.setLayout(gridBagLayout);
    hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null, null));
    eastPanel.add(hintPanel, BorderLayout.CENTER);
    hotKeyLabel = new JLabel();
    hintPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    hotKeyDescLabel = new JLabel();
    hintPanel.add(hotKeyDescLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    hintPaddingPanel = new JPanel();
    hintPanel.add(hintPaddingPanel, new GridBagConstraints(1, 1, 2, 1, 0, 1,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null, null));
    eastPanel.add(keypadPanel, BorderLayout.EAST);
    buttonPanel = new JPanel();
    GridBagLayout buttonPanelLayout = new GridBagLayout();
    buttonPanelLayout.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
    buttonPanelLayout.rowHeights = new int[] {5, 0, 5};
    buttonPanel.setLayout(buttonPanelLayout);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    deleteButton = new JButton();
    deleteButton.setAction(deleteAction);
    buttonPanel.add(deleteButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    buttonPaddingPanel = new JPanel();
    buttonPaddingPanel.setLayout(new BorderLayout());
    buttonPanel.add(buttonPaddingPanel, new GridBagConstraints(2, 1, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    hintSwitchCheck = new JCheckBox();
    buttonPanel.add(hintSwitchCheck, new GridBagConstraints(3, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 15, 0));
    hintSwitchCheck.setSelected(true);
    hintSwitchCheck.setAction(hintSwitchAction);
    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Raw "ID=stroke;..." value of DOC_PAY_HOT_KEYS; buildHotKey turns it into keyStrokeMap and
   * keyActionMap.
   */
  private String hotKeys;
  private HashMap<String, KeyStroke> keyStrokeMap = new HashMap<String, KeyStroke>();
  private HashMap<String, Action> keyActionMap = new HashMap<String, Action>();

  /**
   * Binds the IDs HM, CF, ES, CL, DL and ^T to the home, confirm, cancel, reset, delete and hint
   * actions through parallel arrays. An unconfigured ID takes its default stroke. A configured
   * stroke that does not parse leaves that ID unbound instead of using the default, and ^T has no
   * default, so it is bound only when configured.
   */
  private void buildHotKey() {
    HashMap<String, String> map = new HashMap<String, String>();
    if (this.hotKeys != null) {
      for (String s : this.hotKeys.split(";")) {
        // Keeps entries with a non-empty value: "CF=F9" is stored, while "CF=" and "CF" are
        // ignored.
        if (s.length() != 0 && s.indexOf('=') >= 0
                && (s.indexOf('=') != s.length() - 1)) {
          int pos = s.indexOf('=');
          map.put(s.substring(0, pos), s.substring(pos + 1));
        }
      }
    }

    String[] keys =
        {"HM", "CF", "ES", "CL", "DL", "^T"};
    String[] defaultKeyValues =
        {"F7", "F9", "ESC", "F11", "F12", null};
    String[] defaultKeys = defaultKeyValues;
    Action[] actions =
        {homeAction,
        confirmAction, cancelAction,
        resetAction,deleteAction, hintSwitchAction};
    // The hint labels are HTML with one <BR>-separated line per bound key, keys on one side and
    // action descriptions on the other.
    StringBuffer hotKeyStr = new StringBuffer("<HTML>");
    StringBuffer hotDescStr = new StringBuffer("<HTML>");

    for (int i = 0; i < keys.length; ++i) {
      String key = keys[i];
      String formula = map.get(key);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(formula);
      if (ks == null) {
        if (formula != null) {
          continue;
        }
        formula = defaultKeys[i];
        if (formula == null) {
          continue;
        }
        ks = KeyStrokeHelper.buildKeyStroke(formula);
      }
      this.keyStrokeMap.put(key, ks);
      hotKeyStr.append(formula + DataModel.getDefault().promptSymbol +
                       "<BR>");
      hotDescStr.append(actions[i].getValue(Action.SHORT_DESCRIPTION) +
                        "<BR>");
      this.keyActionMap.put(key, actions[i]);
    }

    hotKeyStr.append("</HTML>");
    hotDescStr.append("</HTML>");
    hotKeyLabel.setText(hotKeyStr.toString());
    hotKeyDescLabel.setText(hotDescStr.toString());
  }

  /**
   * Binds in the content pane's WHEN_IN_FOCUSED_WINDOW map, so the keys work from any field. It
   * runs again on every window activation.
   */
  private void registerHotKey() {
    InputMap inputMap = ( (JComponent) getContentPane()).getInputMap(
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    for (String key : this.keyStrokeMap.keySet()) {
      inputMap.put(this.keyStrokeMap.get(key), key);
    }

    ActionMap actionMap = ( (JComponent) getContentPane()).getActionMap();
    for (String key : this.keyActionMap.keySet()) {
      actionMap.put(key, this.keyActionMap.get(key));
    }
  }

  /**
   * Called on deactivation and on close.
   */
  private void deregisterHotKey() {
    ( (JComponent) getContentPane()).getInputMap().clear();
  }

  /**
   * Validates a typed amount due. The range uses absolute values, swapped if needed: max 100 and
   * min 50 accept 50..100, while a refund with max 0 and min -80 accepts 0..80. Negative input is
   * refused. Clearing the field restores |totalValue|. Either way validatePay then recomputes the
   * change.
   */
  private class SummaryDataSetTtlExpdValColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant value) throws Exception {
      if (!value.isNull()) {
        BigDecimal ttlExpdVal = value.getBigDecimal();
        BigDecimal maxNum = DocPayDialog.this.maxValue.abs();
        BigDecimal minNum = DocPayDialog.this.minValue.abs();
        if (maxNum.compareTo(minNum) < 0) {
          maxNum = DocPayDialog.this.minValue.abs();
          minNum = DocPayDialog.this.maxValue.abs();
        }
        // The thrown DataAwareException rejects the edit and names ttlExpdValField as the
        // component to report against.
        if (ttlExpdVal.compareTo(BigDecimal.ZERO) < 0 ||
            ttlExpdVal.compareTo(minNum) < 0 ||
            ttlExpdVal.compareTo(maxNum) > 0) {
          throw new DataAwareException(1004,
                                       res.getString(
                                           "MSG_TTL_EXPD_VAL_MUST_BE_VALID"),
                                       column, DocPayDialog.this.ttlExpdValField);
        }

        dataSet.setBigDecimal("TTL_EXPD_VAL", ttlExpdVal);
      } else {
        dataSet.setBigDecimal("TTL_EXPD_VAL", DocPayDialog.this.totalValue.abs());
      }
      DocPayDialog.this.validatePay();
    }
  }

  /**
   * Ties hot keys, the floating keypad and the data set error adapter to the window's life cycle,
   * and starts the loader on first open.
   */
  private class WindowListener extends WindowAdapter {
    private boolean floatingKeypadEnabled;

    public void windowActivated(WindowEvent e) {
      // Remembers the floating keypad state and turns it off while the dialog's own keypad panel
      // is visible; deactivation restores the remembered state.
      this.floatingKeypadEnabled = FloatingKeypad.isEnabled();
      FloatingKeypad.setEnabled(this.floatingKeypadEnabled &&
        !DocPayDialog.this.keypadPanel.isVisible());

      DocPayDialog.this.registerHotKey();
    }

    public void windowDeactivated(WindowEvent e) {
      FloatingKeypad.setEnabled(this.floatingKeypadEnabled);

      DocPayDialog.this.deregisterHotKey();
    }

    public void windowClosed(WindowEvent e) {
      DocPayDialog.this.deregisterHotKey();
      DataSetExceptionAdapter.getDefaultAdapter().
          deregisterDataSets(new DataSet[] {DocPayDialog.this.summaryDataSet});
    }

    /**
     * The close box behaves like the Cancel button, including its refusal while device-linked
     * lines exist.
     */
    public void windowClosing(WindowEvent e) {
      DocPayDialog.this.cancelButton.doClick();
    }

    /**
     * Registers summaryDataSet for error dialogs, then starts the worker. prepareData produces the
     * record sets, and the hook passes them to prepared.
     */
    public void windowOpened(WindowEvent e) {
      DataSetExceptionAdapter.getDefaultAdapter().
          registerDataSets(new DataSet[] {DocPayDialog.this.summaryDataSet}, DocPayDialog.this);

      DocPayDialog.this.worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object value = prepareData();
          return value;
        }
      });
      DocPayDialog.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object value) {
          prepared(value);
        }
      });
      DocPayDialog.this.worker.start();
    }
  }

  /**
   * ENTER in the mode combo moves to the next usable field: currency if enabled, else the card
   * field if editable, else the amount.
   */
  private class PayModeComboKeyAdapter extends KeyAdapter {
    public void keyTyped(final KeyEvent e) {
      if (e.getKeyChar() == KeyEvent.VK_ENTER) {
        if (currTypeCombo.isEnabled()) {
          currTypeCombo.requestFocusInWindow();
        } else if (cardNumField.isEditable()) {
          cardNumField.requestFocusInWindow();
        } else {
          payValField.requestFocusInWindow();
        }
      }       
    }
    
  }

  /**
   * ENTER in the currency combo moves to the card field when it is editable, otherwise to the
   * amount.
   */
  private class CurrTypeComboKeyAdapter extends KeyAdapter {
    public void keyTyped(final KeyEvent e) {
      if (e.getKeyChar() == KeyEvent.VK_ENTER) {
        if (cardNumField.isEditable()) {
          cardNumField.requestFocusInWindow();
        } else {
          payValField.requestFocusInWindow();
        }
      }
    }
  }

  /**
   * ENTER with an empty card number when the total is already covered confirms the dialog.
   * Otherwise an editable card field must hold a number, and then the input is committed.
   */
  private class CardNumFieldKeyAdapter extends KeyAdapter {
    public void keyTyped(final KeyEvent e) {
      if (e.getKeyChar() == KeyEvent.VK_ENTER) {
        if (cardNumField.getText().trim().length() == 0 &&
          DocPayDialog.this.summaryDataSet.
            getBigDecimal("TTL_PAY_VAL").compareTo(
            DocPayDialog.this.summaryDataSet.
            getBigDecimal("TTL_EXPD_VAL")) >= 0) {
          // Simulate actionPerformed event on confirmAction to continue.
          confirmAction.actionPerformed(
            new ActionEvent(confirmAction, 0,
                            (String) confirmAction.getValue(Action.ACTION_COMMAND_KEY)));
          return;
        }
        
        if (cardNumField.isEditable()) {
          if (cardNumField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(DocPayDialog.this,
                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("CARD.CARD_NUM")),
                    getTitle(),JOptionPane.ERROR_MESSAGE);
            cardNumField.requestFocusInWindow();
            return;
          } 
          DocPayDialog.this.commitInput();
        }
      }
    }
  }

  /**
   * Central ENTER handler of the amount field. It confirms when the total is covered and nothing
   * is typed, opens the card reader for card-bound modes without a card number, and commits
   * otherwise.
   */
  private class PayValFieldKeyAdapter extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      // Read-only amount fields (simple deposit mode) ignore ENTER here; that path commits through
      // CardNumFieldKeyAdapter.
      if (!payValField.isEditable() || e.getKeyChar() != KeyEvent.VK_ENTER) {
        return;
      }
      if (payValField.getText().trim().length() == 0 &&
          DocPayDialog.this.summaryDataSet.
          getBigDecimal("TTL_PAY_VAL").compareTo(
              DocPayDialog.this.summaryDataSet.
              getBigDecimal("TTL_EXPD_VAL")) >= 0) {
        // Simulate actionPerformed event on confirmAction to continue.
        confirmAction.actionPerformed(new ActionEvent(confirmAction, 0,
                                                      (String) confirmAction.getValue(Action.ACTION_COMMAND_KEY)));
        return;
      }

      // With no mode selected, the code stays "" and matches no card-bound mode.
      String payModeCode = "";
      if (DocPayDialog.this.payModeCombo.getSelectedIndex() >= 0) {
        BigDecimal payModeId = (BigDecimal) ( (CodeValue)
                                             DocPayDialog.this.payModeCombo.
                                             getSelectedItem()).code;
        payModeCode = (String) DocPayDialog.this.payModeCodeMap.get(payModeId);
      }

      String cardNum = cardNumField.getText().trim();
      // EGC, point and deposit modes need a card number, and they get it from the card reader
      // below when none is typed.
      boolean cardNumReqd = payModeCode.equals(DocPayDialog.this.egcPayModeCode) ||
                            payModeCode.equals(DocPayDialog.this.pointPayModeCode) ||
                            DocPayDialog.this.depositPayModeCodes.containsKey(payModeCode);
      // An empty amount is an error unless this is a card-bound mode still waiting for its card
      // number.
      if (payValField.getText().trim().length() == 0 &&
          !(cardNumReqd && cardNum.length() == 0)) {
        JOptionPane.showMessageDialog(DocPayDialog.this,
                                      MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                          DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
                                      getTitle(),JOptionPane.ERROR_MESSAGE);
        payValField.requestFocusInWindow();
        return;
      }
      
      // Reads the card, fills the card and amount fields and returns without committing, so a
      // second ENTER commits the proposal.
      if (cardNumReqd && cardNum.length() == 0) {
        String custCardNum = null;
        BigDecimal custDaId = null;
        if (DocPayDialog.this.env != null) {
          custCardNum = (String) DocPayDialog.this.env.get("CUST_CARD_NUM");
          custDaId = (BigDecimal) DocPayDialog.this.env.get("CUST_DA_ID");
        }

        if (payModeCode.equals(DocPayDialog.this.pointPayModeCode)) {
          HashMap<String, Object> cardEnv = new HashMap<String, Object>();
          if (custCardNum != null && custCardNum.length() > 0) {
            cardEnv.put("CARD_NUM", custCardNum);
          }
          // Under brand control, the reader may choose brands; BRAND_LIST and BRAND_VALUES are
          // read from env, which must then be non-null.
          if (DocPayDialog.this.customerBrandControl) {
            cardEnv.put("BRAND_SELECTABLE", true);
            cardEnv.put("BRAND_LIST", DocPayDialog.this.env.
                        get("BRAND_LIST"));
            cardEnv.put("BRAND_VALUES", DocPayDialog.this.env.
                        get("BRAND_VALUES"));
          }
          cardEnv.put("CUST_UNIT_HIER_RS",
                      DocPayDialog.this.customerUnitHierRs);
          cardEnv.put("KEYPAD_ENABLED",
                  DocPayDialog.this.keypadEnabled);
          cardEnv.put("TTL_VAL", DocPayDialog.this.totalValue);
          DocPayDialog.this.cardReadRc = com.jalratro.crosslink.assistant.
              client.CardReadDialog.
              read(DocPayDialog.this, cardEnv, true, true, true, false);
          // A null record ends handling with nothing changed.
          if (DocPayDialog.this.cardReadRc == null) {
            return;
          }
          // BRAND_PNT_LIST is "brand=points;..." and its sum becomes the amount. For example,
          // "B1=30;B2=20" fills "50@B1=30;B2=20", and commitInput later splits at '@' and checks
          // that the sum matches.
          if (DocPayDialog.this.totalValue.compareTo(BigDecimal.ZERO) != 0) {
            String payFml = DocPayDialog.this.cardReadRc.getField("BRAND_PNT_LIST").getString();
            if (payFml.length() != 0) {
              String[] elements = payFml.split(";");
              BigDecimal payVal = BigDecimal.ZERO;
              for (String element : elements) {
                String[] pair = element.split("=");
                payVal = payVal.add(new BigDecimal(pair[1]));
              }
              payValField.setText(payVal.toString() +
                                  "@" + payFml);
            } else if (payValField.getText().length() == 0) {
              payValField.setText(DocPayDialog.this.cardReadRc.
                                  getField("PNT_AVL").getNumber().
                                  toString());
            }
          }
        } else if (payModeCode.equals(DocPayDialog.this.egcPayModeCode) ||
                   DocPayDialog.this.depositPayModeCodes.containsKey(payModeCode)) {
          HashMap<String, Object> cardEnv = new HashMap<String, Object>();
          // The manual-input flag takes precedence; otherwise the customer's linked card is
          // offered only when env also carries CUST_DA_ID.
          if (BoolStr.getBoolean(DocPayDialog.this.
                  depositCardNumberManualInputForbiddenParser.get(new String[] {payModeCode}, null))) {
            cardEnv.put("MANUAL_INPUT_FORBIDDEN", true);
          } else if (custCardNum != null && custCardNum.length() > 0 &&
                     custDaId != null) {
            cardEnv.put("CARD_NUM", custCardNum);
          }
          if (payModeCode.equals(DocPayDialog.this.egcPayModeCode)) {
            cardEnv.put("EGC_SELECTABLE", true);
          }
          cardEnv.put("DA_UNIT_HIER_RS", DocPayDialog.this.daUnitHierRs);
          cardEnv.put("KEYPAD_ENABLED",
                  DocPayDialog.this.keypadEnabled);
          DocPayDialog.this.cardReadRc = com.jalratro.crosslink.assistant.
              client.CardReadDialog.
              read(DocPayDialog.this, cardEnv, true, true, false, true);
          if (DocPayDialog.this.cardReadRc == null) {
            return;
          }
          // Amounts are proposed only for payments (total zero or more); refunds keep what was
          // typed.
          if (DocPayDialog.this.totalValue.compareTo(BigDecimal.ZERO) >= 0) {
            if (payModeCode.equals(DocPayDialog.this.egcPayModeCode)) {
              if (DocPayDialog.this.totalValue.compareTo(BigDecimal.ZERO) >= 0) {
                // EGC_SN_LIST uses the same "serial=value;..." form as the brand list and becomes
                // "sum@list"; without it, the whole EGC_BAL is proposed.
                String payFml = DocPayDialog.this.cardReadRc.getField("EGC_SN_LIST").getString();
                if (payFml.length() != 0) {
                  String[] elements = payFml.split(";");
                  BigDecimal payVal = BigDecimal.ZERO;
                  for (String element : elements) {
                    String[] pair = element.split("=");
                    payVal = payVal.add(new BigDecimal(pair[1]));
                  }
                  payValField.setText(
                          payVal.toString() +
                          "@" + payFml);
                } else {
                  payValField.setText(DocPayDialog.this.cardReadRc.
                                      getField("EGC_BAL").getNumber().
                                      toString());
                }
              }
            } else {
              // Usable balance is BALANCE minus MIN_BAL. The last allowed payment (MAX_PAY_CNT
              // minus PAY_CNT equal to 1) proposes the whole usable balance.
              BigDecimal balance = DocPayDialog.this.cardReadRc.
                                   getField("BALANCE").getNumber().
                                   subtract(DocPayDialog.this.cardReadRc.
                                            getField("MIN_BAL").getNumber());
              boolean lastPayment = DocPayDialog.this.cardReadRc.
                                    getField("MAX_PAY_CNT").getNumber().
                                    subtract(
                                        DocPayDialog.this.cardReadRc.
                                        getField("PAY_CNT").getNumber()).
                                    compareTo(BigDecimal.ONE) == 0;
              if (DocPayDialog.this.totalValue.compareTo(BigDecimal.ZERO) >= 0) {
                BigDecimal payVal = DocPayDialog.this.summaryDataSet.
                                    getBigDecimal("TTL_EXPD_VAL").subtract(
                                    DocPayDialog.this.summaryDataSet.
                                    getBigDecimal("TTL_PAY_VAL"));
                // Example: 100 due with 30 paid proposes 70; with BALANCE 50 and MIN_BAL 10 the
                // usable 40 is proposed instead.
                if (payVal.compareTo(balance) > 0 || lastPayment) {
                  payVal = balance;
                }
                payValField.setText(payVal.toString());
              }
            }
          }
        }
        // The card number shown is the one the reader returned, which can differ from anything
        // typed.
        cardNum = DocPayDialog.this.cardReadRc.getField("CARD_NUM").getString();
        cardNumField.setText(cardNum);
        return;
      }

      DocPayDialog.this.commitInput();
    }
  }

  /**
   * Selects the whole amount on focus so typing replaces the prefilled value.
   */
  private class PayValFocusListener extends FocusAdapter {
    public void focusGained(FocusEvent e) {
      // 选中支付金额进行操作。
      payValField.setSelectionStart(0);
      payValField.setSelectionEnd(payValField.getText().length() + 1);
    }
  }

  /**
   * Rebuilds the currency choices for the newly selected mode, picks the preferred one, clears
   * card data and refreshes field states through showStatus.
   */
  private class PayModeComboListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      // 支付币种.
      BigDecimal payModeId = (BigDecimal) ( (CodeValue) DocPayDialog.this.
                                           payModeCombo.getSelectedItem()).code;
      String payModeCode = (String) DocPayDialog.this.payModeCodeMap.get(
          payModeId);
      // Currencies allowed for the mode come from PaymentModeHelper; names are resolved through
      // currNameMap.
      RecordSet ds = PaymentModeHelper.getCurrencyRecordSet(payModeId);

      Vector<CodeValue> ctCurr = new Vector<CodeValue>();
      int homeCurrencyIndex = -1;
      int pointCurrencyIndex = -1;
      for (int i = 0; i < ds.recordCount(); i++) {
        BigDecimal currId = ds.getRecord(i).getField("CURR_ID").getNumber();
        ctCurr.add(new CodeValue(
            currId, (String) DocPayDialog.this.currNameMap.
            get(ds.getRecord(i).getField("CURR_ID").getNumber())));
        if (DocPayDialog.this.homeCurrencyId != null &&
            DocPayDialog.this.homeCurrencyId.compareTo(currId) ==
            0) {
          homeCurrencyIndex = i;
        } else if (DocPayDialog.this.pointCurrencyId != null &&
                   DocPayDialog.this.pointCurrencyId.compareTo(currId) ==
                   0) {
          pointCurrencyIndex = i;
        }
      }
      // EGC and deposit modes get the home currency appended when their list lacks it, and the
      // point mode gets the point currency, so commitInput's forced currency is always selectable.
      if (homeCurrencyIndex < 0 && DocPayDialog.this.homeCurrencyId != null &&
          (payModeCode.equals(DocPayDialog.this.egcPayModeCode) ||
           DocPayDialog.this.depositPayModeCodes.containsKey(payModeCode))) {
        ctCurr.add(
            new CodeValue(DocPayDialog.this.homeCurrencyId,
                          (String) DocPayDialog.this.currNameMap.
                          get(DocPayDialog.this.homeCurrencyId)));
        homeCurrencyIndex = ctCurr.size() - 1;
      }
      if (pointCurrencyIndex < 0 && DocPayDialog.this.pointCurrencyId != null &&
          payModeCode.equals(DocPayDialog.this.pointPayModeCode)) {
        ctCurr.add(
            new CodeValue(DocPayDialog.this.pointCurrencyId,
                          (String) DocPayDialog.this.currNameMap.
                          get(DocPayDialog.this.pointCurrencyId)));
        pointCurrencyIndex = ctCurr.size() - 1;
      }
      // Point mode prefers the point currency, other modes the home currency, and failing both the
      // first entry. An empty list keeps -1 and leaves nothing selected.
      int index = payModeCode.equals(DocPayDialog.this.pointPayModeCode) &&
                  pointCurrencyIndex >= 0 ?
                  pointCurrencyIndex : homeCurrencyIndex;
      if (ctCurr.size() > 0 && index < 0) {
        index = 0;
      }

      DocPayDialog.this.currTypeCombo.setModel(new DefaultComboBoxModel(ctCurr));
      DocPayDialog.this.currTypeCombo.setSelectedIndex(index);

      // Card input belongs to the previous mode, so it is cleared; for point mode a stale amount
      // is cleared too.
      DocPayDialog.this.cardNumField.setText("");
      DocPayDialog.this.cardReadRc = null;
      if (payModeCode.equals(DocPayDialog.this.pointPayModeCode)) {
        DocPayDialog.this.payValField.setText("");
      }

      DocPayDialog.this.showStatus();
    }
  }

  /**
   * Charges one committed line on its terminal device, located by internal row id. On success it
   * stores the device's CARD_NUM, REF_NUM and SWF_NUM on the row. It returns false when the mode
   * has no device or the device reports an error, which is shown.
   */
  private boolean misPosPay(long row) {
    payDataSet.goToInternalRow(row);
    MisPos misPos = (MisPos)misPosPayModes.get(payDataSet.getString("PAY_MODE_CODE"));
    if(misPos == null){
      return false;
    }else{
      // The request carries the original-currency amount plus customer and operator ids that
      // settle copied from env.
      this.misAfferentInfo.put("PAY_VAL",payDataSet.getBigDecimal("ORG_PAY_VAL"));
      this.misAfferentInfo.put("PAY_MODE_CODE",payDataSet.getString("PAY_MODE_CODE"));
      this.misAfferentInfo.put("CUST_ID",this.custId);
      this.misAfferentInfo.put("CUST_OWNER_ID",this.custOwnerId);
      this.misAfferentInfo.put("OP_ENTER",this.opEnter);
      VariantHolder<HashMap<String, Object>> returnInfo = new VariantHolder<HashMap<String, Object>>();
      returnInfo.value = new HashMap<String, Object>();
      VariantHolder<String> errMsg = new VariantHolder<String>();

      if(!misPos.pay(misAfferentInfo,returnInfo,errMsg)){
        JOptionPane.showMessageDialog(this, errMsg.value, this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return false;
      }else{
        HashMap<String, Object> misReturnValues = returnInfo.value;
        String cardNum = (String) misReturnValues.get("CARD_NUM");
        String refNum=(String) misReturnValues.get("REF_NUM");
        String swfNum=(String) misReturnValues.get("SWF_NUM");
        payDataSet.setString("CARD_NUM",cardNum);
        payDataSet.setString("REF_NUM",refNum);
        payDataSet.setString("SWF_NUM",swfNum);
        misPos.needPrintBill();
        return true;
      }
    }
  }

  /**
   * Cancels a device-charged line, found by visible row index rather than internal row id. It
   * sends the line's stored CARD_NUM, REF_NUM and SWF_NUM with the amount.
   */
  private boolean misPosCancel(int row){
    payDataSet.goToRow(row);
    MisPos misPos = (MisPos)misPosPayModes.get(payDataSet.getString("PAY_MODE_CODE"));
    if(misPos == null){
      return false;
    }else{
      this.misAfferentInfo.put("PAY_VAL",payDataSet.getBigDecimal("ORG_PAY_VAL"));
      this.misAfferentInfo.put("CARD_NUM",payDataSet.getString("CARD_NUM"));
      this.misAfferentInfo.put("REF_NUM",payDataSet.getString("REF_NUM"));
      this.misAfferentInfo.put("SWF_NUM",payDataSet.getString("SWF_NUM"));
      this.misAfferentInfo.put("PAY_MODE_CODE",payDataSet.getString("PAY_MODE_CODE"));
      this.misAfferentInfo.put("CUST_ID",this.custId);
      this.misAfferentInfo.put("CUST_OWNER_ID",this.custOwnerId);
      this.misAfferentInfo.put("OP_ENTER",this.opEnter);

      VariantHolder<HashMap<String, Object>> returnInfo = new VariantHolder<HashMap<String, Object>>();
      returnInfo.value = new HashMap<String, Object>();
      VariantHolder<String> errMsg = new VariantHolder<String>();

      if(!misPos.cancel(misAfferentInfo,returnInfo,errMsg)){
        JOptionPane.showMessageDialog(this, errMsg.value, this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return false;
      }else{
        misPos.needPrintBill();
        return true;
      }
    }
  }

  /**
   * Refund counterpart of misPosPay, called when returning. It adds the sales document keys from
   * env, when env is present, to the request.
   */
  private boolean misPosRefund(long row) {
    payDataSet.goToInternalRow(row);
    MisPos misPos = (MisPos) misPosPayModes.get(payDataSet.
                                                getString("PAY_MODE_CODE"));
    if (misPos == null) {
      return false;
    } else {
      this.misAfferentInfo.put("PAY_VAL",
                               payDataSet.getBigDecimal("ORG_PAY_VAL"));
      this.misAfferentInfo.put("PAY_MODE_CODE",
                               payDataSet.getString("PAY_MODE_CODE"));
      this.misAfferentInfo.put("CUST_ID", this.custId);
      this.misAfferentInfo.put("CUST_OWNER_ID", this.custOwnerId);
      this.misAfferentInfo.put("OP_ENTER", this.opEnter);
      if (this.env != null) {
        this.misAfferentInfo.put("SL_DOC_TYPE", this.env.get("SL_DOC_TYPE"));
        this.misAfferentInfo.put("SL_DOC_UNIT_ID",
                                 this.env.get("SL_DOC_UNIT_ID"));
        this.misAfferentInfo.put("SL_DOC_NUM", this.env.get("SL_DOC_NUM"));
      }
      VariantHolder<HashMap<String, Object>> returnInfo = new VariantHolder<HashMap<String,
          Object>> ();
      returnInfo.value = new HashMap<String, Object>();
      VariantHolder<String> errMsg = new VariantHolder<String> ();
      if (!misPos.refund(misAfferentInfo, returnInfo, errMsg)) {
        JOptionPane.showMessageDialog(this, errMsg.value, this.getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      } else {
        HashMap<String, Object> misReturnValues = returnInfo.value;
        String cardNum = (String) misReturnValues.get("CARD_NUM");
        String refNum = (String) misReturnValues.get("REF_NUM");
        String swfNum = (String) misReturnValues.get("SWF_NUM");
        payDataSet.setString("CARD_NUM", cardNum);
        payDataSet.setString("REF_NUM", refNum);
        payDataSet.setString("SWF_NUM", swfNum);
        misPos.needPrintBill();
        return true;
      }
    }
  }

  /**
   * Refreshes which inputs are usable for the selected mode. It needs a selected combo item, since
   * getSelectedItem is cast without a check.
   */
  private void showStatus() {
    String payModeCode = (String) payModeCodeMap.get((BigDecimal) ( (CodeValue)
        payModeCombo.getSelectedItem()).code);
    // EGC, deposit and point modes fix the currency, so the combo is disabled. Other modes enable
    // it only when there is more than one currency.
    if (payModeCode.equals(egcPayModeCode) ||
        depositPayModeCodes.containsKey(payModeCode)) {
      currTypeCombo.setSelectedItem(homeCurrencyId);
      currTypeCombo.setEnabled(false);
    } else if (payModeCode.equals(pointPayModeCode)) {
      currTypeCombo.setSelectedItem(pointCurrencyId);
      currTypeCombo.setEnabled(false);
    } else {
      currTypeCombo.setEnabled(currTypeCombo.getModel().getSize() > 1);
    }

    // A deposit mode whose input mode is "SP" is paid by card alone: the card field opens and the
    // amount field locks, and commitInput derives the amount from the balance.
    boolean simpleDepositPayment = depositPayModeCodes.containsKey(payModeCode) &&
                                   depositPaymentInputModes.containsKey(payModeCode) &&
                                   depositPaymentInputModes.get(payModeCode).
                                   equals("SP");
    // Besides simple deposits, the card field is editable only for external modes when
    // CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING is set.
    cardNumField.setEditable((this.cardNumberRequiredWhenExternalPaying &&
    		externalPayModeCodes.indexOf(payModeCode + ';') >= 0) || simpleDepositPayment);
    payValField.setEditable(!simpleDepositPayment);

    deleteAction.setEnabled(payDataSet.rowCount() > 0);
  }
  /**
   * Convenience overloads pass a null env and a null relUnitId to the full settle.
   */
  public static boolean settle(Component parent, final BigDecimal totalValue,
                               final BigDecimal maxValue,
                               final BigDecimal minValue,
                               final RecordSet payModeFilterRs,
                               final StorageDataSet payDs) {
    return settle(parent, totalValue, maxValue, minValue,
                  (HashMap<String, Object>) null,
                  payModeFilterRs, payDs);
  }

  public static boolean settle(Component parent, final BigDecimal totalValue,
                               final BigDecimal maxValue,
                               final BigDecimal minValue,
                               final HashMap<String, Object> env,
                               final RecordSet payModeFilterRs,
                               final StorageDataSet payDs) {
    return settle(parent, null, totalValue, maxValue, minValue, env,
                  payModeFilterRs, payDs);
  }

  /**
   * Creates and configures the dialog, shows it modally and returns whether it was confirmed.
   * Zero-valued lines are removed from payDs afterwards.
   */
  public static boolean settle(Component parent, final BigDecimal relUnitId,
                               BigDecimal totalValue,
                               final BigDecimal maxValue,
                               final BigDecimal minValue,
                               final HashMap<String, Object> env,
                               final RecordSet payModeFilterRs,
                               final StorageDataSet payDs) {
    DocPayDialog dialog = new DocPayDialog();
    if (parent instanceof Dialog) {
      dialog = new DocPayDialog( (Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new DocPayDialog( (Frame) parent);
    } else {
      // For a parent that is neither Dialog nor Frame, the container chain is walked to the
      // nearest Dialog or Frame to own the dialog; with none found the dialog has no owner.
      Container window = parent.getParent();
      while (window != null && !(window instanceof Dialog) &&
             !(window instanceof Frame)) {
        window = window.getParent();
      }
      if (window != null) {
        if (window instanceof Dialog) {
          dialog = new DocPayDialog( (Dialog)
                                    window);
        } else {
          dialog = new DocPayDialog( (Frame) window);
        }
      } else {
        dialog = new DocPayDialog();
      }
    }

    dialog.relUnitId = relUnitId;
    dialog.env = env;
    dialog.payModeFilterRs = payModeFilterRs;
    // Keypad
    if (env != null) {
      Boolean enabled = (Boolean) env.get("KEYPAD_ENABLED");
      dialog.keypadEnabled = enabled != null ? enabled.booleanValue() : false;
      dialog.custId = (BigDecimal) env.get("CUST_ID");
      dialog.custOwnerId = (BigDecimal) env.get("CUST_OWNER_ID");
      dialog.opEnter= (String) env.get("OP_ENTER");
    }
    // Keypad mode hides the buttons and hints. It needs a non-empty DOC_PAY_KEYPAD_FORMULA, and
    // without one the keypad is forced off.
    if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
      dialog.buttonPanel.setVisible(false);
      dialog.hintPanel.setVisible(false);
      dialog.hintSwitchAction.setEnabled(false);
      UIHelper.enableComponentHotKeys(dialog.payModeCombo);
      UIHelper.enableComponentHotKeys(dialog.currTypeCombo);
      dialog.keypadPanel.setVisible(true);
    } else {
      dialog.keypadEnabled = false;
      dialog.buttonPanel.setVisible(true);
      dialog.hintSwitchAction.setEnabled(true);
      dialog.hintPanel.setVisible(dialog.hintSwitchCheck.isSelected());
      dialog.keypadPanel.setVisible(false);
    }

    // The sign of the unclamped total picks the title; a refund also colours the amounts red and
    // relabels the amount field.
    if (totalValue.compareTo(BigDecimal.ZERO) >= 0) {
      dialog.setTitle(DataModel.getDefault().getCaption("GATHERING"));
    } else {
      dialog.returning = true;
      dialog.setTitle(DataModel.getDefault().getCaption("REFUNDMENT"));
      dialog.ttlExpdValLabel.setForeground(SystemColor.red);
      dialog.ttlExpdValField.setForeground(SystemColor.red);
      dialog.payValLabel.setText(res.getString("LBL_RFND_VAL"));
      dialog.payValLabel.setForeground(SystemColor.red);
      dialog.payValField.setForeground(SystemColor.red);
      dialog.chgValLabel.setForeground(SystemColor.red);
      dialog.chgValField.setForeground(SystemColor.red);
    }
    // Clamps the due amount into [minValue, maxValue]; for example, 120 with max 100 becomes 100.
    if (totalValue.compareTo(maxValue) > 0) {
      totalValue = maxValue;
    }
    if (totalValue.compareTo(minValue) < 0) {
      totalValue = minValue;
    }
    // The amount due can be edited unless max and min are equal to the clamped total.
    if (totalValue.compareTo(maxValue) == 0 &&
        maxValue.compareTo(minValue) == 0) {
      dialog.ttlExpdValField.setEditable(false);
    } else {
      dialog.ttlExpdValField.setEditable(true);
    }

    // The lines and bounds are set before setVisible, because the loader started on open reads
    // them.
    dialog.payDataSet = payDs;
    dialog.payTable.setDataSet(dialog.payDataSet);
    dialog.totalValue = totalValue;
    dialog.maxValue = maxValue;
    dialog.minValue = minValue;
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // Blocks until ConfirmAction or CancelAction calls dispose.
    dialog.setVisible(true);

    // The cursor stays put after a deletion and moves on only past kept rows, so every zero
    // PAY_VAL line is removed.
    dialog.payDataSet.first();
    while (dialog.payDataSet.inBounds()) {
      if (dialog.payDataSet.getBigDecimal("PAY_VAL").compareTo(
              BigDecimal.ZERO) == 0) {
        dialog.payDataSet.deleteRow();
      } else {
        dialog.payDataSet.next();
      }
    }
    dialog.payDataSet.first();

    return dialog.result;
  }

  /**
   * Checks the lines for overpayment and rewrites the summary. Lines fall into three groups by
   * mode: plain (EX_PMTD false), excess without change (EX_PMTD true, GIVE_CHG false) and
   * change-giving (both true). It returns false after showing a message when the lines pay too
   * much.
   */
  private boolean validatePay() {
    // While prepared is normalising lines, nothing is checked or written.
    if (this.loading) {
      return true;
    }

    BigDecimal ttlVal = this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL");
    int ttlCnt = this.payDataSet.rowCount();
    BigDecimal zeroVal = BigDecimal.ZERO;
    BigDecimal ttlValChg = zeroVal;
    BigDecimal ttlValNoChg = zeroVal;
    BigDecimal ttlValPlain = zeroVal;
    int ttlCntChg = 0;
    int ttlCntNoChg = 0;
    int ttlCntPlain = 0;
    boolean overPayClosed = false;
    DataRow payModeLocate = new DataRow(this.payModeDataSet, "PAY_MODE_ID");

    this.payDataSet.first();
    for (int i = 0; i < this.payDataSet.rowCount(); i++) {
      payModeLocate.setBigDecimal("PAY_MODE_ID", this.payDataSet.
                                  getBigDecimal("PAY_MODE_ID"));
      boolean exPmtd, giveChg, fixed;
      // A line whose mode is no longer in payModeDataSet counts as plain and fixed.
      if (this.payModeDataSet.locate(payModeLocate, 32)) {
        exPmtd = BoolStr.getBoolean(this.payModeDataSet.getString("EX_PMTD"));
        giveChg = BoolStr.getBoolean(this.payModeDataSet.
                                     getString("GIVE_CHG"));
        // FIXED is optional; without it, a mode is fixed exactly when it gives no change.
        fixed = this.payModeDataSet.hasColumn("FIXED") != null ?
                BoolStr.getBoolean(this.payModeDataSet.getString("FIXED")) :
                !giveChg;
      } else {
        exPmtd = false;
        giveChg = false;
        fixed = true;
      }

      if (!exPmtd) {
        ttlValPlain = ttlValPlain.add(this.payDataSet.getBigDecimal("PAY_VAL"));
        ttlCntPlain++;
      } else if (!giveChg) {
        ttlValNoChg = ttlValNoChg.add(this.payDataSet.getBigDecimal("PAY_VAL"));
        ttlCntNoChg++;
      } else {
        ttlValChg = ttlValChg.add(this.payDataSet.getBigDecimal("PAY_VAL"));
        ttlCntChg++;
      }

      // A non-change, non-fixed line seen before any change line closes overpayment; a later
      // change-giving line reopens it.
      if (giveChg && overPayClosed) {
        overPayClosed = false;
      } else if (!giveChg && !fixed && ttlCntChg == 0) {
        overPayClosed = true;
      }

      // Overpay is refused when plain lines alone exceed the due amount, when plain plus no-change
      // lines reach it before the last line, when all lines reach it before the last line, or when
      // they exceed it while overpayment is closed. Example: 100 due with plain 60 then no-change
      // 50 passes and yields no change.
      if ( (ttlValPlain.compareTo(ttlVal) > 0) ||
          ( (ttlValPlain.add(ttlValNoChg).compareTo(ttlVal) >= 0) &&
           (ttlCntPlain + ttlCntNoChg < ttlCnt)) ||
          ( (ttlValPlain.add(ttlValNoChg).add(ttlValChg).compareTo(ttlVal) >=
             0) && (ttlCntPlain + ttlCntNoChg + ttlCntChg < ttlCnt)) ||
          ( (ttlValPlain.add(ttlValNoChg).add(ttlValChg).compareTo(ttlVal) >
             0) && overPayClosed)) {
        JOptionPane.showMessageDialog(this, res.getString("MSG_OVERPAY_IS_NOT_ALLOWED"), getTitle(),JOptionPane.ERROR_MESSAGE);
        return false;
      }
      this.payDataSet.next();
    }

    BigDecimal chgPayModeId = null;
    BigDecimal chgCurrId = null;
    BigDecimal chgExchRate = null;
    BigDecimal chgVal = BigDecimal.ZERO;
    String cardNum = "";
    String refNum = "";
    String cardVald = "F";
    // On overpayment, change goes to the change-giving line with the largest PAY_VAL, the first
    // one on ties. It is converted into that line's currency at two decimals, HALF_UP; for
    // example, an excess of 6.00 at rate 2 gives 3.00.
    if (ttlValPlain.add(ttlValNoChg).add(ttlValChg).compareTo(ttlVal) > 0) {
      this.payDataSet.first();
      BigDecimal maxPayVal = null;
      int rowNum = -1;
      for (int i = 0; i < this.payDataSet.rowCount(); i++) {
        payModeLocate.setBigDecimal("PAY_MODE_ID", this.payDataSet.
                                    getBigDecimal("PAY_MODE_ID"));
        boolean giveChg;
        if (this.payModeDataSet.locate(payModeLocate, 32)) {
          giveChg = BoolStr.getBoolean(this.payModeDataSet.
                                       getString("GIVE_CHG"));
        } else {
          giveChg = false;
        }

        if (giveChg) {
          if (maxPayVal == null) {
            maxPayVal = this.payDataSet.getBigDecimal("PAY_VAL");
            rowNum = this.payDataSet.getRow();
          } else {
            if (this.payDataSet.getBigDecimal("PAY_VAL").compareTo(maxPayVal) > 0) {
              maxPayVal = this.payDataSet.getBigDecimal("PAY_VAL");
              rowNum = this.payDataSet.getRow();
            }
          }
        }

        this.payDataSet.next();
      }

      if (rowNum >= 0) {
        this.payDataSet.goToRow(rowNum);
        chgPayModeId = this.payDataSet.getBigDecimal("PAY_MODE_ID");
        chgCurrId = this.payDataSet.getBigDecimal("CURR_ID");
        chgExchRate = this.payDataSet.getBigDecimal("EXCH_RATE");
        chgVal = ttlValPlain.add(ttlValNoChg).add(ttlValChg).subtract(ttlVal).
                 divide(chgExchRate, 2, RoundingMode.HALF_UP);
        cardNum = this.payDataSet.getString("CARD_NUM");
        refNum = this.payDataSet.getString("REF_NUM");
        cardVald = this.payDataSet.getString("CARD_VALD");
      }
    } else if (ttlValChg.compareTo(BigDecimal.ZERO) > 0) {
      if (ttlCntChg <= 1) {
        this.payDataSet.first();
        int rowNum = -1;
        for (int i = 0; i < this.payDataSet.rowCount(); i++) {
          payModeLocate.setBigDecimal("PAY_MODE_ID", this.payDataSet.
                                      getBigDecimal("PAY_MODE_ID"));
          boolean exPmtd, giveChg;
          if (this.payModeDataSet.locate(payModeLocate, 32)) {
            exPmtd = BoolStr.getBoolean(this.payModeDataSet.getString("EX_PMTD"));
            giveChg = BoolStr.getBoolean(this.payModeDataSet.
                                         getString("GIVE_CHG"));
          } else {
            exPmtd = false;
            giveChg = false;
          }

          if (exPmtd && giveChg) {
            rowNum = this.payDataSet.getRow();
            break;
          }

          this.payDataSet.next();
        }

        if (rowNum >= 0) {
          this.payDataSet.goToRow(rowNum);
          chgPayModeId = this.payDataSet.getBigDecimal("PAY_MODE_ID");
          chgCurrId = this.payDataSet.getBigDecimal("CURR_ID");
          chgExchRate = this.payDataSet.getBigDecimal("EXCH_RATE");
          chgVal = ttlValPlain.add(ttlValNoChg).add(ttlValChg).subtract(ttlVal).
                   divide(chgExchRate, 2, RoundingMode.HALF_UP);
          cardNum = null;
          refNum = null;
          cardVald = "F";
        }
      } else {
        chgCurrId = this.homeCurrencyId;
        chgExchRate = BigDecimal.ONE;
        chgVal = ttlValPlain.add(ttlValNoChg).add(ttlValChg).subtract(ttlVal).
                 divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP);
        cardNum = null;
        refNum = null;
        cardVald = "F";
      }
    }

    this.summaryDataSet.setBigDecimal("TTL_PAY_VAL",
                                      ttlValPlain.add(ttlValNoChg).add(
                                          ttlValChg));
    this.summaryDataSet.setBigDecimal("PAY_MODE_ID", chgPayModeId);
    this.summaryDataSet.setBigDecimal("CURR_ID", chgCurrId);
    this.summaryDataSet.setBigDecimal("EXCH_RATE", chgExchRate);
    // When fully paid, CHG_VAL is the computed change; otherwise it is the shortfall as a negative
    // number, for example 70 paid against 100 due gives -30.
    this.summaryDataSet.setBigDecimal(
        "CHG_VAL", this.summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) >=
                   0 ? chgVal :
                   this.summaryDataSet.getBigDecimal("TTL_PAY_VAL").subtract(this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL")));
    this.summaryDataSet.setString("CARD_NUM", cardNum);
    this.summaryDataSet.setString("REF_NUM", refNum);
    this.summaryDataSet.setString("CARD_VALD", cardVald);

    return true;
  }

  private BigDecimal custId = null;
  private BigDecimal custOwnerId = null;
  private String opEnter = "";
  /**
   * Set by prepared to stop validatePay from running while it loads.
   */
  private boolean loading = false;

  /**
   * Turns the typed mode, currency, card and amount into payment lines. It first validates the
   * input and checks the card with the server, then merges or inserts rows while noting each
   * touched row in rowsChanged. Next it runs validatePay, restoring the rows on failure, and
   * finally charges device modes before clearing the inputs.
   */
  private void commitInput() {
    if (this.payModeCombo.getSelectedIndex() < 0) {
      JOptionPane.showMessageDialog(this,
               MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("PAY_MODE")),
               getTitle(),JOptionPane.ERROR_MESSAGE);
      this.payModeCombo.requestFocusInWindow();
      return;
    }
    BigDecimal payModeId = (BigDecimal) ( (CodeValue)
                                         this.payModeCombo.getSelectedItem()).
                           code;
    String payModeCode = (String) this.payModeCodeMap.get(payModeId);

    if (this.currTypeCombo.getSelectedIndex() < 0) {
      JOptionPane.showMessageDialog(this,
               MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("CURR_TYPE")),
               getTitle(),JOptionPane.ERROR_MESSAGE);
      this.currTypeCombo.requestFocusInWindow();
      return;
    }
    BigDecimal currId = (BigDecimal) ( (CodeValue)this.currTypeCombo.getSelectedItem()).code;

    String cardNum = this.cardNumField.getText().trim();
    // Card-bound modes, and external modes when the parameter demands it, need a card number
    // before anything else is checked.
    if (cardNum.length() == 0 &&
        (payModeCode.equals(this.egcPayModeCode) ||
         payModeCode.equals(this.pointPayModeCode) ||
         this.depositPayModeCodes.containsKey(payModeCode) ||
         this.cardNumberRequiredWhenExternalPaying &&
         this.externalPayModeCodes.indexOf(payModeCode + ';') >= 0)) {
      JOptionPane.showMessageDialog(DocPayDialog.this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                        DataModel.getDefault().getCaption("CARD.CARD_NUM")),
                                    getTitle(),JOptionPane.ERROR_MESSAGE);
      if (cardNumField.isEditable() && this.depositPayModeCodes.containsKey(payModeCode)){
        this.cardNumField.requestFocusInWindow();
      }else{
        this.payValField.requestFocusInWindow();
      }
      return;
    }

    String payStr = this.payValField.getText().trim();
    String payFml = "";
    // A "value@list" amount is split for EGC always, and for points only under brand control;
    // under brand control a point amount without a list is invalid.
    if (payModeCode.equals(this.egcPayModeCode) ||
        payModeCode.equals(this.pointPayModeCode) && this.customerBrandControl) {
      int sep = payStr.indexOf('@');
      if (sep >= 0) {
        payFml = payStr.substring(sep + 1).trim();
        payStr = payStr.substring(0, sep).trim();
      }
      if (payModeCode.equals(this.pointPayModeCode) &&
          payFml.length() == 0) {
        JOptionPane.showMessageDialog(DocPayDialog.this,
                                      MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                                          DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
                                      getTitle(),JOptionPane.ERROR_MESSAGE);
        this.payValField.requestFocusInWindow();
        return;
      }
    }

    BigDecimal payVal = BigDecimal.ZERO;
    // Negative amounts are refused, and a list must sum exactly to the value: "50@B1=30;B2=20"
    // passes, "60@B1=30;B2=20" does not. An empty amount stays zero.
    if (payStr.length() != 0) {
      try {
        payVal = new BigDecimal(payStr);
        if (payVal.compareTo(BigDecimal.ZERO) < 0) {
          throw new Exception();
        }

        if (payFml.length() > 0) {
          String[] elements = payFml.split(";");
          BigDecimal val = BigDecimal.ZERO;
          for (String element : elements) {
            String[] pair = element.split("=");
            val = val.add(new BigDecimal(pair[1]));
          }
          if (val.compareTo(payVal) != 0) {
            throw new Exception();
          }
        }
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(DocPayDialog.this,
                                      MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                                          DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
                                      getTitle(),JOptionPane.ERROR_MESSAGE);
        this.payValField.requestFocusInWindow();
        return;
      }
    }

    // Card-bound modes with an empty card number have already returned, so a zero amount gets
    // through only when payValField is read-only, as for "SP" deposit modes.
    if (payVal.compareTo(BigDecimal.ZERO) == 0 &&
        (!(payModeCode.equals(this.egcPayModeCode) ||
           payModeCode.equals(this.pointPayModeCode) ||
           this.depositPayModeCodes.containsKey(payModeCode)) ||
         cardNum.length() != 0) && payValField.isEditable()) {
      JOptionPane.showMessageDialog(DocPayDialog.this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                        DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
                                    getTitle(),JOptionPane.ERROR_MESSAGE);
      this.payValField.requestFocusInWindow();
      return;
    }

    Record custRc = null;
    RecordSet custBrandRs = null;
    if (payModeCode.equals(this.egcPayModeCode) ||
        payModeCode.equals(this.pointPayModeCode) ||
        this.depositPayModeCodes.containsKey(payModeCode)) {
      // Card-bound lines are forced into the point currency for points and into the home currency
      // otherwise, whatever the combo shows.
      if (payModeCode.equals(this.pointPayModeCode) &&
          this.pointCurrencyId != null) {
        currId = this.pointCurrencyId;
      } else if (this.homeCurrencyId != null) {
        currId = this.homeCurrencyId;
      }
      Record cardRc = null;

      // Each remote call reports failure through its return value and errMsg; the code turns that
      // into an exception whose message the catch below shows.
      try {
        Card card = (Card)new RMIProxy(Consumer.getDefaultConsumer().
                                       getSession()).newStub(Card.class);
        VariantHolder<Object> key = new VariantHolder<Object>();
        VariantHolder<String> errMsg = new VariantHolder<String>();
        // A typed card number is first converted to the card key; a number filled by the reader is
        // used as it stands.
        if (this.cardNumField.isEditable()) {
          if (!card.getKeyFromIdString(cardNum, key, errMsg)) {
            throw new Exception(errMsg.value);
          }
          cardNum = (String) key.value;
        }
        VariantHolder<Object> data = new VariantHolder<Object>();
        data.value = new TransientRecordSet();
        if (!card.checkUsable(cardNum, data, errMsg)) {
          throw new Exception(errMsg.value);
        }
        cardRc = ( (RecordSet) data.value).getRecord(0);

        if (payModeCode.equals(this.egcPayModeCode) ||
            this.depositPayModeCodes.containsKey(payModeCode)) {
          if (cardRc.getField("DA_ID").isNull()) // Unlinked!
          {
            throw new Exception(MessageFormat.format(
                res.getString("MSG_CARD_DA_NOT_FOUND"),cardNum));
          }
          // The linked deposit account is fetched so that its scope, type and balances can be
          // checked.
          BigDecimal daId = cardRc.getField("DA_ID").getNumber();
          data.value = new TransientRecordSet();
          DepositAccount depositAccount = (DepositAccount) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).
              newStub(DepositAccount.class);
          if (!depositAccount.get(daId, data, errMsg)) {
            throw new Exception(errMsg.value);
          }
          Record daRc = ( (RecordSet) data.value).getRecord(0);

          // An account with no unit hierarchy must belong to the session's OWNER_ID; one with a
          // hierarchy must be found in daUnitHierRs.
          String unitHierId = daRc.getField("UNIT_HIER_ID").getString();
          if (unitHierId.length() == 0 &&
              daRc.getField("OWNER_ID").getNumber().compareTo( (BigDecimal)
              Consumer.getDefaultConsumer().getEnv("OWNER_ID")) != 0 ||
              unitHierId.length() > 0 && this.daUnitHierRs.locate(0,
              "UNIT_HIER_ID", unitHierId, 0) < 0) {
            throw new Exception(MessageFormat.format(
                res.getString("MSG_CARD_DA_EXCEEDS_SERVICE_RANGE"),
                cardNum));
          }

          if (payModeCode.equals(this.egcPayModeCode)) {
            // EGC balance limits payments only; refunds (negative total) skip the check.
            BigDecimal egcBal = daRc.getField("EGC_BAL").getNumber();
            if (totalValue.compareTo(BigDecimal.ZERO) >= 0 && payVal.compareTo(egcBal) > 0) {
              throw new Exception(MessageFormat.format(
                  res.getString("MSG_CARD_DA_EGC_BAL_IS_NOT_ENOUGH"),
                  cardNum));
            }
          } else {
            // An empty DA_TYPE is compared as "*". Types excluded through EX_PAY_MODES reject the
            // card, and a type list from DEPOSIT_PAY_MODE_CODE must contain the type; both
            // comparisons ignore case.
            String daType = daRc.getField("DA_TYPE").getString();
            if (daType.length() == 0) {
              daType = "*";
            }
            String types = this.excludedDaTypes.get(payModeCode);
            if (types != null && types.length() > 0) {
              boolean found = false;
              for (String type : types.split("\\+")) {
                if (type.trim().equalsIgnoreCase(daType)) {
                  found = true;
                  break;
                }
              }
              if (found) {
                throw new Exception(MessageFormat.format(
                    res.getString("MSG_INVALID_CARD_DA_TYPE"),
                    cardNum));
              }
            }
            types = this.depositPayModeCodes.get(payModeCode);
            if (types != null && types.length() > 0) {
              boolean found = false;
              for (String type : types.split("\\+")) {
                if (type.trim().equalsIgnoreCase(daType)) {
                  found = true;
                  break;
                }
              }
              if (!found) {
                throw new Exception(MessageFormat.format(
                    res.getString("MSG_INVALID_CARD_DA_TYPE"),
                    cardNum));
              }
            }

            // With a read-only amount, the value is derived: the outstanding sum, capped for
            // payments by the balance. For example, 100 due with 20 paid and BALANCE 50 gives 50.
            // A typed amount above the balance is refused for payments.
            if (!this.payValField.isEditable()) {
              payVal = BigDecimal.ZERO;
            }
            BigDecimal balance = daRc.getField("BALANCE").getNumber();
            if (payVal.compareTo(BigDecimal.ZERO) == 0) {
              payVal = this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL").
                  subtract(this.summaryDataSet.getBigDecimal("TTL_PAY_VAL"));
              if (totalValue.compareTo(BigDecimal.ZERO) >= 0 && balance.compareTo(payVal) < 0) {
                  payVal = balance;
              }
            } else if (totalValue.compareTo(BigDecimal.ZERO) >= 0 && payVal.compareTo(balance) > 0) {
              throw new Exception(MessageFormat.format(
                  res.getString("MSG_CARD_DA_BALANCE_IS_NOT_ENOUGH"),
                  cardNum));
            }
          }
        } else if (payModeCode.equals(this.pointPayModeCode)) {
          // A card without a customer, or one linked to Global.GLOBAL_ID, cannot pay with points.
          if (cardRc.getField("CUST_ID").isNull() ||
              cardRc.getField("CUST_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0) { //UnLinked!
            throw new Exception(MessageFormat.format(res.getString("MSG_CARD_CUST_NOT_FOUND"), cardNum));
          }
          BigDecimal custId = cardRc.getField("CUST_ID").getNumber();
          BigDecimal ownerId = cardRc.getField("OWNER_ID").getNumber();
          // The customer call fills slots 0 and 3, which are prefilled here; slot 0 gives the
          // customer record and slot 3 its brand points.
          RecordSet[] sets = new RecordSet[4];
          sets[0] = new TransientRecordSet();
          sets[3] = new TransientRecordSet();
          data.value = sets;

          Customer customer = (Customer) new RMIProxy(Consumer.getDefaultConsumer().
                                                      getSession()).
                              newStub(Customer.class);
          if (!customer.get(new Object[] {custId, ownerId}, data, errMsg)) {
            throw new Exception(errMsg.value);
          }

          custRc=((RecordSet[])data.value)[0].getRecord(0);
          custBrandRs=((RecordSet[])data.value)[3];

          // The customer's scope check uses the same rule as deposit accounts, against
          // customerUnitHierRs.
          String unitHierId = custRc.getField("UNIT_HIER_ID").getString();
          if (unitHierId.length() == 0 &&
              custRc.getField("OWNER_ID").getNumber().compareTo( (BigDecimal)
              Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID")) != 0 ||
              unitHierId.length() > 0 && this.customerUnitHierRs.locate(0,
              "UNIT_HIER_ID", unitHierId, 0) < 0) {
            throw new Exception(MessageFormat.format(
                res.getString("MSG_CARD_CUST_EXCEEDS_SERVICE_RANGE"),
                cardNum));
          }

          // Unless negative points are allowed, a payment may not exceed available points. Under
          // brand control each brand in the list is checked against its own PNT_AVL, and a brand
          // the customer lacks counts as over the limit; otherwise the total is checked against
          // the customer's PNT_AVL.
          if (!this.negativePointAllowed && totalValue.compareTo(BigDecimal.ZERO)>= 0) {
            boolean overLimit = false;
            if (this.customerBrandControl && custBrandRs != null &&
                payFml.length() > 0) {
              String[] elements = payFml.split(";");
              for (String element : elements) {
                String[] pair = element.split("=");
                int index = custBrandRs.locate(0, "BRAND_ID", pair[0], 0);
                if (index < 0 || new BigDecimal(pair[1]).
                    compareTo(custBrandRs.getRecord(index).getField("PNT_AVL").getNumber()) >
                    0) {
                  overLimit = true;
                  break;
                }
              }
            } else {
              BigDecimal pntAvl = custRc.getField("PNT_AVL").getNumber();
              overLimit = payVal.compareTo(pntAvl) > 0;
            }
            if (overLimit) {
              throw new Exception(MessageFormat.format(
                  res.getString("MSG_CARD_CUST_PNT_AVL_IS_NOT_ENOUGH"),
                  cardNum));
            }
          }
        }
      } catch (Exception ex) {
        // Any failure above shows its message and leaves the rows untouched, returning focus to
        // the card field for editable deposit input and to the amount otherwise.
        JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(),JOptionPane.ERROR_MESSAGE);
        if (cardNumField.isEditable() && this.depositPayModeCodes.containsKey(payModeCode)){
          this.cardNumField.requestFocusInWindow();
        }else{
          this.payValField.requestFocusInWindow();
        }
        return;
      }
    }


    // Every row change below is recorded so that a failed check can restore the rows to their
    // state before this commit.
    this.rowsChanged.clear();
    if (this.payFormat == null) {
      this.payFormat = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(this.payDataSet, this.payFormat);
    }

    boolean failed = false;
    // Device modes always get a new row, which is charged only after validatePay accepts it.
    if (this.misPosPayModes.containsKey(payModeCode)) {
      payDataSet.insertRow(false);
      payDataSet.setBigDecimal("LINE_NUM",
                               payDataSet.getBigDecimal("MAX_LINE_NUM").add(new
          BigDecimal(1)));
      payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
      payDataSet.setBigDecimal("CURR_ID", currId);
      payDataSet.setBigDecimal("ORG_PAY_VAL", payVal);
      payDataSet.setBigDecimal("EXCH_RATE", this.exchRateMap.get(currId));
      payDataSet.setBigDecimal("PAY_VAL",
                               payVal.
                               multiply(payDataSet.getBigDecimal("EXCH_RATE")));
      payDataSet.setString("CARD_VALD", "F");

      payDataSet.post();
      this.rowsChanged.put(payDataSet.getInternalRow(), null);
    } else if (this.pointPayModeCode.equals(payModeCode)) {
      String dateType = null;
      if (this.env != null) {
        dateType = (String) this.env.get("DATE_TYPE");
      }
      String cardPswd = this.cardReadRc == null || this.cardReadRc.getField("CARD_PSWD").isNull() ? null : this.cardReadRc.getField("CARD_PSWD").getString();

      DataRow locateRow;
      if (this.customerBrandControl) {
        locateRow = new DataRow(payDataSet, new String[] {"PAY_MODE_ID", "CURR_ID", "CARD_NUM", "SWF_NUM"});
      } else {
        locateRow = new DataRow(payDataSet, new String[] {"PAY_MODE_ID", "CURR_ID", "CARD_NUM"});
      }

      locateRow.setBigDecimal("PAY_MODE_ID", payModeId);
      locateRow.setBigDecimal("CURR_ID", currId);
      locateRow.setString("CARD_NUM", cardNum);

      // BRAND_VALUES is "brand=limit;..." and gives per-brand limits checked after conversion.
      String brandValues = env != null ? (String) env.get("BRAND_VALUES") : null;
      HashMap<String, BigDecimal> brandLimits = new HashMap<String, BigDecimal>();
      if (customerBrandControl && brandValues != null &&
          brandValues.length() > 0) {
        String[] elements = brandValues.split(";");
        for (String element : elements) {
          String[] pair = element.split("=");
          if (pair.length >= 2) {
            brandLimits.put(pair[0], new BigDecimal(pair[1]));
          }

        }
      }

      String[] elements = customerBrandControl ? payFml.split(";") : null;
      for (int i = 0; i < (customerBrandControl ? elements.length : 1); i++) {
        String brandId = null;
        BigDecimal brandVal;

        if (customerBrandControl) {
          String[] pair = elements[i].split("=");
          brandId = pair[0];
          brandVal = new BigDecimal(pair[1]);
          locateRow.setString("SWF_NUM", brandId);
        } else {
          brandVal = payVal;
        }

        // An existing line is snapshotted, then its original amount grows; for example, 100 points
        // plus 50 gives 150, and PAY_VAL is recomputed below.
        if (payDataSet.locate(locateRow, 32)) {
          Record rc = new Record(this.payFormat);
          DataSetHelper.saveRowToRecord(payDataSet, rc);
          this.rowsChanged.put(payDataSet.getInternalRow(), rc);

          payDataSet.setBigDecimal("ORG_PAY_VAL",
                                   payDataSet.getBigDecimal("ORG_PAY_VAL").add(brandVal));
          payDataSet.post();
        } else {
          payDataSet.insertRow(false);
          payDataSet.setBigDecimal("LINE_NUM",
                                   payDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
          payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
          payDataSet.setBigDecimal("CURR_ID", currId);
          payDataSet.setBigDecimal("ORG_PAY_VAL", brandVal);
          payDataSet.setString("SWF_NUM", brandId);
          payDataSet.setString("CARD_NUM", cardNum);
          payDataSet.setString("CARD_PSWD", cardPswd);
          payDataSet.setString("CARD_VALD", "F");
          payDataSet.post();
          this.rowsChanged.put(payDataSet.getInternalRow(), null);
        }

        // The customer grade, or the brand's own grade when found, keys the encash formula lookup
        // along with the date type and brand.
        String custGrade = "#";
        if (custRc != null) {
          custGrade = custRc.getField("CUST_GRD").getString();
        }
        if (this.customerBrandControl && custBrandRs != null) {
          int index = custBrandRs.locate(0, "BRAND_ID", brandId, 0);
          if (index >= 0) {
            custGrade = custBrandRs.getRecord(index).getField("CUST_GRD").
                        getString();
          }
        }

        PatternedCodeTable pointParser = null;
        if (payModeCode.equals(this.pointPayModeCode) &&
            this.pointEncashFormula.length() > 0) {
          pointParser = new PatternedCodeTable(this.pointEncashFormula);
        }
        BigDecimal exchRate = this.pointExchangeRate;
        BigDecimal fnlOrgPayVal = null;
        BigDecimal fnlPayVal = null;
        // A result of "per:val" converts whole blocks. Example: ORG_PAY_VAL 250 with "100:5" gives
        // 2 blocks, so ORG_PAY_VAL becomes 200, PAY_VAL 10 and the rate 0.05 at the EXCH_RATE
        // column scale. A single number is used as the rate.
        if (pointParser != null) {
          String numStr = (String) pointParser.get(new String[] { custGrade, dateType, brandId },
              new BigDecimal[] {payDataSet.getBigDecimal("ORG_PAY_VAL")});
          if (numStr != null && numStr.trim().length() > 0) {
            String[] numParts = numStr.split(":");
            if (numParts.length == 2) {
              BigDecimal per = new BigDecimal(numParts[0].trim());
              BigDecimal val = new BigDecimal(numParts[1].trim());
              BigDecimal times = new BigDecimal(
                  Math.floor( (payDataSet.getBigDecimal("ORG_PAY_VAL").
                              divide(per, 2, BigDecimal.ROUND_HALF_UP)).
                             doubleValue())).setScale(0, BigDecimal.ROUND_HALF_UP);
              fnlOrgPayVal = per.multiply(times);
              fnlPayVal = val.multiply(times);
              if (per.compareTo(BigDecimal.ZERO) != 0) {
                exchRate = val.divide(per,
                                      payDataSet.getColumn("EXCH_RATE")
                                      .getScale(),
                                      RoundingMode.HALF_UP);
              }
            } else if (numParts.length == 1) {
              exchRate = new BigDecimal(numParts[0].trim())
                         .setScale(payDataSet.getColumn("EXCH_RATE")
                                   .getScale(), RoundingMode.HALF_UP);
            }
          }
        }
        // With no configured or derived rate, points convert one to one.
        if (exchRate == null) {
          exchRate = BigDecimal.ONE;
        }
        payDataSet.setBigDecimal("EXCH_RATE", exchRate);
        if (fnlOrgPayVal != null && fnlPayVal != null) {
          payDataSet.setBigDecimal("ORG_PAY_VAL", fnlOrgPayVal);
          payDataSet.setBigDecimal("PAY_VAL", fnlPayVal);
        } else {
          payDataSet.setBigDecimal("PAY_VAL",
                                   payDataSet.getBigDecimal("ORG_PAY_VAL").
                                   multiply(exchRate));

        }

        // A non-negative limit caps the converted value from above and a negative one from below.
        // For example, limit 100 with PAY_VAL 120 is refused, and failed triggers the rollback.
        if (brandId != null) {
          BigDecimal val = payDataSet.getBigDecimal("PAY_VAL");
          BigDecimal limit = brandLimits.get(brandId);
          if (limit != null && ( (limit.compareTo(BigDecimal.ZERO) >= 0 &&
                                 val.compareTo(limit) > 0) ||
                                (limit.compareTo(BigDecimal.ZERO) < 0 &&
                                 val.compareTo(limit) < 0))) {
            JOptionPane.showMessageDialog(DocPayDialog.this,
                                          MessageFormat.format(res.getString(
                "MSG_CARD_CUST_BRAND_PNT_PAID_EXCEEDS_LIMIT"),
                cardNum, brandId),
                getTitle(),JOptionPane.ERROR_MESSAGE);
            this.payValField.requestFocusInWindow();
            failed = true;
            break;
          }
        }
      }
    } else if (payModeCode.equals(this.egcPayModeCode) && payFml.length() > 0) {
      BigDecimal exchRate = this.exchRateMap.get(currId);
      String cardPswd = this.cardReadRc == null || this.cardReadRc.getField("CARD_PSWD").isNull() ? null : this.cardReadRc.getField("CARD_PSWD").getString();

      DataRow locateRow = new DataRow(payDataSet, new String[] {"PAY_MODE_ID", "CURR_ID", "CARD_NUM", "SWF_NUM"});
      locateRow.setBigDecimal("PAY_MODE_ID", payModeId);
      locateRow.setBigDecimal("CURR_ID", currId);
      locateRow.setString("CARD_NUM", cardNum);
      String[] elements = payFml.split(";");
      for (String element : elements) {
        String[] pair = element.split("=");

        locateRow.setString("SWF_NUM", pair[0]);
        if (payDataSet.locate(locateRow, 32)) {
          failed = true;
          JOptionPane.showMessageDialog(DocPayDialog.this,
                                        MessageFormat.format(res.getString(
                                            "MSG_DUPLICATED_EGC_SN"),
                                            pair[0]),
                                        getTitle(),JOptionPane.ERROR_MESSAGE);
          break;
        }

        payDataSet.insertRow(false);
        payDataSet.setBigDecimal("LINE_NUM",
                                 payDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
        payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
        payDataSet.setBigDecimal("CURR_ID", currId);
        payDataSet.setBigDecimal("ORG_PAY_VAL", new BigDecimal(pair[1]));
        payDataSet.setBigDecimal("EXCH_RATE", exchRate);
        payDataSet.setBigDecimal("PAY_VAL",
                                 new BigDecimal(pair[1]).multiply(exchRate));
        payDataSet.setString("CARD_NUM", cardNum);
        payDataSet.setString("SWF_NUM", pair[0]);
        payDataSet.setString("CARD_PSWD", cardPswd);
        payDataSet.setString("CARD_VALD", "F");
        payDataSet.post();
        this.rowsChanged.put(payDataSet.getInternalRow(), null);
      }
    } else {
      DataRow locateRow = new DataRow(payDataSet,
                                      new String[] {"PAY_MODE_ID", "CURR_ID", "CARD_NUM"
      });
      locateRow.setBigDecimal("PAY_MODE_ID", payModeId);
      locateRow.setBigDecimal("CURR_ID", currId);
      locateRow.setString("CARD_NUM", cardNum);

      payDataSet.first();
      if (payDataSet.locate(locateRow, 32)) {
        Record rc = new Record(this.payFormat);
        DataSetHelper.saveRowToRecord(payDataSet, rc);
        this.rowsChanged.put(payDataSet.getInternalRow(), rc);

        payDataSet.setBigDecimal("ORG_PAY_VAL",
                                 payDataSet.getBigDecimal("ORG_PAY_VAL").add(payVal));
        payDataSet.setBigDecimal("PAY_VAL",
                                 payDataSet.getBigDecimal("ORG_PAY_VAL").multiply(payDataSet.getBigDecimal("EXCH_RATE")));

        payDataSet.post();
      } else {
        payDataSet.insertRow(false);
        payDataSet.setBigDecimal("LINE_NUM",
                                 payDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
        payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
        payDataSet.setBigDecimal("CURR_ID", currId);
        payDataSet.setBigDecimal("ORG_PAY_VAL", payVal);
        payDataSet.setBigDecimal("EXCH_RATE",
                                 this.exchRateMap.get(currId));
        payDataSet.setBigDecimal("PAY_VAL",
                                 payVal.multiply(payDataSet.getBigDecimal("EXCH_RATE")));
        payDataSet.setString("CARD_NUM", cardNum);
        if (this.cardReadRc != null &&
            !this.cardReadRc.getField("CARD_PSWD").isNull()) {
          payDataSet.setString("CARD_PSWD",
                               this.cardReadRc.getField("CARD_PSWD").
                               getString());
        }
        payDataSet.setString("CARD_VALD", "F");
        payDataSet.post();
        this.rowsChanged.put(payDataSet.getInternalRow(), null);
      }
    }

    // Rollback restores snapshotted rows and deletes inserted ones; validatePay runs again so the
    // summary matches the restored lines.
    if (failed || !validatePay()) {
      for (long row : this.rowsChanged.keySet()) {
        payDataSet.goToInternalRow(row);
        Record rc = this.rowsChanged.get(row);
        if (rc != null) {
          DataSetHelper.loadRowFromRecord(payDataSet, rc);
        } else {
          payDataSet.deleteRow();
        }
      }
      validatePay();
      return;
    }
    
    // The device branch touched exactly one row, which is charged or refunded now; if the device
    // fails, that row is deleted.
    if (this.misPosPayModes.containsKey(payModeCode)) {
      long currentRow=(Long)rowsChanged.keySet().iterator().next();
      if((!returning && !misPosPay(currentRow))||(returning && !misPosRefund(currentRow))){
        payDataSet.goToInternalRow(currentRow);
        payDataSet.deleteRow();
        validatePay();
        return;
      }
    }

    // On success the inputs are cleared for the next entry. Focus goes to the card field for
    // editable deposit input, to the amount once fully paid, and otherwise back to the mode combo.
    this.displayCdpPayment(false);

    this.cardNumField.setText("");
    this.cardReadRc = null;
    this.payValField.setText("");
    if (cardNumField.isEditable() && this.depositPayModeCodes.containsKey(payModeCode)){
      this.cardNumField.requestFocusInWindow();
    }else if(this.summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(this.summaryDataSet.getBigDecimal("TTL_EXPD_VAL"))>=0){
      this.payValField.requestFocusInWindow();
    }else{
      this.payModeCombo.requestFocusInWindow();
    }
    this.showStatus();
  }

  /**
   * Cycles focus through a fixed component list, passing over read-only text fields and disabled
   * buttons or combos.
   */
  private class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {
    Vector<Component> order;

    public MyOwnFocusTraversalPolicy(Vector<Component> order) {
      this.order = new Vector<Component>(order.size());
      this.order.addAll(order);
    }

    public Component getComponentAfter(Container focusCycleRoot,
                                       Component aComponent) {
      // Wraps around the list: from cancelButton, the last entry, focus goes to ttlExpdValField,
      // or on to payModeCombo when that field is read-only.
      int idx = (order.indexOf(aComponent) + 1) % order.size();
      Component component = (Component) order.get(idx);
      if (component instanceof JTextField) {
        if (!( (JTextField) component).isEditable()) {
          return getComponentAfter(focusCycleRoot, component);
        } else {
          return component;
        }
      } else if (component instanceof JButton) {
        if (!( (JButton) component).isEnabled()) {
          return getComponentAfter(focusCycleRoot, component);
        } else {
          return component;
        }
      } else if (component instanceof JComboBox) {
        if (!( (JComboBox) component).isEnabled()) {
          return getComponentAfter(focusCycleRoot, component);
        } else {
          return component;
        }
      } else if (component instanceof JdbTextField) {
        if (!( (JdbTextField) component).isEditable()) {
          return getComponentAfter(focusCycleRoot, component);
        } else {
          return component;
        }
      } else {
        return component;
      }
    }

    public Component getComponentBefore(Container focusCycleRoot,
                                        Component aComponent) {
      // Steps backwards, wrapping from the first entry to the last.
      int idx = order.indexOf(aComponent) - 1;
      if (idx < 0) {
        idx = order.size() - 1;
      }
      Component component = (Component) order.get(idx);
      if (component instanceof JTextField) {
        if (!( (JTextField) component).isEditable()) {
          return getComponentBefore(focusCycleRoot, component);
        } else {
          return component;
        }
      } else if (component instanceof JButton) {
        if (!( (JButton) component).isEnabled()) {
          return getComponentBefore(focusCycleRoot, component);
        } else {
          return component;
        }
      } else if (component instanceof JComboBox) {
        if (!( (JComboBox) component).isEnabled()) {
          return getComponentAfter(focusCycleRoot, component);
        } else {
          return component;
        }
      } else if (component instanceof JdbTextField) {
        if (!( (JdbTextField) component).isEditable()) {
          return getComponentBefore(focusCycleRoot, component);
        } else {
          return component;
        }
      } else {
        return component;
      }
    }

    /**
     * The default and first component are both ttlExpdValField, the list head.
     */
    public Component getDefaultComponent(Container focusCycleRoot) {
      return (Component) order.get(0);
    }

    public Component getLastComponent(Container focusCycleRoot) {
      return (Component) order.lastElement();
    }

    public Component getFirstComponent(Container focusCycleRoot) {
      return (Component) order.get(0);
    }
  }
}
