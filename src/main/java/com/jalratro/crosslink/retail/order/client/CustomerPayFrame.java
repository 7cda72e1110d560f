/*
 * Takes payment at a shop desk against an existing CUO order and saves the payment as a new CPO
 * document. When the frame first opens, a background job resolves the shop from this machine's
 * cash register, loads the code lists and reads the desk parameters, and then the fiscal-date
 * checks run on the UI thread. Entering an order number fetches the CUO header and computes the
 * outstanding amount, which becomes the cap on the pay field. Execute hands that amount to the
 * settlement dialog, which fills the payment lines, then saves header and lines, opens the cash
 * drawer, optionally prints and clears the form. Startup, search, save and reprint jobs all share
 * one wireWorker whose worker and hook are replaced per job, so one job's hook must finish before
 * the next job is set up.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.crosslink.retail.order.intf.CustomerPaymentOrder;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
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
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * An internal desk window built on FunctionFrame. Every field that startup fills (shopId, ownerId,
 * dates, flags, shopPayModeRecords) is written once by loadStartupData and then read by the
 * actions. The two data sets masterDataSet and detailDataSet carry the document being paid and are
 * bound directly to the input widgets.
 */
public class CustomerPayFrame extends FunctionFrame {
  /**
   * These action instances exist before the constructor body runs, so initComponents can attach
   * them to buttons and buildHotKeys can bind them to keys.
   */
  private CloseAction closeAction = new CloseAction();
  private SearchAction searchAction = new SearchAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private ReprintAction reprintAction = new ReprintAction();
  private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
  private ReprintLastAction reprintLastAction = new ReprintLastAction();
  private JLabel dateDiffLabel;
  private JTextField fiscalDateField;
  private JLabel fiscalDateLabel;
  private JPanel statusPanel;
  private JButton executeButton;
  private JButton searchButton;
  private JButton closeButton;
  private JToolBar toolBar;
  /**
   * Holds the single CPO header row being edited. clearForm rebuilds it, and the bound fields, the
   * report parameters and the save path all read it.
   */
  private StorageDataSet masterDataSet;
  /**
   * Holds the BOOLEAN code list, which is the lookup source for the CUST_VALD, EFFECTIVE,
   * REVERSED, IS_REV and CARD_VALD descriptions.
   */
  private StorageDataSet codeDataSet;
  /**
   * Holds the payment lines. DocPayDialog.settle fills it, it is saved as the second delta set,
   * and it is the data source of the printed report.
   */
  private StorageDataSet detailDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet progressDataSet;
  /**
   * After applyStartupData filters it, this holds only the CUO row of the DOC_TYPE list, so
   * REL_DOC_TYPE resolves to a description only for "CUO".
   */
  private StorageDataSet docTypeDataSet;
  private StorageDataSet payModeDataSet;
  /**
   * A display-only set for the searched order's quantity, value and paid totals. It is kept apart
   * from masterDataSet so these figures are neither saved nor capped, and clearForm leaves them as
   * they are.
   */
  private StorageDataSet totalDataSet;
  private JPanel infoPanel;
  private JPanel mainPanel;
  private JPanel searchPanel;
  private JPanel shopPanel;
  private JLabel shopNumLabel;
  private JTextField shopNumField;
  private JLabel shopNameLabel;
  private JTextField shopNameField;
  private JPanel topPanel;
  private JPanel centerPanel;
  private JLabel payValLabel;
  private JdbTextField payValField;
  private JPanel payPanel;
  private JLabel rccLabel;
  private JButton reprintButton;
  private JButton reprintLastButton;
  private JPanel toolBarSpacer;
  private JCheckBox printCheckBox;
  private JPanel hintPanel;
  private JLabel hotKeyLabel;
  private JLabel hotKeyDescLabel;
  private JPanel hintFillerPanel;
  private JCheckBox hintCheckBox;
  private JPanel eastPanel;
  private KeypadPanel keypadPanel;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;
  private JLabel cuoNumLabel;
  private JdbTextField cuoNumField;
  private JdbTextField rccNameField;
  private JLabel custValdLabel;
  private JdbTextField custValdField;
  private JLabel cardNumLabel;
  private JdbTextField cardNumField;
  private JLabel custNumLabel;
  private JdbTextField custNumField;
  private JLabel custNameLabel;
  private JdbTextField custNameField;
  private JPanel cuoNumPanel;
  private JdbButton findButton;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlValLabel;
  private JdbTextField ttlValField;
  private JLabel ttlPayValLabel;
  private JdbTextField ttlPayValField;
  private JPanel filterPanel;
  /**
   * ownerId comes from the OWNER_ID environment entry and shopId from the first cash-register
   * record. Both are set in loadStartupData before any other action can use them.
   */
  private BigDecimal ownerId, shopId;

  /** Readonly shop number. */
  private String shopNum;
  /**
   * Shown read-only in the shop panel and never edited.
   */
  private String shopName;
  /** Shop fiscal date. */
  private Date shopFiscalDate;
  /** Current document fiscal date. */
  private Date docFiscalDate;
  /**
   * The server's current date with the time of day removed, so it can be compared with equals()
   * against fiscal dates.
   */
  private Date today;
  /** Shop pay mode records. */
  private RecordSet shopPayModeRecords;
  /** The flag for first open frame. */
  private boolean firstOpen = true;
  /** Last record. */
  private Record lastRecord = null;
  /**
   * The one background worker for the frame. attachDesktop ties it to statusPanel, and each job
   * installs its own worker and hook before start().
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Read as text rather than as a boolean so that the extra value "B" can be told apart from true
   * and false.
   */
  private String fiscalDateDifferentAllowed;
  /** Point encashment formula. */
  private String pointFormula;
  /**
   * When true, the shop's own payment modes are fetched and passed to the settlement dialog. When
   * false, shopPayModeRecords stays null.
   */
  private boolean payModeControl = false;
  /**
   * Copied from the shop's DEP_ACPT flag. It drives both the DEP_ACPT and EGC_ACPT settlement
   * attributes.
   */
  private boolean depositAccepted = false;
  /**
   * Sets the initial state of the print check box, and through it whether Execute prints after
   * saving.
   */
  private boolean customerPayDeskUi = true;
  /**
   * Expected as "CODE=KEY" entries separated by semicolons. A null value means every hot key uses
   * its default.
   */
  private String hotKeyConfig;
  /**
   * hotKeyStrokes maps a hot-key code to its stroke, and hotKeyActions maps the same code to its
   * action. installKeyBindings joins the two maps through that code.
   */
  private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<String, KeyStroke>();
  private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();
  /**
   * A semicolon-separated list of areas to hide. The constructor matches only MAIN_TBL.
   */
  private String hiddenArea;
  /**
   * After construction this is true only when the keypad parameter is on and a formula is present.
   * The constructor forces it off otherwise.
   */
  private boolean keypadEnabled = false;
  private String keypadFormula;
  /** CashDrawer. */
  private CashDrawer cashDrawer = null;
  /** The flag indicates that hint area enabled. */
  private boolean hintEnabled = true;
  /**
   * Built only when the report parameter has the form "reportId:parameter". While it is null,
   * printOrder prints the bundled report file.
   */
  private ActionListener reportAction = null;
  /** Last CPO number. */
  private String lastCpoNum = null;
  /**
   * The largest amount the TTL_PAY_VAL column accepts, signed: a positive value is money to
   * receive and a negative value is a refund. A search sets it, and an empty search puts it back
   * to zero. clearForm does not change it.
   */
  private BigDecimal maxPayValue = BigDecimal.ZERO;

  /**
   * Remembers whether the floating keypad was on when this frame was activated, so deactivation
   * can put it back.
   */
  private boolean floatingKeypadWasEnabled = false;
/** Allows VIP acceptance. */
  private boolean vipAcpt = false;
  /**
   * These three flags are read at startup and passed unchanged to CustomerValidateDialog by the
   * read-customer action.
   */
  private boolean vipPasswordValidation = true;
  private boolean vipOnlineValidation = true;
  private boolean vipNonCardValidation = true;

  /**
   * Loaded once, when the class is loaded, from the Res bundle in this package. If the bundle
   * cannot be found, ResourceBundle.getBundle throws and the class cannot initialise.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle(CustomerPayFrame.class.getPackage().getName() + ".Res");
  /**
   * Like the actions above, these are created before the constructor body, so buildHotKeys can put
   * them into its action array.
   */
  private HelpAction helpAction = new HelpAction();
  private ResetAction resetAction = new ResetAction();
  private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
  private HintSwitchAction hintSwitchAction = new HintSwitchAction();
  private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();

  /**
   * Called at the end of startup, after a save, after a reprint and by Reset. It rebuilds the
   * editing state from scratch and relies on shopId already being known from loadStartupData.
   * totalDataSet and maxPayValue are left untouched, but the new row has no RCC_ID, so Execute
   * stays inert until another search fills it.
   */
  private void clearForm() {
    masterDataSet.empty();
    masterDataSet.reset();
    detailDataSet.empty();
    detailDataSet.reset();
    cuoNumField.setText("");
    masterDataSet.insertRow(false);
    // clearForm leaves exactly one new unposted master row, already tied to the owner unit and
    // this shop.
    masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    masterDataSet.setBigDecimal("SHOP_ID", shopId);
    // The reprint-last action follows lastCpoNum, which clearing the form does not change.
    updateReprintLastState();
    // Focus returns to the order number so the operator can type the next order at once.
    cuoNumField.requestFocusInWindow();
  }

  /**
   * Fetches a saved CPO document by number on the worker and prints it through printOrder. Reprint
   * and Reprint Last both use it. The hook clears the form both before and after printing, so
   * anything typed but not saved is lost.
   */
  private void loadOrder(final String cpoNum) {
    wireWorker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // A new remote stub is created for each call from the current session.
        CustomerPaymentOrder order = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerPaymentOrder.class);
        VariantHolder resultHolder = new VariantHolder();
        VariantHolder exceptionHolder = new VariantHolder();
        // The holder is pre-filled with two empty record sets, which get() fills with the header
        // and the lines.
        resultHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};

        // The two result sets are the header and the payment lines of the payment order, in that
        // order.
        if (order.get(cpoNum, resultHolder, exceptionHolder)) return resultHolder.value;
        else throw new Exception((String) exceptionHolder.value);
      }
    });
    wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself first so that a later job on the shared worker cannot run this
        // reprint logic again.
        wireWorker.setHook(null);
        if (result != null) {
          // The form is cleared and the empty inserted row is cancelled so the loaded order
          // replaces it instead of being appended. The form is cleared again after printing so the
          // desk is left ready for a new order.
          clearForm();
          masterDataSet.cancel();
          // The header goes to masterDataSet and the lines to detailDataSet, which are the two
          // sets printOrder reads.
          DataSetHelper.loadFromRecordSet(masterDataSet, ((RecordSet[]) result)[0]);
          DataSetHelper.loadFromRecordSet(detailDataSet, ((RecordSet[]) result)[1]);
          // Printing happens while the loaded rows are still present. Both report paths read
          // masterDataSet and detailDataSet at print time.
          printOrder();
          clearForm();
        }
        // This runs even when the result is null, so the action state is refreshed in both cases.
        updateReprintLastState();
      }
    });
    wireWorker.start();
  }

  /**
   * The order of steps matters. initComponents creates hotKeyLabel and the other widgets that
   * buildHotKeys writes to, and installKeyBindings needs the maps that buildHotKeys fills. An
   * exception from initComponents is only printed, and construction carries on.
   */
  public CustomerPayFrame() {
    // pack() at the end resizes the frame to its preferred size, so in practice this call fixes
    // only the location.
    setBounds(0, 0, 800, 600);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A null value is allowed. buildHotKeys then falls back to the default key of each action.
    hotKeyConfig = SysParameterHelper.getValue("CUSTOMER_PAY_DESK_HOT_KEYS");
    buildHotKeys();
    installKeyBindings();

    hiddenArea = SysParameterHelper.getValue("CUSTOMER_PAY_DESK_HIDDEN_AREA");
    // This assumes the parameter is never null. Each semicolon-separated token is matched without
    // case, and MAIN_TBL hides the toolbar.
    for (String area : hiddenArea.split(";")) {
      if (area.equalsIgnoreCase("MAIN_TBL")) toolBar.setVisible(false);
    }

    // The keypad needs both this flag and a non-empty formula from the next parameter.
    keypadEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_PAY_DESK_KEYPAD_ENABLED"));
    keypadFormula = SysParameterHelper.getValue("CUSTOMER_PAY_DESK_KEYPAD_FORMULA");
    // The keypad is used only when it is enabled and a formula is set. In that case the hint panel
    // and its switch are suppressed. Otherwise the keypad flag is forced off, so later checks can
    // rely on it alone.
    if (keypadEnabled && keypadFormula.length() > 0) {
      hintSwitchAction.setEnabled(false);
      hintCheckBox.setSelected(false);
      hintCheckBox.setVisible(false);
      hintPanel.setVisible(false);
      UIHelper.enableComponentHotKeys(cuoNumField);
      // The keypad's buttons come from the configured formula text.
      keypadPanel.build(keypadFormula);
    } else {
      keypadEnabled = false;
      // The hidden keypad panel is what internalFrameActivated checks to decide whether the
      // floating keypad may stay on.
      keypadPanel.setVisible(false);
    }

    // Sizes the window to the layout built above, after the hidden areas and the keypad visibility
    // have been settled.
    pack();
  }

  /**
   * Turns the hot-key parameter into key strokes and actions keyed by short codes, and writes the
   * two HTML hint columns. The codes are case-sensitive and are not trimmed, so " ST=F9" does not
   * configure ST.
   */
  private void buildHotKeys() {
    // If a code appears twice, the later entry wins, because put overwrites the earlier value.
    HashMap<String, String> hotKeyConfigs = new HashMap<String, String>();
    if (hotKeyConfig != null) {
      for (String keyCfg : hotKeyConfig.split(";")) {
        // Entries that are empty, lack '=', or end in '=' are skipped. For example, "ST=F9;RP="
        // keeps only ST.
        if (keyCfg.length() == 0 || keyCfg.indexOf('=') < 0 || keyCfg.indexOf('=') == keyCfg.length() - 1) continue;
        int i = keyCfg.indexOf('=');
        // Everything after the first '=' is kept as the key text, so the key text itself may
        // contain '='.
        hotKeyConfigs.put(keyCfg.substring(0, i), keyCfg.substring(i + 1));
      }
    }
    // kess, kesd and kesa are parallel arrays. Each index pairs a config key, its default key and
    // its action, so all three must change together.
    String[] kess = {"HL", "ST", "RP", "RC", "CL", "^P", "^T", "^CD"};
    String[] kesd = {"F1", "F2", "F4", "F6", "F11", "SHF+F3", "SHF+F7", "SHF+F8"};
    Action[] kesa = {helpAction, executeAction, reprintAction, readCustomerAction, resetAction, printSwitchAction, hintSwitchAction, openCashDrawerAction};
    // These replace the placeholder texts that initComponents set on the hint labels. The rows
    // follow the array order, and an entry that is skipped leaves no row in either column.
    StringBuffer kesb = new StringBuffer("<HTML>");
    StringBuffer kesdb = new StringBuffer("<HTML>");
    for (int i = 0; i < kesd.length; i++) {
      String kes = hotKeyConfigs.get(kess[i]);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(kes);
      // A configured key that does not parse drops that hot key entirely. The default key is used
      // only when the key is not configured at all.
      if (ks == null) {
        if (kes != null) continue;
        else {
          kes = kesd[i];
          ks = KeyStrokeHelper.buildKeyStroke(kes);
        }
      }
      // Two codes configured with the same stroke are both stored here. Later, in
      // installKeyBindings, only one of them can keep that stroke in the InputMap, and which one
      // depends on HashMap iteration order.
      hotKeyStrokes.put(kess[i], ks);
      // Both HTML labels get one line per kept key, so keys and descriptions stay aligned row by
      // row.
      kesb.append(new StringBuilder().append(kes).append(DataModel.getDefault().promptSymbol).append("<BR>").toString());
      kesdb.append(kesa[i].getValue(Action.SHORT_DESCRIPTION) + "<BR>");
      // Only codes whose stroke was kept get an action, so the two maps always hold the same keys.
      hotKeyActions.put(kess[i], kesa[i]);
    }
    kesb.append("</HTML>");
    kesdb.append("</HTML>");
    hotKeyLabel.setText(kesb.toString());
    hotKeyDescLabel.setText(kesdb.toString());
  }

  /**
   * Runs from the constructor and again on every activation. Putting the same entries again is
   * harmless, because both maps overwrite by key.
   */
  private void installKeyBindings() {
    // The bindings are used while any component in the window has focus. They are removed on
    // deactivation so another frame's keys are not captured.
    InputMap im = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    for (String hotKey : hotKeyStrokes.keySet()) {
      // Each stroke is bound to its code string, and the ActionMap below turns that code into the
      // action.
      im.put(hotKeyStrokes.get(hotKey), hotKey);
    }

    ActionMap am = ((JComponent) getContentPane()).getActionMap();
    for (String hotKey : hotKeyActions.keySet()) {
      // Bound actions keep their own enabled state. A disabled action, such as the hint switch
      // while the keypad is shown, ignores its key.
      am.put(hotKey, hotKeyActions.get(hotKey));
    }
  }

  /**
   * Only the InputMap is cleared. The ActionMap entries stay, and installKeyBindings restores the
   * strokes from hotKeyStrokes on the next activation.
   */
  private void clearKeyBindings() {
    ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
  }

  /**
   * Runs on the worker thread as the startup job. It makes every remote call startup needs and
   * stores the shop and parameter fields. Any failed lookup throws, which sends the worker to the
   * corrector set in internalFrameOpened. The returned array is in the index order that
   * applyStartupData expects.
   */
  private Object loadStartupData() throws Exception {
    RecordSet[] startupRecordSets = new RecordSet[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),//0
        PaymentModeHelper.getRecordSet(),//1
        CurrencyHelper.getRecordSet(),//2
        SysCodeHelper.getRecordSet("DOC_TYPE"),//3
        SysCodeHelper.getRecordSet("CPO_PROG")//4
    };

    // The date comes from the server clock, not the local one, so every desk compares fiscal dates
    // against the same day.
    Date serverNow = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class).now();
    SimpleDateFormat dataFormat = new SimpleDateFormat(Pattern.DATE);
    // The server time is formatted and parsed back to drop the time of day, so equals() against
    // the fiscal date compares dates only.
    today = dataFormat.parse(dataFormat.format(serverNow));
    // The unit recorded on saved documents. clearForm reads the same environment entry for
    // UNIT_ID.
    ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    CashRegister cashRegisterStub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
    VariantHolder resultHolder = new VariantHolder();
    VariantHolder exceptionHolder = new VariantHolder();
    // The same holders are reused for the shop lookup further down, after this call has consumed
    // them.
    resultHolder.value = new TransientRecordSet();
    // The register lookup passes the user id only when cashiers are bound to shop employees. The
    // first record gives the shop.
    if (!cashRegisterStub.get(new Object[] {
        (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ?
            Consumer.getDefaultConsumer().getEnv("USER_ID") : null
    }, resultHolder, exceptionHolder)) throw new Exception((String) exceptionHolder.value);

    // Only the first register record is used. Any further records are ignored.
    shopId = ((RecordSet) resultHolder.value).getRecord(0).getField("SHOP_ID").getNumber();
    payModeControl = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
    Shop shopStub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
    // Slot 5 receives the shop's payment modes and is requested only under pay mode control. The
    // null slots are not fetched.
    resultHolder.value = new RecordSet[] {new TransientRecordSet(), null, null, null, null, payModeControl ? new TransientRecordSet() : null};
    if (!shopStub.get(new Object[] {shopId, ownerId}, resultHolder, exceptionHolder)) throw new Exception((String) exceptionHolder.value);

    // Slot 0 carries the shop header. Only its first record is read.
    Record shopRecord = ((RecordSet[]) resultHolder.value)[0].getRecord(0);
    shopNum = shopRecord.getField("SHOP_NUM").getString();
    shopName = shopRecord.getField("SHOP_NAME").getString();
    vipAcpt = BoolStr.getBoolean(shopRecord.getField("VIP_ACPT").getString());
    depositAccepted = BoolStr.getBoolean(shopRecord.getField("DEP_ACPT").getString());
    // docFiscalDate starts equal to the shop's date. applyStartupData may move it to today after
    // asking the operator.
    shopFiscalDate = shopRecord.getField("FSCL_DATE").getDate();
    docFiscalDate = shopFiscalDate;
    if (payModeControl) shopPayModeRecords = ((RecordSet[]) resultHolder.value)[5];

    // The formula is trimmed, and a blank one leaves pointFormula null. For example, "   " gives
    // null, so Execute passes a null PNT_ENC_FML to the settlement dialog.
    String pointFormulaConfig = shopRecord.getField("PNT_ENC_FML").getString().trim();
    if (pointFormulaConfig.length() > 0) pointFormula = pointFormulaConfig;
    // 主用户界面
    customerPayDeskUi = BoolStr.getBoolean(SysParameterHelper.getValue("UI_CUSTOMER_PAY_DESK"));
    // setSelected does not fire the box's action, so this changes only the initial state and does
    // not run PrintSwitchAction.
    printCheckBox.setSelected(customerPayDeskUi);
    // The value is expected as "reportId:parameter". Any other form leaves reportAction null, and
    // printing falls back to the built-in report.
    final String[] rp = SysParameterHelper.getValue("CUSTOMER_PAY_DESK_CUSTOMER_PAYMENT_ORDER_REPORT_ACTION").split(":");
    // For example, "R1:P" splits into two parts and builds the action, while "R1" or "R1:P:Q" give
    // one or three parts and leave reportAction null.
    if (rp.length == 2) {
      // The builder below runs each time the report action is performed, not now. It therefore
      // reads masterDataSet and detailDataSet at print time, which is why every print comes before
      // clearForm.
      reportAction = Report.buildReportAction(
          null,
          rp[0],
          new String[] {rp[1]},
          new Report.Builder() {
            public void build(String reportID, VariantHolder<HashMap<String, Object>> parametersHolder, VariantHolder<Object> dataSourceHolder) {
              VariantHolder exceptionHolder = new VariantHolder();
              // The print is registered before the report is built. A failed registration aborts
              // the print with an exception.
              if (!DocPrintHelper.register(
                  "CPO",
                  masterDataSet.getBigDecimal("SHOP_ID"),
                  masterDataSet.getString("CPO_NUM"),
                  exceptionHolder)
              ) throw new RuntimeException((String) exceptionHolder.value);
              // The report parameters come from the current header row, and the payment lines are
              // the report's rows.
              parametersHolder.value = Report.buildParametersFromRow(masterDataSet, null);
              dataSourceHolder.value = detailDataSet;
            }
          },
          null);
    }
    // applyStartupData reads this value when the shop's fiscal date is not today.
    fiscalDateDifferentAllowed = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
    // 允许舍弃提示信息
    hintEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("UI_CUSTOMER_PAY_DESK"));
    // VIP认证默认启用口令认证
    vipPasswordValidation = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_PASSWORD_VALIDATION"));
    // The online and non-card flags are passed straight to the VIP validation dialog.
    vipOnlineValidation = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_ONLINE_VALIDATION"));
    vipNonCardValidation = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));
    // 获取钱箱设施
    String csd = SysParameterHelper.getValue("COUNTER_CASH_DRAWER_DEVICE");
    // A blank parameter leaves cashDrawer null. Execute and the open-drawer action both skip the
    // drawer in that case.
    if (!csd.trim().equals("")) cashDrawer = CashDrawerFactory.getDevice(csd);
    
    return startupRecordSets;
  }

  /**
   * Runs in the startup hook on the UI thread. It loads the code lists into the lookup data sets,
   * fills the shop fields and checks the fiscal date. It may dispose the frame, and only on the
   * success path does it end with clearForm to create the first editable row.
   */
  private void applyStartupData(Object result) {
    RecordSet[] startupRecordSets = (RecordSet[]) result;
    // Indexes 0, 1, 2 and 4 map directly to their data sets. Index 3 is filtered first.
    DataSetHelper.loadFromRecordSet(codeDataSet, startupRecordSets[0]);
    DataSetHelper.loadFromRecordSet(payModeDataSet, startupRecordSets[1]);
    DataSetHelper.loadFromRecordSet(currencyDataSet, startupRecordSets[2]);
    DataSetHelper.loadFromRecordSet(progressDataSet, startupRecordSets[4]);
    // Filtering is done on this clone rather than on the record set returned by SysCodeHelper.
    RecordSet docTypeRecords = (RecordSet) startupRecordSets[3].clone();
    // The loop runs backwards so that deleting a record does not shift the indexes still to be
    // visited. Only CUO document types are kept.
    for (int i = docTypeRecords.recordCount() - 1; i >= 0; i--) {
      // The match on "CUO" is exact and case-sensitive.
      if (!docTypeRecords.getRecord(i).getField("CODE").toString().equals("CUO"))
        docTypeRecords.delete(i);
    }
    DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypeRecords);

    shopNumField.setText(shopNum);
    shopNameField.setText(shopName);
    // The order-number field upper-cases what is typed, so a lower-case entry is searched in upper
    // case.
    cuoNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 0));
    // 校验销售日期
    if (!docFiscalDate.equals(today)) {
      // Mode "B" blocks any difference between the fiscal date and today. A true value keeps the
      // shop's date. Any other value accepted by the operator switches the document date to today.
      if (fiscalDateDifferentAllowed != null && fiscalDateDifferentAllowed.equalsIgnoreCase("B")) {
        // Returning after dispose also skips clearForm, so no header row is created for a frame
        // that is closing.
        JOptionPane.showMessageDialog(this, bundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
        dispose();
        return;
      }

      SimpleDateFormat dataFormat = new SimpleDateFormat(Pattern.DATE);
      String fiscalDate = dataFormat.format(docFiscalDate);
      String todayDate = dataFormat.format(today);
      // Only Yes continues. No, or closing the dialog, disposes the frame.
      switch (JOptionPane.showConfirmDialog(
          this,
          MessageFormat.format(bundle.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT"),
                               fiscalDate, todayDate),
          getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
      ) {
        case JOptionPane.YES_OPTION:
          // The red marker stays visible for the life of the frame, so the operator can see the
          // dates differ.
          dateDiffLabel.setVisible(true);
          // Tracing one case: the shop's date is later than today and the parameter is not true.
          // The document date becomes today, which is earlier than the shop's date, so the check
          // below closes the frame. With a true parameter the shop's date is kept and the check
          // passes.
          if (!BoolStr.getBoolean(fiscalDateDifferentAllowed)) docFiscalDate = today;
          break;
        default:
          dispose();
          return;
      }
    }
    // The document date may never precede the shop's fiscal date. If it does, the frame closes.
    if (docFiscalDate.compareTo(shopFiscalDate) < 0) {
      JOptionPane.showMessageDialog(this, bundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
      dispose();
      return;
    }
    // 展示单据日期
    fiscalDateField.setText(new SimpleDateFormat(Pattern.DATE).format(docFiscalDate));

    // This unchecks the hint box through its action, so the hint panel is hidden as well.
    if (!hintEnabled && !keypadEnabled && hintCheckBox.isSelected()) hintCheckBox.doClick();
    // Startup ends by inserting the first editable header row, now that shopId is known.
    clearForm();
  }

  /**
   * lastCpoNum is set only after a successful save, and nothing shown resets it to null, so once
   * enabled the action stays enabled.
   */
  private void updateReprintLastState() {
    reprintLastAction.setEnabled(lastCpoNum != null);
  }

  /**
   * Prints the current header and lines. With a report action configured, the builder first
   * registers the print with DocPrintHelper, and a failed registration throws a RuntimeException
   * out of this method to the caller's hook. The fallback path catches its own exceptions and only
   * prints the stack trace.
   */
  private void printOrder() {
    if (reportAction != null) reportAction.actionPerformed(null);
    else try {
      String simpleReportFile = "";
      // The fallback always resolves to the bundled CustomerPaymentOrder.jrxml resource on the
      // class path.
      if (simpleReportFile.length() == 0) simpleReportFile = "com/jalratro/crosslink/retail/order/client/reports/CustomerPaymentOrder.jrxml";
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      HashMap<String, Object> fieldToParameterNames = null;
      // The parameters are built the same way as in the configured builder, but without
      // registering the print first.
      parameters = Report.buildParametersFromRow(masterDataSet, fieldToParameterNames);
      new Report(simpleReportFile, parameters, detailDataSet).print(false);
    } catch (Exception e) {e.printStackTrace();}
  }

  /**
   * Defines the column layout of each data set before opening it, then builds the toolbar and
   * panels. Every widget bound to a data set is created after that set is opened, and the data
   * sets must exist before any startup or search code runs.
   */
  private void initComponents() throws Exception {
    masterDataSet = new StorageDataSet();
    detailDataSet = new StorageDataSet();
    codeDataSet = new StorageDataSet();
    payModeDataSet = new StorageDataSet();
    currencyDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();

    progressDataSet = new StorageDataSet();
    totalDataSet = new StorageDataSet();
    {
      Column ttlQtyColumn = new Column();
      ttlQtyColumn.setModel("CUO.TTL_QTY");

      Column ttlValColumn = new Column();
      ttlValColumn.setModel("CUO.TTL_VAL");

      Column ttlPayValColumn = new Column();
      ttlPayValColumn.setModel("CUO.TTL_PAY_VAL");

      // Three columns only: the searched order's quantity, value and paid totals, shown in the
      // info panel.
      totalDataSet.setColumns(new Column[] {ttlQtyColumn, ttlValColumn, ttlPayValColumn});
    }
    // The totals set is opened without rows. The search hook writes its values.
    totalDataSet.open();

    {
      Column cpoNumColumn = new Column();
      cpoNumColumn.setModel("CPO.CPO_NUM");

      Column docDateColumn = new Column();
      docDateColumn.setModel("CPO.DOC_DATE");

      Column fsclDateColumn = new Column();
      fsclDateColumn.setModel("CPO.FSCL_DATE");

      Column unitIdColumn = new Column();
      unitIdColumn.setVisible(0);
      unitIdColumn.setModel("CPO.UNIT_ID");

      Column unitCodeColumn = new Column();
      unitCodeColumn.setVisible(0);
      unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

      Column unitNameColumn = new Column();
      unitNameColumn.setVisible(0);
      unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

      Column shopIdColumn = new Column();
      shopIdColumn.setVisible(0);
      shopIdColumn.setModel("CPO.SHOP_ID");

      Column shopNumColumn = new Column();
      shopNumColumn.setModel("SHOP.SHOP_NUM");

      Column shopNameColumn = new Column();
      shopNameColumn.setModel("SHOP.SHOP_NAME");

      Column rccIdColumn = new Column();
      rccIdColumn.setModel("CPO.RCC_ID");

      Column rccNameColumn = new Column();
      rccNameColumn.setModel("RCC.RCC_NAME");

      Column fsclUnitIdColumn = new Column();
      fsclUnitIdColumn.setModel("CPO.FSCL_UNIT_ID");
      fsclUnitIdColumn.setVisible(0);

      Column fsclUnitCodeColumn = new Column();
      fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

      Column fsclUnitNameColumn = new Column();
      fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

      Column exSysIdColumn = new Column();
      exSysIdColumn.setModel("CPO.EX_SYS_ID");

      Column exCpoNumColumn = new Column();
      exCpoNumColumn.setModel("CPO.EX_CPO_NUM");

      Column exCustCodeColumn = new Column();
      exCustCodeColumn.setModel("CPO.EX_CUST_CODE");

      Column custIdColumn = new Column();
      custIdColumn.setVisible(0);
      custIdColumn.setModel("CPO.CUST_ID");

      Column custNumColumn = new Column();
      custNumColumn.setModel("CUST.CUST_NUM");

      Column custNameColumn = new Column();
      custNameColumn.setModel("CUST.CUST_NAME");

      Column custOwnerIdColumn = new Column();
      custOwnerIdColumn.setVisible(0);
      custOwnerIdColumn.setModel("CPO.CUST_OWNER_ID");

      Column cardNumColumn = new Column();
      cardNumColumn.setHeaderForeground(SystemColor.activeCaption);
      cardNumColumn.setModel("CPO.CARD_NUM");

      Column custValdColumn = new Column();
      custValdColumn.setModel("CPO.CUST_VALD");

      Column custValdDescColumn = new Column();
      // The description is resolved from codeDataSet by matching CUST_VALD against CODE. After a
      // VIP check sets CUST_VALD to "T", the field shows the matching description.
      custValdDescColumn.setPickList(new PickListDescriptor(
          codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"CUST_VALD"}, "DESCRIPTION", true));
      custValdDescColumn.setModel("SYS_CODE_DESC.CUST_VALD_DESC");

      Column relDocTypeColumn = new Column();
      relDocTypeColumn.setModel("CPO.REL_DOC_TYPE");
      relDocTypeColumn.setVisible(0);

      Column relDocTypeDescColumn = new Column();
      relDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
      // Because docTypeDataSet is filtered to CUO, this description resolves only for REL_DOC_TYPE
      // "CUO", which is the value Execute sets.
      relDocTypeDescColumn.setPickList(new PickListDescriptor(
          docTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"REL_DOC_TYPE"}, "DESCRIPTION", true));
      // Calc type 3 marks this description as a lookup through the pick list, filled from
      // REL_DOC_TYPE.
      relDocTypeDescColumn.setCalcType(3);

      Column relDocNumColumn = new Column();
      relDocNumColumn.setModel("CPO.REL_DOC_NUM");

      Column ttlValColumn = new Column();
      ttlValColumn.setModel("CPO.TTL_VAL");

      Column ttlPayValColumn = new Column();
      ttlPayValColumn.setModel("CPO.TTL_PAY_VAL");
      // Every write to TTL_PAY_VAL on the header passes through this listener: typing in the pay
      // field, and the cap set by the search worker.
      ttlPayValColumn.addColumnChangeListener(new MasterDataSetTtlPayValColumnChangeListner());

      Column pntEncColumn = new Column();
      pntEncColumn.setModel("CPO.PNT_ENC");

      Column oprIdColumn = new Column();
      oprIdColumn.setVisible(0);
      oprIdColumn.setModel("CPO.OPR_ID");

      Column oprNumColumn = new Column();
      oprNumColumn.setModel("OPR.OPR_NUM");

      Column oprNameColumn = new Column();
      oprNameColumn.setModel("OPR.OPR_NAME");

      Column opTimeColumn = new Column();
      opTimeColumn.setModel("CPO.OP_TIME");

      Column extrIdColumn = new Column();
      extrIdColumn.setVisible(0);
      extrIdColumn.setModel("CPO.EXTR_ID");

      Column extrNumColumn = new Column();
      extrNumColumn.setModel("EXTR.EXTR_NUM");

      Column extrNameColumn = new Column();
      extrNameColumn.setModel("EXTR.EXTR_NAME");

      Column execTimeColumn = new Column();
      execTimeColumn.setModel("CPO.EXEC_TIME");

      Column effectiveColumn = new Column();
      effectiveColumn.setVisible(0);
      effectiveColumn.setModel("CPO.EFFECTIVE");

      Column effectiveDescColumn = new Column();
      effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
      effectiveDescColumn.setPickList(new PickListDescriptor(
          codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"EFFECTIVE"}, "DESCRIPTION", true));

      Column progressColumn = new Column();
      progressColumn.setVisible(0);
      progressColumn.setModel("CPO.PROGRESS");

      Column progressDescColumn = new Column();
      progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      // PROGRESS is resolved against the CPO_PROG code list. Execute sets it to "EX" just before
      // saving.
      progressDescColumn.setPickList(new PickListDescriptor(
          progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"PROGRESS"}, "DESCRIPTION", true));

      Column reversedColumn = new Column();
      reversedColumn.setVisible(0);
      reversedColumn.setModel("CPO.REVERSED");

      Column reversedDescColumn = new Column();
      reversedDescColumn.setModel("SYS_CODE_DESC.REVERSED_DESC");
      reversedDescColumn.setPickList(new PickListDescriptor(
          codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"REVERSED"}, "DESCRIPTION", true));

      Column isRevColumn = new Column();
      isRevColumn.setVisible(0);
      isRevColumn.setModel("CPO.IS_REV");

      Column isRevDescColumn = new Column();
      isRevDescColumn.setModel("SYS_CODE_DESC.IS_REV_DESC");
      isRevDescColumn.setPickList(new PickListDescriptor(
          codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"IS_REV"}, "DESCRIPTION", true));

      Column orgCpoNumColumn = new Column();
      orgCpoNumColumn.setModel("CPO.ORG_CPO_NUM");

      Column remarksColumn = new Column();
      remarksColumn.setModel("CPO.REMARKS");

      // The aggregate columns reuse the base models but need distinct names to avoid clashing with
      // TTL_VAL and TTL_PAY_VAL.
      Column ttlValColumn2 = new Column();
      ttlValColumn2.setModel("CPO.TTL_VAL");
      ttlValColumn2.setColumnName("TTL_VAL_SUM");
      // These sums are taken over the header rows of masterDataSet.
      ttlValColumn2.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
      ttlValColumn2.setCalcType(2);

      Column ttlPayValColumn2 = new Column();
      ttlPayValColumn2.setModel("CPO.TTL_PAY_VAL");
      ttlPayValColumn2.setColumnName("TTL_PAY_VAL_SUM");
      ttlPayValColumn2.setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
      ttlPayValColumn2.setCalcType(2);

      // The order of this array is the header's column order. Report parameters are built from the
      // row by column, so a renamed column changes the parameter name as well.
      masterDataSet.setColumns(new Column[] {
          cpoNumColumn,
          docDateColumn,
          fsclDateColumn,
          unitIdColumn,
          unitCodeColumn,
          unitNameColumn,
          shopIdColumn,
          shopNumColumn,
          shopNameColumn,
          rccIdColumn,
          rccNameColumn,
          fsclUnitIdColumn,
          fsclUnitCodeColumn,
          fsclUnitNameColumn,
          exSysIdColumn,
          exCpoNumColumn,
          exCustCodeColumn,
          custIdColumn,
          custOwnerIdColumn,
          custNumColumn,
          custNameColumn,
          cardNumColumn,
          custValdColumn,
          custValdDescColumn,
          relDocTypeColumn,
          relDocTypeDescColumn,
          relDocNumColumn,
          ttlValColumn,
          ttlPayValColumn,
          pntEncColumn,
          oprIdColumn,
          oprNumColumn,
          oprNameColumn,
          opTimeColumn,
          extrIdColumn,
          extrNumColumn,
          extrNameColumn,
          execTimeColumn,
          effectiveColumn,
          effectiveDescColumn,
          progressColumn,
          progressDescColumn,
          reversedColumn,
          reversedDescColumn,
          isRevColumn,
          isRevDescColumn,
          orgCpoNumColumn,
          remarksColumn,
          ttlValColumn2,
          ttlPayValColumn2
      });

      masterDataSet.open();
    }
    {
      Column lineNumColumn = new Column();
      lineNumColumn.setModel("CPO_PAY.LINE_NUM");
      // Line numbers are kept out of editing, so an operator cannot change them by hand.
      lineNumColumn.setEditable(false);

      Column payModeIdColumn = new Column();
      payModeIdColumn.setModel("CPO_PAY.PAY_MODE_ID");
      payModeIdColumn.setVisible(0);

      Column payModeCodeColumn = new Column();
      payModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
      payModeCodeColumn.setVisible(0);
      // Both payment-mode columns resolve PAY_MODE_ID against payModeDataSet. The code column is
      // hidden and the name is shown.
      payModeCodeColumn.setPickList(new PickListDescriptor(
          payModeDataSet, new String[] {"PAY_MODE_ID"}, new String[] {"PAY_MODE_CODE"},
          new String[] {"PAY_MODE_ID"}, "PAY_MODE_CODE", true));

      Column payModeNameColumn = new Column();
      payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
      payModeNameColumn.setPickList(new PickListDescriptor(
          payModeDataSet, new String[] {"PAY_MODE_ID"}, new String[] {"PAY_MODE_NAME"},
          new String[] {"PAY_MODE_ID"}, "PAY_MODE_NAME", true));

      Column currIdColumn = new Column();
      currIdColumn.setModel("CPO_PAY.CURR_ID");
      currIdColumn.setVisible(0);

      Column currNameColumn = new Column();
      currNameColumn.setModel("CURR_TYPE.CURR_NAME");
      // The currency name is looked up from currencyDataSet by CURR_ID.
      currNameColumn.setPickList(new PickListDescriptor(
          currencyDataSet, new String[] {"CURR_ID"}, new String[] {"CURR_NAME"},
          new String[] {"CURR_ID"}, "CURR_NAME", true));

      Column cardNumColumn = new Column();
      cardNumColumn.setModel("CPO_PAY.CARD_NUM");

      Column cardPswdColumn = new Column();
      cardPswdColumn.setModel("CARD.CARD_PSWD");
      cardPswdColumn.setVisible(0);

      Column orgPayValColumn = new Column();
      orgPayValColumn.setModel("CPO_PAY.ORG_PAY_VAL");

      Column exchRateColumn = new Column();
      exchRateColumn.setModel("CPO_PAY.EXCH_RATE");

      Column payValColumn = new Column();
      payValColumn.setModel("CPO_PAY.PAY_VAL");

      Column refNumColumn = new Column();
      refNumColumn.setModel("CPO_PAY.REF_NUM");

      Column swfNumColumn = new Column();
      swfNumColumn.setModel("CPO_PAY.SWF_NUM");

      Column cardValdColumn = new Column();
      cardValdColumn.setModel("CPO_PAY.CARD_VALD");
      cardValdColumn.setVisible(0);

      Column cardValdColumn2 = new Column();
      cardValdColumn2.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
      cardValdColumn2.setPickList(new PickListDescriptor(
          codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"CARD_VALD"}, "DESCRIPTION", true));

      // Tracks the highest line number among the payment lines.
      Column maxLineNum = new Column();
      maxLineNum.setVisible(0);
      maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      maxLineNum.setCalcType(2);
      maxLineNum.setColumnName("MAX_LINE_NUM");
      maxLineNum.setWidth(6);
      maxLineNum.setScale(0);
      maxLineNum.setPrecision(6);
      maxLineNum.setDataType(10);

      Column payTotalValue = new Column();
      payTotalValue.setModel("CPO_PAY.PAY_VAL");
      payTotalValue.setVisible(0);
      // PAY_VAL_SUM totals the PAY_VAL of every payment line.
      payTotalValue.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
      payTotalValue.setCalcType(2);
      payTotalValue.setColumnName("PAY_VAL_SUM");
      detailDataSet.setColumns(new Column[] {
          lineNumColumn,
          payModeIdColumn,
          payModeCodeColumn,
          payModeNameColumn,
          currIdColumn,
          currNameColumn,
          cardNumColumn,
          cardPswdColumn,
          orgPayValColumn,
          exchRateColumn,
          payValColumn,
          refNumColumn,
          swfNumColumn,
          cardValdColumn,
          cardValdColumn2,
          maxLineNum,
          payTotalValue
      });
      detailDataSet.open();
    }
    getContentPane().setLayout(new java.awt.BorderLayout());
    // Closing goes only through internalFrameClosing, which stops the worker and then disposes.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    setTitle(bundle.getString("CUSTOMER_PAY"));
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The text is blanked after setAction, so the toolbar shows only the icon. The action's short
    // description still serves as the tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    searchButton = new JButton();
    searchButton.setAction(searchAction);
    searchButton.setText("");
    toolBar.add(searchButton);
    toolBar.addSeparator();
    executeButton = new JButton();
    executeButton.setAction(executeAction);
    executeButton.setText("");
    toolBar.add(executeButton);
    toolBar.addSeparator();
    reprintButton = new JButton();
    reprintButton.setAction(reprintAction);
    reprintButton.setText("");
    toolBar.add(reprintButton);
    reprintLastButton = new JButton();
    reprintLastButton.setAction(reprintLastAction);
    reprintLastButton.setText("");
    toolBar.add(reprintLastAction);
    toolBarSpacer = new JPanel();
    toolBar.add(toolBarSpacer);
    printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
    printCheckBox.setAction(printSwitchAction);
    toolBar.add(printCheckBox);
    hintCheckBox = new JCheckBox();
    // The box starts checked, so the hint panel starts visible. Startup or the keypad settings may
    // uncheck it later.
    hintCheckBox.setSelected(true);
    hintCheckBox.setAction(hintSwitchAction);
    toolBar.add(hintCheckBox);

    // main panel
    mainPanel = new JPanel();
    mainPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

    shopPanel = new JPanel();
    java.awt.GridBagLayout gridBagLayout171 = new java.awt.GridBagLayout();
    gridBagLayout171.rowHeights = new int[] {0, 5};
    gridBagLayout171.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5};
    shopPanel.setLayout(gridBagLayout171);
    shopPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("SHOP")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    mainPanel.add(shopPanel, java.awt.BorderLayout.NORTH);

    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopPanel.add(shopNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    shopNumField = new JTextField();
    shopNumField.setEditable(false);
    shopNumField.setColumns(10);
    shopPanel.add(shopNumField, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    shopPanel.add(shopNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                 java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    shopNameField = new JTextField();
    shopNameField.setEditable(false);
    shopNameField.setColumns(10);
    shopPanel.add(shopNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    fiscalDateLabel = new JLabel();
    fiscalDateLabel.setText(DataModel.getDefault().getLabel("CPO.FSCL_DATE"));
    shopPanel.add(fiscalDateLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                   java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    fiscalDateField = new JTextField();
    fiscalDateField.setEditable(false);
    fiscalDateField.setColumns(10);
    shopPanel.add(fiscalDateField, new java.awt.GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                                   java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    dateDiffLabel = new JLabel();
    dateDiffLabel.setForeground(Color.RED);
    dateDiffLabel.setVisible(false);
    dateDiffLabel.setText(bundle.getString("MARK_DATE_DIFF"));
    shopPanel.add(dateDiffLabel, new java.awt.GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    topPanel = new JPanel();
    topPanel.setLayout(new java.awt.BorderLayout());
    centerPanel = new JPanel();
    centerPanel.setLayout(new java.awt.BorderLayout());
    mainPanel.add(centerPanel, java.awt.BorderLayout.CENTER);
    centerPanel.add(topPanel, java.awt.BorderLayout.NORTH);

    searchPanel = new JPanel();
    java.awt.GridBagLayout gridBagLayout20 = new java.awt.GridBagLayout();
    gridBagLayout20.rowHeights = new int[] {0, 5};
    gridBagLayout20.columnWidths = new int[] {5, 0, 0, 5};
    searchPanel.setLayout(gridBagLayout20);
    searchPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().
                                                              getCaption("SEARCH_CONDITIONS"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    topPanel.add(searchPanel, java.awt.BorderLayout.NORTH);

    cuoNumLabel = new JLabel();
    cuoNumLabel.setForeground(SystemColor.activeCaption);
    cuoNumLabel.setText(DataModel.getDefault().getLabel("CDO.CUO_NUM"));
    searchPanel.add(cuoNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    cuoNumPanel = new JPanel();
    cuoNumPanel.setLayout(new java.awt.BorderLayout());
    searchPanel.add(cuoNumPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    // This field is not bound to a data set. Search, Execute and the key listeners read its text
    // directly, and clearForm empties it by hand.
    cuoNumField = new JdbTextField();
    cuoNumField.addKeyListener(new CuoNumSearchFieldKeyAdapter());
    cuoNumField.setColumns(10);
    cuoNumPanel.add(cuoNumField, BorderLayout.CENTER);

    findButton = new JdbButton();
    findButton.setMargin(new Insets(0, 0, 0, 0));
    // The button opens an order picker instead of searching what was typed.
    findButton.addActionListener(new CuoNumButtonActionListener());
    findButton.setIcon(new ImageIcon(CustomerPayFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

    cuoNumPanel.add(findButton, BorderLayout.EAST);

    filterPanel = new JPanel();
    filterPanel.setLayout(new java.awt.BorderLayout());

    // The weight of 2.0 lets this empty panel take the spare width, so the order-number field
    // keeps its column width.
    searchPanel.add(filterPanel, new java.awt.GridBagConstraints(3, 0, 1, 1, 2.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    infoPanel = new JPanel();
    java.awt.GridBagLayout gridBagLayout10 = new java.awt.GridBagLayout();
    gridBagLayout10.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    gridBagLayout10.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    infoPanel.setLayout(gridBagLayout10);
    infoPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("CUO")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    topPanel.add(infoPanel, java.awt.BorderLayout.SOUTH);

    rccLabel = new JLabel();
    infoPanel.add(rccLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
    rccNameField = new JdbTextField();
    rccNameField.setEditable(false);
    // The customer and retail-circle fields are read-only views of the header row, filled by the
    // search hook.
    rccNameField.setDataSet(masterDataSet);
    rccNameField.setColumnName("RCC_NAME");
    infoPanel.add(rccNameField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                                java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNumLabel = new JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    infoPanel.add(custNumLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNumField = new JdbTextField();
    custNumField.setEditable(false);
    custNumField.setColumnName("CUST_NUM");
    custNumField.setDataSet(masterDataSet);
    custNumField.setColumns(10);
    infoPanel.add(custNumField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNameLabel = new JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    infoPanel.add(custNameLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                 java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNameField = new JdbTextField();
    custNameField.setDataSet(masterDataSet);
    custNameField.setEditable(false);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setColumns(10);
    infoPanel.add(custNameField, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    cardNumLabel = new JLabel();
    cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
    infoPanel.add(cardNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    cardNumField = new JdbTextField();
    cardNumField.setEditable(false);
    cardNumField.setColumns(10);
    cardNumField.setDataSet(masterDataSet);
    cardNumField.setColumnName("CARD_NUM");
    infoPanel.add(cardNumField, new java.awt.GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custValdLabel = new JLabel();
    infoPanel.add(custValdLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                 java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custValdLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_VALD"));
    custValdField = new JdbTextField();
    custValdField.setEditable(false);
    custValdField.setDataSet(masterDataSet);
    custValdField.setColumnName("CUST_VALD_DESC");
    infoPanel.add(custValdField, new java.awt.GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                 java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_QTY"));
    infoPanel.add(ttlQtyLabel, new java.awt.GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
                                                               java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    // The totals fields are bound to totalDataSet, so they show the searched order's figures and
    // not the amount being paid now.
    ttlQtyField.setDataSet(totalDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    infoPanel.add(ttlQtyField, new java.awt.GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
                               java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_VAL"));
    infoPanel.add(ttlValLabel, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                               java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ttlValField = new JdbTextField();
    ttlValField.setDataSet(totalDataSet);
    // The search hook stores TTL_VAL plus FREIGHT here. With 100 in TTL_VAL and 10 in FREIGHT this
    // field shows 110, while the pay cap from the same order could be 65.
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    infoPanel.add(ttlValField, new java.awt.GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                               java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    ttlPayValLabel = new JLabel();
    ttlPayValLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_PAY_VAL"));
    infoPanel.add(ttlPayValLabel, new java.awt.GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                  java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    ttlPayValField = new JdbTextField();
    ttlPayValField.setDataSet(totalDataSet);
    ttlPayValField.setColumnName("TTL_PAY_VAL");
    ttlPayValField.setEditable(false);
    ttlPayValField.setColumns(8);
    infoPanel.add(ttlPayValField, new java.awt.GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
                                  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("REMARKS"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    remarksPanel.setLayout(new java.awt.BorderLayout());
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setRows(2);
    // Remarks are editable and are bound to the header row, so they are saved with the CPO
    // document.
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    centerPanel.add(remarksPanel, java.awt.BorderLayout.CENTER);

    payPanel = new JPanel();
    java.awt.GridBagLayout gridBagLayout304 = new java.awt.GridBagLayout();
    gridBagLayout304.rowHeights = new int[] {5, 0, 5};
    gridBagLayout304.columnWidths = new int[] {5, 0, 0, 5};
    payPanel.setLayout(gridBagLayout304);
    centerPanel.add(payPanel, java.awt.BorderLayout.SOUTH);

    statusPanel = new JPanel();
    payPanel.add(statusPanel, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                              java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    statusPanel.setLayout(new java.awt.BorderLayout());

    payValLabel = new JLabel();
    payPanel.add(payValLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                              java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    payValLabel.setText(DataModel.getDefault().getLabel("CPO_PAY.PAY_VAL"));
    payValLabel.setForeground(SystemColor.activeCaption);
    payValField = new JdbTextField();
    payPanel.add(payValField, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                              java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    // Enter is handled by PayValFieldKeyListener instead of moving focus, so it triggers Execute.
    payValField.setNextFocusOnEnter(false);
    payValField.addKeyListener(new PayValFieldKeyListener());
    payValField.setDataSet(masterDataSet);
    // The pay field edits the header's TTL_PAY_VAL, so each typed value is clamped by the column
    // listener before it is stored.
    payValField.setColumnName("TTL_PAY_VAL");
    Font oriPayValFieldFont = payValField.getFont();
    // The pay amount is shown in bold at three times the normal font size.
    payValField.setFont(new Font(oriPayValFieldFont.getName(), Font.BOLD, oriPayValFieldFont.getSize() * 3));

    eastPanel = new JPanel();
    // The east side holds the hint panel and the keypad next to each other. The constructor hides
    // whichever one does not apply.
    getContentPane().add(eastPanel, java.awt.BorderLayout.EAST);
    eastPanel.setLayout(new BorderLayout(0, 0));

    hintPanel = new JPanel();
    eastPanel.add(hintPanel, java.awt.BorderLayout.WEST);
    java.awt.GridBagLayout gridBagLayout38 = new java.awt.GridBagLayout();
    gridBagLayout38.rowHeights = new int[] {0, 5};
    gridBagLayout38.columnWidths = new int[] {5, 0, 0, 5};
    hintPanel.setLayout(gridBagLayout38);
    hintPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));

    hotKeyLabel = new JLabel();
    hotKeyLabel.setText(bundle.getString("LBL_HOT_KEY"));
    // The text set here is replaced by buildHotKeys with the key column of the hint list.
    hintPanel.add(hotKeyLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                               java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    hotKeyDescLabel = new JLabel();
    hotKeyDescLabel.setText(bundle.getString("LBL_HOT_KEY_DESC"));
    hintPanel.add(hotKeyDescLabel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                   java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    hintFillerPanel = new JPanel();
    hintPanel.add(hintFillerPanel, new java.awt.GridBagConstraints(1, 1, 2, 1, 0.0, 1.0,
                                   java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    // The keypad is built only after the constructor reads its formula, and it is hidden
    // otherwise.
    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    eastPanel.add(keypadPanel, java.awt.BorderLayout.CENTER);
  }

  /**
   * With DO_NOTHING_ON_CLOSE set, doDefaultCloseAction fires the closing event, so the frame
   * listener interrupts the worker and disposes.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The icon is loaded only at run time, so a design tool can build the action without the
      // resource.
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      CustomerPayFrame.this.doDefaultCloseAction();
    }

  }

  /**
   * Looks up a CUO order by number on the worker. If the order can be paid, it sets the cap and
   * the pay amount, and the hook then fills the customer and total fields. This action makes no
   * idle check, so it can replace the hook of a job that has not finished.
   */
  private class SearchAction extends AbstractAction {
    SearchAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SEARCH"));
    }

    public void actionPerformed(ActionEvent e) {
      // An empty order number clears the customer fields and the totals and resets the cap to
      // zero. A stale order then cannot be paid after the number is erased.
      if (cuoNumField.getText().trim().length() == 0) {
        masterDataSet.setAssignedNull("RCC_ID");
        masterDataSet.setAssignedNull("RCC_NAME");
        masterDataSet.setAssignedNull("CUST_ID");
        masterDataSet.setAssignedNull("CUST_OWNER_ID");
        masterDataSet.setAssignedNull("CARD_NUM");
        masterDataSet.setAssignedNull("CUST_VALD");
        masterDataSet.setAssignedNull("TTL_PAY_VAL");
        totalDataSet.setAssignedNull("TTL_QTY");
        totalDataSet.setAssignedNull("TTL_VAL");
        totalDataSet.setAssignedNull("TTL_PAY_VAL");
        maxPayValue = BigDecimal.ZERO;

        // The error appears after the fields are cleared, so the form already shows no order
        // behind the dialog.
        JOptionPane.showMessageDialog(CustomerPayFrame.this,
                                      MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                                           DataModel.getDefault().getCaption("CUO.CUO_NUM")),
                                      CustomerPayFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The number is read again on the worker, trimmed, from whatever the field holds at that
          // moment.
          String cuoNum = CustomerPayFrame.this.cuoNumField.getText().trim();
          CustomerOrder order = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerOrder.class);
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder exceptionHolder = new VariantHolder();
          // Only the header slot is requested. The three null slots are not fetched.
          resultHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(), null, null, null};
          if (!order.get(cuoNum, resultHolder, exceptionHolder)) throw new Exception((String) exceptionHolder.value);
          // This is assigned from the worker thread. The hook below reads the returned record
          // rather than this field.
          lastRecord = ((RecordSet[]) resultHolder.value)[0].getRecord(0);

          // RCC_ID is read as a string because the retail-circle locate below matches on the
          // string value.
          String rccId = lastRecord.getField("RCC_ID").getString();
          boolean effective = BoolStr.getBoolean(lastRecord.getField("EFFECTIVE").getString());
          boolean suspend = BoolStr.getBoolean(lastRecord.getField("SUSPENDED").getString());
          boolean closed = BoolStr.getBoolean(lastRecord.getField("CLOSED").getString());
          // The outstanding amount is the base value plus freight, miscellaneous fees and
          // replacement value, minus returns and what has already been paid. The base is
          // TTL_DELIV_VAL for a closed order and TTL_VAL otherwise. For example, 100 + 10 + 5 + 0
          // - 20 - 30 gives 65. The result can be negative, which lets a refund be entered.
          BigDecimal payValue = lastRecord.getField(closed ? "TTL_DELIV_VAL" : "TTL_VAL").getNumber()
              .add(lastRecord.getField("FREIGHT").getNumber())
              .add(lastRecord.getField("TTL_MISC_FEE").getNumber())
              .add(lastRecord.getField("TTL_RPL_VAL").getNumber())
              .subtract(lastRecord.getField("TTL_RTN_VAL").getNumber())
              .subtract(lastRecord.getField("TTL_PAY_VAL").getNumber());

          // Only an effective, unsuspended order whose retail circle is in the current joined
          // scope can be paid. Anything else raises an error and leaves the form unchanged.
          if (effective && !suspend) {
            RecordSet currRetailCircleRecordSet = RetailCircleHelper.getJoinedRecordSet();
            boolean found = false;
            // A null or empty retail circle set counts as not found, so the search fails.
            if (currRetailCircleRecordSet != null && currRetailCircleRecordSet.recordCount() > 0) {
              found = currRetailCircleRecordSet.locate(0, "RCC_ID", rccId, 0) >= 0;
            }
            if (!found) {
              // The message names the order's retail circle and the OWNER_CODE environment entry,
              // so the operator sees which scope rejected it.
              throw new Exception(MessageFormat.format(bundle.getString("MSG_RCC_NOT_IN_CURRENT_UNIT_SCOPE"),
                                                       rccId, (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE")));
            }
            // This is written from the worker thread. It runs before the hook fills the other
            // customer fields, and it passes through the TTL_PAY_VAL change listener, which clamps
            // it to maxPayValue.
            maxPayValue = payValue;
            masterDataSet.setBigDecimal("TTL_PAY_VAL", maxPayValue);
            return lastRecord;
          } else {
            // An order that is not effective, or that is suspended, is rejected with the order
            // number in the message. Neither the cap nor the pay amount changes.
            throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                DataModel.getDefault().getCaption("CUO"), cuoNum));
          }
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        // Runs on the UI thread with the header record returned by the worker. It copies the
        // identity fields into the header row and the totals into totalDataSet.
        public void hook(Object result) {
          wireWorker.setHook(null);
          Record record = (Record) result;

          masterDataSet.setString("RCC_ID", record.getField("RCC_ID").getString());
          masterDataSet.setString("RCC_NAME", record.getField("RCC_NAME").getString());
          masterDataSet.setBigDecimal("CUST_ID", record.getField("CUST_ID").getNumber());
          masterDataSet.setBigDecimal("CUST_OWNER_ID", record.getField("CUST_OWNER_ID").getNumber());
          masterDataSet.setString("CARD_NUM", record.getField("CARD_NUM").getString());
          // CUST_VALD starts as the order's own value. The read-customer action may later set it
          // to "T".
          masterDataSet.setString("CUST_VALD", record.getField("CUST_VALD").getString());

          totalDataSet.setBigDecimal("TTL_QTY", record.getField("TTL_QTY").getNumber());
          totalDataSet.setBigDecimal("TTL_VAL", record.getField("TTL_VAL").getNumber().add(record.getField("FREIGHT").getNumber()));
          // The paid total shown is the order's earlier payments, not the amount about to be paid.
          totalDataSet.setBigDecimal("TTL_PAY_VAL", record.getField("TTL_PAY_VAL").getNumber());

          updateReprintLastState();
          // Focus moves to the pay field with its text selected, so typing replaces the capped
          // amount and Enter runs Execute.
          payValField.requestFocusInWindow();
          payValField.selectAll();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * validate runs before the value is stored, and changing newValue changes what is stored. Null
   * values pass untouched, so the cleared and reset rows stay null.
   */
  private class MasterDataSetTtlPayValColumnChangeListner extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (!newValue.isNull()) {
        // A value between zero and the cap, with the same sign, is kept. For example, with a cap
        // of 150.00 an entry of 80.00 stays 80.00.
        BigDecimal val = newValue.getBigDecimal();
        // A zero cap forces every entered value back to zero, so nothing can be paid until a
        // search has set maxPayValue. A value of the opposite sign from the cap, or one beyond it,
        // is replaced by the cap itself. For example, with a cap of 150.00, an entry of 200.00 or
        // -10.00 becomes 150.00. With a cap of -30.00, meaning a refund, an entry of -50.00 or
        // 5.00 becomes -30.00.
        if (maxPayValue.compareTo(BigDecimal.ZERO) == 0 ||
            maxPayValue.signum() * val.signum() < 0 ||
            (maxPayValue.signum() > 0 && val.compareTo(maxPayValue) > 0) ||
            (maxPayValue.signum() < 0 && val.compareTo(maxPayValue) < 0)) {
          newValue.setBigDecimal(maxPayValue);
        }
      }
    }
  }

  /**
   * Settles and saves the payment for the searched order. The header is checked, the settlement
   * dialog fills the lines, the key fields are stamped, and the save runs on the worker. The hook
   * finishes with the drawer, the print and a cleared form.
   */
  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // Posting first commits any edit still in progress in the pay field.
      masterDataSet.post();

      // Nothing is settled without a located retail circle or with a zero amount. The first post
      // commits the pay field, so the value read here is the clamped one.
      if (masterDataSet.isNull("RCC_ID") || masterDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(BigDecimal.ZERO) == 0) return;

      // These attributes steer what the settlement dialog offers. The dialog receives them exactly
      // as built here.
      HashMap<String, Object> attrs = new HashMap<String, Object>();
      // pointFormula may be null when the shop has no point formula.
      attrs.put("PNT_ENC_FML", pointFormula);
      attrs.put("CUST_CARD_NUM", masterDataSet.getString("CARD_NUM"));
      // Points are accepted only when the shop takes VIPs and the order has a customer that is not
      // the global one.
      attrs.put("PNT_ACPT", vipAcpt && !masterDataSet.isNull("CUST_ID") && masterDataSet.getBigDecimal("CUST_ID").compareTo(Global.GLOBAL_ID) != 0);
      attrs.put("DEP_ACPT", depositAccepted);
      // Electronic gift cards are accepted only for a positive (receiving) amount and only when
      // the shop accepts deposits.
      attrs.put("EGC_ACPT", depositAccepted && masterDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(BigDecimal.ZERO) > 0);
      // The dialog is told whether the desk keypad is active.
      attrs.put("KEYPAD_ENABLED", keypadEnabled);
      // The settlement dialog is told that it is settling a CPO document.
      attrs.put("SL_DOC_TYPE", "CPO");

      // The same amount is passed as the due, payable and default values. A cancelled dialog
      // returns false and leaves the form and detail lines untouched.
      if (!DocPayDialog.settle(
          CustomerPayFrame.this,
          shopId,
          masterDataSet.getBigDecimal("TTL_PAY_VAL"),
          masterDataSet.getBigDecimal("TTL_PAY_VAL"),
          masterDataSet.getBigDecimal("TTL_PAY_VAL"),
          attrs,
          shopPayModeRecords,
          detailDataSet)
        ) return;
      // Key fields are set after settlement so that the saved document carries this shop and the
      // fiscal date chosen at startup.
      masterDataSet.setBigDecimal("UNIT_ID", ownerId);
      // SHOP_ID is set again even though clearForm already set it, because the header may have
      // been reloaded since.
      masterDataSet.setBigDecimal("SHOP_ID", shopId);
      masterDataSet.setDate("FSCL_DATE", new java.sql.Date(docFiscalDate.getTime()));
      masterDataSet.setString("REL_DOC_TYPE", "CUO");
      // REL_DOC_TYPE and REL_DOC_NUM tie the payment to the CUO order, taking the number from the
      // search field as it reads now.
      masterDataSet.setString("REL_DOC_NUM", cuoNumField.getText().trim());
      // This second post commits the stamped fields before the worker turns the sets into deltas.
      masterDataSet.post();

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          CustomerPaymentOrder cpo = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerPaymentOrder.class);
          VariantHolder exceptionHolder = new VariantHolder();
          DeltaRecordSet[] cpoRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};
          // PROGRESS is set to EX and both sets are posted before being turned into deltas, so the
          // saved rows include pending edits.
          masterDataSet.setString("PROGRESS", "EX");
          masterDataSet.post();
          detailDataSet.post();
          // The header becomes delta set 0 and the lines delta set 1, which is the order in which
          // add() receives them and the hook reads the result.
          DataSetHelper.saveToDeltaRecordSet(masterDataSet, cpoRecordSets[0], false, false);
          DataSetHelper.saveToDeltaRecordSet(detailDataSet, cpoRecordSets[1], false, false);

          VariantHolder cpoNumHolder = new VariantHolder();
          VariantHolder resultHolder = new VariantHolder();
          // If the save fails, the exception text comes back in exceptionHolder, and lastCpoNum is
          // not touched.
          if (!cpo.add(null, cpoRecordSets, cpoNumHolder, resultHolder, exceptionHolder)) {
            throw new Exception((String) exceptionHolder.value);
          }
          // Set before the hook runs, so the hook can stamp CPO_NUM and enable Reprint Last.
          lastCpoNum = (String) cpoNumHolder.value;
          return resultHolder.value;
        }
      });
      // This hook stays installed after it runs. Every other job in this class sets its own hook
      // before starting.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The success message is shown before anything is printed, so the operator confirms the
          // save first.
          JOptionPane.showMessageDialog(CustomerPayFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), CustomerPayFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
          // The order number is cleared here, and clearForm clears it again at the end.
          cuoNumField.setText("");
          DeltaRecordSet savedCpoDrs = ((DeltaRecordSet[]) result)[0];
          DeltaRecordSet savedPayDrs = ((DeltaRecordSet[]) result)[1];
          // Server-assigned values are copied back before printing so the printed report shows the
          // saved document. The form is cleared afterwards.
          DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, savedCpoDrs);
          DataSetHelper.backfillFromDeltaRecordSet(detailDataSet, savedPayDrs);
          // The number is stamped into the header as returned by add().
          masterDataSet.setString("CPO_NUM", lastCpoNum);
          masterDataSet.mergeChanges(true);
          // A cash drawer failure only warns. The payment is already saved at this point.
          if (cashDrawer != null && !cashDrawer.open()) JOptionPane.showMessageDialog(CustomerPayFrame.this,
                                                                                      bundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"),
                                                                                      getTitle(), JOptionPane.ERROR_MESSAGE);
          // The print box can be toggled by its hot key, so whether to print is decided only at
          // this point.
          if (printCheckBox.isSelected()) printOrder();
          // The new row has no RCC_ID, so Execute does nothing until the next successful search.
          clearForm();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Help is ignored while any worker job is running.
   */
  private class HelpAction extends AbstractAction {
    HelpAction() {
      super(DataModel.getDefault().getCaption("HELP"), null);
      putValue(SMALL_ICON, new ImageIcon(CustomerPayFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/help.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HELP"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;
      // The help topic is keyed by this frame's class name.
      HelpManager.getDefault().showTopic(CustomerPayFrame.this.getClass().getName());
    }
  }

  /**
   * Reset clears the header, the lines and the order number without checking the worker. The
   * totals and the cap keep their values, but Execute still needs a new search.
   */
  private class ResetAction extends AbstractAction {
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET"));
    }

    public void actionPerformed(ActionEvent e) {
      clearForm();
    }
  }

  /**
   * Offers this shop's effective CPO documents dated today and reprints the one chosen through
   * loadOrder.
   */
  private class ReprintAction extends AbstractAction {
    ReprintAction() {
      super(DataModel.getDefault().getCaption("REPRINT"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reprint.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REPRINT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;

      ConditionTree ct = new ConditionTree();
      // An AND root, so all three leaves (shop, date and effective) must match.
      ct.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode shopIdNode = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");
      shopIdNode.setNumber(shopId);
      ct.addChildLast(ct.getRoot(), shopIdNode);
      SysInformation s = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class);
      // Only payment orders dated today by server time, for this shop and effective, are offered
      // for reprint.
      ConditionLeafNode cpoDocDateNode = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, "=");
      try {
        // This remote call runs on the UI thread. A RemoteException turns into a RuntimeException,
        // and no dialog opens.
        cpoDocDateNode.setDate(s.now());
      } catch (RemoteException ex) {
        throw new RuntimeException(ex.getMessage());
      }
      ct.addChildLast(ct.getRoot(), cpoDocDateNode);
      ConditionLeafNode effectiveNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
      effectiveNode.setString("T");
      ct.addChildLast(ct.getRoot(), effectiveNode);
      // The number input dialog searches the CPO_NUM field of CPO documents under these
      // conditions.
      String cpoNum = DocNumberInputDialog.input(CustomerPayFrame.this, "CPO", "CPO_NUM", ct);
      // An empty number means the dialog was cancelled.
      if (cpoNum.length() > 0) loadOrder(cpoNum);
    }
  }

  /**
   * Checks the customer as a VIP and marks the header's CUST_VALD when the VIP is the order's own
   * customer.
   */
  private class ReadCustomerAction extends AbstractAction {
    ReadCustomerAction() {
      super(bundle.getString("ACT_READ_CUSTOMER"), null);
      putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/readCustomer.png")));
      putValue(SHORT_DESCRIPTION, bundle.getString("ACT_B_READ_CUSTOMER"));
    }

    public void actionPerformed(ActionEvent e) {
      // Nothing happens while a job runs or when there is no header row.
      if (!wireWorker.isIdle() || masterDataSet.isEmpty()) return;
      // A shop that does not accept VIPs ignores this action, including its hot key.
      if (!vipAcpt) return;

      boolean needPswd = false;
      // The password requirement follows the VIP_PASSWORD_VALIDATION parameter read at startup.
      if (vipPasswordValidation) needPswd = true;
      HashMap<String, Object> attrs = new HashMap<String, Object>();
      attrs.put("KEYPAD_ENABLED", keypadEnabled);
      // A null record leaves CUST_VALD as it was.
      Record vipRecord = CustomerValidateDialog.validate(CustomerPayFrame.this, shopId, vipNonCardValidation, needPswd, vipOnlineValidation, attrs);
      if (vipRecord != null) {
        // The validated VIP must be the order's own customer. A different one is rejected without
        // setting CUST_VALD.
        if (vipRecord.getField("CUST_ID").getNumber().compareTo(masterDataSet.getBigDecimal("CUST_ID")) != 0) {
          JOptionPane.showMessageDialog(CustomerPayFrame.this, "MSG_CUST_VALIDATE_NOT_PASSED", getTitle(), JOptionPane.ERROR_MESSAGE);
          return;
        }
        // "T" is resolved through the BOOLEAN code list for display in the validation field.
        masterDataSet.setString("CUST_VALD", "T");
        updateReprintLastState();
      }
    }
  }

  /**
   * Reloads and prints the last CPO number saved in this session through loadOrder.
   */
  private class ReprintLastAction extends AbstractAction {
    ReprintLastAction() {
      super(DataModel.getDefault().getCaption("REPRINT_LAST"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reprintLast.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REPRINT_LAST"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;
      // The action is enabled only while lastCpoNum is non-null.
      loadOrder(lastCpoNum);
    }
  }

  /**
   * Toggles whether Execute prints. It is reached from the check box and from its hot key.
   */
  private class PrintSwitchAction extends AbstractAction {
    PrintSwitchAction() {
      super(DataModel.getDefault().getCaption("PRINT"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PRINT"));
    }
    public void actionPerformed(ActionEvent e){
      // When clicked directly, the box has already toggled itself. A hot key instead flips it
      // here.
      if (e.getSource() == printCheckBox) printCheckBox.setSelected(printCheckBox.isSelected());
      else printCheckBox.setSelected(!printCheckBox.isSelected());
    }
  }

  /**
   * Toggles the hint panel. When the keypad is enabled, the constructor disables this action, so
   * its hot key does nothing.
   */
  private class HintSwitchAction extends AbstractAction {
    HintSwitchAction() {
      super(DataModel.getDefault().getCaption("PROMPT"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));
    }
    public void actionPerformed(ActionEvent e){
      if (e.getSource() == hintCheckBox) hintCheckBox.setSelected(hintCheckBox.isSelected());
      else hintCheckBox.setSelected(!hintCheckBox.isSelected());
      // The panel's visibility always follows the box, whichever way the toggle arrived.
      hintPanel.setVisible(hintCheckBox.isSelected());
    }
  }

  /**
   * Opens the configured cash drawer on demand. Without a configured drawer the action does
   * nothing and shows no message.
   */
  private class OpenCashDrawerAction extends AbstractAction {
    OpenCashDrawerAction() {
      super(bundle.getString("ACT_OPEN_CASH_DRAWER"), null);
      putValue(SHORT_DESCRIPTION, bundle.getString("ACT_B_OPEN_CASH_DRAWER"));
    }
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;
      // Only a failed open is reported. A missing drawer is skipped silently.
      if (cashDrawer != null && !cashDrawer.open()) {
        JOptionPane.showMessageDialog(CustomerPayFrame.this,
            bundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"), getTitle(),
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Enter in the pay field runs Execute through the toolbar button. KeyEvent.VK_ENTER equals the
   * '\n' character delivered by keyTyped.
   */
  private class PayValFieldKeyListener extends KeyAdapter {
    @Override
    public void keyTyped(java.awt.event.KeyEvent e) {
      // doClick goes through the button, so it has no effect while the Execute action is disabled.
      if (e.getKeyChar() == KeyEvent.VK_ENTER) executeButton.doClick();
    }
  }

  /**
   * Enter in an empty order-number field does nothing, so the empty-number branch of SearchAction
   * is reached only through the search button.
   */
  private class CuoNumSearchFieldKeyAdapter extends KeyAdapter {
    @Override
    public void keyTyped(java.awt.event.KeyEvent e) {
      // searchAction is invoked directly because the idle check is skipped on this path.
      if (e.getKeyChar() == KeyEvent.VK_ENTER && cuoNumField.getText().length() > 0) searchAction.actionPerformed(null);
    }
  }

  /**
   * Opens an order picker limited to effective, unsuspended orders and feeds the chosen number
   * into the normal search.
   */
  private class CuoNumButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ConditionTree ct = new ConditionTree();
      ct.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode effectiveNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
      effectiveNode.setString("T");
      ct.addChildLast(ct.getRoot(), effectiveNode);
      ConditionLeafNode suspendedNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      suspendedNode.setString("F");
      ct.addChildLast(ct.getRoot(), suspendedNode);

      // A new picker frame is created for each click. A null result means nothing was chosen, and
      // the field is left alone.
      RecordSet rs = new CustomerOrderFrame().select(CustomerPayFrame.this, ct, false);
      if (rs != null) {
        // Only the first selected order is used, and the search runs through the button so the
        // same path applies.
        cuoNumField.setText(rs.getRecord(0).getField("CUO_NUM").getString());
        searchButton.doClick();
      }
    }
  }

  /**
   * Ties the frame's life cycle to the worker and the key bindings: startup load on the first
   * opening, key bindings on activation, cleanup on closing.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Startup data is loaded only on the first opening.
      if (!firstOpen) return;

      // The worker reports progress in statusPanel and is given the toolbar and main panel as the
      // components of this frame.
      wireWorker.attachDesktop(CustomerPayFrame.this.getTitle(), 3, statusPanel, new Component[]{toolBar, mainPanel});
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The startup calls run off the UI thread. Their result reaches the hook below.
          return loadStartupData();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The one-shot handlers are removed so that later jobs on this worker do not close the
          // frame or reload startup data.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          firstOpen = false;
          // applyStartupData may dispose the frame, and updateReprintLastState still runs
          // afterwards.
          applyStartupData(result);
          updateReprintLastState();
        }
      });
      // A failed startup job and a cancelled one both end in the same internal frame event.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable exception) {
          // 出错
          fireInternalFrameEvent(25550);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          // 撤销
          fireInternalFrameEvent(25550);
        }
      });
      wireWorker.start();
    }

    /**
     * The worker is interrupted before dispose, so a running job does not outlive the frame.
     */
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      wireWorker.interrupt();
      dispose();
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e){
      // The floating keypad is suppressed while the built-in keypad is shown, and its earlier
      // state is restored on deactivation.
      floatingKeypadWasEnabled = FloatingKeypad.isEnabled();
      FloatingKeypad.setEnabled(floatingKeypadWasEnabled && !keypadPanel.isVisible());
      // Key bindings are installed again on each activation, after deactivation cleared them.
      installKeyBindings();
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e){
      // The floating keypad goes back to the state it had before this frame was activated.
      FloatingKeypad.setEnabled(floatingKeypadWasEnabled);
      clearKeyBindings();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      java.awt.Container c = toolBar.getTopLevelAncestor();
      if (c instanceof java.awt.Window) ((java.awt.Window) c).dispose();
      // The key bindings are cleared again on close, as on deactivation.
      clearKeyBindings();
    }

  }

}
