/*
 * Shows a modal dialog where a retail bill's remarks and two optional coded attributes are edited
 * through a one-row data-bound form, and hands the values back to the caller. The static input
 * method picks an owner window, seeds the form from the caller's map, blocks until the dialog
 * closes, then returns a fresh map or null. Construction runs initialize, which builds the
 * widgets, then reads hot-key and attribute settings to set up key hints, key bindings and which
 * attribute rows show. The window listener adds the key bindings while the dialog is active and
 * clears them when it deactivates or closes. Each action except cancel does nothing while
 * wireWorker is busy.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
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
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class RetailRemarksInputDialog extends JDialog {
  private HomeAction homeAction = new HomeAction();
  private HintSwitchAction hintSwitchAction = new HintSwitchAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();
  private JPanel contentPanel;
  private StorageDataSet dataSet;

  private JPanel buttonPanel;
  private JPanel buttonSpacerPanel;
  private JButton confirmButton;
  private JButton cancelButton;
  private JPanel spacerPanel;
  private JPanel hintPanel;
  private JPanel hintFillerPanel;
  private JLabel actionHintLabel;
  private JLabel keyHintLabel;
  private JCheckBox hintSwitchBox;
  private JPanel eastPanel;
  private JdbLabel remarksLabel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;
  private JLabel attr1Label;
  private JdbComboBox attr1Combo;
  private JdbLabel attr2Label;
  private JdbComboBox attr2Combo;

  private StorageDataSet attr1DataSet;
  private StorageDataSet attr2DataSet;

  /**
   * Output of the dialog; starts empty and becomes null on cancel or window close, which is how
   * input tells a cancel from a confirm.
   */
  private HashMap<String, String> result = new HashMap<String, String>();
  private HashMap<String, Object> params = new HashMap<String, Object>();
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private String billAttributes = "";

  /**
   * Raw hot-key setting, a ';'-separated list of name=key pairs parsed by buildKeyHints.
   */
  private String hotKeys;
  /**
   * Filled by buildKeyHints and read by registerKeyBindings; both maps share the same hot-key
   * names as keys, so a name present in one is present in the other.
   */
  private HashMap<String, KeyStroke> keyStrokes =
    new HashMap<String, KeyStroke>();
  private HashMap<String, Action> actionsByKey =
    new HashMap<String, Action>();

  private static ResourceBundle resources = ResourceBundle.getBundle(RetailRemarksInputDialog.class.getPackage().getName() + ".Res");

  private void initialize() {
    try {
      // An exception here is only printed, and initialization carries on with whatever widgets
      // were built.
      this.buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The key hints must be built before the bindings, since registerKeyBindings only reads the
    // maps buildKeyHints fills, and both need the labels made by buildComponents.
    this.hotKeys = SysParameterHelper.getValue("COUNTER_HOT_KEYS");
    this.buildKeyHints();
    this.registerKeyBindings();

    // The pick-list data sets are created in buildComponents, so they can only be loaded after it.
    DataSetHelper.loadFromRecordSet(this.attr1DataSet,
        SysCodeHelper.getRecordSet("RLB_ATTR_1"));
    DataSetHelper.loadFromRecordSet(this.attr2DataSet,
        SysCodeHelper.getRecordSet("RLB_ATTR_2"));
    this.billAttributes = SysParameterHelper.getValue("RETAIL_BILL_ATTRIBUTES");

    // With an empty setting both attribute rows keep the hidden state they were built with.
    if (this.billAttributes.length() > 0) {
      boolean isAttr1Visible = false;
      boolean isAttr2Visible = false;

      // Each entry is either a bare name or name=flag; only the flags A or C, in any case, keep
      // the name, any other flag blanks it. For example, "RLB_ATTR_1=a;RLB_ATTR_2=X" shows the
      // first attribute row and hides the second.
      for (String s : this.billAttributes.split(";")) {
        String name = s;
        String[] nameAndValue = s.split("=");

        if (nameAndValue.length > 1) {
          if (nameAndValue[1].equalsIgnoreCase("A") ||
              nameAndValue[1].equalsIgnoreCase("C")) {
            name = nameAndValue[0];
          } else {
            name = "";
          }
        }

        if (name.equals("RLB_ATTR_1")) {
          isAttr1Visible = true;
        } else if (name.equals("RLB_ATTR_2")) {
          isAttr2Visible = true;
        }
      }

      this.attr1Label.setVisible(isAttr1Visible);
      this.attr1Combo.setVisible(isAttr1Visible);
      this.attr2Label.setVisible(isAttr2Visible);
      this.attr2Combo.setVisible(isAttr2Visible);
    }

    this.pack();
    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
          this.getClass().getName());
    this.addWindowListener(new WindowListener());
    // Enter on a focused Confirm or Cancel button fires that button's action.
    this.confirmButton.registerKeyboardAction(this.confirmAction,
    		KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);
    this.cancelButton.registerKeyboardAction(this.cancelAction,
    		KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);
  }
  /**
   * Creates a new modal <Code>RetailRemarksInputDialog</Code> object with no frame
   * as its owner.
   */
  public RetailRemarksInputDialog() {
    this.initialize();
  }

  /**
   * Creates a new modal <Code>RetailRemarksInputDialog</Code> object with the
   * specified owner dialog.
   *
   * @param  owner  the owner of the dialog.
   */
  public RetailRemarksInputDialog(Dialog owner) {
    super(owner);
    this.initialize();
  }

  /**
   * Creates a new modal <Code>RetailRemarksInputDialog</Code> object with the
   * specified owner frame.
   *
   * @param  owner  the owner of the dialog.
   */
  public RetailRemarksInputDialog(Frame owner) {
    super(owner);
    this.initialize();
  }

  /**
   * Builds a one-row form model with a remarks column and, for each attribute, a hidden code
   * column plus a visible description column driven by a pick list, then lays out the content,
   * button and hint panels.
   */
  private void buildComponents() throws Exception {
    this.dataSet = new StorageDataSet();
    this.attr1DataSet = new StorageDataSet();
    this.attr2DataSet = new StorageDataSet();

    Column remarksColumn = new Column();
    remarksColumn.setModel("RLB.REMARKS");
    // Holds the stored attribute code; setVisible(0) keeps it off screen, while the description
    // column below is what the combo box edits.
    Column attr1ColumnHidden = new Column();
    attr1ColumnHidden.setVisible(0);
    attr1ColumnHidden.setModel("RLB.RLB_ATTR_1");
    Column attr1Column = new Column();
    // The pick list lists DESCRIPTION from attr1DataSet and, on a choice, copies that row's CODE
    // into this data set's RLB_ATTR_1 column.
    attr1Column.setPickList(new PickListDescriptor(this.attr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RLB_ATTR_1"}, "DESCRIPTION", true));
    attr1Column.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
    Column attr2ColumnHidden = new Column();
    attr2ColumnHidden.setVisible(0);
    attr2ColumnHidden.setModel("RLB.RLB_ATTR_2");
    Column attr2Column = new Column();
    attr2Column.setPickList(new PickListDescriptor(this.attr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RLB_ATTR_2"}, "DESCRIPTION", true));
    attr2Column.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");

    this.dataSet.setColumns(new Column[]{remarksColumn, attr1ColumnHidden, attr1Column, attr2ColumnHidden, attr2Column});
      this.dataSet.open();
    this.setTitle(resources.getString("ACT_REMARK"));
    this.setModal(true);

    this.contentPanel = new JPanel();
    GridBagLayout gridBagLayout_10 = new GridBagLayout();
    // Columns 0 and 3 are 5-pixel margins; only column 2, holding the editors, takes extra width.
    gridBagLayout_10.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0};
    gridBagLayout_10.columnWidths = new int[] {5, 0, 0, 5};
    this.contentPanel.setLayout(gridBagLayout_10);
    this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);
    this.contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

    this.remarksLabel = new JdbLabel();
    this.remarksLabel.setText(DataModel.getDefault().getLabel("RLB.REMARKS"));
    this.contentPanel.add(this.remarksLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.remarksScrollPane = new JScrollPane();
    this.contentPanel.add(this.remarksScrollPane, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.remarksArea = new JdbTextArea();
    this.remarksArea.setRows(5);
    this.remarksArea.setColumns(30);
    this.remarksArea.setDataSet(this.dataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);

    this.attr1Label = new JLabel();
    // Attribute rows start hidden and are shown only by the bill-attribute setting read in
    // initialize.
    this.attr1Label.setVisible(false);
    this.attr1Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_1"));
    this.contentPanel.add(this.attr1Label, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    this.attr1Combo = new JdbComboBox();
    this.attr1Combo.setVisible(false);
    this.attr1Combo.setDataSet(this.dataSet);
    this.attr1Combo.setColumnName("RLB_ATTR_1_DESC");
    this.contentPanel.add(this.attr1Combo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.attr2Label = new JdbLabel();
    this.attr2Label.setVisible(false);
    this.attr2Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_2"));
    this.contentPanel.add(this.attr2Label, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    this.attr2Combo = new JdbComboBox();
    this.attr2Combo.setVisible(false);
    this.attr2Combo.setDataSet(this.dataSet);
    this.attr2Combo.setColumnName("RLB_ATTR_2_DESC");
    this.contentPanel.add(this.attr2Combo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    // This empty panel takes all extra vertical space so the editors stay packed at the top.
    this.contentPanel.add(this.spacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.buttonPanel = new JPanel();
    GridBagLayout gridBagLayout_4 = new GridBagLayout();
    gridBagLayout_4.rowHeights = new int[] {5, 0, 5};
    // Even columns are 5-pixel gaps; the stretching spacer in column 2 pushes the checkbox and the
    // two buttons to the right.
    gridBagLayout_4.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
    this.buttonPanel.setLayout(gridBagLayout_4);
    this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

    this.buttonSpacerPanel = new JPanel();
    this.buttonPanel.add(this.buttonSpacerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.hintSwitchBox = new JCheckBox();
    // Selected at start to match the hint panel, which is shown by default.
    this.hintSwitchBox.setSelected(true);
    this.hintSwitchBox.setAction(this.hintSwitchAction);
    this.buttonPanel.add(this.hintSwitchBox, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.confirmButton = new JButton();
    this.buttonPanel.add(this.confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.confirmButton.setAction(this.confirmAction);

    this.cancelButton = new JButton();
    this.buttonPanel.add(this.cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.cancelButton.setAction(this.cancelAction);

    this.eastPanel = new JPanel();
    this.getContentPane().add(this.eastPanel, BorderLayout.EAST);
    BorderLayout borderLayout_2 = new BorderLayout(0, 0);
    this.eastPanel.setLayout(borderLayout_2);

    this.hintPanel = new JPanel();
    this.eastPanel.add(this.hintPanel, BorderLayout.WEST);
    GridBagLayout gridBagLayout_7 = new GridBagLayout();
    gridBagLayout_7.columnWidths = new int[] {5, 5, 5, 5};
    this.hintPanel.setLayout(gridBagLayout_7);
    this.hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

    this.keyHintLabel = new JLabel();
    this.hintPanel.add(this.keyHintLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.actionHintLabel = new JLabel();
    this.hintPanel.add(this.actionHintLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.hintFillerPanel = new JPanel();
    this.hintPanel.add(this.hintFillerPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Turns the hot-key setting into the hint labels and into the keystroke and action maps used for
   * bindings.
   */
  private void buildKeyHints() {
    HashMap<String, String> hotKeyMap = new HashMap<String, String>();

    if (this.hotKeys != null) {
      for (String hotKey : this.hotKeys.split(";")) {
        // Entries that are empty, have no '=', or end with '=' are skipped; for example
        // "CF=F10;ES=" yields only CF mapped to F10.
        if (hotKey.length() == 0 || hotKey.indexOf('=') < 0 ||
            hotKey.indexOf('=') == hotKey.length() - 1)
          continue;
        int pos = hotKey.indexOf('=');
        hotKeyMap.put(hotKey.substring(0, pos),
            hotKey.substring(pos + 1));
      }
    }

    String[] keys = new String[]{"HM", "CF", "ES", "^T"};
    // The hint switch has no default key
    String[] defaultValues = new String[]{"F7", "F9", "ESC", null};
    Action[] actions = new Action[]{this.homeAction, this.confirmAction, this.cancelAction, this.hintSwitchAction};

    StringBuffer keyHint = new StringBuffer();
    StringBuffer actionHint = new StringBuffer();

    keyHint.append("<HTML>");
    actionHint.append("<HTML>");

    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      String value = hotKeyMap.get(key);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(value);

      // A configured value that does not build a keystroke drops that action from the hints and
      // bindings instead of falling back to the default; an unconfigured name uses its default,
      // and ^T with no default is left out.
      if (ks == null) {
        if (value != null) {
          continue;
        } else {
          value = defaultValues[i];
          if (value == null) {
            continue;
          } else {
            ks = KeyStrokeHelper.buildKeyStroke(value);
          }
        }
      }

      // Both labels get one line per bound action, so the key column and the description column
      // stay aligned row by row.
      keyHint.append(value +
          DataModel.getDefault().promptSymbol +
          "<BR>");
      actionHint.append(actions[i].getValue(Action.SHORT_DESCRIPTION) + "<BR>");

      this.keyStrokes.put(key, ks);
      this.actionsByKey.put(key, actions[i]);
    }

    keyHint.append("</HTML>");
    actionHint.append("</HTML>");

    this.actionHintLabel.setText(actionHint.toString());
    this.keyHintLabel.setText(keyHint.toString());
  }

  /**
   * Binds through the content pane for the whole focused window: each keystroke maps to its
   * hot-key name, and that name maps to the action.
   */
  private void registerKeyBindings() {
    InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

    for (String key : this.keyStrokes.keySet()) {
      inputMap.put(this.keyStrokes.get(key), key);
    }

    ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

    for (String key : this.actionsByKey.keySet()) {
      actionMap.put(key, this.actionsByKey.get(key));
    }
  }

  /**
   * Called on deactivation and close; registerKeyBindings runs again on each activation.
   */
  private void clearKeyBindings() {
    ((JComponent) this.getContentPane()).getInputMap().clear();
  }

  /**
   * Shows the <Code>RetailRemarksInputDialog</Code> modally and returns the
   * entered remarks and attributes, or <Code>null</Code> if cancelled.
   */
  public static HashMap<String, String> input(Component component, HashMap<String, Object> params, HashMap<String, String> result) {
    RetailRemarksInputDialog dialog;
    if (component instanceof Dialog) {
      dialog = new RetailRemarksInputDialog((Dialog) component);
    } else if (component instanceof Frame) {
      dialog = new RetailRemarksInputDialog((Frame) component);
    } else {
      // Walks up the container chain to the nearest Dialog or Frame to use as owner; with neither,
      // the dialog is built without an owner.
      Container parent = component.getParent();
      while (parent != null) {
        if (parent instanceof Dialog) {
          break;
        } else if (parent instanceof Frame) {
          break;
        }
        parent = parent.getParent();
      }
      if (parent != null){
        if (parent instanceof Dialog) {
          dialog = new RetailRemarksInputDialog((Dialog) parent);
        } else {
          dialog = new RetailRemarksInputDialog((Frame) parent);
        }
      } else {
        dialog = new RetailRemarksInputDialog();
      }
    }

    dialog.params = params;
    String remarks = result.get("REMARKS");
    String rlbAttr1 = result.get("RLB_ATTR_1");
    String rlbAttr2 = result.get("RLB_ATTR_2");

    if (remarks != null) {
      // Only keys present in the caller's map are written, so missing ones keep the data set's
      // empty values.
      dialog.dataSet.setString("REMARKS", remarks);
    }
    if (rlbAttr1 != null) {
      dialog.dataSet.setString("RLB_ATTR_1", rlbAttr1);
    }
    if (rlbAttr2 != null) {
      dialog.dataSet.setString("RLB_ATTR_2", rlbAttr2);
    }

    dialog.pack();
    dialog.setLocationRelativeTo(component);
    // The dialog is modal, so this call blocks until an action disposes it or the window is
    // closed.
    dialog.setVisible(true);

    // A null result here means the dialog was cancelled or closed, and null is returned.
    if (dialog.result != null){
      dialog.result.put("REMARKS", dialog.dataSet.getString("REMARKS"));
      dialog.result.put("RLB_ATTR_1", dialog.dataSet.getString("RLB_ATTR_1"));
      dialog.result.put("RLB_ATTR_2", dialog.dataSet.getString("RLB_ATTR_2"));
    }
    return dialog.result;
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Clearing result before dispose makes input return null.
     */
    public void actionPerformed(ActionEvent e) {
      result = null;
      dispose();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
    }
    
    public void actionPerformed(ActionEvent e) {
      if(!wireWorker.isIdle()) {
        return;
      }

      // Posting commits any pending edit in the bound widgets before the values are read.
      dataSet.post();

      // An empty data set gets a row inserted so the reads below have a row to read.
      if (dataSet.isEmpty()){
        dataSet.insertRow(false);
      }

      result.put("REMARKS", dataSet.getString("REMARKS"));
      result.put("RLB_ATTR_1", dataSet.getString("RLB_ATTR_1"));
      result.put("RLB_ATTR_2", dataSet.getString("RLB_ATTR_2"));

      if (result != null) {
        dispose();
      }
    }
  }

  private class HintSwitchAction extends AbstractAction {
    HintSwitchAction() {
      super(DataModel.getDefault().getCaption("PROMPT"), null);
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));
    }

    /**
     * The action runs after the checkbox has toggled, so the hint panel follows its new state, and
     * pack resizes the dialog to fit.
     */
    public void actionPerformed(ActionEvent e) {
      if(!wireWorker.isIdle()) {
        return;
      }

      hintPanel.setVisible(hintSwitchBox.isSelected());
      pack();
    }
  }

  private class HomeAction extends AbstractAction {
    HomeAction() {
      super(DataModel.getDefault().getCaption("HOME"), null);
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));

    }

    public void actionPerformed(ActionEvent e) {
      if(!wireWorker.isIdle()) {
        return;
      }

      // Moves focus to the remarks area and selects all of its text, so typing replaces it; this
      // only happens while the area is editable.
      if (remarksArea.isEditable()) {
        remarksArea.requestFocusInWindow();
        remarksArea.selectAll();
      } 
    }
  }

  private class WindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
      // Closing the window counts as cancel.
      result = null;
    }

    @Override
    public void windowActivated(WindowEvent e) {
      registerKeyBindings();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
      clearKeyBindings();
    }

    @Override
    public void windowClosed(WindowEvent e) {
      clearKeyBindings();
    }
  }
}
