/*
 * Runs a modal dialog where the user builds a seller group by typing semicolon-separated employee
 * numbers, or picking them in an employee selection dialog, each with an optional weight. The
 * static input method creates the dialog under the nearest owner window, passes in the shop and
 * counter ids and any preloaded seller lists, and shows it. Once the dialog is disposed it saves
 * the table's rows into the caller's RecordSet. Entered numbers are resolved against seller lists
 * that are fetched over RMI on first use and then cached. Confirming fills in missing weights so
 * the group totals one. Hot keys come from a system parameter and are rebound each time the window
 * is activated.
 */
package com.jalratro.crosslink.retail.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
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
import java.awt.event.ActionListener;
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
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Shared state is the local dataSet of chosen sellers, the cached seller lists, and the hot-key
 * maps built by initHotKeys and read by registerKeyActions.
 */
public class CounterSgInputDialog extends JDialog {

  /**
   * Each action object is used both by its button and by a hot-key binding, so enabling or
   * disabling it, as updateDeleteState does for delete, affects both.
   */
  private DeleteAction deleteAction = new DeleteAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();

  private HomeAction homeAction = new HomeAction();

  private ResetAction resetAction = new ResetAction();

  private HintSwitchAction hintSwitchAction = new HintSwitchAction();

  private JPanel filler;
  private JButton cancelButton;
  private JButton confirmButton;

  private JPanel buttonBar;
  private JPanel contentPanel;
  /**
   * Holds one row per chosen seller, with columns EMPL_ID (hidden), EMPL_NUM, EMPL_NAME and
   * WEIGHT. addSellersFromInput locates rows by EMPL_ID, so an employee never appears twice.
   */
  private StorageDataSet dataSet;
  private JPanel tablePanel;
  private TableScrollPane tableScrollPane;
  private JdbTable sellerTable;
  private JPanel inputPanel;
  private JLabel sellerLabel;
  private JPanel sellerFieldPanel;
  private JTextField sellerNumField;
  private JButton sellerNumButton;
  private JLabel weightLabel;
  private JTextField weightField;
  private JButton deleteButton;
  private JCheckBox hintCheckBox;
  private JPanel promptPanel;
  private JLabel keyLabel;
  private JLabel descriptionLabel;
  private JPanel promptSpacer;
  private KeypadPanel keypadPanel;
  private JPanel weightSpacer;

  /**
   * Assigned by input after construction. counterId may be null, in which case counter seller
   * lists are not fetched and selection runs against the shop.
   */
  private BigDecimal shopId;
  private BigDecimal counterId;

  /**
   * Set to true only by ConfirmAction, and only after allocateWeights succeeds. Cancelling or
   * closing the window leaves it false.
   */
  private boolean confirmed = false;

  /**
   * Every action except CancelAction returns at once unless this worker reports idle.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Raw parameter text of the form CODE=KEYSTROKE entries separated by semicolons, which
   * initHotKeys parses.
   */
  private String hotKeys;

  /**
   * Both maps use the same short action codes as keys, and those codes also serve as the
   * action-map keys that tie a keystroke to its action.
   */
  private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
  private HashMap<String, Action> keyActions = new HashMap<String, Action>();

  /**
   * Taken from the KEYPAD_ENABLED input parameter. input forces it back to false when the keypad
   * formula is empty, and SellerNumButtonActionListener passes it on to the selection dialog.
   */
  private boolean keypadEnabled = false;
  private String keypadFormula;

  /**
   * When true, the weight label, field and spacer are hidden. Every seller is then added without a
   * weight, and allocateWeights splits the weight equally.
   */
  private boolean autoWeighting = false;

  /**
   * Environment prefix that addSellersFromInput tries in front of a typed number when the bare
   * number is not found.
   */
  private String ownerCode;

  /**
   * Caller-supplied or lazily fetched seller lists. Once set they are reused for every later
   * lookup in this dialog.
   */
  private RecordSet shopSellers = null;
  private RecordSet counterSellers = null;

  /**
   * Remembers the global floating keypad state when the window is activated, so it can be restored
   * on deactivation.
   */
  private boolean floatingKeypadEnabled = false;

  /**
   * Message texts specific to this dialog, loaded from the Res bundle in this class's package.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(CounterSgInputDialog.class
      .getPackage().getName() + ".Res");

  /**
   * The layout must be built first: the hot-key setup writes into the prompt labels, and the
   * keypad and document setup use components and dataset columns that buildLayout creates. Layout
   * exceptions are only printed, not rethrown.
   */
  private void initialize() {
    try {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }

    autoWeighting = BoolStr.getBoolean(SysParameterHelper.getValue("AUTO_WEIGHTING_IN_DYNAMIC_SELLER_GROUP")); //$NON-NLS-1$

    hotKeys = SysParameterHelper.getValue("COUNTER_SG_INPUT_HOT_KEYS"); //$NON-NLS-1$
    // Bindings are registered here once, and again on every activation by the window listener.
    initHotKeys();
    registerKeyActions();

    keypadFormula = SysParameterHelper.getValue("COUNTER_SG_INPUT_KEYPAD_FORMULA"); //$NON-NLS-1$
    // The keypad is built from the formula but kept hidden, because input decides later whether
    // keypad mode applies.
    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);

    if (autoWeighting) {
      weightLabel.setVisible(false);
      weightField.setVisible(false);
      weightSpacer.setVisible(false);
    }

    pack();

    ownerCode = (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"); //$NON-NLS-1$

    // Makes typed seller numbers follow the EMPL_NUM column's character-case setting, so they
    // match the stored numbers.
    sellerNumField.setDocument(new DBPlainDocument(dataSet.getColumn("EMPL_NUM")
        .getCharacterCase(), -1));

    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    // The listener adds and removes the hot-key bindings as the window gains and loses activation,
    // and turns the floating keypad off while the embedded keypad is visible.
    addWindowListener(new WindowListener());
    
    // Binds Enter on each focused button so that it fires the button's action, just as a click
    // would.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    deleteButton.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }

  /**
   * Default constructor
   */
  public CounterSgInputDialog() {
    initialize();
  }

  /**
   * Constructs the dialog with the given owner dialog
   * 
   * @param parent
   *          the parent
   */
  public CounterSgInputDialog(Dialog parent) {
    super(parent);
    initialize();
  }

  /**
   * Constructs the dialog with the given owner frame
   * 
   * @param parent
   *          the parent
   */
  public CounterSgInputDialog(Frame parent) {
    super(parent);
    initialize();
  }

  /**
   * Builds the layout
   * 
   */
  private void buildLayout() throws Exception {
    // Being modal makes setVisible(true) in input block until the dialog is disposed.
    setModal(true);

    setTitle(DataModel.getDefault().getCaption("SG")); //$NON-NLS-1$

    dataSet = new StorageDataSet();

    Column idColumn = new Column();
    idColumn.setModel("SHOP_SG_DTL.EMPL_ID"); //$NON-NLS-1$
    // Hides the id column in the table. The value is still stored and used as the duplicate key.
    idColumn.setVisible(0);
    Column numColumn = new Column();
    numColumn.setModel("EMPLOYEE.EMPL_NUM"); //$NON-NLS-1$
    Column nameColumn = new Column();
    nameColumn.setModel("EMPLOYEE.EMPL_NAME"); //$NON-NLS-1$
    Column weightColumn = new Column();
    weightColumn.setModel("SHOP_SG_DTL.WEIGHT"); //$NON-NLS-1$

    // Binding each column to a model field gives it that field's metadata. The WEIGHT column's
    // scale later sets the rounding in allocateWeights, and the EMPL_NUM column's character case
    // is used for the seller field.
    dataSet.setColumns(new Column[] { idColumn, numColumn, nameColumn, weightColumn });

    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    tablePanel = new JPanel();
    tablePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault()
        .getCaption("DETAIL_OF"), DataModel.getDefault().getCaption("SHOP_EMP")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    tablePanel.setLayout(new BorderLayout());
    contentPanel.add(tablePanel, BorderLayout.CENTER);

    tableScrollPane = new TableScrollPane();
    tablePanel.add(tableScrollPane, BorderLayout.CENTER);

    sellerTable = new JdbTable();
    sellerTable.setName("shopSgTable"); //$NON-NLS-1$
    sellerTable.setEditable(false);
    sellerTable.setDataSet(dataSet);
    // Sizes the table area to about 15 row heights wide by 5 row heights tall, so around five
    // sellers show before scrolling.
    tableScrollPane.setPreferredSize(new Dimension(sellerTable.getRowHeight() * 15, sellerTable
        .getRowHeight() * 5));
    tableScrollPane.setViewportView(sellerTable);

    inputPanel = new JPanel();
    GridBagLayout inputLayout = new GridBagLayout();
    // The outer 5-pixel columns act as margins. Row 1 is a 5-pixel gap between the seller row and
    // the weight row.
    inputLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    inputLayout.rowHeights = new int[] { 0, 5, 0, 0 };
    inputPanel.setLayout(inputLayout);
    inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
    contentPanel.add(inputPanel, BorderLayout.SOUTH);

    sellerLabel = new JLabel();
    sellerLabel.setText(DataModel.getDefault().getLabel("SELLER")); //$NON-NLS-1$
    inputPanel.add(sellerLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    sellerFieldPanel = new JPanel();
    sellerFieldPanel.setLayout(new BorderLayout());
    inputPanel.add(sellerFieldPanel, new GridBagConstraints(2, 0, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    sellerNumField = new JTextField();
    sellerNumField.addFocusListener(new SellerNumFieldFocusListener());
    sellerNumField.addKeyListener(new SellerNumFieldKeyAdapter());
    sellerNumField.setColumns(10);
    sellerFieldPanel.add(sellerNumField);

    sellerNumButton = new JButton();
    sellerNumButton.addActionListener(new SellerNumButtonActionListener());
    sellerNumButton.setMargin(new Insets(0, 0, 0, 0));
    sellerNumButton.setIcon(new ImageIcon(CounterSgInputDialog.class.getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
    sellerFieldPanel.add(sellerNumButton, BorderLayout.EAST);

    weightLabel = new JLabel();
    weightLabel.setText(DataModel.getDefault().getLabel("SHOP_SG_DTL.WEIGHT")); //$NON-NLS-1$
    inputPanel.add(weightLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    weightField = new JTextField();
    weightField.addKeyListener(new WeightFieldKeyAdapter());
    weightField.addFocusListener(new WeightFocusListener());
    inputPanel.add(weightField, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // The spacer sits below the weight field and is hidden along with it when weighting is
    // automatic.
    weightSpacer = new JPanel();
    weightSpacer.setPreferredSize(new Dimension(0, 5));
    inputPanel.add(weightSpacer, new GridBagConstraints(2, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    weightSpacer.setLayout(new BorderLayout(0, 0));

    JPanel eastPanel = new JPanel();
    eastPanel.setLayout(new BorderLayout());
    getContentPane().add(eastPanel, BorderLayout.EAST);

    promptPanel = new JPanel();
    GridBagLayout promptLayout = new GridBagLayout();
    promptLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    promptLayout.rowHeights = new int[] { 0, 5 };
    promptPanel.setLayout(promptLayout);
    promptPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
    eastPanel.add(promptPanel, BorderLayout.WEST);

    keyLabel = new JLabel();
    promptPanel.add(keyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    descriptionLabel = new JLabel();
    promptPanel.add(descriptionLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    promptSpacer = new JPanel();
    promptPanel.add(promptSpacer, new GridBagConstraints(1, 1, 2, 1, 0, 1, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
    eastPanel.add(keypadPanel, BorderLayout.CENTER);

    buttonBar = new JPanel();
    GridBagLayout buttonBarLayout = new GridBagLayout();
    // Controls take the odd columns and 5-pixel gaps take the even ones. The filler in column 2
    // has weightx 1, which pushes the checkbox, confirm and cancel buttons to the right.
    buttonBarLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    buttonBarLayout.rowHeights = new int[] { 5, 0, 5 };
    buttonBar.setLayout(buttonBarLayout);
    getContentPane().add(buttonBar, BorderLayout.SOUTH);

    deleteButton = new JButton();
    deleteButton.setAction(deleteAction);
    buttonBar.add(deleteButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    filler = new JPanel();
    filler.setLayout(new BorderLayout());
    buttonBar.add(filler, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    hintCheckBox = new JCheckBox();
    buttonBar.add(hintCheckBox, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    hintCheckBox.setSelected(true);
    // A click toggles the checkbox first and then runs HintSwitchAction, which reads the new
    // selection state.
    hintCheckBox.setAction(hintSwitchAction);

    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonBar.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonBar.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Builds the hot-key tables from configured CODE=KEYSTROKE pairs, using defaults for codes that
   * are not configured. It also fills the two prompt labels with one line per bound key.
   */
  private void initHotKeys() {
    HashMap<String, String> hotKeyMap = new HashMap<String, String>();

    if (hotKeys != null) {
      // Splits on the first '=' only. For example, "CF=F10;DL=" maps CF to F10 and drops DL,
      // because its value is empty. Entries that are empty or have no '=' are skipped.
      for (String khk : hotKeys.split(";")) { //$NON-NLS-1$
        if (khk.length() == 0) continue;
        if (khk.indexOf('=') < 0) continue;
        if (khk.indexOf('=') == khk.length() - 1) continue;
        hotKeyMap.put(khk.substring(0, khk.indexOf('=')), khk.substring(khk.indexOf('=') + 1));
      }
    }

    // The three arrays are matched by index: code, default keystroke and action. Adding a hot key
    // means extending all three together. The hint switch has no default, so it is bound only when
    // configured.
    String[] hkeys0 = { "HM", "CF", "ES", "CL", "DL", "^T" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$  //$NON-NLS-6$
    String[] hkeys = { "F7", "F9", "ESC", "F11", "F12", null };
    Action[] actions = { homeAction, confirmAction, cancelAction, resetAction, deleteAction,
        hintSwitchAction };

    StringBuffer s = new StringBuffer();
    StringBuffer d = new StringBuffer();
    s.append("<HTML>"); //$NON-NLS-1$
    d.append("<HTML>"); //$NON-NLS-1$

    for (int i = 0; i < hkeys0.length; i++) {
      String hk0 = hkeys0[i];
      String hk = hotKeyMap.get(hk0);

      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(hk);
      // A configured value that yields no keystroke leaves that code unbound instead of falling
      // back to the default. Only codes with no configured value use the default.
      if (ks == null) {
        if (hk != null) continue;
        hk = hkeys[i];
        if (hk == null) continue;
        ks = KeyStrokeHelper.buildKeyStroke(hk);
      }
      keyStrokes.put(hk0, ks);
      // Shows the key text as it was configured or defaulted, with its action's short description
      // on the same line of the neighbouring label, so the two labels line up row by row.
      s.append(hk + DataModel.getDefault().promptSymbol + "<BR>"); //$NON-NLS-1$
      d.append(actions[i].getValue("ShortDescription") + "<BR>"); //$NON-NLS-1$ //$NON-NLS-2$
      keyActions.put(hk0, actions[i]);
    }

    s.append("</HTML>"); //$NON-NLS-1$
    d.append("</HTML>"); //$NON-NLS-1$
    descriptionLabel.setText(d.toString());
    keyLabel.setText(s.toString());
  }

  /**
   * Puts each keystroke in the content pane's window-wide map and also in the table's ancestor
   * map. Swing consults the table's own maps before the window-wide one, so without this the
   * table's built-in key handling could take these keys first.
   */
  private void registerKeyActions() {
    InputMap inputMap = ((JComponent) getContentPane())
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    InputMap tableInputMap = sellerTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap tableActionMap = sellerTable.getActionMap();

    for (String hk : keyStrokes.keySet()) {
      inputMap.put(keyStrokes.get(hk), hk);
      tableInputMap.put(keyStrokes.get(hk), hk);
    }

    ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

    // Both action maps get the same code-to-action entries, so a keystroke resolves to the same
    // action whichever map matched it.
    for (String hk : keyActions.keySet()) {
      actionMap.put(hk, keyActions.get(hk));
      tableActionMap.put(hk, keyActions.get(hk));
    }
  }

  /**
   * Runs on deactivation and close. The next activation calls registerKeyActions again.
   */
  private void clearKeyBindings() {
    ((JComponent) getContentPane()).getInputMap().clear();
  }

  private void updateDeleteState() {
    // Delete is possible only while at least one seller row exists. This must be called after
    // every insert or removal of rows.
    deleteAction.setEnabled(dataSet.rowCount() > 0);
  }

  /**
   * Opens the dialog, blocks until it is disposed, saves the dialog's rows into dataRecordSet, and
   * returns whether the user confirmed. The rows are saved even after a cancel, so callers should
   * check the return value.
   */
  public static boolean input(Component parent, final BigDecimal shopId, final BigDecimal counterId,
      HashMap<String, Object> param, RecordSet dataRecordSet) {
    CounterSgInputDialog dialog;
    if (parent instanceof Dialog) {
      dialog = new CounterSgInputDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new CounterSgInputDialog((Frame) parent);
    } else {
      // Walks up the container hierarchy to the nearest Dialog or Frame to use as owner, and
      // creates an ownerless dialog when there is none. Here parent is dereferenced, so it must
      // not be null.
      Container p = parent.getParent();
      while (p != null && (!(p instanceof Dialog) && !(p instanceof Frame))) {
        p = p.getParent();
      }
      if (p != null) {
        if (p instanceof Dialog) {
          dialog = new CounterSgInputDialog((Dialog) p);
        } else {
          dialog = new CounterSgInputDialog((Frame) p);
        }
      } else {
        dialog = new CounterSgInputDialog();
      }
    }

    dialog.shopId = shopId;
    dialog.counterId = counterId;

    dialog.sellerNumField.requestFocusInWindow();

    // Recognised keys are KEYPAD_ENABLED (a Boolean), SHOP_SELLER_RS and COUNTER_SELLER_RS. When
    // the lists are given, addSellersFromInput does not fetch them.
    if (param != null) {
      Boolean b = (Boolean) param.get("KEYPAD_ENABLED"); //$NON-NLS-1$
      dialog.keypadEnabled = b != null ? b.booleanValue() : false;

      dialog.shopSellers = (RecordSet) param.get("SHOP_SELLER_RS"); //$NON-NLS-1$
      dialog.counterSellers = (RecordSet) param.get("COUNTER_SELLER_RS"); //$NON-NLS-1$
    }

    // Keypad mode requires both the flag and a non-empty formula. It hides the button bar and the
    // prompt panel and disables the hint switch. Otherwise the flag is cleared and the prompt
    // panel follows the checkbox.
    if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
      dialog.buttonBar.setVisible(false);
      dialog.promptPanel.setVisible(false);
      dialog.hintSwitchAction.setEnabled(false);
      dialog.keypadPanel.setVisible(true);
    } else {
      dialog.keypadEnabled = false;
      dialog.buttonBar.setVisible(true);
      dialog.hintSwitchAction.setEnabled(true);
      dialog.promptPanel.setVisible(dialog.hintCheckBox.isSelected());
      dialog.keypadPanel.setVisible(false);
    }

    // Packs again because the visibility changes above alter the preferred size.
    dialog.pack();
    dialog.setLocationRelativeTo(parent);

    dialog.setVisible(true);

    // Runs only after the modal dialog has closed. It moves to the first row before handing the
    // dataset to the save helper.
    dialog.dataSet.first();
    DataSetHelper.saveToRecordSet(dialog.dataSet, dataRecordSet, true, null);

    return dialog.confirmed;
  }

  /**
   * Adds the sellers typed in the seller field, all with the single weight typed in the weight
   * field. Any failure shows a message and returns, and rows already posted for earlier numbers in
   * the same input are kept.
   */
  private void addSellersFromInput() {
    String strWeight = weightField.getText().trim();
    BigDecimal weight = null;

    // An empty weight gives null, which allocateWeights later fills in. A value outside 0 to 1,
    // such as 1.2, or text that is not a number fails here and nothing is added.
    if (strWeight.length() != 0) {
      try {
        weight = new BigDecimal(strWeight);
        if (weight.compareTo(BigDecimal.ZERO) < 0 || weight.compareTo(BigDecimal.ONE) > 0) {
          throw new Exception();
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption("SHOP_SG_DTL.WEIGHT")),//$NON-NLS-1$ //$NON-NLS-2$
            getTitle(), JOptionPane.ERROR_MESSAGE);
        weightField.requestFocusInWindow();
        return;
      }
    }

    String nums = sellerNumField.getText().trim();

    // A one-column key row used to find whether an employee is already in the table.
    DataRow keyRow = new DataRow(dataSet, new String[] { "EMPL_ID" });

    /* get shop employees */
    ShopSeller ss = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(ShopSeller.class);
    VariantHolder data = new VariantHolder();
    VariantHolder error = new VariantHolder();
    ConditionTree conditionTree = null;

    try {
      conditionTree = new ConditionTree();
      // Both list calls use a condition tree on SG_ID with the ISN operator as their filter.
      conditionTree.setRoot(new ConditionLeafNode("SG_ID", RecordFieldFormat.NUMBER, "ISN")); //$NON-NLS-1$ //$NON-NLS-2$

      HashMap<String, Object> param = new HashMap<String, Object>();
      param.put("filter", conditionTree); //$NON-NLS-1$

      // Counter sellers are fetched only when a counter is set and no list is cached. Both lists
      // keep the fetched record set for later calls.
      if (counterId != null && counterSellers == null) {
        data.value = new TransientRecordSet();
        if (!ss.list(counterId, param, data, error)) {
          throw new Exception((String) error.value);
        }
        counterSellers = (RecordSet) data.value;
      }

      if (shopSellers == null) {
        data.value = new TransientRecordSet();
        if (!ss.list(shopId, param, data, error)) {
          throw new Exception((String) error.value);
        }
        shopSellers = (RecordSet) data.value;
      }
    } catch (Exception e) {
      // If the fetch fails, a message is shown and no sellers are added.
      JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Each semicolon-separated piece is trimmed, and empty pieces such as those in "12;;13" are
    // ignored.
    for (String num : nums.split(";")) { //$NON-NLS-1$
      num = num.trim();

      if (num.length() != 0) {
        int index = -1;

        for (int i = 0; i < 2; i++) {
          if (i == 0 && counterId == null) continue;

          RecordSet emps = (i == 0) ? counterSellers : shopSellers;

          // A number is tried as EMPL_NUM, then with ownerCode in front, then as SMPD_CODE in the
          // shop list.
          index = emps.locate(0, "EMPL_NUM", num, 0); //$NON-NLS-1$

          if (index < 0) {
            index = emps.locate(0, "EMPL_NUM", ownerCode + num, 0); //$NON-NLS-1$
          }

          if (index < 0) {
            index = shopSellers.locate(0, "SMPD_CODE", num, 0); //$NON-NLS-1$
          }
        }

        // An unknown number stops processing here. The fields keep their text so the user can
        // correct it.
        if (index < 0) {
          JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("SELLER"),//$NON-NLS-1$ //$NON-NLS-2$
              num), getTitle(), JOptionPane.ERROR_MESSAGE);
          sellerNumField.requestFocusInWindow();
          return;
        }

        RecordSet shopEmps = shopSellers;

        Record r = shopEmps.getRecord(index);

        // The EMPL_ID of the matched record becomes the key for the duplicate check.
        keyRow.setBigDecimal("EMPL_ID", r.getField("EMPL_ID").getNumber());//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$

        dataSet.first();
        // When the employee is already present, its existing row is reused, so entering "12;12"
        // yields one row. Re-entering a seller replaces its weight, or clears it when no weight
        // was typed.
        if (!dataSet.locate(keyRow, Locate.FIRST)) {
          // New rows are inserted after the last row, keeping entry order.
          dataSet.last();
          dataSet.insertRow(false);

          dataSet.setBigDecimal("EMPL_ID", r.getField("EMPL_ID").getNumber());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          dataSet.setString("EMPL_NUM", r.getField("EMPL_NUM").getString());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          dataSet.setString("EMPL_NAME", r.getField("EMPL_NAME").getString());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        if (weight == null) {
          dataSet.setAssignedNull("WEIGHT"); //$NON-NLS-1$
        } else {
          dataSet.setBigDecimal("WEIGHT", weight); //$NON-NLS-1$
        }
        // Posting commits the row, so the next number's locate can see it.
        dataSet.post();
        updateDeleteState();
      }
    }

    // The fields are cleared only when every number was added.
    sellerNumField.setText(""); //$NON-NLS-1$
    weightField.setText(""); //$NON-NLS-1$

    sellerNumField.requestFocusInWindow();
  }

  /**
   * Checks the explicit weights and spreads what is left of one equally over rows with no weight,
   * rounded to the WEIGHT column scale. It returns false after showing a message when the totals
   * are invalid.
   */
  private boolean allocateWeights() {
    BigDecimal totalWeight = BigDecimal.ZERO;
    int unWeighteds = 0;

    dataSet.first();
    while (dataSet.inBounds()) {
      if (dataSet.isNull("WEIGHT")) { //$NON-NLS-1$
        unWeighteds++;
      } else {
        totalWeight = totalWeight.add(dataSet.getBigDecimal("WEIGHT")); //$NON-NLS-1$
      }

      dataSet.next();
    }

    if (totalWeight.compareTo(BigDecimal.ZERO) < 0 || totalWeight.compareTo(BigDecimal.ONE) > 0) {
      JOptionPane.showMessageDialog(this, resources
          .getString("MSG_TOTAL_WEIGHT_EXCEEDS_LIMIT"), getTitle(), //$NON-NLS-1$
          JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // With every row weighted, the sum must equal one. The check uses compareTo, so 1.00 and 1 are
    // treated as equal.
    if (unWeighteds == 0 && totalWeight.compareTo(BigDecimal.ONE) != 0) {
      JOptionPane.showMessageDialog(this, resources
          .getString("MSG_TOTAL_WEIGHT_OF_SELLER_GROUP_MUST_BE_ONE"), //$NON-NLS-1$
          getTitle(), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    if (unWeighteds > 0) {
      // Example with scale 2, three unweighted rows and no explicit weights: 1/3 rounds half-up to
      // 0.33 each, so the total is 0.99.
      BigDecimal weight = BigDecimal.ONE.subtract(totalWeight).divide(
          new BigDecimal(unWeighteds), dataSet.getColumn("WEIGHT").getScale(), BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$

      // Clearing the sort keeps row positions fixed while weights are written, so the remembered
      // row index still refers to the same row.
      dataSet.setSort(null);
      int row = -1;

      dataSet.first();
      while (dataSet.inBounds()) {
        if (dataSet.isNull("WEIGHT")) { //$NON-NLS-1$
          dataSet.setBigDecimal("WEIGHT", weight); //$NON-NLS-1$
          totalWeight = totalWeight.add(weight);
          row = dataSet.getRow();
        }

        dataSet.next();
      }

      // The rounding remainder goes to the last filled row. In the example, 1 minus 0.99 leaves
      // 0.01, which turns that row's 0.33 into 0.34.
      BigDecimal delta = BigDecimal.ONE.subtract(totalWeight);

      if (delta.compareTo(BigDecimal.ZERO) != 0 && row >= 0) {
        dataSet.goToRow(row);
        dataSet.setBigDecimal("WEIGHT", dataSet.getBigDecimal("WEIGHT").add(delta)); //$NON-NLS-1$ //$NON-NLS-2$
        dataSet.post();
      }

      return true;
    }

    return true;
  }

  private class DeleteAction extends AbstractAction {
    DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, resources.getString("ACT_B_DELETE_LINE")); //$NON-NLS-1$
    }

    /**
     * Removes the dataset's current row, which is the row selected in the table.
     */
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;

      dataSet.deleteRow();
      updateDeleteState();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;

      // Lets the user type a number and confirm straight away when the table is empty. Once rows
      // exist, leftover text in the field is ignored.
      if (dataSet.rowCount() == 0 && sellerNumField.getText().length() > 0) {
        addSellersFromInput();
      }

      // Nothing is confirmed while the table is empty, for example after an unknown number.
      if (dataSet.isEmpty()) return;

      if (!allocateWeights()) return;

      confirmed = true;
      dispose();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      // Closes without setting confirmed and without checking the worker state.
      dispose();
    }
  }

  private class SellerNumFieldKeyAdapter extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      // Enter moves to the weight field when it is shown. Otherwise an empty field with rows
      // present confirms through the button, so the action's checks still apply, and non-empty
      // text is added at once.
      if (e.getKeyChar() == '\n') {
        if (weightField.isVisible()) {
          weightField.requestFocusInWindow();
        } else {
          sellerNumField.setText(sellerNumField.getText().trim());

          if (sellerNumField.getText().length() == 0) {
            if (!dataSet.isEmpty()) {
              confirmButton.doClick();
            }
          } else {
            addSellersFromInput();
          }
        }
      }
    }
  }

  private class WeightFieldKeyAdapter extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      // Enter adds the typed sellers. When the seller field is empty it confirms if rows exist, or
      // else returns focus to the seller field.
      if (e.getKeyChar() == '\n') {
        sellerNumField.setText(sellerNumField.getText().trim());

        if (sellerNumField.getText().length() == 0) {
          if (!dataSet.isEmpty()) {
            confirmButton.doClick();
          } else {
            sellerNumField.requestFocusInWindow();
          }
        } else {
          addSellersFromInput();
        }
      }
    }
  }

  private class SellerNumButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionLeafNode("SG_ID", RecordFieldFormat.NUMBER, "ISN")); //$NON-NLS-1$ //$NON-NLS-2$

      HashMap<String, Object> param = new HashMap<String, Object>();
      param.put("KEYPAD_ENABLED", keypadEnabled); //$NON-NLS-1$

      // The employee picker runs against the counter when one is set, and against the shop
      // otherwise.
      RecordSet selected = ShopEmployeeSelectDialog.select(CounterSgInputDialog.this, param,
          counterId == null ? shopId : counterId, conditionTree, true, true);

      if (selected != null && selected.recordCount() > 0) {
        // Joins the chosen numbers with semicolons, for example "101;102", the same format
        // addSellersFromInput splits.
        StringBuffer nums = new StringBuffer();
        for (int i = 0; i < selected.recordCount(); i++) {
          if (i > 0) nums.append(';');
          nums
              .append(selected.getRecord(i).getField("EMPL_NUM").getString());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        sellerNumField.setText(nums.toString());

        // With the weight field shown, the user still has to enter a weight and press Enter. In
        // automatic weighting the selection is added immediately.
        if (weightField.isVisible()) {
          weightField.requestFocusInWindow();
        } else {
          addSellersFromInput();
        }
      }
    }
  }

  private class SellerNumFieldFocusListener extends FocusAdapter {
    public void focusGained(FocusEvent e) {
      // Selecting all the text on focus makes the next typing replace the previous entry.
      sellerNumField.selectAll();
    }
  }

  private class WeightFocusListener extends FocusAdapter {
    public void focusGained(FocusEvent e) {
      weightField.selectAll();
    }
  }

  private class WindowListener extends WindowAdapter {
    public void windowActivated(WindowEvent e) {
      // The floating keypad is turned off while the embedded keypad is visible, and the previous
      // global state is restored in windowDeactivated.
      floatingKeypadEnabled = FloatingKeypad.isEnabled();
      FloatingKeypad.setEnabled(floatingKeypadEnabled && !keypadPanel.isVisible());
      registerKeyActions();
    }

    public void windowDeactivated(WindowEvent e) {
      FloatingKeypad.setEnabled(floatingKeypadEnabled);
      clearKeyBindings();
    }

    public void windowClosed(WindowEvent e) {
      clearKeyBindings();
    }

    /**
     * Disposing instead of only hiding ends the modal wait in input and fires windowClosed, which
     * clears the bindings.
     */
    public void windowClosing(WindowEvent e) {
      dispose();
    }
  }

  private class HomeAction extends AbstractAction {
    HomeAction() {
      super(DataModel.getDefault().getCaption("HOME"), null); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;

      // Only moves focus back to the seller field, ready for the next entry.
      sellerNumField.requestFocusInWindow();
    }
  }

  private class HintSwitchAction extends AbstractAction {
    HintSwitchAction() {
      super(DataModel.getDefault().getCaption("PROMPT"), null); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;

      // Shows or hides the prompt panel to match the checkbox, then re-packs so the window resizes
      // to fit.
      promptPanel.setVisible(hintCheckBox.isSelected());
      pack();
    }
  }

  private class ResetAction extends AbstractAction {
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null); //$NON-NLS-1$
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) return;

      // Like DeleteAction, this calls updateDeleteState.
      dataSet.deleteAllRows();
      updateDeleteState();
    }
  }
}
