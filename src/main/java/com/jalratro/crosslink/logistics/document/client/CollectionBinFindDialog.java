/*
 * Asks for one collection-bin search condition in a modal dialog and returns it as a two-element
 * array holding a condition key and the trimmed text. Three radio buttons share one ButtonGroup,
 * and each is paired with a text field; selecting a button moves focus to its field once the
 * dialog is visible. find shows the dialog and blocks until FindAction or CancelAction disposes
 * it, then returns the array FindAction set, or null after Cancel or after the window is closed.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CollectionBinFindDialog extends JDialog {
  private FindAction findAction = new FindAction();

  private CancelAction cancelAction = new CancelAction();

  private ButtonGroup modeGroup = new ButtonGroup();

  private JTextField binNameField;

  private JRadioButton binNameRadio;

  private JTextField binNumField;

  private JRadioButton binNumRadio;

  private JTextField taskDocNumField;

  private JRadioButton taskDocNumRadio;

  private JButton cancelButton;

  private JButton findButton;

  private JPanel buttonPanel;

  private JPanel conditionPanel;

  /**
   * Null means no search was chosen; find clears it before each showing, so a reused dialog never
   * returns a condition from an earlier showing.
   */
  private String[] result = null;

  public CollectionBinFindDialog(Dialog owner) {
    super(owner);
    setBounds(0, 0, 300, 200);
    buildComponents();
    pack();
    HelpManager.getDefault().registerHelpKey(getRootPane(),
        getClass().getName());
    // Selecting the number radio on open fires its change listener, which now passes the isVisible
    // test and focuses the number field.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        binNumRadio.setSelected(true);
      }
    });
    setLocationRelativeTo(owner);
  }

  private void buildComponents() {
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "CLN_BIN"), DataModel.getDefault().getCaption(
        "SEARCH_CONDITIONS")));
    this.setModal(true);
    conditionPanel = new JPanel();
    conditionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SEARCH_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Rows 0, 2 and 4 hold the three conditions, each followed by a 5-pixel gap; columns 0 and 3
    // are 5-pixel margins around the radio and field columns.
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    conditionPanel.setLayout(gridBagLayout);
    this.getContentPane().add(conditionPanel, BorderLayout.CENTER);
    binNumRadio = new JRadioButton();
    binNumRadio.addChangeListener(new ByClnBinNumButtonChangeListener());
    modeGroup.add(binNumRadio);
    binNumRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption(
        "BY_OBJECT"), DataModel.getDefault().getCaption(
        "CLN_BIN.CLN_BIN_NUM")));
    conditionPanel.add(binNumRadio, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            5, 5), 0, 0));
    binNumField = new JTextField();
    binNumField.setColumns(20);
    // Only this field has weightx 1.0, but that widens all of column 2, so the name and
    // task-document fields, which fill horizontally, grow with it.
    conditionPanel.add(binNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    binNameRadio = new JRadioButton();
    binNameRadio.addChangeListener(new ByClnBinNameButtonChangeListener());
    modeGroup.add(binNameRadio);
    binNameRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("CLN_BIN.CLN_BIN_NAME")));
    conditionPanel.add(binNameRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    binNameField = new JTextField();
    conditionPanel.add(binNameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    taskDocNumRadio = new JRadioButton();
    taskDocNumRadio.addChangeListener(new ByTaskDocNumButtonChangeListener());
    modeGroup.add(taskDocNumRadio);
    taskDocNumRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("CLN_BIN.TASK_DOC_NUM")));
    conditionPanel.add(taskDocNumRadio, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    taskDocNumField = new JTextField();
    conditionPanel.add(taskDocNumField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    buttonPanel = new JPanel();
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    findButton = new JButton();
    findButton.setAction(findAction);
    buttonPanel.add(findButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
    // Only the bin-number field is upper-cased as the user types; the other two fields keep their
    // default documents.
    binNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
  }

  /**
   * Blocks in setVisible because the dialog is modal; result is cleared first so that only a Find
   * during this showing makes it non-null.
   */
  public String[] find() {
    result = null;
    setVisible(true);
    return result;
  }

  /**
   * A ChangeListener also fires on rollover and press, so focus moves only while this button is
   * selected and the dialog is visible; the other two listeners use the same test.
   */
  private class ByClnBinNameButtonChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      if (isVisible() && binNameRadio.isSelected())
        binNameField.requestFocusInWindow();
    }
  }

  private class ByClnBinNumButtonChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      if (isVisible() && binNumRadio.isSelected())
        binNumField.requestFocusInWindow();
    }
  }

  private class ByTaskDocNumButtonChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      if (isVisible() && taskDocNumRadio.isSelected())
        taskDocNumField.requestFocusInWindow();
    }
  }

  private class CancelAction extends AbstractAction {

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /**
     * Leaves result null, so find returns null.
     */
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  private class FindAction extends AbstractAction {

    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    /**
     * For example, choosing the name radio with the text "  Bin A " gives {CLN_BIN_NAME, Bin A}.
     * Empty text still gives a pair with an empty value, and with no radio selected, result stays
     * null.
     */
    public void actionPerformed(ActionEvent e) {
      if (binNumRadio.isSelected())
        result = new String[] { "CLN_BIN_NUM",
            binNumField.getText().trim() };
      else if (binNameRadio.isSelected())
        result = new String[] { "CLN_BIN_NAME",
            binNameField.getText().trim() };
      else if (taskDocNumRadio.isSelected())
        result = new String[] { "TASK_DOC_NUM",
            taskDocNumField.getText().trim() };
      dispose();
    }
  }
}
