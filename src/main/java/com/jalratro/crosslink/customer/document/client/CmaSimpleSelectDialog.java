/*
 * Modal Swing dialog that shows a read-only, single-selection table of records supplied by the
 * caller and hands back an identifier pair for the chosen row. The static select method picks an
 * owner window, stores the caller's RecordSet and then calls setVisible, which blocks because the
 * dialog is modal. When the window opens, a background worker fetches the CUST_LMT code list, and
 * its hook loads that list as the pick list before loading the caller's rows. The hook also
 * enables Select only when rows exist. Select stores the pair and Cancel clears it; both dispose
 * the dialog, and select returns the stored value once the modal call ends.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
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
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class CmaSimpleSelectDialog extends JDialog {
  private TableScrollPane tableScrollPane;
  private JButton resetButton;
  private JButton cancelButton;
  private JPanel listPanel;
  private JPanel extraPanel;
  private JPanel topPanel;
  private JPanel contentPanel;
  private JPanel buttonPanel;
  private JPanel spacerPanel;
  private JButton selectButton;
  private JdbTable listTable;
  private StorageDataSet dataSet;
  private StorageDataSet pickListDataSet;

  /**
   * One worker per dialog; it is configured and started from the windowOpened handler, so loading
   * begins only after the dialog is on screen.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private RecordSet initialSet = null;
  /**
   * Stays null unless Select succeeds, so a Cancel or closing the window from its frame both give
   * select a null result.
   */
  private Object result = null;

  private ResetAction resetAction = new ResetAction();
  private SelectAction selectAction = new SelectAction();
  private CancelAction cancelAction = new CancelAction();

  public CmaSimpleSelectDialog() {
    super();
    this.initialize();
  }

  public CmaSimpleSelectDialog(Dialog owner) {
    super(owner);
    this.initialize();
  }

  public CmaSimpleSelectDialog(Frame owner) {
    super(owner);
    this.initialize();
  }

  private void initialize() {
    // pack below resizes the dialog to its components' preferred sizes, so this 600x400 size does
    // not survive; select later moves the dialog next to its parent.
    this.setBounds(0, 0, 600, 400);

    try {
      this.initComponents();
    } catch (Exception x) {
      // A failure while building components is only printed, and construction carries on with the
      // key bindings and window listener.
      x.printStackTrace();
    }

    this.pack();

    // Initialize key stroke mappings of buttons
    String hotKeySpecs = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    // Parses specs of the form COMMAND=KEY separated by semicolons; for example "SL=F5;ES=;XX"
    // keeps only SL -> F5, because "ES=" ends in '=' and "XX" has no '='.
    Map hotKeySpecMap = new HashMap();
    if (hotKeySpecs.length() > 0) {
      String[] specs = hotKeySpecs.split(";");
      for (int i = 0; i < specs.length; i++) {
        String spec = specs[i];
        // Splitting at the first '=' means "SL=a=b" maps SL to "a=b"; a later spec for the same
        // command overwrites an earlier one.
        if (spec.length() != 0 && spec.indexOf('=') >= 0 &&
            spec.indexOf('=') != spec.length() - 1) {
          hotKeySpecMap.put(spec.substring(0, spec.indexOf('=')),
                            spec.substring(spec.indexOf('=') + 1));
        }
      }
    }

    // These three arrays are parallel: index i ties a command name to its default key and its
    // action, so they must keep the same length and order.
    String[] commands = new String[] { "SL", "ES" };
    String[] defaultKeyStrokes = new String[] { "F9", "ESC" };
    Action[] actions = new Action[] { this.selectAction, this.cancelAction };

    // Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work
    // whichever child has focus, including the table.
    InputMap inputMap = ( (JComponent) this.getContentPane()).
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ( (JComponent) this.getContentPane()).
        getActionMap();
    for (int i = 0; i < commands.length; i++) {
      String command = commands[i];
      String hotKeySpec = (String) hotKeySpecMap.get(command);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeySpec);
      // The default key is used only when no spec is configured; a spec that buildKeyStroke cannot
      // turn into a key leaves the command with no hot key at all. For example, SL=garbage leaves
      // Select unbound, while no SL entry gives F9.
      if (keyStroke == null) {
        if (hotKeySpec != null) {
          continue;
        }
        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeyStrokes[i]);
      }
      inputMap.put(keyStroke, command);
      actionMap.put(command, actions[i]);
    }

    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                                             this.getClass().getName());

    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        wireWorker.attachDesktop(CmaSimpleSelectDialog.this.getTitle(),
                                 3,
                                 CmaSimpleSelectDialog.this.contentPanel,
                                 new Component[] {topPanel,
                                 CmaSimpleSelectDialog.this.extraPanel});

        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            return loadCustomerLimits();
          }
        });

        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // The hook detaches itself before doing its work, so it stays attached to the worker
            // for this one result only.
            wireWorker.setHook(null);
            // The pick list goes in first, so the description column's lookup source is filled
            // before the rows that refer to it arrive.
            loadData(result);
            selectAction.setEnabled(listTable.getDataSet().getRowCount() > 0);
          }
        });

        wireWorker.start();
      }
    });
  }

  private Object loadCustomerLimits() throws Exception {
    // Wrapped in a one-element array because loadData casts the result to RecordSet[] and reads
    // index 0.
    return new RecordSet[] { SysCodeHelper.getRecordSet("CUST_LMT") };
  }

  private void loadData(Object result) {
    RecordSet[] retailers = (RecordSet[]) result;
    DataSetHelper.loadFromRecordSet(this.pickListDataSet, retailers[0]);

    // With no RecordSet from the caller the table stays empty, and the hook then leaves Select
    // disabled.
    if (this.initialSet != null) {
      DataSetHelper.loadFromRecordSet(this.dataSet, this.initialSet);
    }
  }

  public static Object select(Component parentComponent, RecordSet recordSet) {
    CmaSimpleSelectDialog dlg = null;
    if (parentComponent instanceof Dialog) {
      dlg = new CmaSimpleSelectDialog( (Dialog) parentComponent);
    } else if (parentComponent instanceof Frame) {
      dlg = new CmaSimpleSelectDialog( (Frame) parentComponent);
    } else {
      // Find the nearest enclosing dialog or frame to use as owner
      Container owner = null;
      // When the parent is neither a Dialog nor a Frame, the nearest enclosing one becomes the
      // owner; with none, the dialog is created unowned.
      for (Container c = parentComponent.getParent(); c != null;
           c = c.getParent()) {
        if (c instanceof Dialog || c instanceof Frame) {
          owner = c;
          break;
        }
      }

      if (owner != null) {
        if (owner instanceof Dialog) {
          dlg = new CmaSimpleSelectDialog( (Dialog) owner);
        } else {
          dlg = new CmaSimpleSelectDialog( (Frame) owner);
        }
      } else {
        dlg = new CmaSimpleSelectDialog();
      }
    }

    dlg.setLocationRelativeTo(parentComponent);

    // Must be set before setVisible. The modal call blocks, and the windowOpened load reads
    // initialSet while it is blocked.
    dlg.initialSet = recordSet;

    dlg.setVisible(true);

    // Either null or an Object[] holding the RETAILER_ID BigDecimal and the CMA_NUM String of the
    // chosen row.
    return dlg.result;
  }

  private void initComponents() throws Exception {
    this.pickListDataSet = new StorageDataSet();

    this.dataSet = new StorageDataSet();

    Column retailerIdColumn = new Column();
    retailerIdColumn.setVisible(0);
    retailerIdColumn.setModel("CMA.RETAILER_ID");

    Column cmaNumColumn = new Column();
    cmaNumColumn.setModel("CMA.CMA_NUM");

    Column cmaNameColumn = new Column();
    cmaNameColumn.setModel("CMA.CMA_NAME");

    Column fromDateColumn = new Column();
    fromDateColumn.setModel("CMA.FROM_DATE");

    Column toDateColumn = new Column();
    toDateColumn.setModel("CMA.TO_DATE");

    Column fromTimeColumn = new Column();
    fromTimeColumn.setModel("CMA.FROM_TIME");

    Column toTimeColumn = new Column();
    toTimeColumn.setModel("CMA.TO_TIME");

    Column custLmtColumn = new Column();
    custLmtColumn.setVisible(0);
    custLmtColumn.setModel("CMA.CUST_LMT");

    Column custLmtDescColumn = new Column();
    // Resolves this row's CUST_LMT against the CODE column of pickListDataSet and shows the
    // matching DESCRIPTION in the description column.
    PickListDescriptor pickListDescriptor = new PickListDescriptor(
        this.pickListDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"CUST_LMT"}, "DESCRIPTION",
        true);
    custLmtDescColumn.setPickList(pickListDescriptor);
    custLmtDescColumn.setModel("SYS_CODE_DESC.CUST_LMT_DESC");

    Column remarksColumn = new Column();
    remarksColumn.setModel("CMA.REMARKS");

    // The order here is the table's column order. SelectAction reads RETAILER_ID and CMA_NUM by
    // name, so those columns must remain.
    this.dataSet.setColumns(new Column[] {
                            retailerIdColumn, cmaNumColumn, cmaNameColumn,
                            fromDateColumn, toDateColumn, fromTimeColumn, toTimeColumn, custLmtColumn, custLmtDescColumn,
                            remarksColumn
    });
    // The table is for choosing only, so rows cannot be edited through it.
    this.dataSet.setEditable(false);

    this.dataSet.open();

    // Modality is what makes select wait until Select or Cancel disposes the dialog.
    this.setModal(true);
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "SELECT_OF"), new Object[] { DataModel.getDefault().getCaption("CMA")}));
    this.listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    listPanel.setBorder(new TitledBorder(null,
                                         DataModel.getDefault().getCaption(
        "LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null,
                                         null));
    this.getContentPane().add(listPanel, BorderLayout.CENTER);

    tableScrollPane = new TableScrollPane();
    listPanel.add(tableScrollPane, BorderLayout.CENTER);

    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.setDataSet(this.dataSet);
    listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tableScrollPane.setViewportView(listTable);
    // Sized in row heights, so a row height of 16 gives a preferred viewport of 448 by 240 pixels.
    tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 28, listTable.getRowHeight() * 15));

    this.buttonPanel = new JPanel();
    GridBagLayout _buttonPanelLayout = new GridBagLayout();
    // Columns 1, 4 and 6 hold the buttons and the rest are gaps. The weights of 1.0 on Reset and
    // the spacer take up the extra width, pushing Reset left and Select and Cancel right.
    _buttonPanelLayout.columnWidths = new int[] {5, 0, 5, 5, 0, 5, 0, 5};
    _buttonPanelLayout.rowHeights = new int[] {5, 0, 5};
    buttonPanel.setLayout(_buttonPanelLayout);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    this.resetButton = new JButton();
    resetButton.setAction(this.resetAction);
    buttonPanel.add(resetButton,
                    new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    this.spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    buttonPanel.add(spacerPanel,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    this.selectButton = new JButton();
    selectButton.setAction(this.selectAction);
    buttonPanel.add(selectButton,
                    new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    this.cancelButton = new JButton();
    cancelButton.setAction(this.cancelAction);
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Cleared explicitly so a cancel always reports no choice.
      result = null;
      CmaSimpleSelectDialog.this.dispose();
    }
  }

  private class ResetAction extends AbstractAction {
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Returns focus to the table. Re-moving to the current row has no effect on an empty data
      // set, so that step is skipped there.
      listTable.requestFocusInWindow();

      if (dataSet.getRowCount() > 0) {
        dataSet.goToRow(dataSet.getRow());
      }
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // With no selected row the dialog stays open and result is left as it was.
      if (listTable.getSelectedRow() < 0) {
        return;
      }

      // Values are read from the data set's current row through their column names.
      result= new Object[] {dataSet.getBigDecimal("RETAILER_ID"),
      dataSet.getString("CMA_NUM")
      };

      CmaSimpleSelectDialog.this.dispose();
    }
  }
}
