/*
 * Runs a shop cashier screen that records cash vouchers for the shop bound to the current
 * register. On first open, a background worker fetches the server date, the shop, system
 * parameters and code tables through loadSysInfo. applyLookups then loads them into local data
 * sets, settles the fiscal date and creates a one-row voucher in voucherSet. Choosing a voucher
 * type fires a column listener that fills the dependent codes; settling opens the payment dialog,
 * which fills paymentSet, and the worker saves header and payment lines in one server call before
 * the hook opens the drawer, prints and resets the form. One shared worker carries the startup
 * load, settlement and voucher fetches, and its job and hook are replaced for each run.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.config.intf.ScvType;
import com.jalratro.crosslink.retail.counter.intf.ShopCashVoucher;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.AreaInputDialog;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.device.CashDrawerFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopCashierFrame extends FunctionFrame {
  /**
   * Defaults and flags of the voucher type in the current row. refreshControls reloads it from
   * SCV_TYPE, the type column's validate step loads it from the incoming value, and checkRequired
   * reads custReqd from it.
   */
  private ScvTypeControl scvTypeControl = new ScvTypeControl();
  
  /**
   * The action objects are created by field initializers, before the constructor body runs, so
   * buildUi can attach them to buttons and menu items and initHotKeys can pair them with key
   * codes.
   */
  private CloseAction closeAction = new CloseAction();
  
  private ResetAction resetAction = new ResetAction();
  
  private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
  
  private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();
  
  private SettleAction settleAction = new SettleAction();
  
  private ReprintAction reprintAction = new ReprintAction();
  
  private ReprintLastAction reprintLastAction = new ReprintLastAction();
  
  private FunctionAction functionAction = new FunctionAction();
  
  /**
   * Red marker shown next to the fiscal date only when the shop's fiscal date differs from the
   * server date; applyLookups sets its visibility.
   */
  private JLabel dateDiffLabel;
  
  /**
   * Read-only display of the working fiscal date, written by applyLookups once the date checks
   * pass.
   */
  private JTextField fiscalDateField;
  
  private JLabel fiscalDateLabel;
  
  private JPanel tenderPanel;
  
  /**
   * Container handed to the worker in attachDesktop; buildUi leaves it empty and places it left of
   * the amount label in the footer.
   */
  private JPanel payValPanel;
  
  private JLabel cardNumLabel;
  
  private JButton settleButton;
  
  private JButton closeButton;
  
  private JButton functionButton;
  
  private JToolBar toolBar;
  
  /**
   * Voucher header data set. It holds a single row between resets, and the type combos, customer
   * fields, card field and amount field are bound to its columns, so edits on screen land directly
   * in this row.
   */
  private StorageDataSet voucherSet;
  
  /**
   * Receives the BOOLEAN system codes and is the pick-list source for the validation, approval,
   * effective, cancelled, reversed and reversal flag descriptions, as well as CARD_VALD on the
   * payment lines.
   */
  private StorageDataSet lookupSet;
  
  /**
   * Payment lines of the current voucher. DocPayDialog fills it during settlement, the report
   * reads it as its result data, and reprints load it from the server.
   */
  private StorageDataSet paymentSet;
  
  /**
   * Currency codes and names from CurrencyHelper, used to show CURR_NAME on payment lines by
   * CURR_ID.
   */
  private StorageDataSet currencySet;
  
  /**
   * Payment modes from PaymentModeHelper; payment lines look up code, name, EX_PMTD and GIVE_CHG
   * in it by PAY_MODE_ID.
   */
  private StorageDataSet payModeSet;
  
  private JdbTextField cardNumField;
  
  private JPanel custPanel;
  
  private JPanel centerPanel;
  
  private JLabel custNumLabel;
  
  private JdbTextField custNumField;
  
  private JLabel custNameLabel;
  
  private JdbTextField custNameField;
  
  private JPanel shopInfoPanel;
  
  private JLabel shopNumLabel;
  
  private JTextField shopNumField;
  
  private JLabel shopNameLabel;
  
  private JTextField shopNameField;
  
  private JPanel docPanel;
  
  private JPanel voucherPanel;
  
  private JPanel footerPanel;
  
  private JButton reprintButton;
  
  private JButton reprintLastButton;
  
  private JPanel toolBarPanel;
  
  private JCheckBox printCheckBox;
  
  private JPanel hintPanel;
  
  private JLabel hintKeysLabel;
  
  private JLabel hintDescLabel;
  
  private JPanel keypadHolder;
  
  private JCheckBox hintCheckBox;
  
  private JPopupMenu functionPopup;
  
  private JMenuItem settleMenuItem;
  
  private JMenuItem reprintMenuItem;
  
  private JMenuItem reprintLastMenuItem;
  
  private JMenuItem readCustMenuItem;
  
  private JMenuItem clearCustMenuItem;
  
  private JMenu editMenu;
  
  private JMenuItem homeMenuItem;
  
  private JMenuItem remarkMenuItem;
  
  private JMenuItem resetMenuItem;
  
  /**
   * First record of the shop slot returned by the Shop service. Its BRAND_ID feeds the customer
   * brand filter, so it must be loaded before a customer is read with brand control on.
   */
  private Record shopRecord;
  
  /**
   * Id of the shop taken from the cash register record. It keys the shop load, voucher fetches,
   * the reprint condition, the payment and customer dialogs, and the SHOP_ID of each new voucher.
   */
  private BigDecimal shopId;
  
  private String shopNum;
  
  private String shopName;
  
  /**
   * Voucher types listed by the ScvType service. Its row count decides whether resetVoucher
   * preselects a type and where HomeAction sends focus, and the type control locates rows in it.
   */
  private StorageDataSet scvTypeSet;
  
  /**
   * The code tables for SCB_TYPE, SRP_KIND, CF_CODE and voucher progress; each one is the
   * pick-list source for the matching description column in voucherSet.
   */
  private StorageDataSet sysCodeScbSet;
  
  private StorageDataSet sysCodeSrpSet;
  
  private StorageDataSet sysCodeCfSet;
  
  private StorageDataSet sysCodeProgressSet;
  
  /**
   * True only while the type validator writes the type's defaults, so refreshControls skips
   * reloading the control during that window.
   */
  private boolean updatingScvType = false;
  
  /**
   * The shop's own fiscal date as loaded; it is the lower bound for the working fiscal date.
   */
  private Date shopFiscalDate;
  
  /**
   * Working fiscal date stamped into FSCL_DATE on settlement. It starts as the shop's date, and
   * applyLookups may move it to today.
   */
  private Date fiscalDate;
  
  /**
   * Server date with the time of day removed, set by loadSysInfo.
   */
  private Date today;
  
  /**
   * Pay modes allowed for this shop, loaded only under pay-mode control and passed to the payment
   * dialog; otherwise it stays null.
   */
  private RecordSet shopPayModeSet;
  
  /**
   * Guards the startup load. It turns false only in the load hook, so it stays true if the load
   * never reaches that hook.
   */
  private boolean firstOpen = true;
  
  /**
   * Single background runner shared by the startup load, settlement and voucher fetches. Each job
   * replaces the worker body and hook, so a new job must not be set up while another is running;
   * the isIdle checks in several actions guard this.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  
  /**
   * This and the following settings keep their initial values only until loadSysInfo replaces them
   * from system parameters.
   */
  private boolean customerBrandControl = false;
  
  /**
   * Brand source code; "SH" makes the shop's brand filter customer lookups, and loadSysInfo falls
   * back to "SH" under shop-brand binding.
   */
  private String customerBrandSource = "";
  
  /**
   * When true, ReadCustomerAction asks the customer dialog to demand the card password.
   */
  private boolean vipPasswordValidation = true;
  
  /**
   * Passed straight to CustomerValidateDialog.validate, together with the non-card flag below.
   */
  private boolean vipOnlineValidation = true;
  
  private boolean vipNonCardValidation = true;
  
  /**
   * Fiscal date policy. "B", in any case, closes the frame on a date mismatch; a boolean-true
   * value keeps the shop's date after confirmation; any other value moves the working date to
   * today.
   */
  private String fiscalDateDiffPolicy;
  
  /**
   * When true, the shop load also requests the shop's pay modes into slot 5.
   */
  private boolean payModeControl = false;
  
  /**
   * Initial state of the print check box, applied in loadSysInfo.
   */
  private boolean defaultPrint = true;
  
  /**
   * Raw hot key parameter, read in the constructor and parsed by initHotKeys.
   */
  private String hotKeySpec;
  
  /**
   * Action code to keystroke, filled by initHotKeys and put into the input map by bindHotKeys.
   */
  private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
  
  /**
   * Action code to action, the second half of the binding; the same code string links an input map
   * entry to its action.
   */
  private HashMap<String, Action> actionsByKey = new HashMap<String, Action>();
  
  /**
   * Semicolon-separated list of areas to hide; only MAIN_TBL is acted on here.
   */
  private String hiddenArea;
  
  /**
   * True only when the keypad parameter is on and a formula is given, because the constructor
   * resets it otherwise. Its value reaches the payment and customer dialogs as KEYPAD_ENABLED.
   */
  private boolean keypadEnabled = false;
  
  private String keypadFormula;
  
  private boolean defaultHint = true;
  
  /**
   * Print action built from the report parameter; null when that parameter does not split into
   * exactly two parts.
   */
  private ActionListener reportAction = null;
  
  /**
   * Number of the voucher saved by the latest settlement in this frame. It stays null until then,
   * which keeps reprint-last disabled.
   */
  private String lastScvNum = null;
  
  /**
   * Drawer device from COUNTER_CASH_DRAWER_DEVICE; null when the parameter is blank.
   */
  private CashDrawer cashDrawer = null;
  
  /**
   * State of the floating keypad, saved on activation and restored on deactivation.
   */
  private boolean floatingKeypadWasEnabled = false;
  
  /**
   * Message bundle named after this package with ".Res" appended, shared by all instances.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle(String.valueOf(ShopCashierFrame.class.getPackage().getName()) + ".Res");
  
  /**
   * A null record means the customer is fetched from the server by CUST_ID and CUST_OWNER_ID. Only
   * slot 0 is requested, and its first record is used.
   */
  private void fillCustomer(Record cust) throws Exception {
    RecordSet rs = null;
    if (cust == null) {
      // A stub for the Customer service is built on the default consumer's session for this call.
      Customer svr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);
      VariantHolder vh = new VariantHolder();
      RecordSet[] custRsA = new RecordSet[4];
      custRsA[0] = new RecordSet();
      vh.value = custRsA;
      VariantHolder message = new VariantHolder();
      // The key is the pair of ids in the voucher row, so CUST_ID and CUST_OWNER_ID must be set
      // first. A false return raises the server's message as a RemoteException.
      if (!svr.get(new Object[] { this.voucherSet.getBigDecimal("CUST_ID"), this.voucherSet.getBigDecimal("CUST_OWNER_ID") }, vh, message))
        throw new RemoteException((String)message.value); 
      // The array is read back from the holder after the call instead of reusing custRsA.
      custRsA = (RecordSet[])vh.value;
      rs = custRsA[0];
      cust = rs.getRecord(0);
    } 
    // The number and name are written into the voucher row, where the bound customer fields show
    // them. A record passed in by the caller skips the server call entirely.
    this.voucherSet.setString("CUST_NUM", cust.getField("CUST_NUM").getString());
    this.voucherSet.setString("CUST_NAME", cust.getField("CUST_NAME").getString());
  }
  
  /**
   * Starts a new voucher. It runs at the end of applyLookups, from ResetAction, in the settlement
   * hook and twice around a reprint, and it discards any unsaved header and payment data without
   * asking.
   */
  private void resetVoucher() {
    // Both sets are emptied and reset before a fresh header row is inserted. The voucher set
    // therefore holds exactly one row from here on.
    this.voucherSet.empty();
    this.voucherSet.reset();
    this.paymentSet.empty();
    this.paymentSet.reset();
    this.voucherSet.insertRow(false);
    // UNIT_ID comes from the session's OWNER_ID and SHOP_ID from the loaded shop; both are set
    // before any user edit.
    this.voucherSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    this.voucherSet.setBigDecimal("SHOP_ID", this.shopId);
    // When only one voucher type exists it is preselected, and focus goes straight to the amount
    // field.
    if (this.scvTypeSet.rowCount() == 1)
      this.voucherSet.setString("SCV_TYPE", this.scvTypeSet.getString("SCV_TYPE")); 
    // Setting SCV_TYPE above ran the type column's validator, so SCB_TYPE, SRP_KIND and CF_CODE
    // already hold that type's defaults when the controls are refreshed.
    refreshControls();
    // Focus goes to the type combo when no type was preselected, for example when zero or several
    // types exist, and otherwise to the amount field.
    if (this.voucherSet.isNull("SCV_TYPE")) {
      this.scvTypeCombo.requestFocusInWindow();
    } else {
      this.payValField.requestFocusInWindow();
    } 
  }
  
  /**
   * Loads a saved voucher by number for reprinting. The fetch runs on the worker thread, and the
   * hook runs when it finishes.
   */
  private void loadCashVoucher(final String voucherNum) {
    this.worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            // Runs on the worker thread; a new ShopCashVoucher stub is built on the default
            // session.
            ShopCashVoucher svr = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ShopCashVoucher.class);
            VariantHolder message = new VariantHolder();
            VariantHolder vh = new VariantHolder();
            // Slot 0 receives the header and slot 1 the payment lines; the hook loads them into
            // voucherSet and paymentSet in that order.
            RecordSet[] scvRs = { new TransientRecordSet(), new TransientRecordSet() };
            vh.value = scvRs;
            // The voucher is looked up by this frame's shop id and the given number; a false
            // return aborts the job with the server's message.
            if (!svr.get(new Object[] { ShopCashierFrame.this.shopId, voucherNum }, vh, message))
              throw new Exception((String)message.value); 
            // The filled array becomes the hook's parameter.
            return vh.value;
          }
        });
    this.worker.setHook(new WireWorker.Hook() {
          public void hook(Object parameter) {
            // The hook clears itself so that a later worker run without its own hook does not
            // repeat this reprint.
            ShopCashierFrame.this.worker.setHook(null);
            // A null result loads and prints nothing, but the controls are still refreshed.
            if (parameter != null) {
              ShopCashierFrame.this.resetVoucher();
              // The blank row inserted by resetVoucher is cancelled so that the loaded row is the
              // only one. After printing, the form is reset to a fresh voucher again.
              ShopCashierFrame.this.voucherSet.cancel();
              DataSetHelper.loadFromRecordSet(ShopCashierFrame.this.voucherSet, ((RecordSet[])parameter)[0]);
              DataSetHelper.loadFromRecordSet(ShopCashierFrame.this.paymentSet, ((RecordSet[])parameter)[1]);
              // A reprint prints whether or not the print check box is ticked, provided a report
              // action was built.
              ShopCashierFrame.this.runReportAction();
              ShopCashierFrame.this.resetVoucher();
            } 
            ShopCashierFrame.this.refreshControls();
          }
        });
    // Starts the job; the hook above receives what work() returns.
    this.worker.start();
  }
  
  /**
   * Hot keys and hidden areas are read after the UI is built, because they change components that
   * buildUi creates.
   */
  public ShopCashierFrame() {
    // The initial bounds place the frame at the top left; pack at the end replaces the size with
    // the preferred size of the built layout.
    setBounds(0, 0, 800, 600);
    try {
      // A failure while building the UI is only printed, and construction continues with whatever
      // components were created.
      buildUi();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    // The hot key parameter is read here, on the constructing thread, unlike most parameters,
    // which loadSysInfo reads on the worker.
    this.hotKeySpec = SysParameterHelper.getValue("SHOP_CASHIER_HOT_KEYS");
    // initHotKeys writes into the hint labels, and both it and bindHotKeys need the actions and
    // the content pane that buildUi set up.
    initHotKeys();
    bindHotKeys();
    this.hiddenArea = SysParameterHelper.getValue("SHOP_CASHIER_HIDDEN_AREA");
    // The value "MAIN_TBL" in the ';'-separated list, in any case, hides the toolbar.
    for (String area : this.hiddenArea.split(";")) {
      if (area.equalsIgnoreCase("MAIN_TBL")) {
        this.toolBar.setVisible(false);
        break;
      } 
    } 
    // Example: keypad enabled with an empty formula falls into the else branch, so keypadEnabled
    // becomes false and the keypad panel is hidden.
    this.keypadEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_CASHIER_KEYPAD_ENABLED"));
    this.keypadFormula = SysParameterHelper.getValue("SHOP_CASHIER_KEYPAD_FORMULA");
    // The built-in keypad is used only when it is enabled and a layout formula is given. It then
    // replaces the hint panel entirely, and the hint switch is disabled.
    if (this.keypadEnabled && this.keypadFormula.length() > 0) {
      this.hintSwitchAction.setEnabled(false);
      this.hintCheckBox.setSelected(false);
      this.hintCheckBox.setVisible(false);
      this.hintPanel.setVisible(false);
      // The keypad layout is built from the formula text; the keypad sits in the east panel beside
      // the hidden hint panel.
      this.keypadPanel.build(this.keypadFormula);
    } else {
      // Reset so that later readers, such as applyLookups and the dialog contexts, see the keypad
      // as off.
      this.keypadEnabled = false;
      this.keypadPanel.setVisible(false);
    } 
    pack();
  }
  
  /**
   * Turns the hot key parameter into keystrokes for eleven action codes and writes the hint panel
   * text that lists them.
   */
  private void initHotKeys() {
    // The spec is a list of "ACTION=KEYSTROKE" entries separated by ';'.
    HashMap<String, String> specMap = new HashMap<String, String>();
    // A null spec leaves specMap empty, so each code uses its default keystroke text.
    if (this.hotKeySpec != null) {
      String[] arrayOfString;
      // Loop over the entries; the counter is advanced by hand in both the skip path and the
      // normal path.
      for (int i = (arrayOfString = this.hotKeySpec.split(";")).length, b = 0; b < i; ) {
        int j;
        String s = arrayOfString[b];
        // Entries that are empty, have no '=', or end in '=' are skipped. For example,
        // "ST=F5;RP=;X" maps only ST to F5.
        if (s.length() == 0 || s.indexOf('=') < 0 || s.indexOf('=') == s.length() - 1) {
          b++;
          continue;
        } 
        // The split is at the first '='. The key is the action code, and the rest is the keystroke
        // text given to KeyStrokeHelper.
        if ((j = s.indexOf('=')) >= 0)
          specMap.put(s.substring(0, j), s.substring(j + 1)); 
        b++;
      } 
    } 
    // Action codes; the position of a code decides which default keystroke and which action it
    // pairs with.
    final String[] defaultHotkeys = { 
        "OP", "HL", "ST", "RP", "RC", "HM", "RM", "CL", "^P", "^T", 
        "^CD" };
    // Default keystroke text, parsed by KeyStrokeHelper when the spec does not name the code; for
    // example, ST defaults to F2.
    final String[] defaultHotkeys2 = { 
        "ALT+F1", "F1", "F2", "F4", "F6", "F7", "F9", "F11", "SHF+F3", 
        "SHF+F7", "SHF+F8" };
    // Actions in the same order as the codes: OP opens the function popup, ST settles, CL resets,
    // ^CD opens the cash drawer, and so on. Reprint-last and clear-customer have no code here.
    final Action[] actions = { this.functionAction, this.helpAction, this.settleAction, this.reprintAction, this.readCustomerAction, this.homeAction, this.remarkAction, this.resetAction, this.printSwitchAction, this.hintSwitchAction, 
        this.openCashDrawerAction };
    StringBuffer promptBuffer = new StringBuffer("<HTML>");
    StringBuffer descBuffer = new StringBuffer("<HTML>");
    // Entries pair up by index across defaultHotkeys, defaultHotkeys2 and actions, so all three
    // arrays must be kept aligned when one changes. Only the first defaultHotkeys.length entries
    // of defaultHotkeys2 are read.
    for (int i = 0; i < defaultHotkeys.length; i++) {
      String k = defaultHotkeys[i];
      // key is null when the spec does not mention this code.
      String key = specMap.get(k);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(key);
      // A keystroke configured but unparsable leaves that action unbound; it does not fall back to
      // the default. The default keystroke is used only when the spec does not name the action at
      // all.
      if (ks == null) {
        if (key != null)
          continue; 
        key = defaultHotkeys2[i];
        if (key == null)
          continue; 
        ks = KeyStrokeHelper.buildKeyStroke(key);
      } 
      // Worked case: the spec "RP=F8" gives RP the F8 keystroke and a hint row of "F8" plus the
      // prompt symbol beside the reprint description, while HL, with no entry, gets F1.
      this.keyStrokes.put(k, ks);
      // The hint panel lists keys and descriptions as two HTML columns, one <BR> line per bound
      // action, so the rows line up.
      promptBuffer.append(String.valueOf(key) + DataModel.getDefault().promptSymbol + "<BR>");
      descBuffer.append(String.valueOf(actions[i].getValue("ShortDescription")) + "<BR>");
      // The action is stored under the same code, so a skipped code gets neither a keystroke nor
      // an action entry.
      this.actionsByKey.put(k, actions[i]);
    } 
    promptBuffer.append("</HTML>");
    descBuffer.append("</HTML>");
    // The two labels sit side by side in the hint panel, with keys in the left column and
    // descriptions in the right.
    this.hintKeysLabel.setText(promptBuffer.toString());
    this.hintDescLabel.setText(descBuffer.toString());
  }
  
  /**
   * Installs the keystroke-to-code and code-to-action maps on the content pane. It runs in the
   * constructor and again on each activation, and repeated calls overwrite the same entries.
   */
  private void bindHotKeys() {
    // Condition 2 is WHEN_IN_FOCUSED_WINDOW, so the hot keys fire wherever focus sits inside the
    // frame.
    InputMap m = ((JComponent)getContentPane()).getInputMap(2);
    for (String k : this.keyStrokes.keySet())
      m.put(this.keyStrokes.get(k), k); 
    // clearHotKeys empties only the input map, so the action map entries set here stay in place
    // across deactivation.
    ActionMap am = ((JComponent)getContentPane()).getActionMap();
    for (String k : this.actionsByKey.keySet())
      am.put(k, this.actionsByKey.get(k)); 
  }
  
  /**
   * Removes the keystrokes for the focused-window condition, which turns the hot keys off while
   * the frame is inactive or closed.
   */
  private void clearHotKeys() {
    ((JComponent)getContentPane()).getInputMap(2).clear();
  }
  
  /**
   * Runs on the worker thread during the first open. It fills the shop, date and parameter fields
   * and returns the eight code and lookup record sets that applyLookups loads. A false return from
   * the register, shop or type service aborts the load with the server's message.
   */
  private Object loadSysInfo() throws Exception {
    // Today is defined by the server's clock, not the client's.
    SysInformation svr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class);
    Date d = svr.now();
    SimpleDateFormat dateFmt = new SimpleDateFormat(Pattern.DATE);
    // Formatting and reparsing with the date pattern drops the time of day. "today" can then be
    // compared with FSCL_DATE using equals.
    d = dateFmt.parse(dateFmt.format(d));
    this.today = d;
    // The register record is fetched by this machine's id and the owner id from the session
    // environment.
    CashRegister svr2 = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
    VariantHolder message = new VariantHolder();
    VariantHolder vh = new VariantHolder();
    vh.value = new TransientRecordSet();
    // The user id is sent as the third key only when the CASHIER_SHOP_EMPLOYEE_BINDING parameter
    // is on; otherwise null is sent. The first record returned decides which shop this frame works
    // for.
    if (!svr2.get(new Object[] { (String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer.getDefaultConsumer().getEnv("USER_ID") : null }, vh, message))
      throw new Exception((String)message.value); 
    // Only SHOP_ID of the first register record is used.
    this.shopId = ((RecordSet)vh.value).getRecord(0).getField("SHOP_ID").getNumber();
    this.payModeControl = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
    Shop svr3 = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
    // Six slots are passed. Slot 0 receives the shop header and slot 5 the pay modes, and the rest
    // stay null.
    RecordSet[] shopRsA = new RecordSet[6];
    shopRsA[0] = (RecordSet)(new TransientRecordSet());
    // The pay-mode slot is requested only under pay-mode control. Without it, shopPayModeSet stays
    // null and the payment dialog receives null.
    shopRsA[5] = (RecordSet)(this.payModeControl ? new TransientRecordSet() : null);
    vh.value = shopRsA;
    if (!svr3.get(this.shopId, vh, message))
      throw new Exception((String)message.value); 
    // The array is read back from the holder after the call.
    shopRsA = (RecordSet[])vh.value;
    this.shopRecord = shopRsA[0].getRecord(0);
    this.shopNum = this.shopRecord.getField("SHOP_NUM").getString();
    this.shopName = this.shopRecord.getField("SHOP_NAME").getString();
    // The shop's fiscal date is kept apart from the working date so that applyLookups can compare
    // the two.
    this.shopFiscalDate = this.shopRecord.getField("FSCL_DATE").getDate();
    this.fiscalDate = this.shopFiscalDate;
    if (this.payModeControl)
      this.shopPayModeSet = shopRsA[5]; 
    // The order of descSets is a contract with applyLookups, which loads each slot into a fixed
    // data set.
    RecordSet[] descSets = new RecordSet[8];
    // Slots 0 to 4 are system code tables fetched by code name.
    descSets[0] = SysCodeHelper.getRecordSet("SCB_TYPE");
    descSets[1] = SysCodeHelper.getRecordSet("SRP_KIND");
    descSets[2] = SysCodeHelper.getRecordSet("CF_CODE");
    descSets[3] = SysCodeHelper.getRecordSet("BOOLEAN");
    descSets[4] = SysCodeHelper.getRecordSet("SCV_PROG");
    // The same holder is reused for the type list, with a fresh transient record set.
    vh.value = new TransientRecordSet();
    ScvType svr4 = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ScvType.class);
    if (!svr4.list(null, vh, message))
      throw new RemoteException((String)message.value); 
    descSets[5] = (RecordSet)vh.value;
    // Slots 6 and 7 hold payment modes and currencies.
    descSets[6] = PaymentModeHelper.getRecordSet();
    descSets[7] = CurrencyHelper.getRecordSet();
    this.defaultPrint = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_CASHIER_DEFAULT_PRINT_SWITCH"));
    // The print box starts in the configured state; the check box and PrintSwitchAction change it
    // afterwards.
    this.printCheckBox.setSelected(this.defaultPrint);
    // The parameter must have exactly two ':'-separated parts. Any other shape leaves reportAction
    // null, and then printing does nothing.
    String[] as = SysParameterHelper.getValue("SHOP_CASHIER_SHOP_CASH_VOUCHER_REPORT_ACTION").split(":");
    if (as.length == 2)
      this.reportAction = Report.buildReportAction(null, as[0], new String[] { as[1] }, new Report.Builder() {
            // Called when the report runs. It reads the voucher row and payment lines current at
            // that moment, which is why callers print before resetting.
            public void build(String idx, VariantHolder<HashMap<String, Object>> parameters, VariantHolder<Object> result) {
              VariantHolder message = new VariantHolder();
              // Each print is first registered against the shop and voucher number. A registration
              // failure aborts the print with the server's message.
              if (!DocPrintHelper.register("SCV", ShopCashierFrame.this.voucherSet.getBigDecimal("SHOP_ID"), ShopCashierFrame.this.voucherSet.getString("SCV_NUM"), message))
                throw new RuntimeException((String)message.value); 
              // Report parameters are built from the columns of the current voucher row.
              parameters.value = Report.buildParametersFromRow(ShopCashierFrame.this.voucherSet, null);
              result.value = ShopCashierFrame.this.paymentSet;
            }
          }, null); 
    this.fiscalDateDiffPolicy = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
    this.defaultHint = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_CASHIER_DEFAULT_HINT_SWITCH"));
    this.vipPasswordValidation = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_PASSWORD_VALIDATION"));
    this.vipOnlineValidation = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_ONLINE_VALIDATION"));
    this.vipNonCardValidation = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));
    this.customerBrandControl = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));
    this.customerBrandSource = SysParameterHelper.getValue("CUSTOMER_BRAND_SOURCE");
    // When no brand source is configured but shop-brand binding is on, the shop is used as the
    // brand source.
    if (this.customerBrandSource.length() == 0 && BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_BRAND_CUSTOMER_BINDING")))
      this.customerBrandSource = "SH"; 
    // The device name is trimmed, so a value of only spaces counts as blank.
    String cashDrawerDevice = SysParameterHelper.getValue("COUNTER_CASH_DRAWER_DEVICE").trim();
    // A blank device parameter leaves cashDrawer null, and both drawer-opening paths then skip
    // silently.
    if (cashDrawerDevice.length() > 0)
      this.cashDrawer = CashDrawerFactory.getDevice(cashDrawerDevice); 
    // Handed to the worker's hook as the parameter for applyLookups.
    return descSets;
  }
  
  /**
   * Runs from the load hook. It loads the lookup sets, shows the shop, checks the fiscal date
   * against the server date, and then either disposes the frame or creates the first voucher.
   */
  private void applyLookups(final Object parameter) {
    RecordSet[] descSets = (RecordSet[])parameter;
    DataSetHelper.loadFromRecordSet(this.sysCodeScbSet, descSets[0]);
    DataSetHelper.loadFromRecordSet(this.sysCodeSrpSet, descSets[1]);
    DataSetHelper.loadFromRecordSet(this.sysCodeCfSet, descSets[2]);
    // The BOOLEAN codes go into lookupSet, which several yes/no description columns share.
    DataSetHelper.loadFromRecordSet(this.lookupSet, descSets[3]);
    DataSetHelper.loadFromRecordSet(this.sysCodeProgressSet, descSets[4]);
    // scvTypeSet is filled before resetVoucher runs, because its preselection depends on this
    // set's row count.
    DataSetHelper.loadFromRecordSet(this.scvTypeSet, descSets[5]);
    DataSetHelper.loadFromRecordSet(this.payModeSet, descSets[6]);
    DataSetHelper.loadFromRecordSet(this.currencySet, descSets[7]);
    // Shop number and name are plain text fields, not bound to the voucher row.
    this.shopNumField.setText(this.shopNum);
    this.shopNameField.setText(this.shopName);
    // The card field gets a document built from the column's character case and precision, so
    // typed text obeys the same limits as CARD_NUM.
    this.cardNumField.setDocument(new DBPlainDocument(this.voucherSet.getColumn("CARD_NUM").getCharacterCase(), this.voucherSet.getColumn("CARD_NUM").getPrecision()));
    // The shop's fiscal date differs from the server date: block or ask, depending on the policy.
    if (!this.fiscalDate.equals(this.today)) {
      // Policy "B", in any case, blocks outright: an error is shown and the frame closes without
      // asking.
      if (this.fiscalDateDiffPolicy != null && this.fiscalDateDiffPolicy.equalsIgnoreCase("B")) {
        JOptionPane.showMessageDialog(this, messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
        dispose();
        return;
      } 
      // From here the mismatch is allowed but must be confirmed, and the red marker stays visible.
      this.dateDiffLabel.setVisible(true);
      SimpleDateFormat dateFormat = new SimpleDateFormat(Pattern.DATE);
      String fiscalDateStr = dateFormat.format(this.fiscalDate);
      String todayStr = dateFormat.format(this.today);
      // The prompt shows the shop's fiscal date and today in the date pattern. Yes is answer 0;
      // no, or closing the dialog, disposes the frame. For a shop date of the 5th and a server
      // date of the 6th, confirming under a non-true policy makes the 6th the working date, and a
      // true policy keeps the 5th.
      switch (JOptionPane.showConfirmDialog(this, MessageFormat.format(messages.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT"), new Object[] { fiscalDateStr, todayStr }), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        case 0:
          // After the cashier confirms, a policy value that is not boolean true moves the working
          // fiscal date to today. A true policy keeps the shop's fiscal date.
          if (!BoolStr.getBoolean(this.fiscalDateDiffPolicy))
            this.fiscalDate = this.today; 
          break;
        default:
          dispose();
          return;
      } 
    } else {
      this.dateDiffLabel.setVisible(false);
    } 
    // The working date may never precede the shop's fiscal date. For example, a shop date of the
    // 5th with today the 4th becomes the 4th under a non-true policy, and the frame closes here.
    if (this.fiscalDate.compareTo(this.shopFiscalDate) < 0) {
      // The same limit message as policy "B" is used when the working date falls before the shop's
      // date.
      JOptionPane.showMessageDialog(this, messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
      dispose();
      return;
    } 
    // Shows the working date, which is today or the shop's fiscal date depending on the policy.
    this.fiscalDateField.setText((new SimpleDateFormat(Pattern.DATE)).format(this.fiscalDate));
    // doClick goes through hintSwitchAction, so the check box and the panel visibility change
    // together.
    if (!this.defaultHint && !this.keypadEnabled && this.hintCheckBox.isSelected())
      this.hintCheckBox.doClick(); 
    // The first voucher row is created only after the lookups are loaded. resetVoucher depends on
    // scvTypeSet's row count.
    resetVoucher();
  }
  
  /**
   * During a voucher-type validation, updatingScvType skips the reload, because SCV_TYPE does not
   * yet hold the new value at that point.
   */
  private void refreshControls() {
    if (!this.updatingScvType)
      this.scvTypeControl.loadScvType(this.voucherSet.getString("SCV_TYPE"), this.scvTypeSet); 
    // The sub-type combos are editable only when the voucher type allows changing its defaults.
    this.scbTypeCombo.setEnabled((this.voucherSet.isEnableUpdate() && this.scvTypeControl.scbTypeAlt));
    // SRP_KIND and CF_CODE follow the same rule as SCB_TYPE: each is editable only while the data
    // set allows updates and the type's matching Alt flag is on.
    this.srpKindCombo.setEnabled((this.voucherSet.isEnableUpdate() && this.scvTypeControl.srpKindAlt));
    this.cfCodeCombo.setEnabled((this.voucherSet.isEnableUpdate() && this.scvTypeControl.cfCodeAlt));
    // The customer label is highlighted when the type requires a customer; a null foreground lets
    // the label inherit its container's colour.
    this.custNumLabel.setForeground(this.scvTypeControl.custReqd ? SystemColor.activeCaption : null);
    // An empty type string disables settling, which also disables the settle button and menu item
    // bound to the same action.
    if (this.voucherSet.getString("SCV_TYPE").length() == 0) {
      this.settleAction.setEnabled(false);
    } else {
      this.settleAction.setEnabled(true);
    } 
    // Reprint-last becomes available after the first successful settlement in this frame.
    this.reprintLastAction.setEnabled((this.lastScvNum != null));
    // A customer counts as selected when CUST_ID is not null, and clear-customer is enabled only
    // then.
    boolean custSelected = !this.voucherSet.isNull("CUST_ID");
    this.clearCustomerAction.setEnabled(!custSelected);
    this.clearCustomerAction.setEnabled(custSelected);
  }
  
  /**
   * Runs on the worker during settlement. The checks go in a fixed order: type, SRP_KIND, amount,
   * then customer when the type requires one. The first null column throws ColumnRequiredException
   * naming that column and its component.
   */
  private void checkRequired() throws Exception {
    if (this.voucherSet.isNull("SCV_TYPE")) {
      this.payValField.requestFocusInWindow();
      throw new ColumnRequiredException(this.voucherSet.getColumn("SCV_TYPE"), this.scvTypeCombo);
    } 
    if (this.voucherSet.isNull("SRP_KIND")) {
      this.payValField.requestFocusInWindow();
      throw new ColumnRequiredException(this.voucherSet.getColumn("SRP_KIND"), this.srpKindCombo);
    } 
    if (this.voucherSet.isNull("TTL_VAL")) {
      this.payValField.requestFocusInWindow();
      throw new ColumnRequiredException(this.voucherSet.getColumn("TTL_VAL"), (Component)this.payValField);
    } 
    // A missing pay total defaults to the voucher total.
    if (this.voucherSet.isNull("TTL_PAY_VAL"))
      this.voucherSet.setBigDecimal("TTL_PAY_VAL", this.voucherSet.getBigDecimal("TTL_VAL")); 
    if (this.scvTypeControl.custReqd && this.voucherSet.isNull("CUST_NUM")) {
      this.custNumField.requestFocusInWindow();
      throw new ColumnRequiredException(this.voucherSet.getColumn("CUST_NUM"), (Component)this.custNumField);
    } 
  }
  
  /**
   * Fires the print action with a null event. With no report action configured, nothing is printed
   * and no error is shown.
   */
  private void runReportAction() {
    if (this.reportAction != null)
      this.reportAction.actionPerformed(null); 
  }
  
  /**
   * Creates the data sets, their columns and the Swing component tree. Column metadata comes from
   * model names of the form table.column. Description columns are pick-list lookups into the code
   * sets, and the visible fields and combos bind to voucherSet columns.
   */
  private void buildUi() throws Exception {
    this.scvTypeSet = new StorageDataSet();
    this.sysCodeScbSet = new StorageDataSet();
    this.sysCodeSrpSet = new StorageDataSet();
    this.sysCodeCfSet = new StorageDataSet();
    this.lookupSet = new StorageDataSet();
    this.sysCodeProgressSet = new StorageDataSet();
    // Columns are prepared as local objects and attached to voucherSet in one setColumns call
    // below.
    this.voucherSet = new StorageDataSet();
    Column columnSHOPID = new Column();
    columnSHOPID.setModel("SCV.SHOP_ID");
    Column columnSHOPNUM = new Column();
    columnSHOPNUM.setModel("SHOP.SHOP_NUM");
    Column columnSHOPNAME = new Column();
    columnSHOPNAME.setModel("SHOP.SHOP_NAME");
    Column columnSCVNUM = new Column();
    columnSCVNUM.setModel("SCV.SCV_NUM");
    Column columnDOCDATE = new Column();
    columnDOCDATE.setModel("SCV.DOC_DATE");
    Column columnFSCLDATE = new Column();
    columnFSCLDATE.setModel("SCV.FSCL_DATE");
    Column columnUNITID = new Column();
    columnUNITID.setModel("SCV.UNIT_ID");
    Column columnUNITCODE = new Column();
    columnUNITCODE.setModel("SYS_UNIT.UNIT_CODE");
    Column columnUNITNAME = new Column();
    columnUNITNAME.setModel("SYS_UNIT.UNIT_NAME");
    Column columnSCVTYPE = new Column();
    // The listener is added before the model is set, so voucher-type changes drive the dependent
    // defaults from the first edit.
    columnSCVTYPE.addColumnChangeListener(new MasterDataSetScvTypeColumnChangeListener());
    columnSCVTYPE.setModel("SCV.SCV_TYPE");
    Column columnSCVTYPEDESC = new Column();
    // Choosing a description in the type combo writes the matching SCV_TYPE code back, which
    // triggers the type listener registered above.
    columnSCVTYPEDESC.setPickList(new PickListDescriptor(this.scvTypeSet, new String[] { "SCV_TYPE" }, new String[] { "DESCRIPTION" }, new String[] { "SCV_TYPE" }, "DESCRIPTION", true));
    columnSCVTYPEDESC.setModel("SCV_TYPE.DESCRIPTION");
    // Renamed so that the type combo can bind to it as SCV_TYPE_DESC.
    columnSCVTYPEDESC.setColumnName("SCV_TYPE_DESC");
    Column columnSCBTYPE = new Column();
    columnSCBTYPE.setModel("SCV.SCB_TYPE");
    Column columnSCBTYPEDESC = new Column();
    // The SCB, SRP and CF descriptions look up CODE in their own code sets and write into the
    // matching voucher column.
    columnSCBTYPEDESC.setPickList(new PickListDescriptor(this.sysCodeScbSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SCB_TYPE" }, "DESCRIPTION", true));
    columnSCBTYPEDESC.setModel("SYS_CODE_DESC.SCB_TYPE_DESC");
    Column columnSRPKIND = new Column();
    columnSRPKIND.setModel("SCV.SRP_KIND");
    Column columnSRPKINDDESC = new Column();
    columnSRPKINDDESC.setPickList(new PickListDescriptor(this.sysCodeSrpSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRP_KIND" }, "DESCRIPTION", true));
    columnSRPKINDDESC.setModel("SYS_CODE_DESC.SRP_KIND_DESC");
    Column columnCFCODE = new Column();
    columnCFCODE.setModel("SCV.CF_CODE");
    Column columnCFCODEDESC = new Column();
    columnCFCODEDESC.setPickList(new PickListDescriptor(this.sysCodeCfSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CF_CODE" }, "DESCRIPTION", true));
    columnCFCODEDESC.setModel("SYS_CODE_DESC.CF_CODE_DESC");
    Column columnCUSTID = new Column();
    columnCUSTID.setModel("SCV.CUST_ID");
    Column columnCUSTCODE = new Column();
    columnCUSTCODE.setModel("CUST.CUST_CODE");
    Column columnCUSTNUM = new Column();
    columnCUSTNUM.setModel("CUST.CUST_NUM");
    Column columnCUSTNAME = new Column();
    columnCUSTNAME.setModel("CUST.CUST_NAME");
    Column columnCUSTOWNERID = new Column();
    columnCUSTOWNERID.setModel("SCV.CUST_OWNER_ID");
    Column columnCARDNUM = new Column();
    columnCARDNUM.setModel("SCV.CARD_NUM");
    Column columnCARDPSWD = new Column();
    columnCARDPSWD.setModel("CARD.CARD_PSWD");
    Column columnCUSTVALD = new Column();
    columnCUSTVALD.setModel("SCV.CUST_VALD");
    Column columnCUSTVALDDESC = new Column();
    // The yes/no style description columns below share lookupSet as their pick-list source, and
    // each writes to its own code column.
    columnCUSTVALDDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CUST_VALD" }, "DESCRIPTION", true));
    columnCUSTVALDDESC.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
    Column columnTTLVAL = new Column();
    columnTTLVAL.setModel("SCV.TTL_VAL");
    Column columnTTLPAYVAL = new Column();
    columnTTLPAYVAL.setModel("SCV.TTL_PAY_VAL");
    Column columnAPVREQD = new Column();
    columnAPVREQD.setModel("SCV.APV_REQD");
    Column columnAPVREQDDESC = new Column();
    columnAPVREQDDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "APV_REQD" }, "DESCRIPTION", true));
    columnAPVREQDDESC.setModel("SYS_CODE_DESC.APV_REQD_DESC");
    Column columnAPVRID = new Column();
    columnAPVRID.setModel("SCV.APVR_ID");
    Column columnAPVRNUM = new Column();
    columnAPVRNUM.setModel("APVR.APVR_NUM");
    Column columnAPVRNAME = new Column();
    columnAPVRNAME.setModel("APVR.APVR_NAME");
    Column columnAPVRPSWD = new Column();
    columnAPVRPSWD.setModel("CARD.CARD_PSWD");
    // Same model as CARD_PSWD, renamed so the approver password gets its own column; the settle
    // worker writes it only when approval is required.
    columnAPVRPSWD.setColumnName("APVR_PSWD");
    Column columnOTAID = new Column();
    columnOTAID.setModel("SCV.OTA_ID");
    columnOTAID.setVisible(0);
    Column columnOPRID = new Column();
    columnOPRID.setModel("SCV.OPR_ID");
    Column columnOPRNUM = new Column();
    columnOPRNUM.setModel("OPR.OPR_NUM");
    Column columnOPRNAME = new Column();
    columnOPRNAME.setModel("OPR.OPR_NAME");
    Column columnOPTIME = new Column();
    columnOPTIME.setModel("SCV.OP_TIME");
    Column columnEXTRID = new Column();
    columnEXTRID.setModel("SCV.EXTR_ID");
    Column columnEXTRNUM = new Column();
    columnEXTRNUM.setModel("EXTR.EXTR_NUM");
    Column columnEXTRNAME = new Column();
    columnEXTRNAME.setModel("EXTR.EXTR_NAME");
    Column columnEXECTIME = new Column();
    columnEXECTIME.setModel("SCV.EXEC_TIME");
    Column columnEFFECTIVE = new Column();
    columnEFFECTIVE.setModel("SCV.EFFECTIVE");
    Column columnEFFECTIVEDESC = new Column();
    columnEFFECTIVEDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    columnEFFECTIVEDESC.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column columnPROGRESS = new Column();
    columnPROGRESS.setModel("SCV.PROGRESS");
    Column columnPROGRESSDESC = new Column();
    columnPROGRESSDESC.setPickList(new PickListDescriptor(this.sysCodeProgressSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
    columnPROGRESSDESC.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column columnCANCELLED = new Column();
    columnCANCELLED.setModel("SCV.CANCELLED");
    Column columnCANCELLEDDESC = new Column();
    columnCANCELLEDDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
    columnCANCELLEDDESC.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column columnREVERSED = new Column();
    columnREVERSED.setModel("SCV.REVERSED");
    Column columnREVERSEDDESC = new Column();
    columnREVERSEDDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "REVERSED" }, "DESCRIPTION", true));
    columnREVERSEDDESC.setModel("SYS_CODE_DESC.REVERSED_DESC");
    Column columnISREV = new Column();
    columnISREV.setModel("SCV.IS_REV");
    Column columnISREVDESC = new Column();
    columnISREVDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "IS_REV" }, "DESCRIPTION", true));
    columnISREVDESC.setModel("SYS_CODE_DESC.IS_REV_DESC");
    Column columnORGSCVNUM = new Column();
    columnORGSCVNUM.setModel("SCV.ORG_SCV_NUM");
    Column columnREMARKS = new Column();
    columnREMARKS.setModel("SCV.REMARKS");
    // The order of the column array fixes the data set's column order.
    this.voucherSet.setColumns(new Column[] { 
          columnSHOPID, columnSHOPNUM, columnSHOPNAME, columnSCVNUM, columnDOCDATE, columnFSCLDATE, columnUNITID, columnUNITCODE, columnUNITNAME, columnSCVTYPE, 
          columnSCVTYPEDESC, columnSCBTYPE, columnSCBTYPEDESC, columnSRPKIND, columnSRPKINDDESC, columnCFCODE, columnCFCODEDESC, columnCUSTID, columnCUSTCODE, columnCUSTNUM, 
          columnCUSTNAME, columnCUSTOWNERID, columnCARDNUM, columnCARDPSWD, columnCUSTVALD, columnCUSTVALDDESC, columnTTLVAL, columnTTLPAYVAL, columnAPVREQD, columnAPVREQDDESC, 
          columnAPVRID, columnAPVRNUM, columnAPVRNAME, columnAPVRPSWD, columnOTAID, columnOPRID, columnOPRNUM, columnOPRNAME, columnOPTIME, columnEXTRID, 
          columnEXTRNUM, columnEXTRNAME, columnEXECTIME, columnEFFECTIVE, columnEFFECTIVEDESC, columnPROGRESS, columnPROGRESSDESC, columnCANCELLED, columnCANCELLEDDESC, columnREVERSED, 
          columnREVERSEDDESC, columnISREV, columnISREVDESC, columnORGSCVNUM, columnREMARKS });
    // Payment lines data set, with its own lookup sets for pay modes and currencies.
    this.paymentSet = new StorageDataSet();
    this.payModeSet = new StorageDataSet();
    this.currencySet = new StorageDataSet();
    Column columnLINENUM = new Column();
    columnLINENUM.setModel("SCV_PAY.LINE_NUM");
    // Line numbers cannot be edited on screen.
    columnLINENUM.setEditable(false);
    Column columnPAYMODEID = new Column();
    columnPAYMODEID.setModel("SCV_PAY.PAY_MODE_ID");
    columnPAYMODEID.setVisible(0);
    Column columnPAYMODECODE = new Column();
    columnPAYMODECODE.setModel("PAY_MODE.PAY_MODE_CODE");
    columnPAYMODECODE.setVisible(0);
    // Pay mode code, name and flags are lookups on payModeSet keyed by PAY_MODE_ID.
    columnPAYMODECODE.setPickList(new PickListDescriptor(this.payModeSet, new String[] { "PAY_MODE_ID" }, new String[] { "PAY_MODE_CODE" }, new String[] { "PAY_MODE_ID" }, "PAY_MODE_CODE", true));
    Column columnPAYMODENAME = new Column();
    columnPAYMODENAME.setModel("PAY_MODE.PAY_MODE_NAME");
    columnPAYMODENAME.setPickList(new PickListDescriptor(this.payModeSet, new String[] { "PAY_MODE_ID" }, new String[] { "PAY_MODE_NAME" }, new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));
    Column columnEXPMTD = new Column();
    columnEXPMTD.setModel("PAY_MODE.EX_PMTD");
    columnEXPMTD.setVisible(0);
    columnEXPMTD.setPickList(new PickListDescriptor(this.payModeSet, new String[] { "PAY_MODE_ID" }, new String[] { "EX_PMTD" }, new String[] { "PAY_MODE_ID" }, "EX_PMTD", true));
    Column columnGIVECHG = new Column();
    columnGIVECHG.setModel("PAY_MODE.GIVE_CHG");
    columnGIVECHG.setVisible(0);
    columnGIVECHG.setPickList(new PickListDescriptor(this.payModeSet, new String[] { "PAY_MODE_ID" }, new String[] { "GIVE_CHG" }, new String[] { "PAY_MODE_ID" }, "GIVE_CHG", true));
    Column columnCURRID = new Column();
    columnCURRID.setModel("SCV_PAY.CURR_ID");
    columnCURRID.setVisible(0);
    Column columnCURRNAME = new Column();
    columnCURRNAME.setModel("CURR_TYPE.CURR_NAME");
    // The currency name is resolved from currencySet by CURR_ID.
    columnCURRNAME.setPickList(new PickListDescriptor(this.currencySet, new String[] { "CURR_ID" }, new String[] { "CURR_NAME" }, new String[] { "CURR_ID" }, "CURR_NAME", true));
    Column columnCARDNUM2 = new Column();
    columnCARDNUM2.setModel("SCV_PAY.CARD_NUM");
    Column columnCARDPSWD2 = new Column();
    columnCARDPSWD2.setVisible(0);
    columnCARDPSWD2.setModel("CARD.CARD_PSWD");
    Column columnORGPAYVAL = new Column();
    columnORGPAYVAL.setModel("SCV_PAY.ORG_PAY_VAL");
    Column columnEXCHRATE = new Column();
    columnEXCHRATE.setModel("SCV_PAY.EXCH_RATE");
    Column columnPAYVAL = new Column();
    columnPAYVAL.setModel("SCV_PAY.PAY_VAL");
    Column columnREFNUM = new Column();
    columnREFNUM.setModel("SCV_PAY.REF_NUM");
    Column columnSWFNUM = new Column();
    columnSWFNUM.setModel("SCV_PAY.SWF_NUM");
    Column columnCARDVALD = new Column();
    columnCARDVALD.setModel("SCV_PAY.CARD_VALD");
    columnCARDVALD.setVisible(0);
    Column columnCARDVALDDESC = new Column();
    columnCARDVALDDESC.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
    columnCARDVALDDESC.setPickList(new PickListDescriptor(this.lookupSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CARD_VALD" }, "DESCRIPTION", true));
    Column columnMAXLINENUM = new Column();
    columnMAXLINENUM.setVisible(0);
    // MAX_LINE_NUM and PAY_VAL_SUM aggregate over every payment row, with no grouping columns.
    // They are hidden and exist only for reading.
    columnMAXLINENUM.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    columnMAXLINENUM.setCalcType(2);
    columnMAXLINENUM.setModel("SCV_PAY.LINE_NUM");
    // Renamed because it shares its model with LINE_NUM; reading MAX_LINE_NUM gives the highest
    // line number across the payment rows.
    columnMAXLINENUM.setColumnName("MAX_LINE_NUM");
    Column columnPAYVALSUM = new Column();
    columnPAYVALSUM.setModel("SCV_PAY.PAY_VAL");
    columnPAYVALSUM.setVisible(0);
    columnPAYVALSUM.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
    columnPAYVALSUM.setCalcType(2);
    // PAY_VAL_SUM likewise holds the total of PAY_VAL across the payment rows.
    columnPAYVALSUM.setColumnName("PAY_VAL_SUM");
    this.paymentSet.setColumns(new Column[] { 
          columnLINENUM, columnPAYMODEID, columnPAYMODECODE, columnPAYMODENAME, columnEXPMTD, columnGIVECHG, columnCURRID, columnCURRNAME, columnCARDNUM2, columnCARDPSWD2, 
          columnORGPAYVAL, columnEXCHRATE, columnPAYVAL, columnREFNUM, columnSWFNUM, columnCARDVALD, columnCARDVALDDESC, columnMAXLINENUM, columnPAYVALSUM });
    // paymentSet is opened here so that it is ready before any dialog or load fills it.
    this.paymentSet.open();
    getContentPane().setLayout(new BorderLayout());
    // Operation 0 is DO_NOTHING_ON_CLOSE, so closing always goes through
    // ThisInternalFrameListener, which first interrupts the worker.
    setDefaultCloseOperation(0);
    // The listener drives startup loading, closing, hot key binding and keypad switching.
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    // The title, from the SCV caption, also serves as the title of the message boxes this frame
    // shows.
    setTitle(DataModel.getDefault().getCaption("SCV"));
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(this.toolBar, "North");
    this.closeButton = new JButton();
    // Toolbar buttons take their icon and enabled state from the action; clearing the text leaves
    // them icon-only.
    this.closeButton.setAction(this.closeAction);
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.settleButton = new JButton();
    this.settleButton.setAction(this.settleAction);
    this.settleButton.setText("");
    this.toolBar.add(this.settleButton);
    this.resetButton = new JButton();
    this.resetButton.setAction(this.resetAction);
    this.resetButton.setText("");
    this.toolBar.add(this.resetButton);
    this.toolBar.addSeparator();
    this.reprintButton = new JButton();
    this.reprintButton.setAction(this.reprintAction);
    this.reprintButton.setText("");
    this.toolBar.add(this.reprintButton);
    this.reprintLastButton = new JButton();
    this.reprintLastButton.setAction(this.reprintLastAction);
    this.reprintLastButton.setText("");
    this.toolBar.add(this.reprintLastAction);
    this.toolBar.addSeparator();
    this.functionButton = new JButton();
    this.functionButton.setAction(this.functionAction);
    this.functionButton.setText("");
    this.toolBar.add(this.functionButton);
    // The popup is shown below the function button by FunctionAction and mirrors the settle,
    // reprint and customer actions.
    this.functionPopup = new JPopupMenu();
    bindPopup(this.functionButton, this.functionPopup);
    this.settleMenuItem = new JMenuItem();
    this.settleMenuItem.setAction(this.settleAction);
    this.functionPopup.add(this.settleMenuItem);
    this.functionPopup.addSeparator();
    this.reprintMenuItem = new JMenuItem();
    this.reprintMenuItem.setAction(this.reprintAction);
    this.functionPopup.add(this.reprintMenuItem);
    this.reprintLastMenuItem = new JMenuItem();
    this.reprintLastMenuItem.setAction(this.reprintLastAction);
    this.functionPopup.add(this.reprintLastMenuItem);
    this.functionPopup.addSeparator();
    this.readCustMenuItem = new JMenuItem();
    this.readCustMenuItem.setAction(this.readCustomerAction);
    this.functionPopup.add(this.readCustMenuItem);
    this.clearCustMenuItem = new JMenuItem();
    this.clearCustMenuItem.setAction(this.clearCustomerAction);
    this.functionPopup.add(this.clearCustMenuItem);
    this.functionPopup.addSeparator();
    // An Edit submenu holds home, remark and reset.
    this.editMenu = new JMenu();
    this.editMenu.setText(DataModel.getDefault().getCaption("EDIT"));
    this.functionPopup.add(this.editMenu);
    this.homeMenuItem = new JMenuItem();
    this.homeMenuItem.setAction(this.homeAction);
    this.editMenu.add(this.homeMenuItem);
    this.remarkMenuItem = new JMenuItem();
    this.remarkMenuItem.setAction(this.remarkAction);
    this.editMenu.add(this.remarkMenuItem);
    this.editMenu.addSeparator();
    this.resetMenuItem = new JMenuItem();
    this.resetMenuItem.setAction(this.resetAction);
    this.editMenu.add(this.resetMenuItem);
    // An empty panel placed between the action buttons and the two check boxes.
    this.toolBarPanel = new JPanel();
    this.toolBar.add(this.toolBarPanel);
    this.printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
    this.printCheckBox.setAction(this.printSwitchAction);
    this.toolBar.add(this.printCheckBox);
    this.hintCheckBox = new JCheckBox();
    // The hint box starts selected. applyLookups may untick it, and the constructor hides it when
    // the keypad replaces the hints.
    this.hintCheckBox.setSelected(true);
    this.hintCheckBox.setAction(this.hintSwitchAction);
    this.toolBar.add(this.hintCheckBox);
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    getContentPane().add(this.centerPanel, "Center");
    this.shopInfoPanel = new JPanel();
    GridBagLayout gbl_shopInfoPanel = new GridBagLayout();
    // Width and height entries of 5 act as spacer rows and columns around the labelled fields.
    gbl_shopInfoPanel.rowHeights = new int[] { 0, 5 };
    gbl_shopInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 
        0, 5 };
    this.shopInfoPanel.setLayout(gbl_shopInfoPanel);
    this.shopInfoPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("SHOP") }), 0, 0, null, null));
    this.centerPanel.add(this.shopInfoPanel, "North");
    this.shopNumLabel = new JLabel();
    this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    // Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE, so labels stay left-aligned at
    // their natural size.
    this.shopInfoPanel.add(this.shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.shopNumField = new JTextField();
    this.shopNumField.setEditable(false);
    this.shopNumField.setColumns(10);
    // Anchor 10 is CENTER and fill 2 is HORIZONTAL, so the field stretches across its cell.
    this.shopInfoPanel.add(this.shopNumField, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameLabel = new JLabel();
    this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    this.shopInfoPanel.add(this.shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameField = new JTextField();
    this.shopNameField.setEditable(false);
    this.shopNameField.setColumns(10);
    // A weightx of 1.0 lets the shop name take the extra width.
    this.shopInfoPanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.fiscalDateLabel = new JLabel();
    this.fiscalDateLabel.setText(DataModel.getDefault().getLabel("SCV.FSCL_DATE"));
    this.shopInfoPanel.add(this.fiscalDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.fiscalDateField = new JTextField();
    this.fiscalDateField.setEditable(false);
    this.fiscalDateField.setColumns(10);
    this.shopInfoPanel.add(this.fiscalDateField, new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.dateDiffLabel = new JLabel();
    this.dateDiffLabel.setForeground(Color.RED);
    // Hidden or shown by applyLookups, depending on whether the fiscal date matches the server
    // date.
    this.dateDiffLabel.setText(messages.getString("MARK_DATE_DIFF"));
    this.shopInfoPanel.add(this.dateDiffLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.docPanel = new JPanel();
    this.docPanel.setLayout(new BorderLayout());
    this.centerPanel.add(this.docPanel, "Center");
    this.custPanel = new JPanel();
    this.docPanel.add(this.custPanel, "North");
    GridBagLayout gbl_custPanel = new GridBagLayout();
    gbl_custPanel.rowHeights = new int[] { 0, 5 };
    gbl_custPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5, 5 };
    this.custPanel.setLayout(gbl_custPanel);
    this.custPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("CUST") }), 0, 0, null, null));
    this.cardNumLabel = new JLabel();
    this.custPanel.add(this.cardNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
    this.cardNumField = new JdbTextField();
    this.cardNumField.setDataSet(this.voucherSet);
    // The card number is not typed here. The read-customer action fills it, and settlement clears
    // it.
    this.cardNumField.setEditable(false);
    this.cardNumField.setColumnName("CARD_NUM");
    this.cardNumField.setColumns(10);
    this.custPanel.add(this.cardNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.custNumLabel = new JLabel();
    this.custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    this.custPanel.add(this.custNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.custNumField = new JdbTextField();
    // Customer number and name are display-only, written by fillCustomer.
    this.custNumField.setEditable(false);
    this.custNumField.setColumnName("CUST_NUM");
    this.custNumField.setDataSet(this.voucherSet);
    this.custNumField.setColumns(10);
    this.custPanel.add(this.custNumField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.custNameLabel = new JLabel();
    this.custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    this.custPanel.add(this.custNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.custNameField = new JdbTextField();
    this.custNameField.setDataSet(this.voucherSet);
    this.custNameField.setEditable(false);
    this.custNameField.setColumnName("CUST_NAME");
    this.custNameField.setColumns(10);
    this.custPanel.add(this.custNameField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.voucherPanel = new JPanel();
    this.docPanel.add(this.voucherPanel, "Center");
    this.voucherPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("SCV") }), 0, 0, null, null));
    GridBagLayout gbl_voucherPanel = new GridBagLayout();
    gbl_voucherPanel.rowHeights = new int[] { 0, 5, 0, 5 };
    gbl_voucherPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.voucherPanel.setLayout(gbl_voucherPanel);
    this.scvTypeLabel = new JLabel();
    this.scvTypeLabel.setForeground(SystemColor.activeCaption);
    this.scvTypeLabel.setText(DataModel.getDefault().getLabel("SCV.SCV_TYPE"));
    this.voucherPanel.add(this.scvTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // The type combo binds to the description column, and its pick list translates the choice into
    // SCV_TYPE.
    this.scvTypeCombo = new JdbComboBox();
    this.scvTypeCombo.setDataSet(this.voucherSet);
    this.scvTypeCombo.setColumnName("SCV_TYPE_DESC");
    // A prototype of ten letters fixes the combo's preferred width, whatever its content.
    this.scvTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.voucherPanel.add(this.scvTypeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.scbTypeLabel = new JLabel();
    this.scbTypeLabel.setText(DataModel.getDefault().getLabel("SCV.SCB_TYPE"));
    this.voucherPanel.add(this.scbTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.scbTypeCombo = new JdbComboBox();
    this.scbTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.scbTypeCombo.setDataSet(this.voucherSet);
    this.scbTypeCombo.setColumnName("SCB_TYPE_DESC");
    this.voucherPanel.add(this.scbTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.srpKindLabel = new JLabel();
    this.srpKindLabel.setForeground(SystemColor.activeCaption);
    this.srpKindLabel.setText(DataModel.getDefault().getLabel("SCV.SRP_KIND"));
    this.voucherPanel.add(this.srpKindLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.srpKindCombo = new JdbComboBox();
    this.srpKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.srpKindCombo.setDataSet(this.voucherSet);
    this.srpKindCombo.setColumnName("SRP_KIND_DESC");
    this.voucherPanel.add(this.srpKindCombo, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.cfCodeLabel = new JLabel();
    this.cfCodeLabel.setText(DataModel.getDefault().getLabel("SCV.CF_CODE"));
    this.voucherPanel.add(this.cfCodeLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.cfCodeCombo = new JdbComboBox();
    this.cfCodeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.cfCodeCombo.setDataSet(this.voucherSet);
    this.cfCodeCombo.setColumnName("CF_CODE_DESC");
    this.voucherPanel.add(this.cfCodeCombo, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.tenderPanel = new JPanel();
    this.tenderPanel.setLayout(new BorderLayout());
    // An empty panel with vertical weight 1.0 that takes the voucher panel's spare height.
    this.voucherPanel.add(this.tenderPanel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.footerPanel = new JPanel();
    GridBagLayout gbl_footerPanel = new GridBagLayout();
    gbl_footerPanel.rowHeights = new int[] { 5, 0, 5 };
    gbl_footerPanel.columnWidths = new int[] { 5, 0, 0, 5 };
    this.footerPanel.setLayout(gbl_footerPanel);
    this.docPanel.add(this.footerPanel, "South");
    // payValPanel is empty here and is handed to the worker by attachDesktop.
    this.payValPanel = new JPanel();
    this.footerPanel.add(this.payValPanel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.payValPanel.setLayout(new BorderLayout());
    this.payValLabel = new JLabel();
    this.footerPanel.add(this.payValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.payValLabel.setText(DataModel.getDefault().getLabel("SCV.TTL_VAL"));
    this.payValLabel.setForeground(SystemColor.activeCaption);
    // The amount field binds to TTL_VAL, the total used for validation and settlement.
    this.payValField = new JdbTextField();
    this.footerPanel.add(this.payValField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // Enter is not used to move focus here. PayValFieldKeyListener turns it into a settle instead.
    this.payValField.setNextFocusOnEnter(false);
    this.payValField.addKeyListener(new PayValFieldKeyListener());
    this.payValField.setDataSet(this.voucherSet);
    this.payValField.setColumnName("TTL_VAL");
    Font f = this.payValField.getFont();
    // Style 1 is bold, at three times the field's normal font size.
    this.payValField.setFont(new Font(f.getName(), 1, f.getSize() * 3));
    // The east side holds the hint panel on its west and the keypad in its centre; the constructor
    // shows one or the other.
    this.eastPanel = new JPanel();
    getContentPane().add(this.eastPanel, "East");
    this.eastPanel.setLayout(new BorderLayout(0, 0));
    this.hintPanel = new JPanel();
    this.eastPanel.add(this.hintPanel, "West");
    GridBagLayout gbl_hintPanel = new GridBagLayout();
    gbl_hintPanel.rowHeights = new int[] { 0, 5 };
    gbl_hintPanel.columnWidths = new int[] { 5, 0, 0, 5 };
    this.hintPanel.setLayout(gbl_hintPanel);
    this.hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), 0, 0, null, null));
    this.hintKeysLabel = new JLabel();
    this.hintPanel.add(this.hintKeysLabel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 13, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.hintDescLabel = new JLabel();
    this.hintPanel.add(this.hintDescLabel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    // Empty holder spanning both hint columns with vertical weight, which pushes the hint labels
    // to the top.
    this.keypadHolder = new JPanel();
    this.hintPanel.add(this.keypadHolder, new GridBagConstraints(1, 1, 2, 1, 0.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    // Created empty; the constructor builds its keys from the formula or hides it.
    this.keypadPanel = new KeypadPanel();
    this.keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), 0, 0, null, null));
    this.eastPanel.add(this.keypadPanel, "Center");
  }
  
  private static void bindPopup(Component component, JPopupMenu popup) {}
  
  /**
   * Holds the defaults of the current voucher type and whether each of them may be changed, plus
   * whether a customer is required.
   */
  class ScvTypeControl {
    /**
     * Type code last passed to loadScvType; during validation this is the incoming value.
     */
    String scvType;
    
    /**
     * Default SCB_TYPE of the type, null when the type is unknown.
     */
    String scbType;
    
    /**
     * Whether the SCB_TYPE default may be changed; it controls the matching combo.
     */
    boolean scbTypeAlt;
    
    String srpKind;
    
    boolean srpKindAlt;
    
    String cfCode;
    
    boolean cfCodeAlt;
    
    /**
     * Whether the voucher needs a customer; checkRequired and the label colour use it.
     */
    boolean custReqd;
    
    /**
     * Starts with every default null and every flag false.
     */
    ScvTypeControl() {
      clear2();
    }
    
    /**
     * Resets the defaults and flags but leaves scvType as it is.
     */
    void clear2() {
      this.scbType = null;
      this.scbTypeAlt = false;
      this.srpKind = null;
      this.srpKindAlt = false;
      this.cfCode = null;
      this.cfCodeAlt = false;
      this.custReqd = false;
    }
    
    /**
     * Everything is cleared before the lookup, so an unknown or empty type leaves every default
     * null and every flag false.
     */
    void loadScvType(String scvType, DataSet scvTypeSet) {
      this.scvType = scvType;
      clear2();
      // A one-column DataRow serves as the search key for locate.
      DataRow row = new DataRow(scvTypeSet, new String[] { "SCV_TYPE" });
      row.setString("SCV_TYPE", scvType);
      // On a match, locate also moves scvTypeSet's current row to that type, so the getString
      // calls below read from it.
      if (scvTypeSet.locate(row, Locate.FIRST)) {
        this.scbType = scvTypeSet.getString("SCB_TYPE");
        this.scbTypeAlt = BoolStr.getBoolean(scvTypeSet.getString("SCB_TYPE_ALT"));
        this.srpKind = scvTypeSet.getString("SRP_KIND");
        this.srpKindAlt = BoolStr.getBoolean(scvTypeSet.getString("SRP_KIND_ALT"));
        this.cfCode = scvTypeSet.getString("CF_CODE");
        this.cfCodeAlt = BoolStr.getBoolean(scvTypeSet.getString("CF_CODE_ALT"));
        this.custReqd = BoolStr.getBoolean(scvTypeSet.getString("CUST_REQD"));
      } 
    }
  }
  
  /**
   * Listens on the SCV_TYPE column. validate fills the dependent defaults before a new type is
   * stored, and changed refreshes the controls afterwards.
   */
  private class MasterDataSetScvTypeColumnChangeListener extends ColumnChangeAdapter {
    private MasterDataSetScvTypeColumnChangeListener() {}
    
    /**
     * Runs after the new type is stored, so refreshControls now loads the control from the stored
     * SCV_TYPE.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      ShopCashierFrame.this.refreshControls();
    }
    
    /**
     * Validation runs before the new type is stored, so the control is loaded from the incoming
     * value. Its defaults are then written into SCB_TYPE, SRP_KIND and CF_CODE.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      // A type missing from scvTypeSet yields null defaults, and those nulls are then written into
      // the three codes below.
      ShopCashierFrame.this.scvTypeControl.loadScvType(value.getString(), ShopCashierFrame.this.scvTypeSet);
      // The flag keeps refreshControls, triggered by the writes below, from reloading the control
      // from the old SCV_TYPE. The finally block clears the flag even if a write fails.
      ShopCashierFrame.this.updatingScvType = true;
      try {
        dataSet.setString("SCB_TYPE", ShopCashierFrame.this.scvTypeControl.scbType);
        dataSet.setString("SRP_KIND", ShopCashierFrame.this.scvTypeControl.srpKind);
        dataSet.setString("CF_CODE", ShopCashierFrame.this.scvTypeControl.cfCode);
        ShopCashierFrame.this.custNumLabel.setForeground(ShopCashierFrame.this.scvTypeControl.custReqd ? SystemColor.activeCaption : null);
      } finally {
        ShopCashierFrame.this.updatingScvType = false;
      } 
      ShopCashierFrame.this.refreshControls();
    }
  }
  
  /**
   * Settles the current voucher. It validates the amount, runs the payment dialog, saves header
   * and payment lines on the worker, and finishes in the hook.
   */
  private class SettleAction extends AbstractAction {
    SettleAction() {
      super(DataModel.getDefault().getCaption("SETTLE"), null);
      // Icons are loaded only outside a GUI builder's design time.
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/settle.png"))); 
      putValue("ShortDescription", DataModel.getDefault().getCaption("SETTLE"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Posting first commits any amount still being typed into the total field, so TTL_VAL is
      // read back with the value on screen.
      ShopCashierFrame.this.voucherSet.post();
      // A null total is reported in a message box and focus goes back to the amount field; nothing
      // is thrown here.
      if (ShopCashierFrame.this.voucherSet.isNull("TTL_VAL")) {
        ShopCashierFrame.this.payValField.requestFocusInWindow();
        JOptionPane.showMessageDialog(ShopCashierFrame.this, new ColumnRequiredException(ShopCashierFrame.this.voucherSet.getColumn("TTL_VAL"), (Component)ShopCashierFrame.this.payValField).getMessage(), ShopCashierFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      } 
      // A zero total does nothing at all. No payment dialog opens and no voucher is saved.
      if (ShopCashierFrame.this.voucherSet.getBigDecimal("TTL_VAL").compareTo(BigDecimal.ZERO) == 0)
        return; 
      HashMap<String, Object> context = new HashMap<String, Object>();
      // The customer's card number, which may be empty, is passed to the dialog under
      // CUST_CARD_NUM.
      context.put("CUST_CARD_NUM", ShopCashierFrame.this.voucherSet.getString("CARD_NUM"));
      context.put("KEYPAD_ENABLED", Boolean.valueOf(ShopCashierFrame.this.keypadEnabled));
      // Settlement hands the payment dialog the voucher total three times, as the amount due, the
      // amount to pay and the ceiling. The dialog fills paymentSet. A false return means the
      // cashier backed out, and nothing is stamped or saved.
      if (!DocPayDialog.settle(ShopCashierFrame.this, ShopCashierFrame.this.shopId, ShopCashierFrame.this.voucherSet.getBigDecimal("TTL_VAL"), ShopCashierFrame.this.voucherSet.getBigDecimal("TTL_VAL"), ShopCashierFrame.this.voucherSet.getBigDecimal("TTL_VAL"), context, ShopCashierFrame.this.shopPayModeSet, ShopCashierFrame.this.paymentSet))
        return; 
      // The fiscal date is stamped only after payment is confirmed. It is the date chosen when the
      // frame opened, which can differ from the shop's own fiscal date.
      ShopCashierFrame.this.voucherSet.setDate("FSCL_DATE", new java.sql.Date(ShopCashierFrame.this.fiscalDate.getTime()));
      // Posting here stores FSCL_DATE in the row before the worker reads it.
      ShopCashierFrame.this.voucherSet.post();
      ShopCashierFrame.this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
              ShopCashVoucher svr = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ShopCashVoucher.class);
              VariantHolder message = new VariantHolder();
              // Slot 0 carries the voucher changes and slot 1 the payment-line changes.
              DeltaRecordSet[] scvDrs = { new DeltaRecordSet(), new DeltaRecordSet() };
              // This body runs on the worker thread. Progress is forced to "EX" and approval to
              // false, so the APVR_ID and APVR_PSWD branch below does not run with the value set
              // here.
              ShopCashierFrame.this.voucherSet.setString("PROGRESS", "EX");
              boolean apvReqd = false;
              ShopCashierFrame.this.voucherSet.setString("APV_REQD", BoolStr.getString(apvReqd));
              if (apvReqd) {
                ShopCashierFrame.this.voucherSet.setBigDecimal("APVR_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID"));
                ShopCashierFrame.this.voucherSet.setString("APVR_PSWD", (String)Consumer.getDefaultConsumer().getEnv("USER_PASSWORD"));
              } 
              // Required fields are checked here, after the payment dialog. A missing field
              // surfaces as a worker failure, and nothing is sent to the server.
              ShopCashierFrame.this.checkRequired();
              // Both sets are posted so that pending edits become part of the deltas.
              ShopCashierFrame.this.voucherSet.post();
              ShopCashierFrame.this.paymentSet.post();
              // Both data sets are sent as deltas in one call, so the header and its payment lines
              // are saved together or not at all.
              DataSetHelper.saveToDeltaRecordSet(ShopCashierFrame.this.voucherSet, scvDrs[0], false, false);
              DataSetHelper.saveToDeltaRecordSet(ShopCashierFrame.this.paymentSet, scvDrs[1], false, false);
              VariantHolder result = new VariantHolder();
              VariantHolder in_out = new VariantHolder();
              // The first argument is null; a false return fails the job with the server's
              // message.
              if (!svr.add(null, scvDrs, in_out, result, message))
                throw new Exception((String)message.value); 
              // Slot 1 of the in/out result carries the new voucher number. It becomes lastScvNum,
              // which is what enables "reprint last".
              Object[] resultA = (Object[])in_out.value;
              ShopCashierFrame.this.lastScvNum = (String)resultA[1];
              // result.value is what the hook receives, and the hook casts it to the two delta
              // record sets.
              return result.value;
            }
          });
      ShopCashierFrame.this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object parameter) {
              // The done message is shown before the row is backfilled, printed and reset.
              JOptionPane.showMessageDialog(ShopCashierFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), ShopCashierFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
              // The card field text is cleared directly; the row itself is reset a few steps
              // later.
              ShopCashierFrame.this.cardNumField.setText("");
              DeltaRecordSet[] scvDrs = (DeltaRecordSet[])parameter;
              DeltaRecordSet scvDrs0 = scvDrs[0];
              DeltaRecordSet scvDrs1 = scvDrs[1];
              // The server's generated values are copied back into the local rows and the changes
              // are merged. That way the printout, which reads voucherSet and paymentSet, shows
              // the saved voucher before the form is reset.
              DataSetHelper.backfillFromDeltaRecordSet(ShopCashierFrame.this.voucherSet, scvDrs0);
              DataSetHelper.backfillFromDeltaRecordSet(ShopCashierFrame.this.paymentSet, scvDrs1);
              // SCV_NUM is set from the number the worker captured, so the printout shows it.
              ShopCashierFrame.this.voucherSet.setString("SCV_NUM", ShopCashierFrame.this.lastScvNum);
              ShopCashierFrame.this.voucherSet.mergeChanges(true);
              // A failed drawer open only shows a message. The voucher is already saved by this
              // point.
              if (ShopCashierFrame.this.cashDrawer != null && 
                !ShopCashierFrame.this.cashDrawer.open())
                JOptionPane.showMessageDialog(ShopCashierFrame.this, ShopCashierFrame.messages.getString("MSG_OPEN_CASH_DRAWER_FAILED"), ShopCashierFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE); 
              if (ShopCashierFrame.this.printCheckBox.isSelected())
                ShopCashierFrame.this.runReportAction(); 
              // The form is reset only after printing, because the report reads the current
              // voucherSet and paymentSet.
              ShopCashierFrame.this.resetVoucher();
            }
          });
      // Starts the save. The action returns at once, and the hook finishes the flow.
      ShopCashierFrame.this.worker.start();
    }
  }
  
  private class ResetAction extends AbstractAction {
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reset.png"))); 
      putValue("ShortDescription", DataModel.getDefault().getCaption("RESET"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Discards the current entry and payment lines and starts a new voucher, without asking for
      // confirmation.
      ShopCashierFrame.this.resetVoucher();
    }
  }
  
  private class ReadCustomerAction extends AbstractAction {
    ReadCustomerAction() {
      super(ShopCashierFrame.messages.getString("ACT_READ_CUSTOMER"), null);
      // Unlike settle or reset, this icon is loaded without a design-time check.
      putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/readCustomer.png")));
      putValue("ShortDescription", ShopCashierFrame.messages.getString("ACT_B_READ_CUSTOMER"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Every action that uses the worker first checks that it is idle, so two server calls never
      // overlap.
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      boolean forcePswd = false;
      // When password validation is on, the customer dialog always demands the card password.
      if (ShopCashierFrame.this.vipPasswordValidation)
        forcePswd = true; 
      HashMap<String, Object> context = new HashMap<String, Object>();
      // Tells the dialog whether the built-in keypad is active.
      context.put("KEYPAD_ENABLED", Boolean.valueOf(ShopCashierFrame.this.keypadEnabled));
      // Brand filtering is applied only when brand control is on, the source is the shop, and the
      // shop record is loaded.
      if (ShopCashierFrame.this.customerBrandControl && ShopCashierFrame.this.customerBrandSource.equalsIgnoreCase("SH") && ShopCashierFrame.this.shopRecord != null)
        context.put("BRAND_ID", ShopCashierFrame.this.shopRecord.getField("BRAND_ID").getString()); 
      Record customerRecord;
      // The dialog gets the shop id, the non-card, password and online validation flags, and the
      // context. A null result means no customer was accepted, and the row is left unchanged.
      if ((customerRecord = CustomerValidateDialog.validate(ShopCashierFrame.this, ShopCashierFrame.this.shopId, ShopCashierFrame.this.vipNonCardValidation, forcePswd, ShopCashierFrame.this.vipOnlineValidation, context)) != null) {
        // The card number, password and both customer ids of the accepted record are written
        // before fillCustomer reads the ids.
        ShopCashierFrame.this.voucherSet.setString("CARD_NUM", customerRecord.getField("CARD_NUM").getString());
        ShopCashierFrame.this.voucherSet.setString("CARD_PSWD", customerRecord.getField("CARD_PSWD").getString());
        ShopCashierFrame.this.voucherSet.setBigDecimal("CUST_ID", customerRecord.getField("CUST_ID").getNumber());
        ShopCashierFrame.this.voucherSet.setBigDecimal("CUST_OWNER_ID", customerRecord.getField("CUST_OWNER_ID").getNumber());
        try {
          // Customer number and name come from the server using the ids just stored. A failure is
          // rethrown unchecked, with its message kept.
          ShopCashierFrame.this.fillCustomer((Record)null);
        } catch (Exception ex) {
          throw new RuntimeException(ex.getMessage());
        } 
      } 
      // Refreshed in both outcomes, so clear-customer follows whether CUST_ID is now set.
      ShopCashierFrame.this.refreshControls();
    }
  }
  
  private class ClearCustomerAction extends AbstractAction {
    ClearCustomerAction() {
      super(ShopCashierFrame.messages.getString("ACT_CLEAR_CUSTOMER"), null);
      putValue("ShortDescription", ShopCashierFrame.messages.getString("ACT_B_CLEAR_CUSTOMER"));
    }
    
    public void actionPerformed(ActionEvent e) {
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      // Clearing assigns nulls explicitly to the card and customer ids, so refreshControls then
      // sees no customer selected.
      ShopCashierFrame.this.voucherSet.setAssignedNull("CARD_NUM");
      ShopCashierFrame.this.voucherSet.setAssignedNull("CUST_ID");
      ShopCashierFrame.this.voucherSet.setAssignedNull("CUST_OWNER_ID");
      // Clear-customer disables itself here, because CUST_ID is now null.
      ShopCashierFrame.this.refreshControls();
    }
  }
  
  private class ReprintAction extends AbstractAction {
    ReprintAction() {
      super(DataModel.getDefault().getCaption("REPRINT"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reprint.png"))); 
      putValue("ShortDescription", DataModel.getDefault().getCaption("REPRINT"));
    }
    
    public void actionPerformed(ActionEvent e) {
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      // Reprint offers only this shop's effective vouchers dated on the server's current day. An
      // empty number does nothing.
      ConditionTree cnd = new ConditionTree();
      // The three conditions below are joined under one AND node.
      cnd.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode cnd2 = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");
      // SHOP_ID must equal this frame's shop.
      cnd2.setNumber(ShopCashierFrame.this.shopId);
      cnd.addChildLast(cnd.getRoot(), cnd2);
      SysInformation svr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class);
      cnd2 = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, "=");
      try {
        // Today's date comes from the server on the event thread, and a remote failure is rethrown
        // unchecked with its message.
        cnd2.setDate(svr.now());
      } catch (com.jalratro.econnect.session.RemoteException ex) {
        throw new RuntimeException(ex.getMessage());
      } 
      cnd.addChildLast(cnd.getRoot(), cnd2);
      cnd2 = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
      // EFFECTIVE must be "T".
      cnd2.setString("T");
      cnd.addChildLast(cnd.getRoot(), cnd2);
      String voucherNum;
      // The number dialog offers SCV_NUM values of SCV documents matching the condition, and a
      // non-empty result starts the load and print.
      if ((voucherNum = DocNumberInputDialog.input(ShopCashierFrame.this, "SCV", "SCV_NUM", cnd)).length() > 0)
        ShopCashierFrame.this.loadCashVoucher(voucherNum); 
    }
  }
  
  private class ReprintLastAction extends AbstractAction {
    ReprintLastAction() {
      super(DataModel.getDefault().getCaption("REPRINT_LAST"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reprintLast.png"))); 
      putValue("ShortDescription", ShopCashierFrame.messages.getString("ACT_B_REPRINT_LAST"));
    }
    
    public void actionPerformed(ActionEvent e) {
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      // This is enabled only once a settlement has recorded lastScvNum.
      ShopCashierFrame.this.loadCashVoucher(ShopCashierFrame.this.lastScvNum);
    }
  }
  
  private class FunctionAction extends AbstractAction {
    FunctionAction() {
      super(DataModel.getDefault().getCaption("FUNCTION"), null);
      putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/functions.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption("FUNCTION"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // The popup opens just below the button's bottom edge, at its left side.
      ShopCashierFrame.this.functionPopup.show(ShopCashierFrame.this.functionButton, 0, ShopCashierFrame.this.functionButton.getHeight());
    }
  }
  
  private class HelpAction extends AbstractAction {
    HelpAction() {
      super(DataModel.getDefault().getCaption("HELP"), null);
      putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/help.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption("HELP"));
    }
    
    public void actionPerformed(ActionEvent e) {
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      // The help topic is keyed by this class's fully qualified name.
      HelpManager.getDefault().showTopic(ShopCashierFrame.this.getClass().getName());
    }
  }
  
  /**
   * These action fields are declared after the inner classes, but they are still initialized with
   * the other field initializers before the constructor body, so buildUi and initHotKeys see them
   * set.
   */
  private HelpAction helpAction = new HelpAction();
  
  private HomeAction homeAction = new HomeAction();
  
  private RemarkAction remarkAction = new RemarkAction();
  
  private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
  
  private HintSwitchAction hintSwitchAction = new HintSwitchAction();
  
  private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();
  
  /**
   * The components from here down are created in buildUi.
   */
  private JButton resetButton;
  
  private JLabel scvTypeLabel;
  
  private JdbComboBox scvTypeCombo;
  
  private JLabel scbTypeLabel;
  
  private JdbComboBox scbTypeCombo;
  
  private JLabel srpKindLabel;
  
  private JdbComboBox srpKindCombo;
  
  private JLabel cfCodeLabel;
  
  private JdbComboBox cfCodeCombo;
  
  private JLabel payValLabel;
  
  private JdbTextField payValField;
  
  private JPanel eastPanel;
  
  private KeypadPanel keypadPanel;
  
  private class HomeAction extends AbstractAction {
    HomeAction() {
      super(DataModel.getDefault().getCaption("HOME"), null);
      putValue("ShortDescription", DataModel.getDefault().getCaption("HOME"));
    }
    
    public void actionPerformed(ActionEvent event) {
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      // Focus goes to the type combo only when there is more than one voucher type to choose from.
      if (ShopCashierFrame.this.scvTypeSet.rowCount() > 1) {
        ShopCashierFrame.this.scvTypeCombo.requestFocusInWindow();
      } else {
        ShopCashierFrame.this.payValField.requestFocusInWindow();
      } 
    }
  }
  
  private class RemarkAction extends AbstractAction {
    RemarkAction() {
      super(ShopCashierFrame.messages.getString("ACT_REMARK"), null);
      putValue("ShortDescription", ShopCashierFrame.messages.getString("ACT_B_REMARK"));
    }
    
    /**
     * Opens a multi-line input with the current remarks and the RLB.REMARKS key.
     */
    public void actionPerformed(ActionEvent event) {
      if (!ShopCashierFrame.this.worker.isIdle())
        return; 
      String divider = "";
      String remarks;
      // A null result means the cashier cancelled, and the remarks are left unchanged. Input is
      // limited to the column's precision.
      if ((remarks = AreaInputDialog.input(ShopCashierFrame.this, "RLB.REMARKS", ShopCashierFrame.this.voucherSet
            .getString("REMARKS"), ShopCashierFrame.this.voucherSet.getColumn("REMARKS").getPrecision())) != null)
        ShopCashierFrame.this.voucherSet.setString("REMARKS", remarks); 
    }
  }
  
  private class PrintSwitchAction extends AbstractAction {
    PrintSwitchAction() {
      super(DataModel.getDefault().getCaption("PRINT"), null);
      putValue("ShortDescription", DataModel.getDefault().getCaption("PRINT"));
    }
    
    /**
     * A check box click has already toggled the box itself, so only a hot key needs the explicit
     * toggle.
     */
    public void actionPerformed(ActionEvent event) {
      // A click on the box arrives with the box as the source, and the box keeps the state it
      // already toggled to.
      if (event.getSource() == ShopCashierFrame.this.printCheckBox) {
        ShopCashierFrame.this.printCheckBox.setSelected(ShopCashierFrame.this.printCheckBox.isSelected());
      } else {
        // A hot key press arrives from another source and flips the box.
        ShopCashierFrame.this.printCheckBox.setSelected(!ShopCashierFrame.this.printCheckBox.isSelected());
      } 
    }
  }
  
  private class HintSwitchAction extends AbstractAction {
    HintSwitchAction() {
      super(DataModel.getDefault().getCaption("PROMPT"), null);
      putValue("ShortDescription", DataModel.getDefault().getCaption("PROMPT"));
    }
    
    /**
     * The same toggle rule as printing applies here, and the hint panel's visibility follows the
     * box.
     */
    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == ShopCashierFrame.this.hintCheckBox) {
        ShopCashierFrame.this.hintCheckBox.setSelected(ShopCashierFrame.this.hintCheckBox.isSelected());
      } else {
        ShopCashierFrame.this.hintCheckBox.setSelected(!ShopCashierFrame.this.hintCheckBox.isSelected());
      } 
      // After either kind of toggle, the hint panel is shown or hidden to match the box.
      ShopCashierFrame.this.hintPanel.setVisible(ShopCashierFrame.this.hintCheckBox.isSelected());
    }
  }
  
  private class OpenCashDrawerAction extends AbstractAction {
    OpenCashDrawerAction() {
      super(ShopCashierFrame.messages.getString("ACT_OPEN_CASH_DRAWER"), null);
      putValue("ShortDescription", ShopCashierFrame.messages.getString("ACT_B_OPEN_CASH_DRAWER"));
    }
    
    public void actionPerformed(ActionEvent event) {
      // With no drawer configured the action does nothing, and a failed open shows an error.
      if (ShopCashierFrame.this.cashDrawer != null && 
        !ShopCashierFrame.this.cashDrawer.open())
        JOptionPane.showMessageDialog(ShopCashierFrame.this, ShopCashierFrame.messages.getString("MSG_OPEN_CASH_DRAWER_FAILED"), ShopCashierFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE); 
    }
  }
  
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png"))); 
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Because the close operation is set to do nothing, this fires the closing event, and
      // ThisInternalFrameListener handles it by interrupting the worker and disposing.
      ShopCashierFrame.this.doDefaultCloseAction();
    }
  }
  
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent event) {
      // The load runs only on the first open. Reopening the frame does not reload it.
      if (!ShopCashierFrame.this.firstOpen)
        return; 
      // Sets up the worker on this frame, with payValPanel and the toolbar and center panels as
      // its components.
      ShopCashierFrame.this.worker.attachDesktop(ShopCashierFrame.this.getTitle(), 3, (Component)ShopCashierFrame.this.payValPanel, new Component[] { (Component)ShopCashierFrame.this.toolBar, (Component)ShopCashierFrame.this.centerPanel });
      // The startup job runs loadSysInfo on the worker, and its return value becomes the hook's
      // parameter.
      ShopCashierFrame.this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
              return ShopCashierFrame.this.loadSysInfo();
            }
          });
      ShopCashierFrame.this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object parameter) {
              // The hook, corrector and resumer are cleared before the lookups are applied, so
              // later worker jobs do not inherit this startup handling.
              ShopCashierFrame.this.worker.setHook(null);
              ShopCashierFrame.this.worker.setCorrector(null);
              ShopCashierFrame.this.worker.setResumer(null);
              // firstOpen turns false only once the load has delivered a result.
              ShopCashierFrame.this.firstOpen = false;
              // Lookups are applied before refreshing, since applyLookups may dispose the frame or
              // create the first voucher row.
              ShopCashierFrame.this.applyLookups(parameter);
              ShopCashierFrame.this.refreshControls();
            }
          });
      // A load failure and a resume both fire the same internal frame event through
      // fireInternalFrameEvent.
      ShopCashierFrame.this.worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable exception) {
              ShopCashierFrame.this.fireInternalFrameEvent(25550);
            }
          });
      ShopCashierFrame.this.worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
              ShopCashierFrame.this.fireInternalFrameEvent(25550);
            }
          });
      ShopCashierFrame.this.worker.start();
    }
    
    /**
     * Any running worker job is interrupted first, then the frame is disposed; DO_NOTHING_ON_CLOSE
     * makes this the close path.
     */
    public void internalFrameClosing(InternalFrameEvent event) {
      ShopCashierFrame.this.worker.interrupt();
      ShopCashierFrame.this.dispose();
    }
    
    public void internalFrameActivated(InternalFrameEvent event) {
      // While this frame is active, the floating keypad is turned off if the built-in keypad is
      // showing. Its previous state is restored on deactivation.
      ShopCashierFrame.this.floatingKeypadWasEnabled = FloatingKeypad.isEnabled();
      // Example: a floating keypad that was on stays off while the built-in keypad is visible, and
      // stays on when the built-in keypad is hidden.
      FloatingKeypad.setEnabled((ShopCashierFrame.this.floatingKeypadWasEnabled && !ShopCashierFrame.this.keypadPanel.isVisible()));
      // Hot keys are bound on activation and cleared on deactivation and close.
      ShopCashierFrame.this.bindHotKeys();
    }
    
    public void internalFrameDeactivated(InternalFrameEvent event) {
      // Restores the floating keypad state saved on activation.
      FloatingKeypad.setEnabled(ShopCashierFrame.this.floatingKeypadWasEnabled);
      ShopCashierFrame.this.clearHotKeys();
    }
    
    public void internalFrameClosed(InternalFrameEvent event) {
      // Disposes the window holding the toolbar, which is used when the toolbar has been dragged
      // out into its own window.
      Container c = ShopCashierFrame.this.toolBar.getTopLevelAncestor();
      if (c instanceof Window)
        ((Window)c).dispose(); 
      ShopCashierFrame.this.clearHotKeys();
    }
  }
  
  private class PayValFieldKeyListener extends KeyAdapter {
    /**
     * keyTyped sees the Enter key as the character '\n'.
     */
    public void keyTyped(KeyEvent event) {
      // Enter with an empty amount is ignored. Otherwise it clicks the settle button, which goes
      // through the same path as the button itself.
      if (event.getKeyChar() == '\n') {
        if (ShopCashierFrame.this.payValField.getText().length() == 0)
          return; 
        // doClick does nothing while the settle action is disabled, as it is when no voucher type
        // is set.
        ShopCashierFrame.this.settleButton.doClick();
      } 
    }
  }
}
