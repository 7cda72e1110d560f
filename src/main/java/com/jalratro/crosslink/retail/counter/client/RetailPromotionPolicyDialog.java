/*
 * Shows a modal Swing dialog that lists the retail promotion policies in a caller's dataset and
 * lets the user switch each policy's VALID flag. The static show method picks an owner window,
 * chooses keypad or button mode, stores the policy dataset and blocks on the modal dialog. When
 * the window opens, a background worker fetches code record sets, then populateTable copies each
 * policy row into listData and tags it with its source position in LINE_NUM. Toggle and turn-all
 * actions edit only listData. Confirm writes T or F back into the policy dataset by LINE_NUM and
 * records whether any row ended up off, which show returns.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.InvalidFormatException;
import com.borland.dx.text.VariantFormatter;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.pricing.promotion.client.RetailPromotionPolicyUtil;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class RetailPromotionPolicyDialog extends JDialog {
  private ToggleAction toggleAction = new ToggleAction();
  private TurnOnAllAction turnOnAllAction = new TurnOnAllAction();
  private TurnOffAllAction turnOffAllAction = new TurnOffAllAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();
  private JButton turnOnAllButton;
  private JButton turnOffAllButton;
  private JButton cancelButton;
  private JButton confirmButton;
  private JButton toggleButton;
  private JPanel promptPanel;
  private JLabel hotKeyLabel;
  private JLabel descriptionLabel;
  private JPanel promptSpacerPanel;
  private JPanel buttonPanel;
  private JPanel buttonSpacerPanel;
  private KeypadPanel keypadPanel;
  private StorageDataSet custScopeCodes;
  private StorageDataSet custLimitCodes;
  private StorageDataSet custGradeData;
  private StorageDataSet listData;
  private StorageDataSet policyData;
  private StorageDataSet booleanCodes;
  private JdbTable table;
  private TableScrollPane tableScroll;
  private JPanel listPanel;
  /**
   * Set by ConfirmAction when any row is left off, cleared by CancelAction, and returned by show;
   * closing the window any other way leaves its initial false.
   */
  private boolean hasInvalidRows = false;
  /**
   * Runs the code record fetch; confirm, toggle and turn-on-all return early while it is not idle,
   * so they do nothing until loading is done.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Raw parameter text of semicolon-separated TAG=KEY pairs, read in initialize and parsed by
   * buildHotKeys.
   */
  private String hotKeySpec;
  /**
   * Both maps are keyed by the five tags CF, ES, TG, AO and AX; installKeyBindings joins them
   * through the tag as the action-map key.
   */
  private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<String, KeyStroke>();
  private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();
  /**
   * The two HTML buffers get one line per hot key in the same order, and they go into two labels
   * side by side, so each key lines up with its description.
   */
  private StringBuffer hotKeyText = new StringBuffer("<HTML>");
  private StringBuffer hotKeyDescriptions = new StringBuffer("<HTML>");
  /**
   * Turned on only through the KEYPAD_ENABLED entry passed to show, and forced back to false there
   * when the keypad formula is empty.
   */
  private boolean keypadEnabled = false;
  private String keypadFormula;

  /**
   * Order matters: buildComponents creates the table and keypad panel that the hot-key and keypad
   * steps use. A failure while building is only printed, and construction goes on.
   */
  private void initialize() {
    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    hotKeySpec = SysParameterHelper.getValue("RETAIL_PROMOTION_POLICY_HOT_KEYS");
    buildHotKeys();
    // Bindings are installed here and again on each window activation; repeated puts replace the
    // same keys, so installing twice is harmless.
    installKeyBindings();
    keypadFormula = SysParameterHelper.getValue("RETAIL_PROMOTION_POLICY_KEYPAD_FORMULA");
    // The keypad is built now but stays hidden until show decides which mode to use.
    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);
    // Gives an initial size; show packs again after switching panels on or off.
    pack();
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    addWindowListener(new WindowListener());

    // Enter on a focused button fires the same action as clicking it.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        JComponent.WHEN_FOCUSED);
    toggleButton.registerKeyboardAction(toggleAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        JComponent.WHEN_FOCUSED);
  }

  /**
   * Each constructor passes any owner to JDialog and then runs the same initialize.
   */
  public RetailPromotionPolicyDialog() {
    super();
    initialize();
  }

  public RetailPromotionPolicyDialog(Dialog dialog) {
    super(dialog);
    initialize();
  }

  public RetailPromotionPolicyDialog(Frame frame) {
    super(frame);
    initialize();
  }

  /**
   * Parses hotKeySpec into tag-to-text pairs and resolves one key stroke per tag. A configured
   * text that yields no key stroke falls back to the default for that tag. For example,
   * "CF=F10;ES=;TG" keeps only CF=F10, because "ES=" ends with '=' and "TG" has no '='.
   */
  private void buildHotKeys() {
    HashMap<String, String> keySpecs = new HashMap<String, String>();

    if (hotKeySpec != null) {
      String[] specPairs = hotKeySpec.split(";");

      for (String s : specPairs) {
        // Skips empty pieces, pieces without '=', and pieces whose '=' is the last character.
        if ((s.length() == 0) || (s.indexOf('=') < 0) || (s.indexOf('=') == (s.length() - 1))) {
          continue; // ignore invalid spec
        }

        int i = s.indexOf('=');

        // Splits at the first '=', so the key text may contain more '=' signs; a later pair for
        // the same tag replaces an earlier one.
        keySpecs.put(s.substring(0, i), s.substring(i + 1));
      }
    }

    // The three arrays line up by index: CF confirm on F9, ES cancel on ESC, TG toggle on F7, AO
    // turn all on with CTRL+O, AX turn all off with CTRL+X.
    String[] tags = { "CF", "ES", "TG", "AO", "AX" };
    String[] defaultSpecs = { "F9", "ESC", "F7", "CTRL+O", "CTRL+X" };
    Action[] actions = { confirmAction, cancelAction, toggleAction, turnOnAllAction, turnOffAllAction };

    for (int i = 0; i < tags.length; i++) {
      String tag = tags[i];
      String spec = keySpecs.get(tag);
      KeyStroke hotKey = KeyStrokeHelper.buildKeyStroke(spec);

      if (hotKey == null) {
        spec = defaultSpecs[i];
        hotKey = KeyStrokeHelper.buildKeyStroke(spec);
      }

      // Shows the key text actually used, either configured or default, followed by the prompt
      // symbol.
      hotKeyText.append(spec + DataModel.getDefault().promptSymbol + "<BR>");
      // The actions are created by field initializers, which run before initialize, so their short
      // descriptions are already set here.
      hotKeyDescriptions.append(actions[i].getValue(Action.SHORT_DESCRIPTION) + "<BR>");
      hotKeyStrokes.put(tag, hotKey);
      hotKeyActions.put(tag, actions[i]);
    }

    hotKeyText.append("</HTML>");
    hotKeyDescriptions.append("</HTML>");
  }

  /**
   * Maps each key stroke to its tag, and each tag to its action, in both the content pane's
   * window-wide maps and the table's own maps. The table's copy lets the keys resolve through the
   * table's maps as well when focus is inside the table.
   */
  private void installKeyBindings() {
    InputMap contentMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    InputMap tableMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap tableActionMap = table.getActionMap();

    for (String tag : hotKeyStrokes.keySet()) {
      contentMap.put(hotKeyStrokes.get(tag), tag);
      tableMap.put(hotKeyStrokes.get(tag), tag);
    }

    ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

    for (String tag : hotKeyActions.keySet()) {
      actionMap.put(tag, hotKeyActions.get(tag));
      tableActionMap.put(tag, hotKeyActions.get(tag));
    }
  }

  private void uninstallKeyBindings() {
    ((JComponent) getContentPane()).getInputMap().clear();
  }

  /**
   * Defines listData's thirteen columns, binds them to the table, and lays out the list, prompt,
   * keypad and button panels.
   */
  private void buildComponents() throws Exception {
// HEADER
    setTitle(DataModel.getDefault().getCaption("POLICY_PROMOTION"));
    setModal(true);

    //
    // Initialize DataSet
    //
    booleanCodes = new StorageDataSet();
    custScopeCodes = new StorageDataSet();
    custGradeData = new StorageDataSet();
    custLimitCodes = new StorageDataSet();
    listData = new StorageDataSet();

    Column lineNumColumn = new Column();

    // Hidden columns (line number, scope, limit and grade codes) carry values the user does not
    // see; the code columns feed the pick-list lookups.
    lineNumColumn.setVisible(0);
    lineNumColumn.setModel("RLB_DTL.LINE_NUM");

    Column validColumn = new Column();

    validColumn.setModel("TPP_DTL.VALID");
    // VALID is held as a boolean here so the actions can negate it; populateTable converts the
    // source's text flag on the way in.
    validColumn.setDataType(Variant.BOOLEAN);

    Column tppNameColumn = new Column();

    tppNameColumn.setModel("TPP.TPP_NAME");

    Column tppDescColumn = new Column();

    tppDescColumn.setModel("TPP_DTL.TPP_DESC");

    Column custScopeColumn = new Column();

    custScopeColumn.setVisible(0);
    custScopeColumn.setModel("TPP.CUST_SCP");

    Column custScopeDescColumn = new Column();

    // Looks up the DESCRIPTION of the custScopeCodes row whose CODE matches this row's CUST_SCP,
    // so the hidden code shows as text; the limit and grade columns do the same against their own
    // datasets.
    custScopeDescColumn.setPickList(new PickListDescriptor(custScopeCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CUST_SCP" }, "DESCRIPTION", true));
    custScopeDescColumn.setModel("SYS_CODE_DESC.CUST_SCP_DESC");

    Column custLimitColumn = new Column();

    custLimitColumn.setVisible(0);
    custLimitColumn.setModel("TPP.CUST_LMT");

    Column custLimitDescColumn = new Column();

    custLimitDescColumn.setPickList(new PickListDescriptor(custLimitCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CUST_LMT" }, "DESCRIPTION", true));
    custLimitDescColumn.setModel("SYS_CODE_DESC.CUST_LMT_DESC");

    Column custGradeColumn = new Column();

    custGradeColumn.setVisible(0);
    custGradeColumn.setModel("TPP_CGD.CUST_GRD");

    Column custGradeNameColumn = new Column();

    custGradeNameColumn.setPickList(new PickListDescriptor(custGradeData, new String[] { "CUST_GRD" },
        new String[] { "CUST_GRD_NAME" }, new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
    custGradeNameColumn.setModel("CUST_GRD.CUST_GRD_NAME");

    Column actionFormulaColumn = new Column();

    actionFormulaColumn.setModel("TPP.ACT_FML");
    // Mask the formula text with asterisks
    actionFormulaColumn.setFormatter(new VariantFormatter() {
      public String format(Variant v) {
        return StringUtilities.stringOfChar('*', v.isNull() ? 0 : v.getString().length());
      }

      public int getVariantType() {
        return Variant.STRING;
      }

      public void parse(String s, Variant v) throws InvalidFormatException {
        v.setString(s);
      }
    });

    Column fromTimeColumn = new Column();

    fromTimeColumn.setModel("TPP.FROM_TIME");

    Column toTimeColumn = new Column();

    toTimeColumn.setModel("TPP.TO_TIME");

    //
    // Bind DataSet
    //
    listData.setColumns(new Column[] { lineNumColumn, validColumn, tppNameColumn, tppDescColumn, custScopeColumn,
        custScopeDescColumn, custLimitColumn, custLimitDescColumn, custGradeColumn, custGradeNameColumn,
        actionFormulaColumn, fromTimeColumn, toTimeColumn });
    // The dataset is opened before the table is bound to it.
    listData.open();
// TABLE
    //
    // Initialize Data Table
    //
    table = new JdbTable();
    table.setName("listTable");
    table.setDataSet(listData);
// LIST PANEL
    tableScroll = new TableScrollPane();
    tableScroll.setViewportView(table);
    // Sizes the list in row heights, 35 wide and 15 tall; with a 16-pixel row that is 560 by 240
    // pixels.
    tableScroll.setPreferredSize(new Dimension(table.getRowHeight() * 35, table.getRowHeight() * 15));
    //
    // Initialize List
    //
    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    listPanel.add(tableScroll);
    listPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
        DataModel.getDefault().getCaption("POLICY_PROMOTION")), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    JPanel container = new JPanel();

    container.setLayout(new BorderLayout());
// PROMPT PANEL
    //
    // Initialize Prompt Panel
    //
    promptPanel = new JPanel();

    GridBagLayout promptPanelLayout = new GridBagLayout();

    // The key-text label sits in grid column 1 and the description label in column 2, so the two
    // HTML lists form aligned columns.
    promptPanelLayout.columnWidths = new int[] { 5, 5, 5, 5 };
    promptPanel.setLayout(promptPanelLayout);
    promptPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    container.add(promptPanel, BorderLayout.CENTER);
//Hot Key Label
    hotKeyLabel = new JLabel();
    promptPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
//Description label
    descriptionLabel = new JLabel();
    promptPanel.add(descriptionLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
//Spacer Panel
    promptSpacerPanel = new JPanel();
    // The spacer's vertical weight of 1.0 takes all spare height and keeps the labels at the top.
    promptPanel.add(promptSpacerPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
// KEYPAD PANEL
    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    container.add(keypadPanel, BorderLayout.EAST);
// BUTTON
    buttonPanel = new JPanel();

    GridBagLayout buttonPanelLayout = new GridBagLayout();

    buttonPanelLayout.rowHeights = new int[] { 5, 0, 5 };
    // Buttons sit in odd columns 1, 3, 5, 7 and 9 with 5-pixel gaps between them. The spacer in
    // column 6 has horizontal weight 1.0, so toggle and the two turn-all buttons stay left while
    // confirm and cancel are pushed right.
    buttonPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    buttonPanel.setLayout(buttonPanelLayout);
    //
    // Initialize Buttons
    //
// Spacer Panel
    buttonSpacerPanel = new JPanel();
    buttonPanel.add(buttonSpacerPanel, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
//Confirm
    confirmButton = new JButton();
    buttonPanel.add(confirmButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    confirmButton.setAction(confirmAction);
//Cancel
    cancelButton = new JButton();
    buttonPanel.add(cancelButton, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cancelButton.setAction(cancelAction);
//Toggle
    toggleButton = new JButton();
    buttonPanel.add(toggleButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    toggleButton.setAction(toggleAction);
//Turn On All
    turnOnAllButton = new JButton();
    buttonPanel.add(turnOnAllButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    turnOnAllButton.setAction(turnOnAllAction);
//Turn Off All
    turnOffAllButton = new JButton();
    buttonPanel.add(turnOffAllButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    turnOffAllButton.setAction(turnOffAllAction);
// FOOTER
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(listPanel);
    getContentPane().add(container, BorderLayout.EAST);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Shows the dialog without extra settings, so the keypad always stays off.
   */
  public static boolean show(Component parent, StorageDataSet policies) {
    return show(parent, null, policies);
  }

  /**
   * Uses the parent itself as owner if it is a Dialog or Frame; otherwise it walks up the parents
   * to the nearest one, or creates an ownerless dialog if none is found.
   */
  public static boolean show(Component parent, HashMap<String, Object> supply, StorageDataSet policies) {
    RetailPromotionPolicyDialog dialog;

    if (parent instanceof Dialog) {
      dialog = new RetailPromotionPolicyDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new RetailPromotionPolicyDialog((Frame) parent);
    } else {
      Container container = parent.getParent();

      while ((container != null) && (!(container instanceof Dialog)) && (!(container instanceof Frame))) {
        container = container.getParent();
      }

      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new RetailPromotionPolicyDialog((Dialog) container);
        } else {
          dialog = new RetailPromotionPolicyDialog((Frame) container);
        }
      } else {
        dialog = new RetailPromotionPolicyDialog();
      }
    }

    // Only a Boolean stored under KEYPAD_ENABLED turns keypad mode on; a missing entry means off.
    if (supply != null) {
      Boolean yes = (Boolean) supply.get("KEYPAD_ENABLED");

      dialog.keypadEnabled = (yes != null) ? yes.booleanValue() : false;
    }

    // Keypad mode needs both the flag and a non-empty formula. It hides the buttons and prompt,
    // while the hot keys stay bound.
    if (dialog.keypadEnabled && (dialog.keypadFormula.length() > 0)) {
      dialog.buttonPanel.setVisible(false);
      dialog.promptPanel.setVisible(false);
      dialog.keypadPanel.setVisible(true);
    } else {
      // Resets the flag so it matches the mode actually shown.
      dialog.keypadEnabled = false;
      dialog.buttonPanel.setVisible(true);
      dialog.promptPanel.setVisible(true);
      dialog.keypadPanel.setVisible(false);
    }

    dialog.pack();
    // Must be set before setVisible, because the modal call blocks, and the load started on window
    // open reads policyData.
    dialog.policyData = policies;
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);

    // Read once the modal dialog is closed; it is true only after a confirm that left at least one
    // row off.
    return dialog.hasInvalidRows;
  }

  /**
   * Runs on the worker; the order of the array (scope, boolean, limit, grade) is the order
   * populateTable unpacks it in.
   */
  private Object fetchCodeRecords() throws Exception {
    return new Object[] { SysCodeHelper.getRecordSet("CUST_SCP"), SysCodeHelper.getRecordSet("BOOLEAN"),
                          SysCodeHelper.getRecordSet("CUST_LMT"), CustomerGradeHelper.getRecordSet(), };
  }

  /**
   * Receives the worker's result, loads the four lookup datasets, then builds one listData row per
   * policy row.
   */
  private void populateTable(Object recordSets) {
    Object[] recordSetsTuple = (Object[]) recordSets;

    DataSetHelper.loadFromRecordSet(custScopeCodes, (RecordSet) recordSetsTuple[0]);
    DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) recordSetsTuple[1]);
    DataSetHelper.loadFromRecordSet(custLimitCodes, (RecordSet) recordSetsTuple[2]);
    DataSetHelper.loadFromRecordSet(custGradeData, (RecordSet) recordSetsTuple[3]);
    descriptionLabel.setText(hotKeyDescriptions.toString());
    hotKeyLabel.setText(hotKeyText.toString());

    Variant v = new Variant();

    // For source row i, appends a row and copies every column whose name also exists in
    // policyData, except VALID and LINE_NUM, which are set below; columns missing from the source
    // are skipped.
    for (int i = 0; i < policyData.rowCount(); i++) {
      listData.insertRow(false);
      policyData.goToRow(i);

      String columnName;

      for (int j = 0; j < listData.getColumnCount(); j++) {
        columnName = listData.getColumn(j).getColumnName();

        if ((policyData.hasColumn(columnName) == null) || columnName.equals("VALID")
            || columnName.equals("LINE_NUM")) {
          continue;
        } else {
          policyData.getVariant(columnName, v);
          listData.setVariant(columnName, v);
        }
      }

      // The description is computed from the policy type and fields, replacing any copied
      // TPP_DESC.
      listData.setString(
          "TPP_DESC",
          RetailPromotionPolicyUtil.describePolicy(policyData.getString("TPP_TYPE"), policyData,
              RetailPromotionPolicyUtil.MAX_VALUE_LENGTH));
      // Converts the source's text flag to the boolean column.
      listData.setBoolean("VALID", new Boolean(BoolStr.getBoolean(policyData.getString("VALID"))));
      // Records the source row index, so the third policy gets LINE_NUM 2; confirm uses it to find
      // the matching source row instead of relying on listData's order.
      listData.setBigDecimal("LINE_NUM", new BigDecimal(i));
    }

    // Makes the display columns read-only; VALID is not among them.
    listData.getColumn("TPP_DESC").setEditable(false);
    listData.getColumn("TPP_NAME").setEditable(false);
    listData.getColumn("CUST_SCP_DESC").setEditable(false);
    listData.getColumn("CUST_LMT_DESC").setEditable(false);
    listData.getColumn("CUST_GRD_NAME").setEditable(false);
    listData.getColumn("ACT_FML").setEditable(false);
    listData.post();
    listData.first();
    // Toggle stays disabled when there are no policies.
    toggleAction.setEnabled(!listData.isEmpty());
    listPanel.requestFocusInWindow();
  }

// WINDOW LISTENER
  private class WindowListener extends WindowAdapter {
    /**
     * Key bindings are put back on each activation, and the listener removes them on deactivation
     * and close.
     */
    @Override
    public void windowActivated(WindowEvent e) {
      installKeyBindings();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
      uninstallKeyBindings();
    }

    @Override
    public void windowClosed(WindowEvent e) {
      uninstallKeyBindings();
    }

    /**
     * Starts loading once the dialog is first shown: the worker fetches the code record sets, and
     * the hook passes them to populateTable.
     */
    @Override
    public void windowOpened(WindowEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return fetchCodeRecords();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object recordSets) {
          populateTable(recordSets);
        }
      });
      wireWorker.start();
    }
  }

// CONFIRM
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
    }

    public void actionPerformed(ActionEvent ev) {
      if (!wireWorker.isIdle()) {
        return;
      }

      int lineNum;

      // Posts any pending edit first, so the loop reads the latest VALID values.
      listData.post();

      DataRow dataRow = new DataRow(listData);

      // Reset here and recomputed across all rows, so a second confirm reflects only the current
      // flags.
      hasInvalidRows = false;

      // Copies each row's flag to the source row named by LINE_NUM. For example, rows with
      // LINE_NUM 0 on and LINE_NUM 1 off write "T" to source row 0, "F" to source row 1, and set
      // hasInvalidRows.
      for (int i = 0; i < listData.rowCount(); i++) {
        listData.getDataRow(i, dataRow);

        lineNum = dataRow.getBigDecimal("LINE_NUM").intValue();
        policyData.goToRow(lineNum);

        if (!dataRow.getBoolean("VALID")) {
          policyData.setString("VALID", "F");
          hasInvalidRows = true;
        } else {
          policyData.setString("VALID", "T");
        }
      }

      policyData.post();
      // Disposing ends the modal wait, so show returns hasInvalidRows.
      dispose();
    }
  }

// TOGGLE
  private class ToggleAction extends AbstractAction {
    ToggleAction() {
      super(DataModel.getDefault().getCaption("SWITCH"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SWITCH"));
    }

    /**
     * With more than one row selected, it first turns table positions into internal row ids and
     * then flips each row by id, since an id stays tied to its record while positions may shift
     * after a post. With one row or none selected, it flips the current row.
     */
    public void actionPerformed(ActionEvent ev) {
      if (!wireWorker.isIdle() || listData.isEmpty()) {
        return;
      }

      if (table.getSelectedRowCount() > 1) {
        int[] rows = table.getSelectedRows();
        long[] rowNums = new long[rows.length];

        for (int i = 0; i < rows.length; i++) {
          listData.goToRow(rows[i]);
          rowNums[i] = listData.getInternalRow();
        }

        for (long rowNum : rowNums) {
          listData.goToInternalRow(rowNum);
          listData.setBoolean("VALID", !listData.getBoolean("VALID"));
          listData.post();
        }
      } else {
        listData.setBoolean("VALID", !listData.getBoolean("VALID"));
        listData.post();
      }

      listData.goToRow(listData.getRow());
    }
  }

// TURN OFF ALL
  private class TurnOffAllAction extends AbstractAction {
    TurnOffAllAction() {
      super(DataModel.getDefault().getCaption("TURN_OFF_ALL"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("TURN_OFF_ALL"));
    }

    /**
     * Selects every table row and sets VALID off on each one by internal row id, using the same
     * two-pass pattern as the toggle.
     */
    public void actionPerformed(ActionEvent ev) {
      table.selectAll();

      int[] rows = table.getSelectedRows();
      long[] rowNums = new long[rows.length];

      for (int i = 0; i < rows.length; i++) {
        listData.goToRow(rows[i]);
        rowNums[i] = listData.getInternalRow();
      }

      for (long rowNum : rowNums) {
        listData.goToInternalRow(rowNum);
        listData.setBoolean("VALID", false);
        listData.post();
      }

      listData.goToRow(listData.getRow());
    }
  }

// TURN ON ALL
  private class TurnOnAllAction extends AbstractAction {
    TurnOnAllAction() {
      super(DataModel.getDefault().getCaption("TURN_ON_ALL"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("TURN_ON_ALL"));
    }

    /**
     * Same two passes as turning all off, but sets every row on.
     */
    public void actionPerformed(ActionEvent ev) {
      if (!wireWorker.isIdle() || listData.isEmpty()) {
        return;
      }

      table.selectAll();

      int[] rows = table.getSelectedRows();
      long[] rowNums = new long[rows.length];

      for (int i = 0; i < rows.length; i++) {
        listData.goToRow(rows[i]);
        rowNums[i] = listData.getInternalRow();
      }

      for (long rowNum : rowNums) {
        listData.goToInternalRow(rowNum);
        listData.setBoolean("VALID", true);
        listData.post();
      }

      listData.goToRow(listData.getRow());
    }
  }

// CANCEL
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Leaves policyData unchanged and clears the flag, so show returns false.
     */
    public void actionPerformed(ActionEvent ev) {
      hasInvalidRows = false;
      dispose();
    }
  }
}
