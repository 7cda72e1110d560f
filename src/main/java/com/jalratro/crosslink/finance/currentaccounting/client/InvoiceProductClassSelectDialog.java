/*
 * Shows a modal dialog in which the user queries invoice product-class quota rows for one vendee
 * from a remote service and picks one or more of them. select() creates the dialog under the
 * nearest Dialog or Frame, copies the caller's condition tree, sets the selection mode, and then
 * blocks in setVisible until the dialog closes; it returns resultRecordSet. When the window first
 * opens, the shared VisibleWireWorker loads reference code lists off the event thread, and its
 * hook fills the pick-list data sets, condition items and default filter dates, and may start a
 * query. QueryAction sends the bound tree, filter, sort list and row limit through the same worker
 * into listDataSet, which the shield panel then filters locally. In stepping mode, rows move
 * between listDataSet and selectedDataSet, and Select returns the whole picked list.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Each instance serves one select() call. select() sets multiSelect, vendeeId, autoQuery and the
 * bound tree after construction, before setVisible, and reads resultRecordSet after the modal
 * setVisible returns. Reference data is therefore fetched only once the window opens, never in the
 * constructor.
 */
public
class InvoiceProductClassSelectDialog
    extends JDialog {
  /**
   * The actions are created in field initializers, which run before the constructor body. They
   * therefore already exist when initDialog calls buildComponents, which attaches them to buttons,
   * and when the hot-key loop binds selectAction and cancelAction.
   */
  private CancelAction cancelAction = new CancelAction();
  private SteppingAction steppingAction = new SteppingAction();
  private AppendAction appendAction = new AppendAction();
  private AppendAllAction appendAllAction = new AppendAllAction();
  private RemoveAction removeAction = new RemoveAction();
  private RemoveAllAction removeAllAction = new RemoveAllAction();
  private SelectAllAction selectAllAction = new SelectAllAction();
  private SelectAction selectAction = new SelectAction();
  private QueryAction queryAction = new QueryAction();
  /**
   * Holds the rows picked in stepping mode. buildComponents gives it listDataSet's cloned
   * structure, so moveSelectedRows can copy rows either way with DataRow.copyTo.
   */
  private StorageDataSet selectedDataSet;
  private JLabel lineCountLabel;
  private JLabel lineCountCaptionLabel;
  private JPanel selectedFooterPanel;
  private JdbTable selectedTable;
  private JPanel selectedListPanel;
  private JPanel selectedContentPanel;
  private TableScrollPane selectedScrollPane;
  private JPanel transferButtonPanel;
  private JButton removeAllButton;
  private JButton removeButton;
  private JButton appendAllButton;
  private JButton appendButton;
  private JCheckBox steppingCheckBox;
  private JPanel centerPanel;
  private JPanel searchPanel;
  private JPanel searchContentPanel;
  private DataSetFilterPanel filterPanel;
  private JSplitPane searchSplitPane;
  private ConditionTreePanel conditionTreePanel;
  private SortListPanel sortListPanel;
  private JPanel modeButtonPanel;
  private ButtonGroup modeButtonGroup = new ButtonGroup();
  private JPanel advancedPanel;
  private JRadioButton advancedModeRadio;
  private JRadioButton simpleModeRadio;
  /**
   * booleanDataSet, drTypeDataSet, brandDataSet, rcvModeDataSet and delivModeDataSet are the
   * lookup sources for the pick-list columns. They stay empty until applyReferenceData loads them
   * in the first-open hook.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet drTypeDataSet;
  private StorageDataSet brandDataSet;
  /**
   * Holds the rows from the last query, capped at the spinner value. Its row filter listener hides
   * rows that fail the shield panel, and QueryAction empties it at the start of every query.
   */
  private StorageDataSet listDataSet;
  private TableScrollPane listScrollPane;
  private JPanel listPanel;
  private JdbTable listTable;
  private JPanel maxRowsPanel;
  private DataSetFilterPanel shieldFilterPanel;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private JLabel maxRowsLabel;
  private JPanel listFooterPanel;
  private JSpinner maxRowsSpinner;
  private JPanel buttonPanel;
  private JButton cancelButton;
  private JPanel spacerPanel;
  private JButton selectAllButton;
  private JButton queryButton;
  private JButton selectButton;
  private JPanel bottomPanel;
  private StorageDataSet rcvModeDataSet;
  private StorageDataSet delivModeDataSet;
  /**
   * One worker serves both the first-open reference load and every query. QueryAction checks
   * isIdle, so a query started while the reference load is still running is dropped.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Cleared inside the first-open hook, so windowOpened does its loading only once per dialog
   * instance.
   */
  private boolean firstOpen = true;
  /**
   * Set only by select(). It chooses the table selection mode, whether the stepping checkbox
   * shows, and, in refreshCounts, whether Select All can be enabled at all.
   */
  private boolean multiSelect = false;
  /**
   * True while the picked-list panel is shown. It switches SelectAction between returning the
   * picked list and returning the list selection, and switches a list double-click between moving
   * rows and selecting.
   */
  private boolean steppingMode = false;
  /**
   * Stays null unless SelectAction builds it. Cancel, closing the window, or Select with nothing
   * highlighted outside stepping mode all leave null for select() to return.
   */
  private RecordSet resultRecordSet;
  /**
   * Kept so that SteppingAction can re-center the dialog on the caller after pack changes its
   * size.
   */
  private Component parentComponent = null;
  /**
   * Static and only ever lowered, by MANDATORY_MAX_ROWS in initDialog. It is the spinner's
   * starting value for every dialog in the JVM.
   */
  private static int defaultMaxRows = 1000;
  /**
   * Conditions sent as "bound" with every query. The user cannot edit them: they hold the caller's
   * tree, plus PROD_STATUS when inactive products are shielded.
   */
  private ConditionTree boundConditionTree = new ConditionTree();
  /**
   * When true, the first-open hook posts a query once the reference data is applied, so the list
   * fills without a click.
   */
  private boolean autoQuery = false;

  /**
   * Passed unchanged as the first argument of listProductClassByVendee on every query.
   */
  private BigDecimal vendeeId;

  /**
   * Shared with conditionTreePanel. applyReferenceData fills it from listDataSet's columns, and
   * bindPickers then attaches the warehouse picker to its WAREH_NUM entry, so this order has to
   * hold.
   */
  private ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();

  /**
   * Moves every selected row of the table's data set into toDataSet and deletes it from the
   * source. Nothing happens when no row is selected.
   */
  private void moveSelectedRows(final JdbTable table, final DataSet toDataSet) {
    if (table.getSelectedRow() < 0) {
      return;
    }
    DataSet dataSet = table.getDataSet();
    int[] selectedRows = table.getSelectedRows();
    DataRow row = new DataRow(dataSet);
    DataRow toRow = new DataRow(toDataSet);
    // Duplicates are defined by the pair PROD_CLS_CODE and STB_NUM only. Two rows that differ
    // elsewhere but share both values count as the same row.
    DataRow searchRow = new DataRow(toDataSet,
                                     new String[] {
                                     "PROD_CLS_CODE", "STB_NUM"});
    // Every selected row is deleted from the source below, including rows that were not copied
    // because they matched. If rows 2 and 5 are selected and row 5 already exists in the target,
    // only row 2 is added, yet both leave the source.
    for (int i : selectedRows) {
      dataSet.getDataRow(i, row);
      searchRow.setString("PROD_CLS_CODE", row.getString("PROD_CLS_CODE"));
      searchRow.setString("STB_NUM", row.getString("STB_NUM"));
      // Copy only rows not already present in the target data set.
      if (!toDataSet.locate(searchRow, 32)) {
        row.copyTo(toRow);
        toDataSet.addRow(toRow);
        // Moving the cursor to the last row makes the newly added row current in the target data
        // set.
        toDataSet.last();
      }
    }
    // Internal row ids are gathered before any delete, because deleting shifts visible positions;
    // deleting by the original indices would remove the wrong rows once the first one is gone.
    long[] rowArray = new long[selectedRows.length];
    for (int i = 0; i < selectedRows.length; i++) {
      dataSet.goToRow(selectedRows[i]);
      long internalRow = dataSet.getInternalRow();
      rowArray[i] = internalRow;
    }
    for (long i : rowArray) {
      dataSet.goToInternalRow(i);
      dataSet.deleteRow();
    }
    // Both data sets are posted so that the adds and deletes are committed before refreshCounts
    // reads the row counts.
    toDataSet.post();
    dataSet.post();
    // refreshCounts recomputes the button states and both count labels from the new row counts.
    // The calling actions then override some of those states from the table selection.
    refreshCounts();
  }

  /**
   * Same move as moveSelectedRows, posting both data sets once more afterwards. Nothing happens
   * when no row is selected.
   */
  private void moveSelectedRowsAndPost(final JdbTable table,
                                       final DataSet toDataSet) {
    // Callers run selectAll first. On an empty table that still leaves no selected row, so the
    // method returns and nothing is posted.
    if (table.getSelectedRow() < 0) {
      return;
    }
    // moveSelectedRows repeats the selection check and already posts both sides. The extra posts
    // below only follow the move.
    moveSelectedRows(table, toDataSet);
    toDataSet.post();
    table.getDataSet().post();

  }

  /**
   * Opens the modal dialog and blocks until it closes. The return value is null when the user
   * cancels or closes the window, otherwise the chosen rows with the list's columns.
   */
  public static RecordSet select(Component parent, BigDecimal vendeeId,
                                 ConditionTree filterTree, boolean multiSelect,
                                 boolean autoQuery) {
    InvoiceProductClassSelectDialog dialog;
    if (parent instanceof Dialog) {
      dialog = new InvoiceProductClassSelectDialog( (Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new InvoiceProductClassSelectDialog( (Frame) parent);
    } else {
      // When the parent is neither a Dialog nor a Frame, the container chain is walked up to the
      // nearest window of either kind to use as owner. If none is found, the dialog has no owner.
      Container c = parent.getParent();
      while (c != null && !(c instanceof Dialog) &&
             !(c instanceof Frame)) {
        c = c.getParent();
      }
      if (c != null) {
        if (c instanceof Dialog) {
          dialog = new InvoiceProductClassSelectDialog( (Dialog) c);
        } else {
          dialog = new InvoiceProductClassSelectDialog( (Frame) c);
        }
      } else {
        dialog = new InvoiceProductClassSelectDialog();
      }
    }
    // The dialog is centered on the component the caller passed, not on the owner found above.
    dialog.setLocationRelativeTo(parent);

    // With a null filterTree the bound tree stays empty. It then holds conditions only if
    // SHIELD_INACTIVE_PRODUCT later adds PROD_STATUS.
    if (filterTree != null) {
      // The caller's tree is copied through marshal/unmarshal. Later changes to the bound tree,
      // such as the inactive-product condition, therefore never touch the caller's object.
      dialog.boundConditionTree.unmarshal(filterTree.marshal());
    }
    dialog.vendeeId = vendeeId;

    // multiSelect is assigned before the selection mode is set and before doClick, so the
    // refreshCounts calls that follow already see it.
    dialog.multiSelect = multiSelect;
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.
                                        MULTIPLE_INTERVAL_SELECTION);
      // steppingMode is set and doClick then toggles the checkbox on. SteppingAction reads the
      // checkbox state and shows the selected-list panel, so the visible panel and the flag stay
      // in step.
      dialog.steppingMode = true;
      dialog.steppingCheckBox.doClick();
    } else {
      dialog.listTable.setSelectionMode(ListSelectionModel.
                                        SINGLE_SELECTION);
    }
    // In single-select mode the checkbox is hidden, which keeps stepping mode off.
    dialog.steppingCheckBox.setVisible(multiSelect);
    // Focus is requested on the checkbox even when it is hidden in single-select mode.
    dialog.steppingCheckBox.requestFocus();

    dialog.autoQuery = autoQuery;
    // Reset before the dialog is shown, so only a SelectAction during this showing can give a
    // non-null result.
    dialog.resultRecordSet = null;
    dialog.parentComponent = parent;
    // setModal(true) in buildComponents makes this call block until dispose. The windowOpened
    // listener starts the reference load while it blocks.
    dialog.setVisible(true);
    return dialog.resultRecordSet;
  }

  /**
   * Called after every move, after each query result, and by the worker's corrector and resumer.
   * It keeps the buttons and the two count labels consistent with the current row counts and
   * selection.
   */
  private void refreshCounts() {
    // Outside stepping mode, Select follows the list selection. In single-select mode Select All
    // stays disabled whatever the row count.
    boolean selectEnabled = listTable.getSelectedRowCount() > 0;
    boolean selectAllEnabled = multiSelect && listDataSet.getRowCount() > 0;

    // In stepping mode Select sends the picked list rather than the current table selection, so it
    // is enabled by the picked row count.
    if (multiSelect && steppingMode) {
      selectEnabled = selectedDataSet.getRowCount() > 0;
    }
    selectAction.setEnabled(selectEnabled);
    selectAllAction.setEnabled(selectAllEnabled);
    // Here the append buttons follow the list's row count alone. The transfer actions instead set
    // them from the current list selection, so their state depends on which of the two ran last.
    if (listDataSet.getRowCount() == 0 || ! (listDataSet.isOpen())) {
      appendButton.setEnabled(false);
      appendAllButton.setEnabled(false);
    } else {
      appendButton.setEnabled(true);
      appendAllButton.setEnabled(true);
    }
    // Remove and Remove All are enabled exactly when the picked list has rows. The transfer
    // actions set them the same way.
    if (selectedDataSet.getRowCount() == 0 || ! (selectedDataSet.isOpen())) {
      removeButton.setEnabled(false);
      removeAllButton.setEnabled(false);
    } else {
      removeButton.setEnabled(true);
      removeAllButton.setEnabled(true);
    }
    rowCountLabel.setText(listDataSet.rowCount() + "");
    lineCountLabel.setText(selectedDataSet.rowCount() + "");
  }

  private void initDialog() {
    this.setBounds(0, 0, 700, 550);
    // An exception while building is printed and not rethrown. The steps below assume that
    // filterPanel, listDataSet, shieldFilterPanel and the spinner were all created.
    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    filterPanel.topGap = 0;
    filterPanel.bottomGap = 1;
    filterPanel.leftGap = 1;
    filterPanel.rightGap = 1;
    filterPanel.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
      }
    });

    // The configuration key is the class name with slashes, then '#', then the panel name, for
    // example
    // com/jalratro/crosslink/finance/currentaccounting/client/InvoiceProductClassSelectDialog#dataSetFilterPanel.
    // Because this line uses getClass(), a subclass would get its own key, while the shield
    // panel's key below always uses this class.
    filterPanel.loadConfig(listDataSet, getClass().getName().replace('.', '/') + "#" + filterPanel.getName());
    shieldFilterPanel.loadConfig(listDataSet,
                                 InvoiceProductClassSelectDialog.class.getName().replace('.', '/') + "#" + shieldFilterPanel.getName());
    // A change in the shield panel only refilters rows already loaded. It never starts a new
    // query.
    shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        listTable.getDataSet().refilter();
      }
    });
    // A positive MANDATORY_MAX_ROWS caps the spinner. A missing or non-numeric value leaves
    // mandatoryMaxRows at 0, which means no cap. For a cap of 500 the default becomes min(1000,
    // 500) = 500 and the spinner range is 1..500.
    int mandatoryMaxRows = 0;
    try {
      mandatoryMaxRows =
          Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception e) {
    }
    if (mandatoryMaxRows > 0) {
      // defaultMaxRows is static, so a lower cap carries over to every later dialog in the same
      // JVM.
      defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);
      // The cast holds because the default JSpinner model is a SpinnerNumberModel. Without a cap
      // that model has no minimum or maximum, so any integer can be typed.
      SpinnerNumberModel maxRowsModel = (SpinnerNumberModel) maxRowsSpinner.
          getModel();
      maxRowsModel.setMinimum(1);
      maxRowsModel.setMaximum(mandatoryMaxRows);
    }
    maxRowsSpinner.setValue(defaultMaxRows);
    // pack replaces the 700 by 550 bounds set at the start with the preferred size of the built
    // components.
    this.pack();

    // DEFAULT_HOT_KEYS is read as "FUNC=KEY" entries separated by ';', for example "SL=F5;ES=ESC".
    // Entries that are empty, have no '=', or end with '=' are skipped.
    String hotKeyDeclaration = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    String[] partString;
    HashMap<String, String> hotKeyString = new HashMap<String, String> ();
    // For "SL=F5;;ES;X=", the map ends up as {SL=F5}. The empty piece is skipped, "ES" has no '=',
    // and "X=" has its '=' at the last index.
    if (hotKeyDeclaration.length() > 0) {
      partString = hotKeyDeclaration.split(";");
      for (String string : partString) {
        if (string.length() == 0) {
          continue;
        }
        if ( (string.indexOf('=') < 0) ||
            (string.indexOf('=') == string.length() - 1)) {
          continue;
        }
        // A later entry for the same function overwrites an earlier one, so "SL=F5;SL=F6" binds
        // F6.
        hotKeyString.put(string.substring(0, string.indexOf('=')),
                         string.substring(string.indexOf('=') + 1));
      }
    }

    // defaultFunctions, defaultKeys and actions are parallel arrays and must keep the same order
    // and length.
    String[] defaultFunctions = new String[] {
        "SL", "ES"};
    String[] defaultKeys = new String[] {
        "F9", "ESC"};
    Action[] actions = new Action[] {
        selectAction, cancelAction};
    // Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work
    // wherever focus sits inside the dialog's content, including in the tables and filter fields.
    InputMap im = ( (JComponent) getContentPane()).getInputMap(JComponent.
        WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = ( (JComponent) getContentPane()).getActionMap();
    for (int i = 0; i < defaultFunctions.length; i++) {
      String function = defaultFunctions[i];
      String keyName = hotKeyString.get(function);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyName);
      // If a key name is configured but cannot be parsed, the function gets no key at all. The
      // built-in default is used only when no name is configured.
      if (keyStroke == null) {
        if (keyName != null) {
          continue;
        }
        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
      }
      // The function code links the InputMap to the ActionMap. If SL and ES are both configured to
      // the same key, the ES entry is put last and replaces SL, so that key cancels.
      im.put(keyStroke, function);
      am.put(function, actions[i]);
    }
    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                                             this.getClass().getName());
    // Enter runs the query, not the selection.
    getRootPane().setDefaultButton(queryButton);
  }

  /**
   * Used by select() when neither the parent nor any of its ancestors is a Dialog or Frame. Every
   * constructor ends in initDialog.
   */
  public InvoiceProductClassSelectDialog() {
    initDialog();
  }

  public InvoiceProductClassSelectDialog(Dialog owner) {
    super(owner);
    initDialog();
  }

  public InvoiceProductClassSelectDialog(Frame owner) {
    super(owner);
    initDialog();
  }

  /**
   * The data sets are built before the widgets, because the pick-list descriptors and the tables
   * take them as constructor or setter arguments.
   */
  private void buildComponents() throws Exception {
    booleanDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();
    drTypeDataSet = new StorageDataSet();
    rcvModeDataSet = new StorageDataSet();
    delivModeDataSet = new StorageDataSet();
    listDataSet = new StorageDataSet();
    // The shield filter panel decides which loaded rows are visible. Changing shield conditions
    // triggers refilter, so the server is not queried again.
    listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("INV_QTA.STB_UNIT_ID");
    Column column6 = new Column();
    column6.setModel("STB_UNIT.STB_UNIT_NUM");
    Column column7 = new Column();
    column7.setModel("INV_QTA.STB_NUM");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("STB.WAREH_ID");
    Column column9 = new Column();
    column9.setCustomEditable(true);
    column9.setModel("WAREH.WAREH_NUM");
    Column column10 = new Column();
    column10.setModel("WAREH.WAREH_NAME");
    Column column11 = new Column();
    column11.setModel("STB.FSCL_DATE");
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("STB.DR_TYPE");
    Column column13 = new Column();
    // DR_TYPE_DESC is a lookup: each row's DR_TYPE is matched to CODE in drTypeDataSet, and that
    // row's DESCRIPTION is shown. drTypeDataSet gets its rows only when the reference data loads.
    column13.setPickList(new PickListDescriptor(drTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {
        "DR_TYPE"}, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
    Column column14 = new Column();
    column14.setVisible(0);
    column14.setModel("PROD_CLS.PROD_CLS_ID");
    Column column15 = new Column();
    column15.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column16 = new Column();
    column16.setModel("PROD_CLS.PROD_NAME");
    Column column17 = new Column();
    column17.setModel("PROD_CLS.PROD_CAT_ID");
    column17.setVisible(0);

    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("PROD_CLS.BRAND_ID");
    Column column19 = new Column();
    // BRAND_NAME is looked up by matching the row's BRAND_ID against BRAND_ID in brandDataSet,
    // which holds the result of BrandHelper.getValidRecordSet.
    column19.setPickList(new PickListDescriptor(
        this.brandDataSet, new String[] {
        "BRAND_ID"}, new String[] {"BRAND_NAME"},
                                                new String[] {"BRAND_ID"},
                                                "BRAND_NAME", true));
    column19.setModel("BRAND.BRAND_NAME");

    Column column31 = new Column();
    column31.setModel("PSC_DTL.UNIT_PRICE");
    Column column32 = new Column();
    column32.setModel("PSC_DTL.DISC_RATE");
    Column column33 = new Column();
    column33.setModel("PSC_DTL.FNL_PRICE");
    Column column34 = new Column();
    column34.setModel("INV_PC_QTA.QTY");
    Column column35 = new Column();
    column35.setModel("INV_PC_QTA.VAL");
    Column column36 = new Column();
    column36.setModel("INV_PC_QTA.USED_QTY");
    Column column37 = new Column();
    column37.setModel("INV_PC_QTA.USED_VAL");
    Column column38 = new Column();
    column38.setModel("INV_PC_QTA.NET_QTY");
    Column column39 = new Column();
    column39.setModel("INV_PC_QTA.NET_VAL");
    Column column40 = new Column();
    column40.setModel("GDN.DELIV_MODE");
    column40.setVisible(0);
    Column column41 = new Column();
    // DELIV_MODE_DESC and RCV_MODE_DESC below are lookups of the same shape. They match DELIV_MODE
    // or RCV_MODE against CODE in delivModeDataSet or rcvModeDataSet and show DESCRIPTION.
    column41.setPickList(new PickListDescriptor(delivModeDataSet, new String[] {
        "CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DELIV_MODE"},
        "DESCRIPTION", true));
    column41.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
    Column column42 = new Column();
    column42.setModel("GRN.RCV_MODE");
    column42.setVisible(0);
    Column column43 = new Column();
    column43.setPickList(new PickListDescriptor(rcvModeDataSet, new String[] {
        "CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RCV_MODE"},
        "DESCRIPTION", true));
    column43.setModel("SYS_CODE_DESC.RCV_MODE_DESC");

    // Column order here becomes the display and record order. Every column named in a pick list
    // must also be in this list.
    listDataSet.setColumns(new Column[] {
                           column7, column8, column9, column10,
                           column11, column12, column13, column14,column15, column16,column17, column18,
                           column19,column31,column32,column33,column34, column35, column36, column37,
                           column38, column39, column5, column6, column40, column41, column42,column43});

    // The list is opened here, before cloneDataSetStructure, so the clone gets the same columns in
    // the same order.
    listDataSet.open();
    selectedDataSet = new StorageDataSet();
    // The selected list is built from the list's structure, so rows can be copied between the two
    // data sets with copyTo. The StorageDataSet created on the line above is discarded.
    selectedDataSet = listDataSet.cloneDataSetStructure();
    selectedDataSet.open();

    this.setName("invPcSelectDialog");
    // Modality is what makes select() wait in setVisible until SelectAction or CancelAction
    // disposes the dialog.
    this.setModal(true);
    this.getContentPane().setLayout(new BorderLayout());
    this.addWindowListener(new ThisWindowListener());
    // Closing the window disposes it without touching resultRecordSet, so select() returns null
    // just as it does for Cancel.
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setResizable(true);
    // The SELECT_OF caption is used as a MessageFormat pattern, and the INV_PC caption fills its
    // {0} placeholder.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "SELECT_OF"),
                                       DataModel.getDefault().getCaption(
                                           "INV_PC")));
    selectedListPanel = new JPanel();

    // Hidden until stepping mode is switched on. It sits on the west side, which is why the append
    // buttons point left.
    selectedListPanel.setVisible(false);
    selectedListPanel.setLayout(new BorderLayout());
    selectedListPanel.setBorder(new TitledBorder( (Border) null,
        DataModel
        .getDefault()
        .getCaption("SELECTED_LIST"),
        TitledBorder.LEFT,
        TitledBorder.DEFAULT_POSITION, (Font) null, (Color) null));
    this.getContentPane().add(selectedListPanel, BorderLayout.WEST);
    selectedContentPanel = new JPanel();
    selectedContentPanel.setLayout(new BorderLayout());
    selectedListPanel.add(selectedContentPanel);
    selectedScrollPane = new TableScrollPane();
    selectedContentPanel.add(selectedScrollPane);
    selectedTable = new JdbTable();
    selectedTable.setName("selectedTable");
    selectedTable.setDataSet(selectedDataSet);
    selectedTable.setEditable(false);
    // The size is given in row heights, so it scales with the font. A row height of 16 gives 160
    // by 240 pixels, which is 10 rows wide and 15 rows tall.
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable.
        getRowHeight() * 10,
                                                      selectedTable.
                                                      getRowHeight() * 15));
    selectedScrollPane.setViewportView(selectedTable);
    selectedFooterPanel = new JPanel();
    selectedContentPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
    FlowLayout selectedFooterPanelLayout = new FlowLayout();
    selectedFooterPanelLayout.setAlignment(FlowLayout.RIGHT);
    selectedFooterPanel.setLayout(selectedFooterPanelLayout);
    lineCountCaptionLabel = new JLabel();
    lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selectedFooterPanel.add(lineCountCaptionLabel);
    lineCountLabel = new JLabel();
    lineCountLabel.setText("0");
    selectedFooterPanel.add(lineCountLabel);
    transferButtonPanel = new JPanel();
    GridBagLayout transferButtonPanelLayout = new GridBagLayout();
    // The picked-list panel's transfer buttons sit on grid rows 0, 2, 4 and 6, with 5-pixel gap
    // rows between them.
    transferButtonPanelLayout.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5, 0};
    transferButtonPanelLayout.columnWidths = new int[] {5, 5, 5
    };
    transferButtonPanel.setLayout(transferButtonPanelLayout);
    selectedListPanel.add(transferButtonPanel, BorderLayout.EAST);
    appendButton = new JButton();
    appendButton.setAction(appendAction);
    transferButtonPanel.add(appendButton,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    appendAllButton = new JButton();
    appendAllButton.setAction(appendAllAction);
    transferButtonPanel.add(appendAllButton,
                            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    removeButton = new JButton();
    removeButton.setAction(removeAction);
    transferButtonPanel.add(removeButton,
                            new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    removeAllButton = new JButton();
    removeAllButton.setAction(removeAllAction);
    transferButtonPanel.add(removeAllButton,
                            new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();
    GridBagLayout buttonPanelLayout = new GridBagLayout();
    // The gap rows leave the side-panel controls on rows 1, 3, 5, 6 and 7. The spacer on row 6 has
    // weighty 1.0 and takes the spare height, which pushes Select All to the bottom.
    buttonPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5
    };
    buttonPanelLayout.columnWidths = new int[] {5, 0, 5
    };
    buttonPanel.setLayout(buttonPanelLayout);
    this.getContentPane().add(buttonPanel, BorderLayout.EAST);
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.VERTICAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    steppingCheckBox = new JCheckBox();
    steppingCheckBox.setAction(steppingAction);
    // The text is set after setAction, because setAction copies the action's name into the
    // checkbox, and SteppingAction has no name.
    steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
    buttonPanel.add(steppingCheckBox,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton = new JButton();
    selectAllButton.setAction(selectAllAction);
    buttonPanel.add(selectAllButton,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(centerPanel);
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder( (Border) null,
                                         DataModel.getDefault().getCaption(
        "LIST"),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION,
                                         (Font) null, (Color) null));
    centerPanel.add(listPanel);
    listPanel.setLayout(new BorderLayout());
    listScrollPane = new TableScrollPane();
    listPanel.add(listScrollPane);
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.setDataSet(listDataSet);
    listTable.setEditable(false);
    // The list is 25 row heights wide and 15 tall. With the picked list shown, the dialog grows by
    // that panel's width when SteppingAction packs it.
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));
    listScrollPane.setViewportView(listTable);
    listFooterPanel = new JPanel();
    listPanel.add(listFooterPanel, BorderLayout.SOUTH);
    GridBagLayout listFooterPanelLayout = new GridBagLayout();
    listFooterPanelLayout.rowHeights = new int[] {5, 0, 5
    };
    listFooterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5
    };
    listFooterPanel.setLayout(listFooterPanelLayout);
    maxRowsLabel = new JLabel();
    listFooterPanel.add(maxRowsLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
    // The spinner keeps its default model here. initDialog later sets its value from
    // defaultMaxRows and may add bounds.
    maxRowsSpinner = new JSpinner();
    ( (JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField().
        setColumns(7);
    listFooterPanel.add(maxRowsSpinner,
                        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    maxRowsPanel = new JPanel();
    maxRowsPanel.setLayout(new BorderLayout());
    listFooterPanel.add(maxRowsPanel,
                        new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaptionLabel = new JLabel();
    listFooterPanel.add(rowCountCaptionLabel,
                        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rowCountLabel = new JLabel();
    listFooterPanel.add(rowCountLabel,
                        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel.setText("0");
    searchPanel = new JPanel();
    searchPanel.setBorder(new TitledBorder( (Border) null,
                                           DataModel.getDefault().getCaption(
        "SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION,
                                           (Font) null, (Color) null));
    searchPanel.setLayout(new BorderLayout());
    centerPanel.add(searchPanel, BorderLayout.NORTH);
    searchContentPanel = new JPanel();
    GridBagLayout panel2Layout = new GridBagLayout();
    searchContentPanel.setLayout(panel2Layout);
    searchPanel.add(searchContentPanel);
    filterPanel = new DataSetFilterPanel();
    filterPanel.setName("dataSetFilterPanel");
    searchContentPanel.add(filterPanel,
                           new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0, 0));
    searchSplitPane = new JSplitPane();
    searchSplitPane.setResizeWeight(0.8);
    searchSplitPane.setOneTouchExpandable(true);
    // The split pane with the condition tree and sort list stays hidden until advanced mode is
    // chosen, and only one of it and filterPanel is visible at a time.
    searchSplitPane.setVisible(false);
    searchContentPanel.add(searchSplitPane,
                           new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0, 0));
    conditionTreePanel = new ConditionTreePanel();
    searchSplitPane.setLeftComponent(conditionTreePanel);
    sortListPanel = new SortListPanel();
    searchSplitPane.setRightComponent(sortListPanel);
    modeButtonPanel = new JPanel();
    GridBagLayout panel3Layout = new GridBagLayout();
    panel3Layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5
    };
    panel3Layout.columnWidths = new int[] {5, 0, 5
    };
    modeButtonPanel.setLayout(panel3Layout);
    searchPanel.add(modeButtonPanel, BorderLayout.EAST);
    // Enter triggers this button, because initDialog makes it the root pane's default button.
    queryButton = new JButton();
    modeButtonPanel.add(queryButton,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    queryButton.setAction(queryAction);
    simpleModeRadio = new JRadioButton();
    modeButtonGroup.add(simpleModeRadio);
    // Simple mode is the starting mode, so QueryAction builds its filter from filterPanel unless
    // the user switches.
    simpleModeRadio.setSelected(true);
    simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
    simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
    modeButtonPanel.add(simpleModeRadio,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    advancedModeRadio = new JRadioButton();
    advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
    modeButtonGroup.add(advancedModeRadio);
    advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
    modeButtonPanel.add(advancedModeRadio,
                        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    advancedPanel = new JPanel();
    advancedPanel.setLayout(new BorderLayout());
    modeButtonPanel.add(advancedPanel,
                        new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    // The shield panel sits below the list. Its conditions act only on rows already loaded,
    // through the row filter listener.
    shieldFilterPanel = new DataSetFilterPanel();
    shieldFilterPanel.setName("shieldPanel");
    centerPanel.add(shieldFilterPanel, BorderLayout.SOUTH);
    shieldFilterPanel.setBorder(new TitledBorder( (Border) null,
                                                 DataModel.getDefault().
                                                 getCaption("SHIELD_CONDITIONS"),
                                                 TitledBorder.
                                                 DEFAULT_JUSTIFICATION,
                                                 TitledBorder.DEFAULT_POSITION,
                                                 (Font) null, (Color) null));
    // Left empty here. The worker's progress display is attached to it on first open.
    bottomPanel = new JPanel();
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.setLayout(new BorderLayout());
  }

  private void bindPickers() {
    // Runs in the first-open hook after applyReferenceData has filled conditionItems from the list
    // columns, so the WAREH_NUM entry it binds already exists.
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
                                    "WAREH_NUM"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> valueHolder) {
        Object value = null;

        // Only WAREH_NUM has a picker. One picked warehouse gives a single String; several give a
        // String[] of UNIT_NUM values.
        if (conditionItem.name.equals("WAREH_NUM")) {
          // The picker dialog opens with OWNER_ID from the consumer environment. Its last two
          // arguments are the same false and true that select() here reads as multiSelect and
          // autoQuery.
          RecordSet list = SysOwnerUnitSelectDialog.select(
              InvoiceProductClassSelectDialog.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH", null, false, true);
          if (list != null) {
            int len = list.recordCount();
            // Picking three warehouses gives a String[3] of their UNIT_NUM values, and picking one
            // gives that single String.
            if (len > 1) {
              String[] temp = new String[len];
              for (int m = 0; m < len; m++) {
                String value1 = list.getRecord(m).getField("UNIT_NUM").
                    getString();
                temp[m] = value1;
              }
              value = temp;
            } else {
              // If the picker returns an empty, non-null list, this getRecord(0) call will fail.
              value = list.getRecord(0).getField("UNIT_NUM").getString();
            }
          } else {
            value = null;
          }
        }
        // Returning false leaves the condition value unchanged; for example, the picker was
        // cancelled.
        if (value != null) {
          valueHolder.value = value;
        }
        if (value != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }


  /**
   * Runs on the worker thread. The returned array order must match the indexes read in
   * applyReferenceData.
   */
  private Object prepareReferenceData() throws Exception {
    // This runs on the worker thread, so the five remote lookups do not block the event thread.
    // Indexes 0 to 4 hold boolean, brand, document type, receive mode and delivery mode, in that
    // order.
    RecordSet[] recordSets = new RecordSet[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        BrandHelper.getValidRecordSet(),
        SysCodeHelper.getRecordSet("DR_TYPE"),
        SysCodeHelper.getRecordSet("RCV_MODE"),
        SysCodeHelper.getRecordSet("DELIV_MODE")};

    // When SHIELD_INACTIVE_PRODUCT is set, PROD_STATUS = "A" is ANDed into the bound tree. An
    // existing AND root gets it as a new last child; any other root is wrapped in a new AND node.
    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("SHIELD_INACTIVE_PRODUCT"))) {
      ConditionLeafNode inActiveMark = new ConditionLeafNode("PROD_STATUS",
          RecordFieldFormat.STRING, "=");
      inActiveMark.setString("A");
      // This code runs only once per dialog, on first open, so the PROD_STATUS condition is added
      // to the bound tree once.
      if (this.boundConditionTree.getRoot() == null) {
        this.boundConditionTree.setRoot(inActiveMark);
      } else if (this.boundConditionTree.getRoot() instanceof ConditionJointNode &&
                 ( (ConditionJointNode) this.boundConditionTree.getRoot()).
                 joinType.equals("AND")) {
        this.boundConditionTree.addChildLast(this.boundConditionTree.getRoot(),
                                             inActiveMark);
      } else {
        // For example, a root of OR(a, b) becomes AND(OR(a, b), PROD_STATUS = "A"), so the
        // original alternatives keep their meaning.
        ConditionNode oldRootMark = this.boundConditionTree.
            getRoot();
        this.boundConditionTree.setRoot(new ConditionJointNode("AND"));
        this.boundConditionTree.addChildLast(this.boundConditionTree.getRoot(),
                                             oldRootMark);
        this.boundConditionTree.addChildLast(this.boundConditionTree.getRoot(),
                                             inActiveMark);
      }
    }
    // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves defaultDays at -1, which turns
    // off the default date range.
    try {
      // defaultDays is set here on the worker thread and is read later in the hook, through
      // initializeFilter.
      this.defaultDays =
          (new Integer(SysParameterHelper.getValue(
              "DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
    } catch (Exception e) {
    }
    return recordSets;
  }

  /**
   * Runs in the worker's hook with the array returned by prepareReferenceData. A wrong index would
   * load one code list into another pick-list source.
   */
  private void applyReferenceData(Object object) throws Exception {
    DataSetHelper.loadFromRecordSet(booleanDataSet, ( (RecordSet[]) object) [0]);
    DataSetHelper.loadFromRecordSet(brandDataSet, ( (RecordSet[]) object) [1]);
    DataSetHelper.loadFromRecordSet(drTypeDataSet, ( (RecordSet[]) object) [2]);
    DataSetHelper.loadFromRecordSet(rcvModeDataSet,
                                    ( (RecordSet[]) object) [3]);
    DataSetHelper.loadFromRecordSet(delivModeDataSet,
                                    ( (RecordSet[]) object) [4]);
    // The sort items are held only in this local list and handed to sortListPanel; the dialog
    // keeps no other reference to them.
    ArrayList sortItems = new ArrayList();
    // The condition items are derived from listDataSet's columns, so a column added in
    // buildComponents also becomes a search condition.
    ConditionItemsHelper.load(this.conditionItems, this.listDataSet, null);
    SortItemsHelper.load(sortItems, this.listDataSet, null);
    this.conditionTreePanel.setItems(this.conditionItems);
    this.sortListPanel.setItems(sortItems);
  }

  /**
   * Values of zero or less mean no default fiscal date range.
   */
  private int defaultDays = -1;

  /**
   * Called through filterPanel.initializer with the panel's own filter data set. Columns named
   * field#TO_DATE and field#FROM_DATE stand for the two ends of a range.
   */
  protected void initializeFilter(DataSet dataSet) {
    if (defaultDays <= 0) {
      return;
    }
    Calendar calendar = Calendar.getInstance();
    // The TO end is set first, from the unchanged calendar, so it gets the current moment. The
    // FROM branch below is the only place that shifts the calendar.
    String fieldName = "FSCL_DATE#TO_DATE";
    if (dataSet.hasColumn(fieldName) != null) {
      dataSet.setDate(fieldName, new java.sql.Date(calendar.getTimeInMillis()));
    }
    fieldName = "FSCL_DATE#FROM_DATE";
    if (dataSet.hasColumn(fieldName) != null) {
      // The range includes today. With defaultDays = 7 and a date of the 10th, FROM is the 4th and
      // TO is the 10th, which is 7 days.
      calendar.add(Calendar.DATE, -(defaultDays - 1));
      dataSet.setDate(fieldName, new java.sql.Date(calendar.getTimeInMillis()));
    }
  }

  /**
   * Switching to advanced mode hides filterPanel. QueryAction then reads conditionTreePanel and
   * sortListPanel and requires a non-empty tree.
   */
  private class AdvancedModeRadioActionListener
      implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      InvoiceProductClassSelectDialog.this.filterPanel.setVisible(false);
      InvoiceProductClassSelectDialog.this.searchSplitPane.setVisible(true);
      // The divider is set after layout has run, because a proportional location has no effect
      // before the split pane has a size.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // A location of 1.0 puts the divider at the far edge. The condition tree takes the full
          // width, and the sort list stays collapsed until the user drags it open.
          InvoiceProductClassSelectDialog.this.searchSplitPane.setDividerLocation(1.0);
        }
      });
    }
  }

  private class AppendAction
      extends AbstractAction {

    AppendAction() {
      super("<");
    }

    public void actionPerformed(ActionEvent e) {
      // These actions run only when fired from their own buttons. Hot keys and other sources are
      // ignored.
      if (e.getSource().equals(InvoiceProductClassSelectDialog.this.appendButton)) {
        // moveSelectedRows already calls refreshCounts. The lines after it then set the append
        // buttons from the list selection instead, so they stay enabled only while some list row
        // is still selected.
        moveSelectedRows(InvoiceProductClassSelectDialog.this.listTable,
                         InvoiceProductClassSelectDialog.this.selectedDataSet);
        rowCountLabel.setText(InvoiceProductClassSelectDialog.this.listDataSet.
                              rowCount() + "");
        lineCountLabel.setText(InvoiceProductClassSelectDialog.this.
                               selectedDataSet.
                               rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        appendButton.setEnabled(listTable.getSelectedRows().length > 0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
        removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class AppendAllAction
      extends AbstractAction {

    AppendAllAction() {
      super("<<");
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(appendAllButton)) {
        // selectAll covers the rows the table shows, which are the rows that pass the shield
        // filter. Rows hidden by the shield panel stay in the list.
        listTable.selectAll();
        moveSelectedRowsAndPost(InvoiceProductClassSelectDialog.this.listTable,
                                InvoiceProductClassSelectDialog.this.
                                selectedDataSet);
        rowCountLabel.setText(InvoiceProductClassSelectDialog.this.listDataSet.
                              rowCount() + "");
        lineCountLabel.setText(InvoiceProductClassSelectDialog.this.
                               selectedDataSet.
                               rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        appendButton.setEnabled(listTable.getSelectedRows().length > 0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
        removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class CancelAction
      extends AbstractAction {

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      // dispose ends the modal wait in select() with resultRecordSet still null.
      dispose();
    }
  }

  private class ListDataSetRowFilterListener
      implements RowFilterListener {
    /**
     * Called for each row when rows are loaded or refilter runs. ignore hides a row without
     * deleting it, so loosening the shield conditions shows it again.
     */
    public void filterRow(ReadRow row, RowFilterResponse response) {
      if (InvoiceProductClassSelectDialog.this.shieldFilterPanel.match(row)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class ListTableMouseListener
      extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // In stepping mode a double-click moves the highlighted rows to the picked list, and only
      // while the append button is enabled.
      if (steppingMode) {
        if (e.getClickCount() >= 2 && appendButton.isEnabled()) {
          moveSelectedRows(InvoiceProductClassSelectDialog.this.listTable,
                           InvoiceProductClassSelectDialog.this.selectedDataSet);
          rowCountLabel.setText(InvoiceProductClassSelectDialog.this.listDataSet.
                                rowCount() + "");
          lineCountLabel.setText(InvoiceProductClassSelectDialog.this.
                                 selectedDataSet.
                                 rowCount() + "");
          selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
          appendButton.setEnabled(listTable.getSelectedRows().length > 0);
          appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
          removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
          removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
        }
      } else {
        // Outside stepping mode a double-click goes through the select button. The result is then
        // built from the same list selection as a normal Select click.
        if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
          selectButton.doClick();
        }
      }
    }
  }

  private class QueryAction
      extends AbstractAction {

    QueryAction() {
      super(DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // The list is cleared before checks that may return early, so a rejected query still leaves
      // the list empty.
      listDataSet.empty();
      ConditionTree configFilterTree = new ConditionTree();
      SortList configSortList = new SortList();
      // In simple mode this block is skipped, and the empty SortList created above is sent, so no
      // sort is requested.
      if (advancedModeRadio.isSelected()) {
        try {
          configFilterTree = InvoiceProductClassSelectDialog.this.
                             conditionTreePanel.
                             getTree();
          configSortList = sortListPanel.getList();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(
              InvoiceProductClassSelectDialog.this,
              ExceptionFormat.format(ex),
              InvoiceProductClassSelectDialog.this.
              getTitle(), JOptionPane.ERROR_MESSAGE);
          return;
        }
        // shear() is called before the root is tested, so a tree with only blank conditions also
        // counts as missing.
        configFilterTree.shear();
        if (configFilterTree.getRoot() == null) {
          JOptionPane.showMessageDialog(InvoiceProductClassSelectDialog.this,
                                        DataModel.getDefault().getSentence(
              "MSG_FILTER_CONDITON_IS_REQUIRED"),
                                        InvoiceProductClassSelectDialog.this.
                                        getTitle(),
                                        JOptionPane.
                                        ERROR_MESSAGE);
          // A filter condition is required.
          return;
        }
      }
      // All the query inputs travel to the server as one map, which QueryWorker passes as the
      // filter argument of listProductClassByVendee.
      HashMap<String, Object> filters = new HashMap<String, Object> ();
      filters.put("bound", InvoiceProductClassSelectDialog.this.boundConditionTree);
      filters.put("filter", InvoiceProductClassSelectDialog.this.simpleModeRadio.isSelected() ?
                  InvoiceProductClassSelectDialog.this.filterPanel.
                  buildFilterTree() : configFilterTree);
      filters.put("sort", configSortList);
      // The value is an Integer because initDialog set it from the int defaultMaxRows, and the
      // spinner model keeps integers.
      filters.put("maxRows", (Integer) InvoiceProductClassSelectDialog.this.maxRowsSpinner.getValue());

      // A query is dropped while an earlier remote call is still running; only one request runs at
      // a time.
      if (!InvoiceProductClassSelectDialog.this.wireWorker.isIdle()) {
        return;
      }

      // work() runs on the worker thread and builds a new stub from the current session for each
      // query.
      class QueryWorker
          implements WireWorker.Worker {
        private Object filter;

        public QueryWorker(Object filter) {
          this.filter = filter;
        }

        public Object work() throws Throwable {
          VariantHolder dsHolder = new VariantHolder();
          // The holder starts with an empty TransientRecordSet, which the remote call fills. A
          // false return becomes a RemoteException carrying the server's error text.
          dsHolder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();

          if (! new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession()).
                 newStub(InvoiceQuota.class).
              listProductClassByVendee(vendeeId,
                                         this.filter,
                                         dsHolder, errorHolder)) {
            throw new RemoteException( (String) errorHolder.value);
          }
          return dsHolder.value;
        }
      }

      // The worker and the hook are both set before start. QueryHook replaces the first-open hook,
      // so its loading code does not run again.
      InvoiceProductClassSelectDialog.this.wireWorker.setWorker(new QueryWorker(
          filters));

      class QueryHook
          implements WireWorker.Hook {
        public void hook(Object response) {
          // The hook is cleared first so that it fires only for this query.
          InvoiceProductClassSelectDialog.this.wireWorker.setHook(null);
          // Rows beyond the spinner value are not loaded, even if the server returns more.
          DataSetHelper.loadFromRecordSet(InvoiceProductClassSelectDialog.this.
                                          listDataSet,
                                          (RecordSet) response, true, null,
                                          ( (Integer)
                                           InvoiceProductClassSelectDialog.
                                           this.maxRowsSpinner.getValue()).
                                          intValue());
          // first() makes the first loaded row current. refreshCounts then recomputes every button
          // from the new counts anyway.
          if (! (InvoiceProductClassSelectDialog.this.listDataSet.isEmpty())) {
            InvoiceProductClassSelectDialog.this.listDataSet.first();
            appendButton.setEnabled(true);
            appendAllButton.setEnabled(true);
          }
          refreshCounts();
        }
      }
      InvoiceProductClassSelectDialog.this.wireWorker.setHook(new QueryHook());
      InvoiceProductClassSelectDialog.this.wireWorker.start();
    }
  }

  private class RemoveAction
      extends AbstractAction {

    RemoveAction() {
      super(">");
    }

    public void actionPerformed(ActionEvent e) {
      // Rows go back to the list with the same PROD_CLS_CODE and STB_NUM duplicate check, and they
      // are added at its end rather than in their old place.
      if (e.getSource().equals(InvoiceProductClassSelectDialog.this.removeButton)) {
        moveSelectedRows(InvoiceProductClassSelectDialog.this.selectedTable,
                         InvoiceProductClassSelectDialog.this.listDataSet);
        rowCountLabel.setText(InvoiceProductClassSelectDialog.this.listDataSet.
                              rowCount() + "");
        lineCountLabel.setText(InvoiceProductClassSelectDialog.this.
                               selectedDataSet.
                               rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        appendButton.setEnabled(listTable.getSelectedRows().length > 0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
        removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class RemoveAllAction
      extends AbstractAction {

    RemoveAllAction() {
      super(">>");
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(InvoiceProductClassSelectDialog.this.removeAllButton)) {
        // Every row of the picked list is selected, so the whole list is moved back and
        // listDataSet is posted.
        selectedTable.selectAll();
        moveSelectedRowsAndPost(InvoiceProductClassSelectDialog.this.
                                selectedTable,
                                InvoiceProductClassSelectDialog.this.listDataSet);
        rowCountLabel.setText(InvoiceProductClassSelectDialog.this.listDataSet.
                              rowCount() + "");
        lineCountLabel.setText(InvoiceProductClassSelectDialog.this.
                               selectedDataSet.
                               rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        appendButton.setEnabled(listTable.getSelectedRows().length > 0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
        removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class SelectAction
      extends AbstractAction {

    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (steppingMode) {
        // rowCount() is never negative, so this check never returns. An empty picked list yields
        // an empty result set, not null.
        if (selectedDataSet.rowCount() < 0) {
          return;
        }
        // The record format is built from the picked list's own metadata, so each record carries
        // all of listDataSet's columns in the order given in buildComponents.
        RecordFormat format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(InvoiceProductClassSelectDialog.this.
                                             selectedDataSet,
                                             format);
        resultRecordSet = new RecordSet(format);
        resultRecordSet.setTrace(false);
        DataRow dataRow = new DataRow(InvoiceProductClassSelectDialog.this.
                                       selectedDataSet);
        // Everything in the selected list is returned, whatever the user has highlighted in it.
        selectedTable.selectAll();
        // Rows are read by view position from the picked table's data set, so the result follows
        // the order in which rows were appended.
        for (int row : selectedTable.getSelectedRows()) {
          selectedTable.getDataSet().getDataRow(row, dataRow);
          Record record = new Record(format);
          DataSetHelper.saveRowToRecord(dataRow, record);
          resultRecordSet.append(record);
        }
        dispose();
      } else {
        // With nothing highlighted, Select does nothing and the dialog stays open. A null result
        // comes only from Cancel or from closing the window.
        if (listTable.getSelectedRow() < 0) {
          return;
        }
        RecordFormat format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(InvoiceProductClassSelectDialog.this.
                                             listDataSet,
                                             format);
        resultRecordSet = new RecordSet(format);
        resultRecordSet.setTrace(false);
        DataRow dataRow = new DataRow(InvoiceProductClassSelectDialog.this.
                                       listDataSet);
        // In multi-select mode without stepping, every highlighted list row becomes a record, in
        // table order. In single-select mode there is at most one.
        for (int row : listTable.getSelectedRows()) {
          listTable.getDataSet().getDataRow(row, dataRow);
          Record record = new Record(format);
          DataSetHelper.saveRowToRecord(dataRow, record);
          resultRecordSet.append(record);
        }
        dispose();
      }
    }
  }

  private class SelectAllAction
      extends AbstractAction {

    SelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"));
    }

    public void actionPerformed(ActionEvent e) {
      // This only highlights rows; the user still confirms with Select. Its button is hidden in
      // stepping mode, where Append All plays this role.
      listTable.selectAll();
    }
  }

  private class SimpleModeRadioActionListener
      implements ActionListener {

    /**
     * Switching back leaves the advanced tree and sort list in their panels. QueryAction reads
     * whichever mode is selected when it runs.
     */
    public void actionPerformed(ActionEvent e) {
      InvoiceProductClassSelectDialog.this.filterPanel.setVisible(true);
      InvoiceProductClassSelectDialog.this.searchSplitPane.setVisible(false);
    }
  }

  private class SteppingAction
      extends AbstractAction {

    SteppingAction() {
    }

    public void actionPerformed(ActionEvent e) {
      // Entering stepping mode ties Select to the picked list's row count. An empty picked list
      // therefore starts with Select disabled.
      if (steppingCheckBox.isSelected()) {
        if (selectedTable.getRowCount() > 0) {
          selectButton.setEnabled(true);
        } else {
          selectButton.setEnabled(false);
        }
        steppingMode = true;
        selectAllButton.setVisible(false);
        selectedListPanel.setVisible(true);
        pack();
        setLocationRelativeTo(parentComponent);
      } else {
        // Leaving stepping mode hides the picked rows but does not clear them. They show again if
        // the box is ticked again, and Select ignores them meanwhile.
        steppingMode = false;
        selectedListPanel.setVisible(false);
        selectAllButton.setVisible(true);
        selectButton.setEnabled(listTable.getSelectedRows().length > 0);
        pack();
        setLocationRelativeTo(parentComponent);
      }
      // pack and re-centering already run in both branches. Repeating them here has no further
      // effect on size.
      pack();
      setLocationRelativeTo(parentComponent);
    }
  }

  private class ThisWindowListener
      extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      // Reference data is loaded and the worker is attached only on the first open.
      if (!firstOpen) {
        return;
      }
      // While the worker runs, centerPanel and buttonPanel are disabled and progress is shown in
      // bottomPanel.
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel,
                                          new Component[] {
                                          centerPanel, buttonPanel});
      // The corrector and resumer are set once and stay in place for every later query. They keep
      // the counts and buttons current whether a run fails or finishes.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable e) {
          refreshCounts();
        }
      });

      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          refreshCounts();
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object response) {
          // firstOpen is cleared before the data is applied, so a failure here is reported once
          // and never retried.
          firstOpen = false;
          try {
            applyReferenceData(response);
            bindPickers();
            // The initializer is set before initializeFilter is called, so the first filter fill
            // already gets the default fiscal date range that defaultDays computes.
            filterPanel.initializer = new DataSetFilterPanel.Initializer() {
              public void initialize(DataSet dataSet) {
                initializeFilter(dataSet);
              }
            };
            filterPanel.initializeFilter();
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                InvoiceProductClassSelectDialog.this,
                ExceptionFormat.format(ex),
                InvoiceProductClassSelectDialog.this.
                getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }
          // The auto query is posted with invokeLater so it runs after this hook has finished;
          // wireWorker would otherwise still be busy and the query would be dropped.
          if (autoQuery) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                queryAction.actionPerformed(
                    new ActionEvent(queryAction, 0,
                                (String) queryAction.getValue(Action.
                    ACTION_COMMAND_KEY)));
              }
            });
          }
          refreshCounts();
        }
      });

      // The reference lookups run off the event thread. Their result reaches the hook above as its
      // response argument.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return prepareReferenceData();
        }
      });

      // Start is called after the worker, hook, corrector and resumer are all in place, so the
      // first run already has every handler.
      wireWorker.start();
    }
  }
}
