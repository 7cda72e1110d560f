/*
 * Shows a modal dialog where a counter user edits the remarks and up to two coded attributes of a
 * retail bill detail. The static input method picks an owner window, seeds the dialog's
 * StorageDataSet from initValues and shows it, blocking until the dialog closes. Afterwards it
 * returns a map of the three fields, or null if the user cancelled or closed the window.
 * Construction runs initialize: it builds the layout, derives hot keys and hint labels from the
 * COUNTER_HOT_KEYS parameter, loads both code lists and shows the attribute rows named in
 * RETAIL_BILL_DETAIL_ATTRIBUTES. The window listener rebinds the hot keys on each activation.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.border.TitledBorder;

public class RetailDetailRemarksInputDialog extends JDialog {
  /**
   * The action fields are created before any constructor body runs. This lets buildLayout and
   * buildHintText read their captions and short descriptions.
   */
  private HomeAction homeAction = new HomeAction();

  private HintSwitchAction hintSwitchAction = new HintSwitchAction();

  private ConfirmAction confirmAction = new ConfirmAction();

  private CancelAction cancelAction = new CancelAction();

  private JButton cancelButton;

  private JButton confirmButton;

  private JPanel inputPanel;

  private StorageDataSet dataSet;

  private JPanel buttonPanel;

  private JPanel spacerPanel;

  private JPanel buttonSpacer;

  private JPanel promptPanel;

  private JPanel promptFiller;

  private JLabel promptText;

  private JLabel hintText;

  private JCheckBox promptCheckBox;

  private JPanel eastPanel;

  private JdbLabel remarksLabel;

  private JdbTextField remarksField;

  private JLabel attr1Label;

  private JdbComboBox attr1Combo;

  private JdbLabel attr2Label;

  private JdbComboBox attr2Combo;

  private StorageDataSet attr1CodeSet;

  private StorageDataSet attr2CodeSet;

  /**
   * Starts as an empty map and is filled by ConfirmAction. CancelAction and windowClosing set it
   * to null, so a null returned from input means the user did not confirm.
   */
  private HashMap<String, String> result = new HashMap();

  private HashMap<String, Object> inputValues = new HashMap();

  /**
   * Every action returns early while this worker is not idle, so buttons and hot keys do nothing
   * during its work.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Holds semicolon-separated entries of the form NAME or NAME=FLAG, read from
   * RETAIL_BILL_DETAIL_ATTRIBUTES.
   */
  private String attributes = "";

  /**
   * Holds the raw COUNTER_HOT_KEYS value, with entries such as HM=F7 separated by semicolons;
   * buildHintText tolerates null.
   */
  private String hotKeys;

  /**
   * keyStrokes and actions use the same codes (HM, CF, ES, ^T). bindKeyMaps uses each code as the
   * action-map name that links a stroke to its action.
   */
  private HashMap<String, KeyStroke> keyStrokes = new HashMap();

  private HashMap<String, Action> actions = new HashMap();

  /**
   * Loads the Res bundle from this class's package; it supplies the dialog title.
   */
  private static ResourceBundle resources = ResourceBundle
      .getBundle(RetailDetailRemarksInputDialog.class.getPackage().getName() + ".Res");

  /**
   * buildLayout must run first because the later steps write to hintText, promptText and the two
   * code sets it creates. An exception from it is only printed, so construction goes on.
   */
  private void initialize() {
    try {
      buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Must be read before buildHintText, which parses it.
    hotKeys = SysParameterHelper.getValue("COUNTER_HOT_KEYS");

    buildHintText();
    bindKeyMaps();

    // Fills the pick-list source for attribute 1. Its CODE and DESCRIPTION columns feed the pick
    // list defined in buildLayout.
    DataSetHelper.loadFromRecordSet(attr1CodeSet,
        SysCodeHelper.getRecordSet("RLB_DTL_ATTR_1"));

    DataSetHelper.loadFromRecordSet(attr2CodeSet,
        SysCodeHelper.getRecordSet("RLB_DTL_ATTR_2"));

    attributes = SysParameterHelper.getValue("RETAIL_BILL_DETAIL_ATTRIBUTES");

    // An empty value leaves both attribute rows hidden, as buildLayout created them. NAME=A or
    // NAME=C (any case) keeps NAME, any other flag blanks it, and an entry without = is used as
    // is. Example: "RLB_DTL_ATTR_1=A;RLB_DTL_ATTR_2=X" shows only attribute 1.
    if (attributes.length() > 0) {
      boolean showAttr1 = false;
      boolean showAttr2 = false;

      for (String attribute : attributes.split(";")) {
        String[] parts = attribute.split("=");

        if (parts.length > 1) {
          attribute = parts[1].equalsIgnoreCase("A")
              || parts[1].equalsIgnoreCase("C") ? parts[0] : "";
        }

        if (attribute.equals("RLB_DTL_ATTR_1")) {
          showAttr1 = true;
        } else if (attribute.equals("RLB_DTL_ATTR_2")) {
          showAttr2 = true;
        }
      }

      attr1Label.setVisible(showAttr1);
      attr1Combo.setVisible(showAttr1);
      attr2Label.setVisible(showAttr2);
      attr2Combo.setVisible(showAttr2);
    }

    // Packs after the visibility changes so the dialog fits just the rows shown; input packs again
    // after seeding values.
    pack();

    // Register help key.

    HelpManager.getDefault().registerHelpKey(getRootPane(),
        this.getClass().getName());

    // Register window listener.

    addWindowListener(new WindowListener());

    // Register short-cut keys.

    confirmButton.registerKeyboardAction(confirmAction, KeyStroke
        .getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    // Enter pressed while either button has focus runs that button's own action; the confirm
    // binding just above works the same way.
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }

  /**
   * This ownerless form is what input uses when no Dialog or Frame ancestor is found.
   */
  public RetailDetailRemarksInputDialog() {
    initialize();
  }

  public RetailDetailRemarksInputDialog(Dialog dialog) {
    super(dialog);

    initialize();
  }

  public RetailDetailRemarksInputDialog(Frame frame) {
    super(frame);

    initialize();
  }

  /**
   * The dataset has five columns: REMARKS, two code columns and two description columns. Each
   * description column's pick list looks up CODE in its code set, writes the code into the
   * matching code column and shows DESCRIPTION. The combos are bound to the description columns,
   * so choosing a description stores its code.
   */
  private void buildLayout() throws Exception {
    dataSet = new StorageDataSet();
    attr1CodeSet = new StorageDataSet();
    attr2CodeSet = new StorageDataSet();

    Column column1 = new Column();

    column1.setModel("RLB_DTL.REMARKS");

    Column column2 = new Column();

    column2.setVisible(0);
    column2.setModel("RLB_DTL.RLB_DTL_ATTR_1");

    Column column3 = new Column();

    column3.setPickList(new PickListDescriptor(attr1CodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RLB_DTL_ATTR_1" }, "DESCRIPTION", true));
    column3.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_1_DESC");

    Column column4 = new Column();

    column4.setVisible(0);
    column4.setModel("RLB_DTL.RLB_DTL_ATTR_2");

    Column column5 = new Column();

    column5.setPickList(new PickListDescriptor(attr2CodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RLB_DTL_ATTR_2" }, "DESCRIPTION", true));
    column5.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_2_DESC");

    dataSet.setColumns(new Column[] { column1, column2, column3, column4,
        column5 });
    dataSet.open();

    setTitle(resources.getString("ACT_DETAIL_REMARK"));
    setModal(true);

    inputPanel = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // Columns 0 and 3 are 5-pixel margins, and only column 2 has weight, so the input fields
    // stretch with the dialog.
    gridBagLayout1.columnWeights = new double[] { 0.0D, 0.0D, 1.0D, 0.0D };
    gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
    inputPanel.setLayout(gridBagLayout1);
    getContentPane().add(inputPanel, "Center");
    inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INPUT"), 0, 0, null, null));

    remarksLabel = new JdbLabel();
    remarksLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.REMARKS"));
    // Anchor 17 is WEST and fill 0 is NONE, so labels sit left in column 1; fields use anchor 10
    // (CENTER) with fill 2 (HORIZONTAL).
    inputPanel.add(remarksLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
        17, 0, new Insets(0, 0, 5, 0), 0, 0));

    remarksField = new JdbTextField();
    remarksField.setColumns(30);
    remarksField.setDataSet(dataSet);
    remarksField.setColumnName("REMARKS");
    inputPanel.add(remarksField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
        10, 2, new Insets(0, 0, 5, 0), 0, 0));

    // Hidden until initialize has read the attribute parameter; the same holds for the other three
    // attribute components.
    attr1Label = new JLabel();
    attr1Label.setVisible(false);
    attr1Label.setText(DataModel.getDefault().getLabel("RLB_DTL.RLB_DTL_ATTR_1"));
    inputPanel.add(attr1Label, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
        17, 0, new Insets(0, 0, 5, 0), 0, 0));

    attr1Combo = new JdbComboBox();
    attr1Combo.setVisible(false);
    attr1Combo.setDataSet(dataSet);
    attr1Combo.setColumnName("RLB_DTL_ATTR_1_DESC");
    inputPanel.add(attr1Combo, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
        10, 2, new Insets(0, 0, 5, 0), 0, 0));

    attr2Label = new JdbLabel();
    attr2Label.setVisible(false);
    attr2Label.setText(DataModel.getDefault().getLabel("RLB_DTL.RLB_DTL_ATTR_2"));
    inputPanel.add(attr2Label, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
        17, 0, new Insets(0, 0, 5, 0), 0, 0));

    attr2Combo = new JdbComboBox();
    attr2Combo.setVisible(false);
    attr2Combo.setDataSet(dataSet);
    attr2Combo.setColumnName("RLB_DTL_ATTR_2_DESC");
    inputPanel.add(attr2Combo, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D,
        10, 2, new Insets(0, 0, 5, 0), 0, 0));

    // With weighty 1 in row 3, this panel absorbs the extra height so the input rows stay at the
    // top.
    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    inputPanel.add(spacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 1.0D,
        10, 1, new Insets(0, 0, 0, 0), 0, 0));

    buttonPanel = new JPanel();

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    // The checkbox and buttons sit in odd columns 3, 5 and 7, with 5-pixel gap columns between
    // them. buttonSpacer in column 2 has weightx 1 and pushes them to the right.
    gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    buttonPanel.setLayout(gridBagLayout2);
    getContentPane().add(buttonPanel, "South");

    buttonSpacer = new JPanel();
    buttonPanel.add(buttonSpacer, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
        10, 0, new Insets(0, 0, 0, 0), 0, 0));

    promptCheckBox = new JCheckBox();
    // Starts selected to match the prompt panel being visible; HintSwitchAction reads this state.
    promptCheckBox.setSelected(true);
    promptCheckBox.setAction(hintSwitchAction);
    buttonPanel.add(promptCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0D,
        0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

    confirmButton = new JButton();
    buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0D,
        0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    confirmButton.setAction(confirmAction);

    cancelButton = new JButton();
    buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
        10, 0, new Insets(0, 0, 0, 0), 0, 0));
    cancelButton.setAction(cancelAction);

    eastPanel = new JPanel();
    getContentPane().add(eastPanel, "East");

    BorderLayout borderLayout1 = new BorderLayout(0, 0);

    eastPanel.setLayout(borderLayout1);

    promptPanel = new JPanel();
    eastPanel.add(promptPanel, "West");

    GridBagLayout gridBagLayout3 = new GridBagLayout();

    // Columns 0 and 3 are margins around the key column (hintText) and the description column
    // (promptText).
    gridBagLayout3.columnWidths = new int[] { 5, 5, 5, 5 };
    promptPanel.setLayout(gridBagLayout3);
    promptPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("PROMPT"), 0, 0, null, null));

    hintText = new JLabel();
    promptPanel.add(hintText, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17,
        1, new Insets(0, 0, 0, 0), 0, 0));

    promptText = new JLabel();
    promptPanel.add(promptText, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
        17, 1, new Insets(0, 0, 0, 0), 0, 0));

    promptFiller = new JPanel();
    promptPanel.add(promptFiller, new GridBagConstraints(1, 1, 2, 1, 0.0D, 1.0D,
        10, 0, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Splits each hot-key entry at its first '=' and skips entries that are empty, have no '=' or
   * end with '='. For each code it uses the configured key. If the configured text yields no
   * KeyStroke, the code is dropped with no fallback. If the code is not configured, it falls back
   * to F7, F9 or ESC, and ^T is omitted. Example: "CF=F10" gives F10 for confirm (if
   * KeyStrokeHelper accepts it), F7 for home and ESC for cancel.
   */
  private void buildHintText() {
    HashMap map = new HashMap();

    if (hotKeys != null)
      for (String entry : hotKeys.split(";"))
        if ((entry.length() != 0) && (entry.indexOf('=') >= 0)
            && (entry.indexOf('=') != entry.length() - 1)) {
          int index = entry.indexOf('=');

          map.put(entry.substring(0, index), entry.substring(index + 1));
        }

    String[] keys = { "HM", "CF", "ES", "^T" };
    String[] defaultKeys = { "F7", "F9", "ESC", null };
    Action[] hintActions = { this.homeAction, this.confirmAction,
        this.cancelAction, this.hintSwitchAction };
    StringBuffer strongBuffer = new StringBuffer();
    StringBuffer weakBuffer = new StringBuffer();

    strongBuffer.append("<HTML>");
    weakBuffer.append("<HTML>");

    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      String value = (String) map.get(key);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(value);

      if (keyStroke == null) {
        if (value != null)
          continue;

        if ((value = defaultKeys[i]) == null)
          continue;

        keyStroke = KeyStrokeHelper.buildKeyStroke(value);
      }

      // Key names and action descriptions go into two parallel HTML labels, one line per kept
      // code, so they line up row for row.
      strongBuffer.append(value + DataModel.getDefault().promptSymbol
          + "<BR>");

      weakBuffer.append(hintActions[i].getValue("ShortDescription") + "<BR>");

      keyStrokes.put(key, keyStroke);
      actions.put(key, hintActions[i]);
    }

    strongBuffer.append("</HTML>");
    weakBuffer.append("</HTML>");
    promptText.setText(weakBuffer.toString());
    hintText.setText(strongBuffer.toString());
  }

  /**
   * Maps each stroke to its code in the content pane's WHEN_IN_FOCUSED_WINDOW map, and each code
   * to its action, so the keys work from whichever component has focus. It is called at
   * construction and on every activation; putting the same entries again just overwrites them.
   */
  private void bindKeyMaps() {
    InputMap map = ((JComponent) getContentPane())
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

    for (String name : keyStrokes.keySet()) {
      map.put(keyStrokes.get(name), name);
    }

    ActionMap map2 = ((JComponent) getContentPane()).getActionMap();

    for (String name : actions.keySet())
      map2.put(name, actions.get(name));
  }

  /**
   * Clears the content pane's default (WHEN_FOCUSED) input map; runs on deactivation and after
   * close.
   */
  private void clearKeyMaps() {
    InputMap map = ((JComponent) getContentPane()).getInputMap();

    map.clear();
  }

  /**
   * The owner is the component itself if it is a Dialog or Frame, else its nearest such ancestor,
   * else none. component must not be null, because that path calls getParent on it. Only non-null
   * initial values are written into the dataset.
   */
  public static HashMap<String, String> input(Component component,
      HashMap<String, Object> values, HashMap<String, String> initValues) {
    RetailDetailRemarksInputDialog inputDialog = null;

    if ((component instanceof Dialog))
      inputDialog = new RetailDetailRemarksInputDialog((Dialog) component);
    else if ((component instanceof Frame))
      inputDialog = new RetailDetailRemarksInputDialog((Frame) component);
    else {
      Container c;
      for (c = component.getParent(); (c != null) && (!(c instanceof Dialog))
          && (!(c instanceof Frame)); c = c.getParent()){

      }
      if (null != c) {
        if ((c instanceof Dialog))
          inputDialog = new RetailDetailRemarksInputDialog((Dialog) c);
        else
          inputDialog = new RetailDetailRemarksInputDialog((Frame) c);
      } else {
        inputDialog = new RetailDetailRemarksInputDialog();
      }
    }

    inputDialog.inputValues = values;

    String remarks = initValues.get("REMARKS");

    String attr1 = initValues.get("RLB_DTL_ATTR_1");

    String attr2 = initValues.get("RLB_DTL_ATTR_2");

    if (remarks != null) {
      inputDialog.dataSet.setString("REMARKS", remarks);
    }

    if (attr1 != null) {
      inputDialog.dataSet.setString("RLB_DTL_ATTR_1", attr1);
    }

    if (attr2 != null) {
      inputDialog.dataSet.setString("RLB_DTL_ATTR_2", attr2);
    }

    inputDialog.pack();
    inputDialog.setLocationRelativeTo(component);
    // Because buildLayout made the dialog modal, this blocks until an action disposes it or the
    // window is closed.
    inputDialog.setVisible(true);

    // result is null after a cancel or a window close. Otherwise the three dataset values are
    // copied again, overwriting what ConfirmAction stored.
    if (inputDialog.result != null) {
      inputDialog.result.put("REMARKS", inputDialog.dataSet
          .getString("REMARKS"));
      inputDialog.result.put("RLB_DTL_ATTR_1", inputDialog.dataSet
          .getString("RLB_DTL_ATTR_1"));
      inputDialog.result.put("RLB_DTL_ATTR_2", inputDialog.dataSet
          .getString("RLB_DTL_ATTR_2"));
    }

    return inputDialog.result;
  }

  /**
   * Setting result to null before dispose makes input return null; ESC triggers this unless the
   * hot-key parameter maps ES elsewhere.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      // Set properties.

      super(DataModel.getDefault().getCaption("CANCEL"), null);

      // Set hints.

      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Set result to null.

      result = null;

      // Dispose this dialog.

      dispose();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      // Set properties.

      super(DataModel.getDefault().getCaption("CONFIRM"), null);

      // Set hints.

      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CONFIRM"));
    }

    /**
     * post commits pending edits from the bound controls into the dataset. If the dataset still
     * has no row, insertRow(false) adds one so the getString calls have a row to read. The three
     * values are then stored and the dialog disposed, which releases the blocked input call.
     */
    public void actionPerformed(ActionEvent e) {

      if (!wireWorker.isIdle()) {
        return;
      }

      dataSet.post();

      if (dataSet.isEmpty()) {
        dataSet.insertRow(false);
      }

      result.put("REMARKS", dataSet.getString("REMARKS"));
      result.put("RLB_DTL_ATTR_1", dataSet.getString("RLB_DTL_ATTR_1"));
      result.put("RLB_DTL_ATTR_2", dataSet.getString("RLB_DTL_ATTR_2"));

      if (result != null) {
        dispose();
      }
    }
  }

  private class HintSwitchAction extends AbstractAction {
    HintSwitchAction() {
      // Set properties.

      super(DataModel.getDefault().getCaption("PROMPT"), null);

      // Set hints.

      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("PROMPT"));
    }

    /**
     * Shows or hides the prompt panel to match the checkbox, then repacks so the dialog resizes
     * around it.
     */
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      promptPanel.setVisible(promptCheckBox.isSelected());
      pack();
    }
  }

  private class HomeAction extends AbstractAction {
    HomeAction() {
      // Set properties.

      super(DataModel.getDefault().getCaption("HOME"), null);

      // Set hints.

      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("HOME"));
    }

    /**
     * Moves focus to the remarks field and selects its text so typing replaces it; nothing happens
     * if the field is not editable.
     */
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      if (remarksField.isEditable()) {
        remarksField.requestFocusInWindow();
        remarksField.selectAll();
      }
    }
  }

  /**
   * Activation rebinds the hot keys, and deactivation and close clear the input map. windowClosing
   * runs for a title-bar close and nulls result, so closing the window counts as a cancel.
   */
  private class WindowListener extends WindowAdapter {
    public void windowActivated(WindowEvent e) {
      bindKeyMaps();
    }

    public void windowDeactivated(WindowEvent e) {
      clearKeyMaps();
    }

    public void windowClosing(WindowEvent e) {
      result = null;
    }

    public void windowClosed(WindowEvent e) {
      clearKeyMaps();
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }
  }
}
