/*
 * Collects a range of collection-bin numbers, plus a location and a description, in a modal dialog
 * and hands them to the caller through a shared map. batchGen picks an owner window, shows the
 * dialog and blocks until it closes, then returns whether Confirm succeeded. When the window
 * opens, the wire worker is set up to call prepareData for the LOC_PROP codes and to pass its
 * result to prepared. ConfirmAction checks the range, splits it into a shared prefix and two
 * integers, stores them and disposes the dialog.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class CollectionBinAppendDialog extends JDialog {
  private JTextField fromNumField;

  private JLabel fromNumLabel;

  private JTextField toNumField;

  private JLabel toLabel;

  private JTextField locationField;

  private JLabel locationLabel;

  private JTextField descriptionField;

  private JLabel descriptionLabel;

  private JPanel infoPanel;

  private JPanel spacerPanel;

  private JPanel southPanel;

  private JPanel workPanel;

  private JPanel buttonPanel;

  private JButton closeButton;

  private JButton confirmButton;

  /**
   * batchGen replaces this with the caller's own map, so the entries ConfirmAction puts here are
   * visible to the caller after the dialog closes.
   */
  private HashMap<String, Object> resultMap = new HashMap<String, Object>();

  /**
   * Only ConfirmAction sets this to true, so closing the window any other way leaves batchGen
   * returning false.
   */
  private boolean confirmed = false;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Loaded once per class from the Res bundle in this class's package; it supplies the messages
   * for the range checks.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CollectionBinAppendDialog.class.getPackage().getName()
          + ".Res");

  private CloseAction closeAction = new CloseAction();

  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Builds the dialog's components.
   */
  private void buildComponents() {
    // Modal, so setVisible in batchGen blocks until the dialog is disposed, and confirmed is read
    // only after that.
    this.setModal(true);
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "GENERATOR_OF"), DataModel.getDefault().getCaption(
        "CLN_BIN")));
    infoPanel = new JPanel();
    this.getContentPane().add(infoPanel, BorderLayout.CENTER);
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Rows 0 and 2 hold the fields, row 1 is a 5-pixel gap and row 3 holds the spacer; columns 0,
    // 3 and 6 stay as 5-pixel margins between the label/field pairs.
    gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    infoPanel.setLayout(gridBagLayout);
    infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    fromNumLabel = new JLabel();
    fromNumLabel.setForeground(SystemColor.activeCaption);
    fromNumLabel.setText(DataModel.getDefault().getLabel(
        "CLN_BIN.CLN_BIN_NUM"));
    infoPanel.add(fromNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fromNumField = new JTextField();
    fromNumField.setColumns(10);
    infoPanel.add(fromNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    toLabel = new JLabel();
    toLabel.setText(DataModel.getDefault().getLabel("TO"));
    infoPanel.add(toLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    toNumField = new JTextField();
    toNumField.setColumns(10);
    infoPanel.add(toNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    locationLabel = new JLabel();
    locationLabel.setText(DataModel.getDefault().getLabel(
        "CLN_BIN.LOCATION"));
    infoPanel.add(locationLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    locationField = new JTextField();
    infoPanel.add(locationField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    descriptionLabel = new JLabel();
    descriptionLabel.setText(DataModel.getDefault().getLabel(
        "CLN_BIN.DESCRIPTION"));
    infoPanel.add(descriptionLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    descriptionField = new JTextField();
    infoPanel.add(descriptionField, new GridBagConstraints(5, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // The spacer spans columns 1 to 5 and takes all extra height (weighty 1.0), which keeps both
    // field rows at the top; its preferred height is taken from the from-label's preferred width.
    spacerPanel = new JPanel();
    spacerPanel.setPreferredSize(new Dimension(0, fromNumLabel
        .getPreferredSize().width));
    infoPanel.add(spacerPanel, new GridBagConstraints(1, 3, 5, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
    // workPanel fills the centre of the south strip and is handed to the wire worker when the
    // window opens; the buttons sit to its east.
    workPanel = new JPanel();
    workPanel.setLayout(new BorderLayout());
    southPanel.add(workPanel);
    buttonPanel = new JPanel();
    southPanel.add(buttonPanel, BorderLayout.EAST);
    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    buttonPanel.add(closeButton);
  }

  /**
   * Wraps the LOC_PROP record set in a one-element array; prepared casts back to RecordSet[] and
   * reads index 0, so both methods must keep this shape.
   */
  protected Object prepareData() throws Exception {
    RecordSet locPropRs[] = new RecordSet[1];
    locPropRs[0] = SysCodeHelper.getRecordSet("LOC_PROP");
    return locPropRs;
  }

  /**
   * Runs from the wire worker's hook, which shows any exception thrown here in an error message
   * box.
   */
  protected void prepared(Object preparedData) {
    RecordSet locPropRs = ((RecordSet[]) preparedData)[0];
    Vector<CodeValue> locProps = new Vector<CodeValue>();
    // The blank entry comes first, followed by one CodeValue per record built from its CODE and
    // DESCRIPTION fields.
    locProps.add(new CodeValue("", ""));
    for (int i = 0; i < locPropRs.recordCount(); i++) {
      locProps.add(new CodeValue(locPropRs.getRecord(i).getField("CODE")
          .getString(), locPropRs.getRecord(i).getField("DESCRIPTION")
          .getString()));
    }
    // Setting a new document drops any text typed before the data arrived; both number fields get
    // CharacterCase.upperCase and the argument 15.
    fromNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 15));
    toNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 15));
  }

  /**
   * All three constructors share this path: the dialog is built and packed, its help key is
   * registered under the class name, and loading is left to the windowOpened event.
   */
  private void initialize() {
    buildComponents();
    this.pack();
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    addWindowListener(new ThisWindowListener());
  }

  public CollectionBinAppendDialog() {
    initialize();
  }

  public CollectionBinAppendDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  public CollectionBinAppendDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * On windowOpened, the worker is attached to the content pane with workPanel and is then
   * configured and started; the corrector and the resumer do nothing here.
   */
  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      wireWorker.attachDesktop(CollectionBinAppendDialog.this.getTitle(),
          3, getContentPane(),
          new Component[] { workPanel });
      wireWorker
          .setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause) {
            }
          });
      wireWorker
          .setResumer(new WireWorker.Resumer() {
            public void resume() {
            }
          });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          try {
            prepared(result);
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
                ExceptionFormat.format(ex),
                CollectionBinAppendDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      wireWorker
          .setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
              return prepareData();
            }
          });
      wireWorker.start();
    }
  }

  /**
   * parent must not be null, because once both instanceof tests fail, parent.getParent() is
   * called. A Dialog or Frame parent becomes the owner directly; any other parent has its
   * ancestors searched for the nearest Dialog or Frame, and if none is found the dialog has no
   * owner.
   */
  public static boolean batchGen(Component parent,
      HashMap<String, Object> resultMap) {
    CollectionBinAppendDialog dlg = null;
    if (parent instanceof Dialog) {
      dlg = new CollectionBinAppendDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dlg = new CollectionBinAppendDialog((Frame) parent);
    } else {
      Container container = parent.getParent();
      while (container != null && !(container instanceof Dialog)
          && !(container instanceof Frame)) {
        container = container.getParent();
      }
      if (container != null) {
        if (container instanceof Dialog) {
          dlg = new CollectionBinAppendDialog((Dialog) container);
        } else {
          dlg = new CollectionBinAppendDialog((Frame) container);
        }
      } else {
        dlg = new CollectionBinAppendDialog();
      }
    }
    dlg.setLocationRelativeTo(parent);
    dlg.resultMap = resultMap;
    dlg.setVisible(true);
    return dlg.confirmed;
  }

  private class CloseAction extends AbstractAction {

    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    /**
     * Disposing ends the blocking setVisible in batchGen, which then returns false.
     */
    public void actionPerformed(ActionEvent e) {
      confirmed = false;
      dispose();
    }
  }

  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * Each failed check shows an error, moves focus to the field that needs correcting and returns
     * with the dialog still open; results are stored only when every check passes.
     */
    public void actionPerformed(ActionEvent e) {
      String num1 = fromNumField.getText().trim();
      String num2 = toNumField.getText().trim();
      if (num1.length() == 0) {
        JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "CLN_BIN.CLN_BIN_NUM")),
            CollectionBinAppendDialog.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        fromNumField.requestFocusInWindow();
        return;
      }
      if (num2.length() == 0) {
        JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "CLN_BIN.CLN_BIN_NUM")),
            CollectionBinAppendDialog.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        toNumField.requestFocusInWindow();
        return;
      }
      // Equal length is also needed because the prefix scan reads num2 at every index of num1.
      if (num1.length() != num2.length()) {
        JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
            resourceBundle.getString("MSG_FROM_NUM_MUST_BE_EQUAL_TO_TO_NUM"),
            CollectionBinAppendDialog.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        toNumField.requestFocusInWindow();
        return;
      }
      // Split off the common prefix; the differing tails are the numeric parts.
      String leadStr = "";
      String numStr1 = "";
      String numStr2 = "";
      // For example, AB0098 and AB0123 first differ at index 3, which gives leadStr AB0, numStr1
      // 098 and numStr2 123. Identical inputs never break, so both tails stay empty and the
      // from-number parse below fails.
      for (int i = 0; i < num1.length(); i++) {
        if (!num1.substring(i, i + 1).equals(num2.substring(i, i + 1))) {
          leadStr = num1.substring(0, i);
          numStr1 = num1.substring(i, num1.length());
          numStr2 = num2.substring(i, num2.length());
          break;
        }
      }
      int fromNum;
      try {
        // parseInt rejects an empty tail, letters in the tail (A1X against A2X leaves 1X) and
        // values above Integer.MAX_VALUE; leading zeros are dropped, so 098 becomes 98.
        fromNum = Integer.parseInt(numStr1);
      } catch (Exception ex1) {
        JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
            resourceBundle.getString("MSG_FROM_NUM_IS_NOT_CORRECT"),
            CollectionBinAppendDialog.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        fromNumField.requestFocusInWindow();
        return;
      }
      int toNum;
      try {
        toNum = Integer.parseInt(numStr2);
      } catch (Exception ex2) {
        JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
            resourceBundle.getString("MSG_TO_NUM_IS_NOT_CORRECT"),
            CollectionBinAppendDialog.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        toNumField.requestFocusInWindow();
        return;
      }
      // Equal ends are rejected too, so any accepted range covers at least two numbers.
      if (fromNum >= toNum) {
        JOptionPane.showMessageDialog(CollectionBinAppendDialog.this,
            resourceBundle.getString("MSG_FROM_NUM_MUST_BE_LESS_THAN_TO_NUM"),
            CollectionBinAppendDialog.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
        toNumField.requestFocusInWindow();
        return;
      }
      // LEAD_STR is the shared prefix, FORM_NUM and TO_NUM are the parsed ends, and LOCATION and
      // DESCRIPTION hold the untrimmed field text.
      resultMap.put("LEAD_STR", leadStr);
      resultMap.put("FORM_NUM", fromNum);
      resultMap.put("TO_NUM", toNum);
      resultMap.put("LOCATION", locationField.getText());
      resultMap.put("DESCRIPTION", descriptionField.getText());
      confirmed = true;
      dispose();
    }
  }
}
