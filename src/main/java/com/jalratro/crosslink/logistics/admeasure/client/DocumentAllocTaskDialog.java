/*
 * A modal dialog that edits the delivery details of the current row of a StorageDataSet: delivery
 * method, postal code, province, city, district, address, receiver name, receiver phone and
 * remarks, with each widget bound straight to a dataset column. The static edit() method finds a
 * Dialog or Frame to own the dialog, shows it, blocks until it closes, and returns whether the
 * user confirmed. The first time the window opens, a background worker reads a system parameter
 * keyed by the row's DOC_TYPE, and a hook then makes the address fields read-only when that flag
 * is set. Confirm posts the row's edits to the dataset, while Cancel (also triggered by closing
 * the window) cancels them; both dispose the dialog.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class DocumentAllocTaskDialog
    extends JDialog {
  /**
   * Bundle named after this class's package plus ".Res"; it supplies the dialog title.
   */
  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(DocumentAllocTaskDialog.class.getPackage().getName() + ".Res");

  private JToolBar toolBar;
  private JPanel topPanel;
  private JPanel buttonPanel;
  private JButton confirmButton;
  private JButton cancelButton;
  private JPanel westPanel;
  private JPanel spacerPanel;
  private JPanel infoPanel;
  private JPanel addressPanel;
  private JdbButton addressFindButton;
  private JdbTextField addressField;
  private JLabel addressLabel;
  private JdbTextField postalCodeField;
  private JLabel postalCodeLabel;
  private JLabel provinceLabel;
  private JdbTextField provinceField;
  private JLabel cityLabel;
  private JdbTextField cityField;
  private JLabel districtLabel;
  private JdbTextField districtField;
  private JLabel receiverNameLabel;
  private JdbTextField receiverNameField;
  private JLabel receiverPhoneLabel;
  private JdbTextField receiverPhoneField;
  private JdbComboBox deliveryMethodCombo;
  private JLabel deliveryMethodLabel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private StorageDataSet dataSet;

  /**
   * Set to true only by ConfirmAction, and read by edit() once the modal setVisible call returns.
   */
  private boolean confirmed = false;
  /**
   * Makes windowOpened start the parameter load only once; the worker's hook clears it.
   */
  private boolean pendingLoad = true;
  /**
   * Written by loadEditingFlag inside the worker and read later by disableEditing, so the flag
   * passes between them through this field rather than through the worker's result.
   */
  private boolean editingDisabled = false;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * Picks the constructor from the owner's type. For example, a JPanel inside a JFrame is neither
   * Dialog nor Frame, so its parents are walked up to the JFrame and the Frame constructor is
   * used. A null owner, or one with no Dialog or Frame ancestor, gives an ownerless dialog.
   */
  public static boolean edit(Component owner, StorageDataSet dataSet) {
    DocumentAllocTaskDialog dlg;
    if (owner == null) {
      dlg = new DocumentAllocTaskDialog(dataSet);
    }
    else {
      if (owner instanceof Dialog) {
        dlg = new DocumentAllocTaskDialog((Dialog) owner, dataSet);
      }
      else {
        if (owner instanceof Frame) {
          dlg = new DocumentAllocTaskDialog((Frame) owner, dataSet);
        }
        else {
          // Climbs the container chain until it finds the nearest enclosing Dialog or Frame, or
          // runs out of parents.
          Container parentDialog = owner.getParent();
          while ( (parentDialog != null) &&
                 ! (parentDialog instanceof Dialog || parentDialog instanceof Frame)) {
            parentDialog = parentDialog.getParent();
          }
          if (parentDialog != null) {
            if (parentDialog instanceof Dialog) {
              dlg = new DocumentAllocTaskDialog((Dialog) parentDialog, dataSet);
            }
            else {
              dlg = new DocumentAllocTaskDialog((Frame) parentDialog, dataSet);
            }
          }
          else {
            dlg = new DocumentAllocTaskDialog(dataSet);
          }
        }
      }
    }
    // Centres the dialog over the window that ended up as its owner.
    dlg.setLocationRelativeTo(dlg.getParent());
    dlg.confirmed = false;
    // Because buildUi makes the dialog modal, this call blocks until ConfirmAction or CancelAction
    // disposes it, and only then is confirmed read.
    dlg.setVisible(true);
    return dlg.confirmed;
  }

  public DocumentAllocTaskDialog(StorageDataSet dataSet) {
    initialize(dataSet);
  }

  public DocumentAllocTaskDialog(Component owner, StorageDataSet dataSet) {
    initialize(dataSet);
  }

  public DocumentAllocTaskDialog(Dialog owner, StorageDataSet dataSet) {
    super(owner);
    initialize(dataSet);
  }

  public DocumentAllocTaskDialog(Frame owner, StorageDataSet dataSet) {
    super(owner);
    initialize(dataSet);
  }

  /**
   * Exceptions from buildUi are printed and swallowed, so pack() and help registration still run
   * even when the UI is only partly built. The help key is the class name.
   */
  private void initialize(StorageDataSet dataSet) {
    try {
      this.dataSet = dataSet;

      buildUi();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
  }

  /**
   * Lays out the info grid in the centre and the confirm and cancel buttons in the south, and
   * binds every editor to dataSet through setDataSet and setColumnName. Any later call to
   * dataSet.post or cancel therefore covers whatever was typed here.
   */
  private void buildUi() throws Exception {
    this.addWindowListener(new ThisWindowListener());
    this.setTitle(resourceBundle.getString("ALLOC_TASK_INFO"));
    this.setModal(true);
    this.setResizable(true);
    getContentPane().setLayout(new BorderLayout());

    // One panel is held in two fields; topPanel is the name under which it is handed to the
    // worker's desktop attachment.
    infoPanel = topPanel = new JPanel();
    TitledBorder tb1 = new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
                                        0, 0, null, null);
    infoPanel.setBorder(tb1);
    infoPanel.setLayout(new BorderLayout());
    getContentPane().add(infoPanel, BorderLayout.CENTER);

    // infoPanel
    {
      GridBagLayout grid1 = new GridBagLayout();
      // Labels sit in columns 1, 4 and 7 and editors in columns 2, 5 and 8, on rows 1, 3, 5, 7 and
      // 9. The even rows and columns are 5-pixel gaps set by rowHeights and columnWidths. Only
      // editor columns 2, 5 and 8 carry weight 1, so extra width goes to the fields and not to the
      // labels or gaps.
      grid1.columnWeights = new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
      grid1.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5};
      grid1.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

      infoPanel.setLayout(grid1);

      deliveryMethodLabel = new JLabel();
      deliveryMethodLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_MTHD"));
      infoPanel.add(deliveryMethodLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      deliveryMethodCombo = new JdbComboBox();
      // A prototype of 8 'A' characters fixes the combo's preferred width, instead of letting
      // Swing measure every item in the list.
      deliveryMethodCombo.setPrototypeDisplayValue(
          StringUtilities.stringOfChar('A', 8));
      deliveryMethodCombo.setDataSet(dataSet);
      // The combo shows and edits the description column; the delivery method code itself is not
      // bound here.
      deliveryMethodCombo.setColumnName("DELIV_MTHD_DESC");
      infoPanel.add(deliveryMethodCombo,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
      postalCodeLabel = new JLabel();
      postalCodeLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_PSTD"));
      infoPanel.add(postalCodeLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      postalCodeField = new JdbTextField();
      postalCodeField.setColumns(8);
      postalCodeField.setDataSet(dataSet);
      postalCodeField.setColumnName("DELIV_PSTD");
      infoPanel.add(postalCodeField,
                    new GridBagConstraints(5, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

      provinceLabel = new JLabel();
      provinceLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_PVN"));
      infoPanel.add(provinceLabel,
                    new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      provinceField = new JdbTextField();
      provinceField.setColumns(8);
      provinceField.setDataSet(dataSet);
      provinceField.setColumnName("DELIV_PVN");
      infoPanel.add(provinceField,
                    new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
      cityLabel = new JLabel();
      cityLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_CTY"));
      infoPanel.add(cityLabel,
                    new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));
      cityField = new JdbTextField();
      cityField.setColumns(8);
      cityField.setDataSet(dataSet);
      cityField.setColumnName("DELIV_CTY");
      infoPanel.add(cityField, new GridBagConstraints(5, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
      districtLabel = new JLabel();
      districtLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_DIST"));
      infoPanel.add(districtLabel,
                    new GridBagConstraints(7, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      districtField = new JdbTextField();
      districtField.setColumns(8);
      districtField.setDataSet(dataSet);
      districtField.setColumnName("DELIV_DIST");
      infoPanel.add(districtField,
                    new GridBagConstraints(8, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
      addressLabel = new JLabel();
      addressLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_ADDR"));
      infoPanel.add(addressLabel,
                    new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      addressPanel = new JPanel();
      addressPanel.setLayout(new BorderLayout());
      // Spans 7 columns (2 through 8), so the address line runs under all three editor columns of
      // the rows above.
      infoPanel.add(addressPanel,
                    new GridBagConstraints(2, 5, 7, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

      addressField = new JdbTextField();
      addressField.setDataSet(dataSet);
      addressField.setColumnName("DELIV_ADDR");
      addressPanel.add(addressField, BorderLayout.CENTER);

      addressFindButton = new JdbButton();
      addressFindButton.setMargin(new Insets(0, 0, 0, 0));
      addressFindButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                              getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      // Bound to the same DELIV_ADDR column as addressField, next to which it sits on the east
      // side.
      addressFindButton.setColumnName("DELIV_ADDR");
      addressFindButton.setDataSet(dataSet);

      addressPanel.add(addressFindButton, BorderLayout.EAST);

      receiverNameLabel = new JLabel();
      receiverNameLabel.setText(DataModel.getDefault().getLabel("PSC.RCVR_NAME"));
      infoPanel.add(receiverNameLabel,
                    new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      receiverNameField = new JdbTextField();
      receiverNameField.setColumns(8);
      receiverNameField.setDataSet(dataSet);
      receiverNameField.setColumnName("RCVR_NAME");
      infoPanel.add(receiverNameField,
                    new GridBagConstraints(2, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

      receiverPhoneLabel = new JLabel();
      receiverPhoneLabel.setText(DataModel.getDefault().getLabel(
          "PSC.RCVR_TEL_NUM"));
      infoPanel.add(receiverPhoneLabel,
                    new GridBagConstraints(4, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      receiverPhoneField = new JdbTextField();
      receiverPhoneField.setColumns(8);
      receiverPhoneField.setDataSet(dataSet);
      receiverPhoneField.setColumnName("RCVR_TEL_NUM");
      infoPanel.add(receiverPhoneField,
                    new GridBagConstraints(5, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      JLabel remarksLabel = new JLabel();
      remarksLabel.setText(DataModel.getDefault().getLabel("PSC.REMARKS"));
      infoPanel.add(remarksLabel,
                    new GridBagConstraints(1, 9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

      remarksScrollPane = new JScrollPane();
      // Like the address panel, spans columns 2 through 8, and shows three text rows before it
      // scrolls.
      infoPanel.add(remarksScrollPane,
                    new GridBagConstraints(2, 9, 7, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

      remarksArea = new JdbTextArea();
      remarksArea.setDataSet(dataSet);
      remarksArea.setRows(3);
      remarksArea.setColumnName("REMARKS");
      remarksScrollPane.setViewportView(remarksArea);

      // Row 10 is the only cell with vertical weight and BOTH fill, so on resize it takes up the
      // spare height and the fields stay packed at the top.
      spacerPanel = new JPanel();
      spacerPanel.setLayout(new BorderLayout());
      infoPanel.add(spacerPanel,
                    new GridBagConstraints(1, 10, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
    }

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    westPanel = new JPanel();
    westPanel.setLayout(new BorderLayout());
    buttonPanel.add(westPanel, BorderLayout.WEST);

    JPanel panel1 = new JPanel();
    // used as a space holder between-left and right-aligned buttons
    buttonPanel.add(panel1);

    JPanel panel2 = new JPanel();
    {
      GridBagLayout grid2 = new GridBagLayout();
      // Zero-filled arrays give one row and two columns with no minimum size, just enough for the
      // two buttons.
      grid2.rowHeights = new int[1];
      grid2.columnWidths = new int[2];
      panel2.setLayout(grid2);
      buttonPanel.add(panel2, BorderLayout.EAST);

      confirmButton = new JButton();
      confirmButton.setAction(confirmAction);
      // Each button is first added to buttonPanel and then to panel2. Because a Swing component
      // has only one parent, the second add moves it, and panel2 is where it finally sits.
      buttonPanel.add(confirmButton);
      panel2.add(confirmButton,
                 new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0),
                                        0, 0));

      cancelButton = new JButton();
      cancelButton.setAction(cancelAction);
      buttonPanel.add(cancelButton);
      panel2.add(cancelButton,
                 new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 5),
                                        0, 0));
    }
  }

  /**
   * Sends window-close to the cancel path and starts the one-time load of the editing flag on the
   * first open.
   */
  private class ThisWindowListener
      extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e) {
      // Closing from the title bar runs CancelAction, so the dataset's pending edits are cancelled
      // and the dialog disposed, the same as pressing Cancel.
      cancelButton.doClick();
    }

    @Override
    public void windowOpened(WindowEvent e) {
      if (!pendingLoad) {
        return;
      }
      // Hands the title, westPanel and the toolbar, info and button panel fields to the worker
      // before it starts.
      wireWorker.attachDesktop(getTitle(), 3,
                               westPanel,
                               new Component[] {toolBar, topPanel, buttonPanel});
      // After the worker finishes, the hook clears pendingLoad and applies the flag. Any exception
      // raised while doing so is formatted and shown in a message box over this dialog, not
      // rethrown.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          pendingLoad = false;
          try {
            disableEditing(result);
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(DocumentAllocTaskDialog.this,
                ExceptionFormat.format(ex),
                getTitle(),
                0);
          }
        }
      });
      // The work is only loadEditingFlag, and its return value is ignored; the flag itself travels
      // through editingDisabled.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadEditingFlag();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * When the flag is set, only postal code, province, city, district and address become read-only.
   * Delivery method, receiver, phone and remarks stay editable, and nothing changes when the flag
   * is false.
   */
  private void disableEditing(Object result) throws Exception {
    if (editingDisabled) {
      for (JdbTextField field: new JdbTextField[] {postalCodeField, provinceField, cityField, districtField, addressField}) {
        field.setEditable(false);
      }
    }
  }

  /**
   * Reads the ADDRESS_MANUAL_EDITING_DISABLED system parameter as a PatternedCodeTable and looks
   * it up with a one-element key taken from the current row's DOC_TYPE. BoolStr then turns the
   * value found into a boolean, so the answer can differ by document type.
   */
  private Object loadEditingFlag() throws Exception {
    editingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(
        new String[] {dataSet.getString("DOC_TYPE")}, null));
    return null;
  }

  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Posts the current row's edits into the dataset. If post throws, the next two lines never
      // run, so confirmed stays false and the dialog stays open.
      dataSet.post();
      confirmed = true;
      dispose();
    }
  }

  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Clears confirmed before the dataset's pending edits are cancelled and the dialog disposed,
      // so edit() returns false.
      confirmed = false;
      dataSet.cancel();
      dispose();
    }
  }
}
