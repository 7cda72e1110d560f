/*
 * Lets a user remove UID lines, whole or in part, until a target quantity is reached, and returns
 * the removed amounts as a record set. The static delete method opens a modal dialog under the
 * nearest owning window and loads the given records into a StorageDataSet shown in a read-only
 * table. It then blocks until the dialog is disposed. DetailDeleteAction removes the current row
 * or trims its QTY while keeping the running deletedQty within targetQty, and ClearLinesAction
 * repeats it from the first row. ConfirmAction turns the dataset's changes into resultSet, which
 * delete returns; cancelling or closing the window leaves it null.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class RetailUIDDeleteDialog extends JDialog {
  private JButton cancelButton;

  private JButton confirmButton;

  private JPanel buttonPanel;

  private JdbTable table;

  private TableScrollPane scrollPane;

  private JButton clearLinesButton;

  private JButton deleteLineButton;

  private JToolBar toolBar;

  private JPanel tablePanel;

  private KeypadPanel keypadPanel;

  /**
   * Holds the lines loaded by delete; row deletions and QTY edits made here are later read back as
   * a delta by ConfirmAction.
   */
  private StorageDataSet dataSet;

  /**
   * Lower bound checked on confirm; zero turns the minimum and maximum check off entirely.
   */
  private int minQty = 0;

  /**
   * Quantity to remove; compared by absolute value everywhere, so negative quantities work the
   * same way as positive ones.
   */
  private int targetQty = 0;

  /**
   * Running total of QTY removed so far, in the same sign as the rows; it is never pushed past
   * targetQty in absolute value.
   */
  private int deletedQty = 0;

  /**
   * Set while ClearLinesAction loops, so that updateActionStates leaves the button states alone
   * until the loop ends.
   */
  private boolean clearing = false;

  /**
   * Stays null unless ConfirmAction succeeds, so cancelling or closing the window makes delete
   * return null.
   */
  private RecordSet resultSet = null;

  private boolean keypadEnabled = false;

  private String keypadFormula;

  private RetailUIDDeleteDialog.ConfirmAction confirmAction = new RetailUIDDeleteDialog.ConfirmAction();

  private RetailUIDDeleteDialog.CancelAction cancelAction = new RetailUIDDeleteDialog.CancelAction();

  private RetailUIDDeleteDialog.DetailDeleteAction deleteLineAction = new RetailUIDDeleteDialog.DetailDeleteAction();

  private RetailUIDDeleteDialog.ClearLinesAction clearLinesAction = new RetailUIDDeleteDialog.ClearLinesAction();

  public RetailUIDDeleteDialog() {
    super();
    this.initialize();
  }

  public RetailUIDDeleteDialog(final Dialog dialog) {
    super(dialog);
    this.initialize();
  }

  public RetailUIDDeleteDialog(final Frame frame) {
    super(frame);
    this.initialize();
  }

  /**
   * A failure in buildUI is only printed, and setup then goes on with whatever components were
   * created.
   */
  private void initialize() {
    try {
      this.buildUI();
    } catch (final Exception e) {
      e.printStackTrace();
    }

    // The keypad is always built from the formula but stays hidden; delete decides later whether
    // to show it.
    this.keypadFormula = SysParameterHelper.getValue("COUNTER_UID_DELETE_KEYPAD_FORMULA");
    this.keypadPanel.build(this.keypadFormula);
    this.keypadPanel.setVisible(false);

    this.pack();

    // The setting has the form KEY=STROKE;KEY=STROKE, and the default setting is used only when
    // the dialog-specific one is empty.
    String hotKeysSetting = SysParameterHelper.getValue("COUNTER_UID_DELETE_HOT_KEYS");
    if (hotKeysSetting.length() == 0) {
      hotKeysSetting = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    }
    final HashMap<String, String> keyToHotKeyMap = new HashMap<>();
    if (hotKeysSetting.length() > 0) {
      for (final String settingString : hotKeysSetting.split(";")) {
        // Entries that are empty, have no '=', or end with '=' are skipped, so "CF=F5;DL=" binds
        // only CF.
        if (settingString.length() == 0 || settingString.indexOf('=') < 0 || settingString.indexOf('=') == settingString.length() - 1) {
          continue;
        }
        final int pos = settingString.indexOf('=');
        keyToHotKeyMap.put(settingString.substring(0, pos), settingString.substring(pos + 1));
      }
    }

    // These three arrays are parallel: the same index gives the key name, its default keystroke
    // and the action it triggers.
    final String[] keyNames = {"CF", "ES", "DL", "CL"};
    final String[] defaultHotKeys = {"F9", "ESC", "CTRL+D", "F11"};
    final Action[] actions = {this.confirmAction, this.cancelAction, this.deleteLineAction, this.clearLinesAction};

    final InputMap topLevelInputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    final ActionMap topLevelActionMap = ((JComponent) this.getContentPane()).getActionMap();
    final InputMap componentInputMap = this.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    final ActionMap componentActionMap = this.table.getActionMap();
    for (int i = 0; i < keyNames.length; i++) {
      final String keyName = keyNames[i];

      final String configuredHotKey = keyToHotKeyMap.get(keyName);

      KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(configuredHotKey);
      // If a configured keystroke cannot be built, the action is left unbound instead of falling
      // back to the default; the default is used only when nothing is configured for that key.
      if (stroke == null) {
        if (configuredHotKey != null) {
          continue;
        }

        stroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
      }

      topLevelInputMap.put(stroke, keyName);
      // The same binding goes on the table as well as the content pane, so that while the table
      // has focus its own binding for that keystroke does not take precedence.
      componentInputMap.put(stroke, keyName);
      topLevelActionMap.put(keyName, actions[i]);
      componentActionMap.put(keyName, actions[i]);
    }

    HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
  }

  /**
   * Enables deleting and clearing only while some quantity is still left to remove and the cursor
   * is on a row; for example, a target of 5 with 5 already deleted disables both.
   */
  private void updateActionStates() {
    if (this.clearing) {
      return;
    }

    if (Math.abs(this.deletedQty) < Math.abs(this.targetQty) && this.dataSet.inBounds()) {
      this.deleteLineAction.setEnabled(true);
      this.clearLinesAction.setEnabled(true);
    } else {
      this.deleteLineAction.setEnabled(false);
      this.clearLinesAction.setEnabled(false);
    }
  }

  public static RecordSet delete(final Component parent, final RecordSet recordSet, final int minQty, final int targetQty) {
    return RetailUIDDeleteDialog.delete(parent, null, recordSet, minQty, targetQty);
  }

  /**
   * The owner is the parent itself if it is a Dialog or Frame, otherwise its nearest such
   * ancestor, otherwise none.
   */
  public static RecordSet delete(final Component parent, final HashMap<String, Object> runTimeParameters, final RecordSet recordSet, final int minQty, final int targetQty) {
    RetailUIDDeleteDialog dialog;
    if (parent instanceof Dialog) {
      dialog = new RetailUIDDeleteDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new RetailUIDDeleteDialog((Frame) parent);
    } else {
      Container container = parent.getParent();
      while (container != null && !(container instanceof Dialog) && !(container instanceof Frame)) {
        container = container.getParent();
      }

      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new RetailUIDDeleteDialog((Dialog) container);
        } else {
          dialog = new RetailUIDDeleteDialog((Frame) container);
        }
      } else {
        dialog = new RetailUIDDeleteDialog();
      }
    }

    dialog.setLocationRelativeTo(parent);

    if (runTimeParameters != null) {
      final Boolean keypadEnabled = (Boolean) runTimeParameters.get("KEYPAD_ENABLED");
      dialog.keypadEnabled = keypadEnabled != null ? keypadEnabled : false;
    }

    // Keypad mode needs both KEYPAD_ENABLED and a non-empty formula; otherwise the flag is forced
    // off and the toolbar and buttons are shown instead.
    if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
      dialog.toolBar.setVisible(false);
      dialog.buttonPanel.setVisible(false);
      dialog.keypadPanel.setVisible(true);
    } else {
      dialog.keypadEnabled = false;
      dialog.toolBar.setVisible(true);
      dialog.buttonPanel.setVisible(true);
      dialog.keypadPanel.setVisible(false);
    }

    // Packed again because the visibility changes above alter the preferred size.
    dialog.pack();

    // The bounds and rows are set before setVisible, because the modal setVisible blocks until the
    // dialog is disposed.
    dialog.minQty = minQty;
    dialog.targetQty = targetQty;
    DataSetHelper.loadFromRecordSet(dialog.dataSet, recordSet);

    dialog.setVisible(true);

    // An empty result is reported as null, the same as a cancel.
    return dialog.resultSet != null && dialog.resultSet.recordCount() > 0 ? dialog.resultSet : null;
  }

  private void buildUI() {
    this.dataSet = new StorageDataSet();
    final Column uidColumn = new Column();
    uidColumn.setModel("RLB_UID.PROD_UID");
    final Column prodIdColumn = new Column();
    prodIdColumn.setModel("RLB_UID.PROD_ID");
    // PROD_ID and LINE_NUM are hidden in the table but still kept in the dataset, so they are
    // carried into the result records.
    prodIdColumn.setVisible(0);
    final Column lineNumColumn = new Column();
    lineNumColumn.setModel("RLB_UID.LINE_NUM");
    lineNumColumn.setVisible(0);
    final Column qtyColumn = new Column();
    qtyColumn.setModel("RLB_UID.QTY");
    this.dataSet.setColumns(new Column[] {uidColumn, prodIdColumn, lineNumColumn, qtyColumn});
    this.dataSet.open();

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("DELETOR_OF"), DataModel.getDefault().getCaption("UID")));

    this.setModal(true);
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    {
      this.tablePanel = new JPanel();
      this.tablePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("UID")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      this.tablePanel.setLayout(new BorderLayout());
      this.getContentPane().add(this.tablePanel, BorderLayout.CENTER);
      {
        this.toolBar = new JToolBar();
        this.tablePanel.add(this.toolBar, BorderLayout.NORTH);
        {
          this.deleteLineButton = new JButton();
          this.deleteLineButton.setAction(this.deleteLineAction);
          // The text is cleared so only the action's icon shows, with its SHORT_DESCRIPTION as the
          // tooltip.
          this.deleteLineButton.setText("");
          this.toolBar.add(this.deleteLineButton);
        }
        {
          this.clearLinesButton = new JButton();
          this.clearLinesButton.setAction(this.clearLinesAction);
          this.clearLinesButton.setText("");
          this.toolBar.add(this.clearLinesButton);
        }
      }
      {
        this.scrollPane = new TableScrollPane();
        this.tablePanel.add(this.scrollPane);
        {
          this.table = new JdbTable();
          this.table.setDataSet(this.dataSet);
          // Read-only, so quantities can change only through the delete and clear actions that
          // keep deletedQty in step.
          this.table.setEditable(false);
          this.scrollPane.setViewportView(this.table);
        }
        // Sized in row heights: 20 rows wide by 8 rows tall.
        this.scrollPane.setPreferredSize(new Dimension(this.table.getRowHeight() * 20, this.table.getRowHeight() * 8));
      }
    }
    {
      this.buttonPanel = new JPanel();
      final FlowLayout flowLayoutThis = new FlowLayout();
      flowLayoutThis.setAlignment(FlowLayout.RIGHT);
      this.buttonPanel.setLayout(flowLayoutThis);
      this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
      {
        this.confirmButton = new JButton();
        this.confirmButton.setAction(this.confirmAction);
        this.buttonPanel.add(this.confirmButton);
      }
      {
        this.cancelButton = new JButton();
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton);
      }
    }
    {
      this.keypadPanel = new KeypadPanel();
      this.keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      this.getContentPane().add(this.keypadPanel, BorderLayout.EAST);
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      RetailUIDDeleteDialog.this.resultSet = null;

      // resultSet is cleared first, so delete returns null even if an earlier confirm attempt had
      // already filled it.
      RetailUIDDeleteDialog.this.dispose();
    }
  }

  private class ClearLinesAction extends AbstractAction {
    ClearLinesAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      // The icon resource is loaded only at run time, not in a GUI designer.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(RetailUIDDeleteDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      RetailUIDDeleteDialog.this.clearing = true;
      try {
        // Deleting a row leaves the cursor on the following row, so repeated clicks walk the set;
        // a partial trim sets deletedQty to targetQty, which ends the loop. Example: target 5 with
        // rows 2, 2, 3 deletes the first two rows (total 4), then trims the third row from 3 to 2.
        RetailUIDDeleteDialog.this.dataSet.first();
        while (RetailUIDDeleteDialog.this.dataSet.inBounds()) {
          if (Math.abs(RetailUIDDeleteDialog.this.deletedQty) >= Math.abs(RetailUIDDeleteDialog.this.targetQty)) {
            break;
          }

          // This goes through the button rather than calling the action directly; because clearing
          // is set, the button keeps its enabled state for the whole loop.
          RetailUIDDeleteDialog.this.deleteLineButton.doClick();
        }
      } finally {
        RetailUIDDeleteDialog.this.clearing = false;
      }

      // A single state update after the loop replaces the updates suppressed while clearing.
      RetailUIDDeleteDialog.this.updateActionStates();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // With a non-zero minQty, confirming is silently refused unless the absolute value of
      // deletedQty lies between minQty and targetQty inclusive; for example, min 2 and target 5
      // reject a total of 1.
      if (RetailUIDDeleteDialog.this.minQty != 0 && (Math.abs(RetailUIDDeleteDialog.this.deletedQty) < Math.abs(RetailUIDDeleteDialog.this.minQty) || Math.abs(RetailUIDDeleteDialog.this.deletedQty) > Math.abs(RetailUIDDeleteDialog.this.targetQty))) {
        return;
      }

      final DeltaRecordSet deltaRecordSet = new DeltaRecordSet();

      // Collects the rows deleted or changed since loading, each tagged with a state number.
      DataSetHelper.saveToDeltaRecordSet(RetailUIDDeleteDialog.this.dataSet, deltaRecordSet, false, false);

      // If nothing changed, the dialog stays open and resultSet is left as it was.
      if (deltaRecordSet.recordCount() > 0) {
        RetailUIDDeleteDialog.this.resultSet = new RecordSet(deltaRecordSet.getFormat());
        for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
          if (deltaRecordSet.getState(i) == 3) {
            // Rows in state 3 are copied whole, carrying their full QTY.
            RetailUIDDeleteDialog.this.resultSet.append((Record) deltaRecordSet.getNewRecord(i).clone());
          } else if (deltaRecordSet.getState(i) == 2) {
            // Modified line: the result carries the quantity removed from it
            final Record record = (Record) deltaRecordSet.getNewRecord(i).clone();
            // For example, a row trimmed from QTY 3 to 2 yields a result record with QTY 1.
            record.getField("QTY").setNumber(deltaRecordSet.getOldRecord(i).getField("QTY").getNumber().subtract(record.getField("QTY").getNumber()));
            record.post();
            RetailUIDDeleteDialog.this.resultSet.append(record);
          }
        }
      } else {
        return;
      }

      RetailUIDDeleteDialog.this.dispose();
    }
  }

  private class DetailDeleteAction extends AbstractAction {
    DetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(RetailUIDDeleteDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // The whole row is deleted if adding its QTY keeps the absolute total within the target;
      // otherwise only the remainder is taken from it. QTY is truncated to an int for this test.
      if (Math.abs(RetailUIDDeleteDialog.this.deletedQty + RetailUIDDeleteDialog.this.dataSet.getBigDecimal("QTY").intValue()) <= Math.abs(RetailUIDDeleteDialog.this.targetQty)) {
        RetailUIDDeleteDialog.this.deletedQty += RetailUIDDeleteDialog.this.dataSet.getBigDecimal("QTY").intValue();
        RetailUIDDeleteDialog.this.dataSet.deleteRow();
      } else {
        // For example, target -3 with -2 already deleted and a row of -2 gives diff = -1, which
        // leaves that row at QTY -1 and sets deletedQty to -3.
        final int diff = RetailUIDDeleteDialog.this.targetQty - RetailUIDDeleteDialog.this.deletedQty;
        RetailUIDDeleteDialog.this.deletedQty = RetailUIDDeleteDialog.this.targetQty;
        RetailUIDDeleteDialog.this.dataSet.setBigDecimal("QTY", RetailUIDDeleteDialog.this.dataSet.getBigDecimal("QTY").subtract(new BigDecimal(diff)));
      }

      RetailUIDDeleteDialog.this.updateActionStates();
    }
  }
}
