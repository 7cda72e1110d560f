/*
 * Provides a modal dialog for repricing one sale line: it edits unit price, discount rate, final
 * price, value, discount value and a manual pricing reason, and shows quantity read-only. The
 * static price method places the dialog under the nearest Dialog or Frame, copies the starting
 * values from the caller's map and blocks until the dialog closes; on confirmation ConfirmAction
 * writes the chosen values back into that same map. When the window opens, a worker loads the
 * reason codes and two system parameters, then applyReferenceData fills the reason list and clicks
 * Reset to load the starting values into the StorageDataSet behind the fields. Each edit to a
 * priced column reaches recalculate through a column change listener, which derives the other
 * columns, unless the All check box is on, in which case only the edited value is kept. Hot keys
 * come from a system parameter and are bound to the content pane while the window is active.
 */
package com.jalratro.crosslink.retail.assistant.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * price sets the starting values and clears ignoreChanges before showing the dialog; a dialog made
 * by a constructor alone keeps ignoreChanges true, so recalculate never runs in it.
 */
public class CounterPriceDialog
  extends JDialog
{
  /**
   * The action objects are built as fields so the same instance serves both a button or check box
   * and its hot key; their names and short descriptions are read from DataModel captions when the
   * dialog is constructed.
   */
  private HomeAction homeAction = new HomeAction();
  private ResetAction resetAction = new ResetAction();
  private HintSwitchAction hintSwitchAction = new HintSwitchAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();
  private AllOfSwitchAction allOfSwitchAction = new AllOfSwitchAction();
  private JdbTextField valField;
  private JLabel valLabel;
  private JdbTextField qtyField;
  private JLabel qtyLabel;
  private JLabel unitPriceLabel;
  private JdbTextField unitPriceField;
  private JButton cancelButton;
  private JButton confirmButton;
  private JCheckBox allOfCheckBox;
  private JPanel inputPanel;
  private JdbTextField discRateField;
  private JLabel fnlPriceLabel;
  private JdbTextField fnlPriceField;
  /**
   * Holds the row being edited; every text field and the reason combo are bound to its columns,
   * and the column listeners added in buildLayout react to its changes.
   */
  private StorageDataSet dataSet;
  /**
   * Reason codes loaded from MPR_RSN system codes; it is the pick list source for the reason
   * description column.
   */
  private StorageDataSet reasonDataSet;
  private JPanel buttonPanel;
  private JPanel spacerPanel;
  private JLabel discRateLabel;
  private JPanel buttonFillerPanel;
  private JButton resetButton;
  private JLabel mprReasonLabel;
  private JPanel promptPanel;
  private JPanel promptFillerPanel;
  private JLabel hintDescLabel;
  private JLabel hintKeysLabel;
  private JdbComboBox mprReasonCombo;
  private JCheckBox hintCheckBox;
  private JPanel keypadHolderPanel;
  private KeypadPanel keypadPanel;
  private JLabel discValLabel;
  private JdbTextField discValField;
  /**
   * Set to true only by ConfirmAction once values are written to resultMap; price returns it after
   * the modal dialog closes.
   */
  private boolean confirmed = false;
  /**
   * Starts true so that change events fired while the data set is built are ignored; price clears
   * it, and recalculate sets it again while it runs so that its own writes do not recurse.
   */
  private boolean ignoreChanges = true;
  /**
   * Read from RETAIL_FIXED_UNIT_PRICE; when true the unit price field is read-only and a final
   * price typed against a zero unit price is forced back to zero.
   */
  private boolean fixedUnitPrice;
  /**
   * Starting values copied from the caller's map by price; ResetAction writes them back into the
   * data set and ConfirmAction compares against the price, rate and reason ones to decide whether
   * anything changed.
   */
  private BigDecimal originalUnitPrice = null;
  private BigDecimal originalDiscRate = null;
  private BigDecimal originalFnlPrice = null;
  private BigDecimal originalQty = null;
  private BigDecimal originalVal = null;
  private BigDecimal originalDiscVal = null;
  /**
   * Optional upper bound for VAL from the MAX_VAL entry; it is checked only when the All check box
   * is on.
   */
  private BigDecimal maxVal = null;
  private String originalMprReason = null;
  /**
   * Name of the column whose change started the current recalculation; while it is non-null,
   * nested calls from the same run return at once.
   */
  private String changedColumnName = null;
  /**
   * The caller's own map, not a copy, so clearing and refilling it on confirm is how results reach
   * the caller.
   */
  private HashMap<String, Object> resultMap = null;
  /**
   * Lowest discount rate ConfirmAction accepts; null means no lower limit.
   */
  private BigDecimal authorizedRate = null;
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Read from RLB_MANDATORY_MANUAL_PRICING_REASON; when true, confirm requires a reason and the
   * blank reason row is not added.
   */
  private boolean mandatoryReason = false;
  /**
   * recalculate clears this at the start of every run and sets it only in the VAL branch, so it
   * stays true only if the last recalculation was driven by VAL, directly or through DISC_VAL;
   * only then does confirm return VAL.
   */
  private boolean valChanged = false;
  /**
   * Raw setting of the form ID=KEY pairs separated by semicolons, parsed by setupHotKeys.
   */
  private String hotKeys;
  /**
   * Both maps are keyed by the same action id, which bindHotKeys uses to link a key stroke in the
   * input map to its action in the action map.
   */
  private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap();
  private HashMap<String, Action> keyActions = new HashMap();
  private boolean keypadEnabled = false;
  private String keypadFormula;
  /**
   * Floating keypad state seen when the window was last activated, restored when it is
   * deactivated.
   */
  private boolean floatingKeypadWasEnabled = false;
  /**
   * Names of fields to hide, applied in applyReferenceData; the recognised names are UNIT_PRICE,
   * DISC_RATE, FNL_PRICE, QTY, VAL and MPR_RSN, and other names have no effect.
   */
  private String[] visibleFields;
  /**
   * Bundle named Res in this package; it supplies the message shown when the rate is below the
   * authorized rate.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(CounterPriceDialog.class
    .getPackage().getName() + ".Res");
  
  /**
   * Shared by all constructors; the order matters because setupHotKeys writes into hint labels and
   * the keypad is built into a panel that buildLayout creates.
   */
  private void initialize()
  {
    try
    {
      buildLayout();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // Hot keys are parsed first into the two maps, then bound to the content pane; bindHotKeys
    // runs again on each activation.
    hotKeys = SysParameterHelper.getValue("COUNTER_PRICE_HOT_KEYS");
    setupHotKeys();
    bindHotKeys();
    
    keypadFormula = SysParameterHelper.getValue("COUNTER_PRICE_KEYPAD_FORMULA");
    // The keypad is built from its formula here but stays hidden until price decides to use keypad
    // mode.
    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);
    
    pack();
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    
    // Reference data loading starts from windowOpened and hot key binding follows window
    // activation, so both depend on this listener.
    addWindowListener(new WindowListener());
    
    // Key code 10 is Enter and condition 0 is WHEN_FOCUSED, so pressing Enter on a focused button
    // runs that button's action just as a click would.
    confirmButton.registerKeyboardAction(confirmAction, 
      KeyStroke.getKeyStroke(10, 0), 0);
    resetButton.registerKeyboardAction(resetAction, 
      KeyStroke.getKeyStroke(10, 0), 0);
    cancelButton.registerKeyboardAction(cancelAction, 
      KeyStroke.getKeyStroke(10, 0), 0);
  }
  
  /**
   * Creates an ownerless dialog.
   */
  public CounterPriceDialog()
  {
    initialize();
  }
  
  public CounterPriceDialog(Dialog owner)
  {
    super(owner);
    initialize();
  }
  
  public CounterPriceDialog(Frame owner)
  {
    super(owner);
    initialize();
  }
  
  /**
   * Builds the data set first, because every field binds to its columns, then the input panel in
   * the centre, the buttons in the south and the prompt and keypad panels in the east.
   */
  private void buildLayout()
    throws Exception
  {
    reasonDataSet = new StorageDataSet();
    dataSet = new StorageDataSet();
    
    // Each column takes its type and scale from the named RLB_DTL model; UNIT_PRICE, DISC_RATE,
    // FNL_PRICE, VAL and DISC_VAL get listeners that round new values and call recalculate.
    Column column = new Column();
    column.setModel("RLB_DTL.UNIT_PRICE");
    column.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());
    Column column1 = new Column();
    column1.setModel("RLB_DTL.DISC_RATE");
    column1.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
    Column column2 = new Column();
    column2.setModel("RLB_DTL.FNL_PRICE");
    column2
      .addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());
    Column column3 = new Column();
    column3.setModel("RLB_DTL.QTY");
    Column column4 = new Column();
    column4.addColumnChangeListener(new DataSetValColumnChangeListener());
    column4.setModel("RLB_DTL.VAL");
    Column column6 = new Column();
    column6.addColumnChangeListener(new DataSetDiscValColumnChangeListener());
    column6.setModel("RLB_DTL.DISC_VAL");
    Column column5 = new Column();
    column5.setModel("RLB_DTL.MPR_RSN");
    Column column7 = new Column();
    column7.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
    // The description column is a pick list over reasonDataSet: the combo shows DESCRIPTION, and
    // choosing an entry copies its CODE into the MPR_RSN column, which is the value confirm reads.
    column7.setPickList(new PickListDescriptor(reasonDataSet, 
      new String[] { "CODE" }, new String[] { 
      "DESCRIPTION" }, new String[] { "MPR_RSN" }, 
      "DESCRIPTION", true));
    // QTY and MPR_RSN have no listeners, so writing them never triggers a recalculation.
    dataSet.setColumns(new Column[] { column, column1, column2, column3, 
      column4, column6, column5, column7 });
    dataSet.open();
    
    setTitle(DataModel.getDefault().getCaption("PRICING"));
    // Because the dialog is modal, setVisible(true) in price does not return until the dialog is
    // disposed.
    setModal(true);
    
    inputPanel = new JPanel();
    GridBagLayout g1 = new GridBagLayout();
    // Columns 0 and 3 are 5 pixel margins, column 1 holds labels and column 2 the fields, which
    // take all extra width; fields sit on even rows 0 to 14, and row 15 holds a spacer that
    // absorbs extra height.
    g1.columnWidths = new int[] { 5, 0, 0, 5 };
    g1.rowHeights = new int[16];
    g1.rowHeights[11] = 5;
    g1.columnWeights = new double[] { 0.0D, 0.0D, 1.0D, 0.0D };
    inputPanel.setLayout(g1);
    getContentPane().add(inputPanel, "Center");
    inputPanel.setBorder(new TitledBorder(null, DataModel
      .getDefault().getCaption("INPUT"), 0, 0, null, null));
    
    unitPriceLabel = new JLabel();
    unitPriceLabel.setText(DataModel.getDefault().getLabel(
      "RLB_DTL.UNIT_PRICE"));
    // Labels use anchor 17 (WEST) and no fill, while fields use anchor 10 (CENTER) and fill 2
    // (HORIZONTAL) so they stretch with the dialog.
    inputPanel.add(unitPriceLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 
      0.0D, 17, 0, new Insets(0, 0, 5, 0), 0, 0));
    
    unitPriceField = new JdbTextField();
    unitPriceField.addFocusListener(new UnitPriceFieldFocusListener());
    unitPriceField.setColumns(30);
    unitPriceField.setDataSet(dataSet);
    unitPriceField.setColumnName("UNIT_PRICE");
    inputPanel.add(unitPriceField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 
      0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    discRateLabel = new JLabel();
    discRateLabel.setText(DataModel.getDefault().getLabel(
      "RLB_DTL.DISC_RATE"));
    inputPanel.add(discRateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 
      0.0D, 17, 0, new Insets(0, 0, 5, 0), 0, 0));
    
    discRateField = new JdbTextField();
    discRateField.addFocusListener(new DiscRateFieldFocusListener());
    discRateField.setDataSet(dataSet);
    discRateField.setColumnName("DISC_RATE");
    inputPanel.add(discRateField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 
      0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    fnlPriceLabel = new JLabel();
    fnlPriceLabel.setText(DataModel.getDefault().getLabel(
      "RLB_DTL.FNL_PRICE"));
    inputPanel.add(fnlPriceLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 
      0.0D, 17, 0, new Insets(0, 0, 5, 0), 0, 0));
    
    fnlPriceField = new JdbTextField();
    fnlPriceField.addFocusListener(new FnlPriceFieldFocusListener());
    fnlPriceField.setDataSet(dataSet);
    fnlPriceField.setColumnName("FNL_PRICE");
    inputPanel.add(fnlPriceField, new GridBagConstraints(2, 4, 1, 1, 1.0D, 
      0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    qtyLabel = new JLabel();
    qtyLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.QTY"));
    inputPanel.add(qtyLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, 
      17, 0, new Insets(0, 0, 5, 0), 0, 0));
    
    qtyField = new JdbTextField();
    qtyField.setDataSet(dataSet);
    // Quantity is display only; it feeds the value calculations but cannot be typed into.
    qtyField.setEditable(false);
    qtyField.setColumnName("QTY");
    inputPanel.add(qtyField, new GridBagConstraints(2, 6, 1, 1, 1.0D, 0.0D, 
      10, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    valLabel = new JLabel();
    valLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.VAL"));
    inputPanel.add(valLabel, new GridBagConstraints(1, 8, 1, 1, 0.0D, 0.0D, 
      17, 0, new Insets(0, 0, 5, 0), 0, 0));
    
    valField = new JdbTextField();
    valField.addFocusListener(new ValFieldFocusListener());
    valField.setDataSet(dataSet);
    valField.setColumnName("VAL");
    inputPanel.add(valField, new GridBagConstraints(2, 8, 1, 1, 1.0D, 0.0D, 
      10, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    discValLabel = new JLabel();
    discValLabel.setText(DataModel.getDefault()
      .getLabel("RLB_DTL.DISC_VAL"));
    inputPanel.add(discValLabel, new GridBagConstraints(1, 10, 1, 1, 0.0D, 
      0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    
    discValField = new JdbTextField();
    discValField.addFocusListener(new DiscValFieldFocusListener());
    discValField.setDataSet(dataSet);
    discValField.setColumnName("DISC_VAL");
    inputPanel.add(discValField, new GridBagConstraints(2, 10, 1, 1, 0.0D, 
      0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    
    mprReasonLabel = new JLabel();
    mprReasonLabel.setText(DataModel.getDefault().getLabel(
      "RLB_DTL.MPR_RSN"));
    inputPanel.add(mprReasonLabel, new GridBagConstraints(1, 12, 1, 1, 0.0D, 
      0.0D, 17, 0, new Insets(0, 0, 5, 0), 0, 0));
    
    mprReasonCombo = new JdbComboBox();
    mprReasonCombo.setDataSet(dataSet);
    mprReasonCombo.setColumnName("MPR_RSN_DESC");
    inputPanel.add(mprReasonCombo, new GridBagConstraints(2, 12, 1, 1, 1.0D, 
      0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    allOfCheckBox = new JCheckBox();
    // Enter on the All check box moves focus to Confirm instead of toggling it.
    allOfCheckBox.addKeyListener(new AllOfCheckKeyListener());
    allOfCheckBox.setSelected(false);
    // setAction gives the check box the action's caption, and a click toggles the box and then
    // runs the action.
    allOfCheckBox.setAction(allOfSwitchAction);
    inputPanel.add(allOfCheckBox, new GridBagConstraints(2, 14, 1, 1, 0.0D, 
      0.0D, 17, 2, new Insets(0, 0, 5, 0), 0, 0));
    
    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    inputPanel.add(spacerPanel, new GridBagConstraints(1, 15, 1, 1, 0.0D, 
      1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    
    buttonPanel = new JPanel();
    GridBagLayout g2 = new GridBagLayout();
    // Buttons sit in the odd columns with 5 pixel gaps; the filler in column 2 takes the spare
    // width, so Reset stays at the left and the hint box, Confirm and Cancel at the right.
    g2.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    g2.rowHeights = new int[] { 5, 0, 5 };
    buttonPanel.setLayout(g2);
    getContentPane().add(buttonPanel, "South");
    
    buttonFillerPanel = new JPanel();
    buttonPanel.add(buttonFillerPanel, new GridBagConstraints(2, 1, 1, 1, 
      1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    
    hintCheckBox = new JCheckBox();
    // Starts selected, so the hint panel is shown by default when keypad mode is off.
    hintCheckBox.setSelected(true);
    hintCheckBox.setAction(hintSwitchAction);
    buttonPanel.add(hintCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0D, 
      0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    
    confirmButton = new JButton();
    buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0D, 
      0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    confirmButton.setAction(confirmAction);
    
    cancelButton = new JButton();
    buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0D, 
      0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    cancelButton.setAction(cancelAction);
    
    resetButton = new JButton();
    buttonPanel.add(resetButton, new GridBagConstraints(1, 1, 1, 1, 0.0D, 
      0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    resetButton.setAction(resetAction);
    
    // Holds the hint panel on its west side and the keypad in its centre; price shows either the
    // hints or the keypad.
    keypadHolderPanel = new JPanel();
    getContentPane().add(keypadHolderPanel, "East");
    keypadHolderPanel.setLayout(new BorderLayout(0, 0));
    
    promptPanel = new JPanel();
    keypadHolderPanel.add(promptPanel, "West");
    GridBagLayout g3 = new GridBagLayout();
    g3.columnWidths = new int[] { 5, 5, 5, 5 };
    promptPanel.setLayout(g3);
    
    promptPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
      .getCaption("PROMPT"), 0, 0, null, null));
    
    // The keys label and the description label sit side by side, and setupHotKeys writes one line
    // per bound action into each, so line n of both refers to the same action.
    hintKeysLabel = new JLabel();
    promptPanel.add(hintKeysLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 
      0.0D, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
    
    hintDescLabel = new JLabel();
    promptPanel.add(hintDescLabel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 
      0.0D, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
    
    promptFillerPanel = new JPanel();
    promptPanel.add(promptFillerPanel, new GridBagConstraints(1, 1, 2, 1, 
      0.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    
    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
      .getCaption("KEYPAD"), 0, 0, null, null));
    keypadHolderPanel.add(keypadPanel, "Center");
  }
  
  /**
   * Parses the hot key setting into a map, resolves each of the fixed action ids to a key stroke,
   * records the stroke and action for binding, and writes the matching hint lines.
   */
  private void setupHotKeys()
  {
    HashMap<String, String> hotKeyMap = new HashMap();
    if (hotKeys != null)
    {
      String[] pairs = hotKeys.split(";");
      for (String pair : pairs) {
        // A pair is kept only if it contains '=' and has text after it; for example "CF=F10;HM="
        // keeps CF mapped to F10 and drops HM, which then falls back to its default F7.
        if ((pair.length() != 0) && (pair.indexOf('=') >= 0) && 
          (pair.indexOf('=') != pair.length() - 1))
        {
          // Only the first '=' splits the pair, so anything after it, including another '=',
          // becomes the key text.
          int i = pair.indexOf('=');
          String id = pair.substring(0, i);
          String hotKey = pair.substring(i + 1);
          
          hotKeyMap.put(id, hotKey);
        }
      }
    }
    // The three arrays are parallel: index i links an id, its default key and its action; ^T has
    // no default, so it gets a hot key only when configured.
    String[] ids = { "HM", "CF", "ES", "CL", "^T", "AL" };
    String[] defHotKeys = { "F7", "F9", "ESC", "F11", null, "F12" };
    
    Action[] actions = { homeAction, confirmAction, cancelAction, 
      resetAction, hintSwitchAction, allOfSwitchAction };
    
    StringBuffer hintKeysText = new StringBuffer();
    StringBuffer hintDescText = new StringBuffer();
    hintKeysText.append("<HTML>");
    hintDescText.append("<HTML>");
    for (int i = 0; i < ids.length; i++)
    {
      String id = ids[i];
      
      String hotKey = hotKeyMap.get(id);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(hotKey);
      if (ks == null)
      {
        // A configured but unparsable key disables the action's hot key
        if (hotKey != null) {
          continue;
        }
        // No key was configured for this id, so the default is used; actions with neither get no
        // hot key and no hint line.
        hotKey = defHotKeys[i];
        if (hotKey == null) {
          continue;
        }
        ks = KeyStrokeHelper.buildKeyStroke(hotKey);
      }
      // The hint line is the key text followed by the prompt symbol, and the matching description
      // is the action's short description.
      hintKeysText.append(hotKey + 
        DataModel.getDefault().promptSymbol + "<BR>");
      hintDescText.append(actions[i].getValue("ShortDescription") + 
        "<BR>");
      
      hotKeyStrokes.put(id, ks);
      keyActions.put(id, actions[i]);
    }
    hintKeysText.append("</HTML>");
    hintDescText.append("</HTML>");
    hintDescLabel.setText(hintDescText.toString());
    hintKeysLabel.setText(hintKeysText.toString());
  }
  
  /**
   * Condition 2 is WHEN_IN_FOCUSED_WINDOW, so the keys work whichever component inside the dialog
   * has focus; the input map maps a key stroke to an id and the action map maps that id to the
   * action.
   */
  private void bindHotKeys()
  {
    InputMap im = 
      ((JComponent)getContentPane())
      .getInputMap(2);
    for (String actionId : hotKeyStrokes.keySet()) {
      im.put(hotKeyStrokes.get(actionId), actionId);
    }
    ActionMap am = ((JComponent)getContentPane()).getActionMap();
    for (String actionId : keyActions.keySet()) {
      am.put(actionId, keyActions.get(actionId));
    }
  }
  
  /**
   * Called when the window is deactivated or closed.
   */
  private void unbindHotKeys()
  {
    InputMap im = ((JComponent)getContentPane()).getInputMap();
    im.clear();
  }
  
  /**
   * Runs as the worker's task; besides returning the reason code records, it sets mandatoryReason
   * and fixedUnitPrice, which applyReferenceData reads afterwards.
   */
  private Object loadReferenceData()
    throws Exception
  {
    mandatoryReason = BoolStr.getBoolean(SysParameterHelper.getValue(
      "RLB_MANDATORY_MANUAL_PRICING_REASON"));
    
    RecordSet[] result = new RecordSet[1];
    
    result[0] = SysCodeHelper.getRecordSet("MPR_RSN");
    
    fixedUnitPrice = 
      BoolStr.getBoolean(SysParameterHelper.
      getValue("RETAIL_FIXED_UNIT_PRICE").trim());
    
    return result;
  }
  
  /**
   * Runs as the worker's hook with the array returned by loadReferenceData; it fills the reason
   * list, applies the two flags and hidden fields, then triggers Reset.
   */
  private void applyReferenceData(Object result)
  {
    RecordSet mprRsn = ((RecordSet[])result)
      [0];
    DataSetHelper.loadFromRecordSet(reasonDataSet, mprRsn);
    // When a reason is optional, a row with a null CODE is added so the operator can choose no
    // reason.
    if (!mandatoryReason)
    {
      reasonDataSet.insertRow(true);
      reasonDataSet.setAssignedNull("CODE");
      reasonDataSet.post();
    }
    unitPriceField.setEditable(!fixedUnitPrice);
    // Each listed field name hides its label and input
    if (visibleFields != null) {
      for (int i = 0; i < visibleFields.length; i++) {
        if (visibleFields[i].equals("UNIT_PRICE"))
        {
          unitPriceLabel.setVisible(false);
          unitPriceField.setVisible(false);
        }
        else if (visibleFields[i].equals("DISC_RATE"))
        {
          discRateLabel.setVisible(false);
          discRateField.setVisible(false);
        }
        else if (visibleFields[i].equals("FNL_PRICE"))
        {
          fnlPriceLabel.setVisible(false);
          fnlPriceField.setVisible(false);
        }
        else if (visibleFields[i].equals("QTY"))
        {
          qtyLabel.setVisible(false);
          qtyField.setVisible(false);
        }
        else if (visibleFields[i].equals("VAL"))
        {
          valLabel.setVisible(false);
          valField.setVisible(false);
        }
        else if (visibleFields[i].equals("MPR_RSN"))
        {
          mprReasonLabel.setVisible(false);
          mprReasonCombo.setVisible(false);
        }
      }
    }
    // Reset is deferred to a later event so the starting values are loaded and focus is placed
    // after this hook returns.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        resetButton.doClick();
      }
    });
  }
  
  /**
   * Called from the column listeners after a value in column has changed; it keeps the priced
   * columns consistent with each other, using the relations FNL_PRICE = UNIT_PRICE × DISC_RATE and
   * VAL = FNL_PRICE × QTY.
   */
  private void recalculate(Column column)
  {
    // Ignore changes made while a recalculation is already running
    if ((ignoreChanges) || (changedColumnName != null)) {
      return;
    }
    changedColumnName = column.getColumnName();
    ignoreChanges = true;
    try
    {
      valChanged = false;
      DataSet ds = column.getDataSet();
      if (changedColumnName.equals("UNIT_PRICE"))
      {
        // In All mode the operator gives a single figure, so entering one clears the other priced
        // columns; the change events those writes fire stop at the guard above.
        if (allOfCheckBox.isSelected())
        {
          if (!ds.isNull("UNIT_PRICE"))
          {
            ds.setAssignedNull("DISC_RATE");
            ds.setAssignedNull("FNL_PRICE");
            ds.setAssignedNull("VAL");
          }
          // A negative unit price is raised to zero; a null one is left as it is.
          if ((!ds.isNull("UNIT_PRICE")) && (
            ds.getBigDecimal("UNIT_PRICE")
            .compareTo(BigDecimal.ZERO) < 0)) {
            ds.setBigDecimal("UNIT_PRICE", 
              BigDecimal.ZERO);
          }
        }
        else
        {
          // A null or negative unit price becomes zero; for example unit 10.00, rate 0.90 and
          // quantity 3 give a final price of 9.00 (at scale 2, after rounding in validate) and a
          // value of 27.00.
          if ((ds.isNull("UNIT_PRICE")) || 
            (ds.getBigDecimal("UNIT_PRICE")
            .compareTo(BigDecimal.ZERO) < 0)) {
            ds.setBigDecimal("UNIT_PRICE", 
              BigDecimal.ZERO);
          }
          ds.setBigDecimal("FNL_PRICE", ds.getBigDecimal(
            "UNIT_PRICE").
            multiply(ds.getBigDecimal("DISC_RATE")));
          ds.setBigDecimal("VAL", ds
            .getBigDecimal("FNL_PRICE").multiply(
            ds.getBigDecimal("QTY")));
        }
      }
      else if (changedColumnName.equals("DISC_RATE"))
      {
        if (allOfCheckBox.isSelected())
        {
          if (!ds.isNull("DISC_RATE"))
          {
            ds.setAssignedNull("UNIT_PRICE");
            ds.setAssignedNull("FNL_PRICE");
            ds.setAssignedNull("VAL");
          }
          // A rate outside 0 to 1 becomes 1, meaning no discount; a null rate is left null.
          if ((!ds.isNull("DISC_RATE")) && (
            (ds.getBigDecimal("DISC_RATE")
            .compareTo(BigDecimal.ZERO) < 0) || 
            (ds.getBigDecimal("DISC_RATE")
            .compareTo(BigDecimal.ONE) > 0))) {
            ds.setBigDecimal("DISC_RATE", 
              BigDecimal.ONE);
          }
        }
        else
        {
          // A null or out-of-range rate becomes 1, then the final price and value are derived from
          // it as in the unit price branch.
          if ((ds.isNull("DISC_RATE")) || 
            (ds.getBigDecimal("DISC_RATE")
            .compareTo(BigDecimal.ZERO) < 0) || 
            (ds.getBigDecimal("DISC_RATE")
            .compareTo(BigDecimal.ONE) > 0)) {
            ds.setBigDecimal("DISC_RATE", 
              BigDecimal.ONE);
          }
          ds.setBigDecimal("FNL_PRICE", ds.getBigDecimal(
            "UNIT_PRICE").
            multiply(ds.getBigDecimal("DISC_RATE")));
          
          ds.setBigDecimal("VAL", ds
            .getBigDecimal("FNL_PRICE").multiply(
            ds.getBigDecimal("QTY")));
        }
      }
      else if (changedColumnName.equals("FNL_PRICE"))
      {
        if (allOfCheckBox.isSelected())
        {
          if (!ds.isNull("FNL_PRICE"))
          {
            ds.setAssignedNull("UNIT_PRICE");
            ds.setAssignedNull("DISC_RATE");
            ds.setAssignedNull("VAL");
          }
          if ((!ds.isNull("FNL_PRICE")) && (
            ds.getBigDecimal("FNL_PRICE")
            .compareTo(BigDecimal.ZERO) < 0)) {
            ds.setBigDecimal("FNL_PRICE", 
              BigDecimal.ZERO);
          }
        }
        else
        {
          // The final price is clamped at zero first, then the rate is derived from it; the unit
          // price stays fixed unless it is zero.
          if ((ds.isNull("FNL_PRICE")) || 
            (ds.getBigDecimal("FNL_PRICE")
            .compareTo(BigDecimal.ZERO) < 0)) {
            ds.setBigDecimal("FNL_PRICE", 
              BigDecimal.ZERO);
          }
          // With a zero unit price no rate can be derived, so the final price either becomes the
          // unit price at rate 1 or, when the unit price is fixed, is forced back to zero.
          if (ds.getBigDecimal("UNIT_PRICE")
            .compareTo(BigDecimal.ZERO) == 0)
          {
            if (fixedUnitPrice)
            {
              ds.setBigDecimal("FNL_PRICE", 
                BigDecimal.ZERO);
            }
            else
            {
              ds.setBigDecimal("UNIT_PRICE", 
                ds.getBigDecimal("FNL_PRICE"));
              ds.setBigDecimal("DISC_RATE", 
                BigDecimal.ONE);
            }
          }
          else {
            // Rounding mode 4 is ROUND_HALF_UP at the rate column's scale; for example final price
            // 2 over unit price 3 at scale 2 gives 0.67.
            ds.setBigDecimal("DISC_RATE", ds
              .getBigDecimal("FNL_PRICE")
              .divide(ds.getBigDecimal("UNIT_PRICE"), 
              ds.getColumn("DISC_RATE").getScale(), 
              4));
          }
          ds.setBigDecimal("VAL", ds
            .getBigDecimal("FNL_PRICE").multiply(
            ds.getBigDecimal("QTY")));
        }
      }
      else if (changedColumnName.equals("VAL"))
      {
        if (allOfCheckBox.isSelected())
        {
          if (!ds.isNull("VAL"))
          {
            ds.setAssignedNull("UNIT_PRICE");
            ds.setAssignedNull("DISC_RATE");
            ds.setAssignedNull("FNL_PRICE");
          }
          // A value whose sign is opposite to the starting quantity is cleared instead of clamped.
          if ((!ds.isNull("VAL")) && 
            (originalQty.signum() * 
            ds.getBigDecimal("VAL").signum() < 0)) {
            ds.setAssignedNull("VAL");
          }
        }
        else
        {
          // The value becomes zero when it is null, when quantity is zero, or when its sign
          // differs from quantity; for example quantity 3 and value -5 give 0.
          if ((ds.isNull("VAL")) || 
            (ds.getBigDecimal("QTY")
            .compareTo(BigDecimal.ZERO) == 0) || 
            ((ds.getBigDecimal("QTY")
            .compareTo(BigDecimal.ZERO) > 0) && 
            (ds.getBigDecimal("VAL")
            .compareTo(BigDecimal.ZERO) < 0)) || 
            ((ds.getBigDecimal("QTY")
            .compareTo(BigDecimal.ZERO) < 0) && 
            (ds.getBigDecimal("VAL")
            .compareTo(BigDecimal.ZERO) > 0))) {
            ds.setBigDecimal("VAL", 
              BigDecimal.ZERO);
          }
          // With quantity zero only the value is clamped and the prices stay as they were,
          // avoiding a division by zero.
          if (ds.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 
            0)
          {
            // The final price is value over quantity, half up at its column's scale; for example
            // value 25 and quantity 3 give 8.33 at scale 2, and with unit price 10 the rate
            // becomes 0.83.
            ds.setBigDecimal("FNL_PRICE", ds
              .getBigDecimal("VAL").divide(
              ds.getBigDecimal("QTY"), 
              ds.getColumn("FNL_PRICE").getScale(), 
              4));
            if (ds.getBigDecimal("UNIT_PRICE")
              .compareTo(BigDecimal.ZERO) == 0)
            {
              ds.setBigDecimal("UNIT_PRICE", 
                ds.getBigDecimal("FNL_PRICE"));
              ds.setBigDecimal("DISC_RATE", 
                BigDecimal.ONE);
            }
            else
            {
              ds.setBigDecimal("DISC_RATE", ds
                .getBigDecimal("FNL_PRICE").divide(
                ds.getBigDecimal("UNIT_PRICE"), 
                ds.getColumn("DISC_RATE")
                .getScale(), 4));
            }
          }
        }
        // Marks the value as entered by the operator so ConfirmAction includes VAL in the result.
        valChanged = true;
      }
      else if (changedColumnName.equals("DISC_VAL"))
      {
        if (allOfCheckBox.isSelected())
        {
          if (!ds.isNull("DISC_VAL"))
          {
            ds.setAssignedNull("UNIT_PRICE");
            ds.setAssignedNull("DISC_RATE");
            ds.setAssignedNull("FNL_PRICE");
            ds.setAssignedNull("VAL");
          }
          // A zero or negative discount value is cleared.
          if ((!ds.isNull("DISC_VAL")) && 
            (ds.getBigDecimal("DISC_VAL")
            .compareTo(BigDecimal.ZERO) <= 0)) {
            ds.setAssignedNull("DISC_VAL");
          }
        }
        else
        {
          // Let the VAL change recalculate the prices as well
          boolean prevIgnoreChanges = ignoreChanges;
          String prevChangedColumnName = 
            changedColumnName;
          try
          {
            ignoreChanges = false;
            changedColumnName = null;
            // With both guards released, writing VAL fires its listener and runs the VAL branch in
            // a nested call; for example value 30 and discount 5 give value 25, from which the
            // final price and rate are derived as above.
            ds.setBigDecimal("VAL", ds
              .getBigDecimal("VAL").subtract(
              ds.getBigDecimal("DISC_VAL")));
          }
          finally
          {
            // Restores the outer run's guard state after the nested run's finally has cleared it,
            // so the rest of this run is still protected.
            ignoreChanges = prevIgnoreChanges;
            changedColumnName = 
              prevChangedColumnName;
          }
        }
      }
    }
    finally
    {
      // Always clears both guards, even if an exception escapes, so later edits can recalculate
      // again.
      ignoreChanges = false;
      changedColumnName = null;
    }
  }
  
  /**
   * Shows the dialog for one line and returns true only when the operator confirmed a change;
   * originalDatum must hold UNIT_PRICE, DISC_RATE, FNL_PRICE, QTY, VAL, DISC_VAL and MPR_RSN, and
   * may hold MAX_VAL and KEYPAD_ENABLED. On true, originalDatum has been cleared and refilled with
   * the results, and allOf receives the final state of the All check box.
   */
  public static boolean price(Component rootComponent, String[] visibleFields, 
    HashMap<String, Object> originalDatum, BigDecimal authorizedRate, VariantHolder<Boolean> allOf)
  {
    CounterPriceDialog dialog;
    if ((rootComponent instanceof Dialog)) {
      dialog = new CounterPriceDialog((Dialog)rootComponent);
    } else if ((rootComponent instanceof Frame)) {
      dialog = new CounterPriceDialog((Frame)rootComponent);
    } else {
      // For any other component, the owner is the nearest ancestor that is a Dialog or Frame; with
      // none, the dialog has no owner.
      Container c = rootComponent.getParent();
      while ((c != null) && 
        (!(c instanceof Dialog)) && (!(c instanceof Frame))) {
        c = c.getParent();
      }
      if (c != null)
      {
        if ((c instanceof Dialog)) {
          dialog = new CounterPriceDialog((Dialog)c);
        } else {
          dialog = new CounterPriceDialog((Frame)c);
        }
      }
      else {
        dialog = new CounterPriceDialog();
      }
    }
    // resultMap is the caller's map itself, so ConfirmAction changes it in place.
    dialog.resultMap = originalDatum;
    dialog.originalUnitPrice = ((BigDecimal)originalDatum
      .get("UNIT_PRICE"));
    dialog.originalDiscRate = ((BigDecimal)originalDatum
      .get("DISC_RATE"));
    dialog.originalFnlPrice = ((BigDecimal)originalDatum
      .get("FNL_PRICE"));
    dialog.originalQty = ((BigDecimal)originalDatum.get("QTY"));
    dialog.originalVal = ((BigDecimal)originalDatum.get("VAL"));
    dialog.originalDiscVal = ((BigDecimal)originalDatum.get("DISC_VAL"));
    if (originalDatum.get("MAX_VAL") != null) {
      dialog.maxVal = ((BigDecimal)originalDatum.get("MAX_VAL"));
    }
    dialog.originalMprReason = ((String)originalDatum.get("MPR_RSN"));
    dialog.authorizedRate = authorizedRate;
    // From here on, data set changes run recalculate; the first is the Reset that
    // applyReferenceData triggers after the window opens.
    dialog.ignoreChanges = false;
    dialog.visibleFields = visibleFields;
    Boolean keypadEnabled = (Boolean)originalDatum.get("KEYPAD_ENABLED");
    dialog.keypadEnabled = (keypadEnabled != null ? keypadEnabled
      .booleanValue() : false);
    // Keypad mode needs both the flag and a non-empty formula; it hides the buttons and hints and
    // disables the hint switch, otherwise the flag is forced false.
    if ((dialog.keypadEnabled) && (dialog.keypadFormula.length() > 0))
    {
      dialog.buttonPanel.setVisible(false);
      dialog.promptPanel.setVisible(false);
      dialog.hintSwitchAction.setEnabled(false);
      UIHelper.enableComponentHotKeys(dialog.mprReasonCombo);
      dialog.keypadPanel.setVisible(true);
    }
    else
    {
      dialog.keypadEnabled = false;
      dialog.buttonPanel.setVisible(true);
      dialog.hintSwitchAction.setEnabled(true);
      dialog.promptPanel.setVisible(dialog.hintCheckBox.isSelected());
      dialog.keypadPanel.setVisible(false);
    }
    dialog.pack();
    dialog.setLocationRelativeTo(rootComponent);
    // Blocks because the dialog is modal; the lines after it run once Confirm or Cancel disposes
    // it.
    dialog.setVisible(true);
    allOf.value = Boolean.valueOf(dialog.allOfCheckBox.isSelected());
    return dialog.confirmed;
  }
  
  private class AllOfCheckKeyListener
    extends KeyAdapter
  {
    private AllOfCheckKeyListener() {}
    
    /**
     * Enter moves focus to Confirm, from where Enter fires the confirm action.
     */
    public void keyTyped(KeyEvent e)
    {
      if (e.getKeyChar() == '\n') {
        confirmButton.requestFocusInWindow();
      }
    }
  }
  
  private class AllOfSwitchAction
    extends AbstractAction
  {
    AllOfSwitchAction()
    {
      super(DataModel.getDefault().getCaption("ALL"), 
        null);
      putValue("ShortDescription", DataModel.getDefault()
        .getCaption("ALL"));
    }
    
    /**
     * When triggered by its hot key rather than a click, the action toggles the box itself,
     * because a click has already toggled it.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() != allOfCheckBox) {
        allOfCheckBox.setSelected(!allOfCheckBox.isSelected());
      }
      if (allOfCheckBox.isSelected())
      {
        // Turning All on removes the row so every field starts blank; ConfirmAction inserts a
        // blank row if it is still empty.
        dataSet.empty();
        if (unitPriceField.isEditable()) {
          unitPriceField.requestFocusInWindow();
        } else {
          discRateField.requestFocusInWindow();
        }
      }
      else
      {
        // Turning All off restores the starting values through Reset.
        resetButton.doClick();
      }
      
    }
  }
  
  private class CancelAction
    extends AbstractAction
  {
    CancelAction()
    {
      super(DataModel.getDefault().getCaption("CANCEL"), 
        null);
      putValue("ShortDescription", DataModel.getDefault()
        .getCaption("CANCEL"));
    }
    
    /**
     * The map is left as it was and price returns false.
     */
    public void actionPerformed(ActionEvent e)
    {
      confirmed = false;
      
      dispose();
    }
  }
  

  private class ConfirmAction extends AbstractAction
  {
    ConfirmAction()
    {
      super(DataModel.getDefault().getCaption("CONFIRM"), 
        null);
      putValue("ShortDescription", DataModel.getDefault()
        .getCaption("CONFIRM"));
    }
    
    /**
     * Posts the edit, runs the checks in order (reason, rate at most 1, rate not below
     * authorizedRate), then writes the result map; any failed check shows a message, focuses the
     * field and keeps the dialog open.
     */
    public void actionPerformed(ActionEvent e)
    {
      // Ignored while the reference data is still loading.
      if (!worker.isIdle()) {
        return;
      }
      // Commits the value still being typed in a field so the checks below read it.
      dataSet.post();
      if (dataSet.isEmpty()) {
        dataSet.insertRow(false);
      }
      if ((mandatoryReason) && (dataSet.isNull("MPR_RSN")))
      {
        JOptionPane.showMessageDialog(CounterPriceDialog.this, 
          MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_FIELD_IS_REQUIRED"), 
          DataModel.getDefault()
          .getCaption("RLB_DTL.MPR_RSN")), 
          getTitle(), JOptionPane.ERROR_MESSAGE);
        
        mprReasonCombo.requestFocusInWindow();
        return;
      }
      if ((!dataSet.isNull("DISC_RATE")) && (dataSet.getBigDecimal("DISC_RATE")
        .compareTo(BigDecimal.ONE) > 0))
      {
        JOptionPane.showMessageDialog(CounterPriceDialog.this, 
          MessageFormat
          .format(DataModel.getDefault()
          .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), 
          DataModel.getDefault()
          .getCaption("RLB_DTL.DISC_RATE"), BigDecimal.ONE), 
          getTitle(), JOptionPane.ERROR_MESSAGE);
        
        discRateField.requestFocusInWindow();
        return;
      }
      if ((authorizedRate != null) && (!dataSet.isNull("DISC_RATE")) && 
        (authorizedRate.compareTo(dataSet.getBigDecimal("DISC_RATE")) > 0))
      {
        JOptionPane.showMessageDialog(CounterPriceDialog.this, 
          CounterPriceDialog.resources
          .getString("MSG_DISCOUNT_RATE_CAN_NOT_BE_LOWER_THAN_AUTHORIZED"), 
          getTitle(), JOptionPane.ERROR_MESSAGE);
        
        discRateField.requestFocusInWindow();
        return;
      }
      // confirmed stays false unless a result is written below; when nothing changed, the dialog
      // stays open.
      confirmed = false;
      if (!allOfCheckBox.isSelected())
      {
        // A change is detected only in unit price, rate, final price or reason; an edit to value
        // or discount value counts only through the prices it derived.
        if ((dataSet.getBigDecimal("UNIT_PRICE").compareTo(originalUnitPrice) != 0) || (dataSet.getBigDecimal("DISC_RATE").compareTo(originalDiscRate) != 0) || (dataSet.getBigDecimal("FNL_PRICE").compareTo(originalFnlPrice) != 0) || ((originalMprReason == null) && (!dataSet.isNull("MPR_RSN"))) || ((originalMprReason != null) && (dataSet.isNull("MPR_RSN"))) || ((originalMprReason != null) && (!dataSet.getString("MPR_RSN").equals(originalMprReason))))
        {
          resultMap.clear();
          resultMap.put("UNIT_PRICE", dataSet
            .getBigDecimal("UNIT_PRICE"));
          
          resultMap.put("DISC_RATE", dataSet
            .getBigDecimal("DISC_RATE"));
          
          resultMap.put("FNL_PRICE", dataSet
            .getBigDecimal("FNL_PRICE"));
          // VAL is returned only when the last recalculation came from the value itself; otherwise
          // the caller derives it from the prices.
          if ((valChanged) && (!dataSet.isNull("VAL"))) {
            resultMap.put("VAL", dataSet
              .getBigDecimal("VAL"));
          }
          if (!dataSet.isNull("DISC_VAL")) {
            resultMap.put("DISC_VAL", dataSet
              .getBigDecimal("DISC_VAL"));
          }
          if (!dataSet.isNull("MPR_RSN")) {
            resultMap.put("MPR_RSN", dataSet.getString("MPR_RSN"));
          }
          confirmed = true;
        }
      }
      else
      {
        // maxVal applies only in All mode, where the value can be entered freely.
        if ((maxVal != null) && (!dataSet.isEmpty()) && (!dataSet.isNull("VAL")) && 
          (dataSet.getBigDecimal("VAL").compareTo(maxVal) > 0))
        {

          JOptionPane.showMessageDialog(CounterPriceDialog.this, 
            MessageFormat
            .format(DataModel.getDefault()
            .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), 
            DataModel.getDefault()
            .getCaption("RLB_DTL.VAL"), maxVal), 
            getTitle(), JOptionPane.ERROR_MESSAGE);
          
          valField.requestFocusInWindow();
          return;
        }
        // Something is returned only if at least one priced column holds a value.
        if ((!dataSet.isEmpty()) && ((!dataSet.isNull("UNIT_PRICE")) || (!dataSet.isNull("DISC_RATE")) || (!dataSet.isNull("FNL_PRICE")) || (!dataSet.isNull("VAL")) || (
        
          (!dataSet.isNull("DISC_VAL")))))
        {
          resultMap.clear();
          // Only the first non-null figure is returned, in the order unit price, rate, final
          // price, value and discount value, since All mode keeps a single figure.
          if (!dataSet.isNull("UNIT_PRICE")) {
            resultMap.put("UNIT_PRICE", dataSet
              .getBigDecimal("UNIT_PRICE"));
          } else if (!dataSet.isNull("DISC_RATE")) {
            resultMap.put("DISC_RATE", dataSet
              .getBigDecimal("DISC_RATE"));
          } else if (!dataSet.isNull("FNL_PRICE")) {
            resultMap.put("FNL_PRICE", dataSet
              .getBigDecimal("FNL_PRICE"));
          } else if (!dataSet.isNull("VAL")) {
            resultMap.put("VAL", dataSet.getBigDecimal("VAL"));
          } else if (!dataSet.isNull("DISC_VAL")) {
            resultMap.put("DISC_VAL", dataSet
              .getBigDecimal("DISC_VAL"));
          }
          if (!dataSet.isNull("MPR_RSN")) {
            resultMap.put("MPR_RSN", dataSet.getString("MPR_RSN"));
          }
          confirmed = true;
        }
      }
      if (confirmed) {
        // Disposing ends the modal wait in price, which then returns true.
        dispose();
      }
    }
  }
  
  /**
   * Rounds a new rate to its column's scale in validate, before it is stored, and recalculates
   * after the change.
   */
  private class DataSetDiscRateColumnChangeListener
    extends ColumnChangeAdapter
  {
    private DataSetDiscRateColumnChangeListener() {}
    
    public void changed(DataSet ds, Column col, Variant oldValue)
    {
      recalculate(col);
    }
    
    /**
     * Rounding mode 4 is ROUND_HALF_UP; for example 0.825 at scale 2 becomes 0.83.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
    {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          col.getScale(), 4));
      }
    }
  }
  
  private class DataSetDiscValColumnChangeListener
    extends ColumnChangeAdapter
  {
    private DataSetDiscValColumnChangeListener() {}
    
    /**
     * Rounds a new discount value half up to its column's scale before it is stored.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
    {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          col.getScale(), 4));
      }
    }
    
    /**
     * Recalculates after the discount value changes.
     */
    public void changed(DataSet ds, Column col, Variant oldValue)
    {
      recalculate(col);
    }
  }
  
  private class DataSetFnlPriceColumnChangeListener
    extends ColumnChangeAdapter
  {
    private DataSetFnlPriceColumnChangeListener() {}
    
    public void changed(DataSet ds, Column col, Variant oldValue)
    {
      recalculate(col);
    }
    
    /**
     * A negative final price is reported and replaced with zero; any other value is rounded half
     * up to the column's scale.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
    {
      if (!newValue.isNull())
      {
        if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
        {
          JOptionPane.showMessageDialog(CounterPriceDialog.this, 
            MessageFormat.format(DataModel
            .getDefault()
            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), 
            DataModel.getDefault()
            .getCaption("RLB_DTL.FNL_PRICE"), 
            BigDecimal.ZERO
            .toString()), 
            getTitle(), JOptionPane.ERROR_MESSAGE);
          
          newValue.setBigDecimal(BigDecimal.ZERO);
        }
        else
        {
          newValue.setBigDecimal(newValue
            .getBigDecimal().setScale(col.getScale(), 
            4));
        }
      }
    }
  }
  private class DataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
    private DataSetUnitPriceColumnChangeListener() {}
    
    public void changed(DataSet ds, Column col, Variant oldValue) { recalculate(col); }
    
    /**
     * Rounds a new unit price half up to its column's scale before it is stored.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
    {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          col.getScale(), 4));
      }
    }
  }
  
  private class DataSetValColumnChangeListener
    extends ColumnChangeAdapter
  {
    private DataSetValColumnChangeListener() {}
    
    /**
     * Rounds a new value half up to its column's scale before it is stored.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
    {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          col.getScale(), 4));
      }
    }
    
    public void changed(DataSet ds, Column col, Variant oldValue)
    {
      recalculate(col);
    }
  }
  
  private class DiscRateFieldFocusListener
    extends FocusAdapter
  {
    private DiscRateFieldFocusListener() {}
    
    /**
     * Selecting the whole text on focus lets a typed number replace the old one.
     */
    public void focusGained(FocusEvent e)
    {
      discRateField.selectAll();
    }
  }
  
  private class DiscValFieldFocusListener
    extends FocusAdapter
  {
    private DiscValFieldFocusListener() {}
    
    public void focusGained(FocusEvent e)
    {
      discValField.selectAll();
    }
  }
  
  private class FnlPriceFieldFocusListener
    extends FocusAdapter
  {
    private FnlPriceFieldFocusListener() {}
    
    public void focusGained(FocusEvent e)
    {
      fnlPriceField.selectAll();
    }
  }
  
  private class HintSwitchAction
    extends AbstractAction
  {
    HintSwitchAction()
    {
      super(DataModel.getDefault().getCaption("PROMPT"), 
        null);
      putValue("ShortDescription", DataModel.getDefault()
        .getCaption("PROMPT"));
    }
    
    /**
     * Shows or hides the hint panel to match the check box, then repacks so the dialog resizes.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (!worker.isIdle()) {
        return;
      }
      promptPanel.setVisible(hintCheckBox.isSelected());
      pack();
    }
  }
  
  private class HomeAction
    extends AbstractAction
  {
    HomeAction()
    {
      super(DataModel.getDefault().getCaption("HOME"), 
        null);
      putValue("ShortDescription", DataModel.getDefault()
        .getCaption("HOME"));
    }
    
    /**
     * Moves focus to the first editable priced field: unit price, or the discount rate when the
     * unit price is fixed.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (!worker.isIdle()) {
        return;
      }
      if (unitPriceField.isEditable())
      {
        unitPriceField.requestFocusInWindow();
        unitPriceField.selectAll();
      }
      else
      {
        discRateField.requestFocusInWindow();
        discRateField.selectAll();
      }
    }
  }
  
  private class ResetAction
    extends AbstractAction
  {
    ResetAction()
    {
      super(DataModel.getDefault().getCaption("RESET"), 
        null);
      putValue("ShortDescription", DataModel.getDefault()
        .getCaption("RESET"));
    }
    
    /**
     * Restores the starting values and refocuses the first editable field; ignored while the
     * reference data is still loading.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (!worker.isIdle()) {
        return;
      }
      // All is turned off first so each write below goes through the deriving branches of
      // recalculate.
      allOfCheckBox.setSelected(false);
      // Each write that fires its column listener runs recalculate in this order, so a later
      // column is derived from the values restored before it.
      dataSet.setBigDecimal("UNIT_PRICE", originalUnitPrice);
      dataSet.setBigDecimal("DISC_RATE", originalDiscRate);
      dataSet.setBigDecimal("FNL_PRICE", originalFnlPrice);
      dataSet.setBigDecimal("QTY", originalQty);
      dataSet.setBigDecimal("VAL", originalVal);
      dataSet.setBigDecimal("DISC_VAL", originalDiscVal);
      if (unitPriceField.isEditable())
      {
        unitPriceField.requestFocusInWindow();
        unitPriceField.selectAll();
      }
      else
      {
        discRateField.requestFocusInWindow();
        discRateField.selectAll();
      }
    }
  }
  
  private class UnitPriceFieldFocusListener
    extends FocusAdapter
  {
    private UnitPriceFieldFocusListener() {}
    
    public void focusGained(FocusEvent e)
    {
      unitPriceField.selectAll();
    }
  }
  
  private class ValFieldFocusListener
    extends FocusAdapter
  {
    private ValFieldFocusListener() {}
    
    public void focusGained(FocusEvent e)
    {
      valField.selectAll();
    }
  }
  
  private class WindowListener
    extends WindowAdapter
  {
    private WindowListener() {}
    
    /**
     * While the embedded keypad is visible, the floating keypad is turned off and its earlier
     * state is remembered; the hot keys are bound again on each activation.
     */
    public void windowActivated(WindowEvent e)
    {
      floatingKeypadWasEnabled = FloatingKeypad.isEnabled();
      FloatingKeypad.setEnabled((floatingKeypadWasEnabled) && (!keypadPanel.isVisible()));
      bindHotKeys();
    }
    
    /**
     * Restores the floating keypad state and removes the hot key bindings while another window is
     * active.
     */
    public void windowDeactivated(WindowEvent e)
    {
      FloatingKeypad.setEnabled(floatingKeypadWasEnabled);
      unbindHotKeys();
    }
    
    public void windowClosed(WindowEvent e)
    {
      unbindHotKeys();
    }
    
    /**
     * Loads the reference data through the worker once the window is showing; the hook then
     * applies it, and actions that check the worker do nothing until it is idle.
     */
    public void windowOpened(WindowEvent e)
    {
      worker.setWorker(new WireWorker.Worker()
      {
        public Object work()
          throws Throwable
        {
          return loadReferenceData();
        }
      });
      worker.setHook(new WireWorker.Hook()
      {
        public void hook(Object result)
        {
          applyReferenceData(result);
        }
      });
      worker.start();
    }
  }
}
