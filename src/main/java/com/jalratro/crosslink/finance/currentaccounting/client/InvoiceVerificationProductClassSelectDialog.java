/*
 * Shows a modal picker that asks the server for product-class quota rows and returns the rows the
 * user picks as a RecordSet. The static select method creates the dialog under the nearest owner
 * window, copies the caller's condition tree, sets single or multi-select mode and then blocks
 * until the dialog closes. When the window first opens, ThisWindowListener runs fetchInitialData
 * on the shared wire worker, and its hook fills the code tables, the condition items and the
 * default filter dates. QueryAction later sends the fixed and user conditions through
 * listProductClassByVender and loads the answer into listDataSet. In stepping mode, moveRows
 * shifts rows between listDataSet and selectedDataSet, and SelectAction turns either the staged
 * rows or the highlighted list rows into resultRecordSet before disposing.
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
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerificationQuota;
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
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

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
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Callers use the static select method, which creates, configures and shows an instance. Each
 * constructor calls setupDialog after the JDialog super constructor, and the fields hold the
 * widgets, the two row tables and the state that the actions read.
 */
public class InvoiceVerificationProductClassSelectDialog extends JDialog {
  /**
   * The actions are created by field initializers, which run before any constructor body, so they
   * already exist when setupDialog and buildComponents attach them to buttons and key bindings.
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
   * Staging table for stepping mode. buildComponents replaces it with a clone of listDataSet's
   * structure, so both tables share the same columns.
   */
  private StorageDataSet selectedDataSet;
  private JLabel selectedCountLabel;
  private JLabel selectedCountCaptionLabel;
  private JPanel selectedFooterPanel;
  private JdbTable selectedTable;
  private JPanel selectedPanel;
  private JPanel selectedInnerPanel;
  private TableScrollPane selectedScrollPane;
  private JPanel transferButtonPanel;
  private JButton removeAllButton;
  private JButton removeButton;
  private JButton appendAllButton;
  private JButton appendButton;
  private JCheckBox steppingCheckBox;
  private JPanel listPanel;
  private JPanel searchPanel;
  private JPanel filterPanel;
  private DataSetFilterPanel simpleFilterPanel;
  private JSplitPane filterSplitPane;
  private ConditionTreePanel conditionTreePanel;
  private SortListPanel sortListPanel;
  private JPanel modeButtonPanel;
  /**
   * Groups the simple and advanced radio buttons so that exactly one filter mode is selected at a
   * time.
   */
  private ButtonGroup modeButtonGroup = new ButtonGroup();
  private JPanel advancedModePanel;
  private JRadioButton advancedModeRadio;
  private JRadioButton simpleModeRadio;
  private StorageDataSet booleanDataSet;
  private StorageDataSet drTypeDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet listDataSet;
  private TableScrollPane listScrollPane;
  private JPanel listInnerPanel;
  private JdbTable listTable;
  private JPanel maxRowsFillerPanel;
  private DataSetFilterPanel shieldFilterPanel;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private JLabel maxRowsLabel;
  private JPanel listFooterPanel;
  private JSpinner maxRowsSpinner;
  private JPanel actionButtonPanel;
  private JButton cancelButton;
  private JPanel actionSpacerPanel;
  private JButton selectAllButton;
  private JButton queryButton;
  private JButton selectButton;
  private JPanel bottomPanel;
  /**
   * One worker serves both the initial code-table load and every query. Each use installs its own
   * worker and hook before start, and QueryAction does not start a new query while the worker is
   * busy.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Stays true until the first load hook runs, so windowOpened starts the code-table load only
   * once per dialog.
   */
  private boolean initialLoad = true;
  /**
   * Set by select. It decides the table's selection mode and whether Select All is ever enabled.
   */
  private boolean multiSelect = false;
  /**
   * While true, Select returns the staged rows and a double-click stages a row instead of choosing
   * it.
   */
  private boolean steppingMode = false;
  /**
   * The value that select returns. It stays null unless SelectAction fills it before disposing.
   */
  private RecordSet resultRecordSet;
  /**
   * Used to recentre the dialog each time the stepping toggle repacks it to a new width.
   */
  private Component parentComponent = null;
  /**
   * Shared by all instances. It becomes the spinner's starting value and can only be lowered by
   * setupDialog.
   */
  private static int defaultMaxRows = 1000;
  /**
   * The fixed conditions sent as "bound" with every query. select fills it from the caller's tree,
   * and fetchInitialData may extend it.
   */
  private ConditionTree conditionTree = new ConditionTree();
  private boolean autoQuery = false;
  /**
   * Passed unchanged as the first argument of every listProductClassByVender call.
   */
  private BigDecimal invoiceAmount;
  /**
   * Filled from listDataSet's columns by loadDataSets. The same list is handed to
   * conditionTreePanel and to the warehouse picker binding.
   */
  private ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
  private StorageDataSet rcvModeDataSet;
  private StorageDataSet delivModeDataSet;
  /**
   * Stays -1 until fetchInitialData parses the parameter. applyDefaultDates does nothing unless
   * the value is above zero.
   */
  private int defaultDays = -1;

  /**
   * Moves the selected rows of sourceTable into targetDataSet and removes them from the source.
   * This is shared by append (list to selected) and remove (selected to list), so both data sets
   * must have the same columns.
   */
  private void moveRows(JdbTable sourceTable, DataSet targetDataSet) {
    // With no highlighted row there is nothing to move, so neither table is touched and the
    // buttons are not refreshed.
    if (sourceTable.getSelectedRow() < 0)
      return;
    DataSet sourceDataSet = sourceTable.getDataSet();
    int[] selectedRows = sourceTable.getSelectedRows();
    // targetRow0 is a row buffer shaped like the source and receives one source row at a time.
    // targetRow is the buffer shaped like the target that is added there.
    DataRow targetRow0 = new DataRow(sourceDataSet);
    DataRow targetRow = new DataRow(targetDataSet);
    // A row counts as already present when both PROD_CLS_CODE and STB_NUM match. The same product
    // class from a different STB_NUM is still a separate row.
    DataRow locateRow = new DataRow(targetDataSet, new String[]{"PROD_CLS_CODE","STB_NUM"});
    // For example, highlighting visible rows 2 and 5 copies each of them into the target unless
    // the target already holds a row with the same PROD_CLS_CODE and STB_NUM.
    for(int row : selectedRows) {
      sourceDataSet.getDataRow(row,targetRow0);
      locateRow.setString("PROD_CLS_CODE",targetRow0.getString("PROD_CLS_CODE"));
      locateRow.setString("STB_NUM",targetRow0.getString("STB_NUM"));
      // skip rows already present in the target
      if (!targetDataSet.locate(locateRow, 32))
      {
          // The values are copied into a buffer of the target's own shape before addRow, so the
          // source row itself stays untouched until the delete pass below.
          targetRow0.copyTo(targetRow);
          targetDataSet.addRow(targetRow);
          targetDataSet.last();
      }
    }
    
    // Internal row ids are collected first and rows are deleted only afterwards, because each
    // delete shifts the visible indexes that getSelectedRows returned. Deleting by index in one
    // pass would remove the wrong rows after the first deletion.
    long[] deletedRows = new long[selectedRows.length];
    for (int i = 0; i < selectedRows.length; i++) {
      // goToRow moves the cursor to the visible index, and getInternalRow then records an id that
      // stays valid after other rows are deleted.
      sourceDataSet.goToRow(selectedRows[i]);
      deletedRows[i] = sourceDataSet.getInternalRow();
    }
    for(long internalRow : deletedRows)
    {
      sourceDataSet.goToInternalRow(internalRow);
      // Every selected source row is deleted, including one that was skipped above as a duplicate.
      // After a move, the pair exists only once across the two tables.
      sourceDataSet.deleteRow();
    }
    
    // Both tables are posted only after all adds and deletes have been done, and refreshButtons
    // then recomputes the counts and button states from the new contents.
    targetDataSet.post();
    sourceDataSet.post();
    refreshButtons();
  }

  /**
   * Used by the append-all and remove-all actions right after they highlight every row of the
   * source table. It returns early on an empty selection, otherwise it delegates to moveRows and
   * posts both tables.
   */
  private void moveSelectedRows(JdbTable sourceTable, DataSet targetDataSet) {
    if (sourceTable.getSelectedRow() < 0)
      return;
    moveRows(sourceTable,targetDataSet);
    targetDataSet.post();  
    sourceTable.getDataSet().post();
  }

  /**
   * Opens the modal picker and blocks until it closes. It returns the chosen rows, or null if the
   * dialog is cancelled or closed without a selection, because resultRecordSet is reset to null
   * just before it is shown.
   */
  public static RecordSet select(Component parent, BigDecimal invoiceAmount, ConditionTree tree, boolean multiSelect, boolean autoQuery) {
    // The dialog is built with the right owner type so that it is attached to the window that
    // contains the parent.
    InvoiceVerificationProductClassSelectDialog dialog;
    // parent must not be null, because the fallback branch calls getParent on it.
    if (parent instanceof Dialog)
      dialog = new InvoiceVerificationProductClassSelectDialog((Dialog)parent);
    else if (parent instanceof Frame)
      dialog = new InvoiceVerificationProductClassSelectDialog((Frame)parent);
    else {
      // When parent is neither a Dialog nor a Frame, the method walks up the container chain to
      // find an owner window. If none is found, the dialog is built without an owner.
      Container cont = parent.getParent();
      // The loop stops at the first Dialog or Frame ancestor, or at the top of the container
      // chain, where cont becomes null.
      while (cont != null && !(cont instanceof Dialog) && !(cont instanceof Frame))
        cont = cont.getParent();
      if (cont != null)
        if (cont instanceof Dialog)
          dialog = new InvoiceVerificationProductClassSelectDialog((Dialog)cont);
        else
          dialog = new InvoiceVerificationProductClassSelectDialog((Frame)cont);
      else
        dialog = new InvoiceVerificationProductClassSelectDialog();
    }
    // Centres the dialog over the caller. Later repacks in SteppingAction recentre it against
    // parentComponent, which is set just below.
    dialog.setLocationRelativeTo(parent);
    // The caller's tree is copied through marshal/unmarshal. fetchInitialData later adds a
    // PROD_STATUS node to conditionTree, and that change stays in the dialog's copy.
    if (tree != null)
      dialog.conditionTree.unmarshal(tree.marshal());
    dialog.invoiceAmount = invoiceAmount;
    dialog.multiSelect = multiSelect;
    // The multi-select setup must come after the constructor has built listTable and
    // steppingCheckBox, which happens in setupDialog.
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // steppingMode is set before doClick. The click toggles the checkbox on, which runs
      // SteppingAction, and that shows the selected-rows panel and repacks the dialog.
      dialog.steppingMode = true;
      dialog.steppingCheckBox.doClick();
    }
    else {
      // Single-select leaves steppingMode false, so Select reads the one highlighted list row.
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    // The stepping toggle is shown only in multi-select mode. Single-select always picks straight
    // from the list.
    dialog.steppingCheckBox.setVisible(multiSelect);
    // Focus requests only take effect once the window is shown, so this call may be overridden by
    // the window's default focus when setVisible runs.
    dialog.steppingCheckBox.requestFocus();
    dialog.autoQuery = autoQuery;
    // Reset here so that a result left in the field from earlier cannot be returned if the user
    // cancels.
    dialog.resultRecordSet = null;
    dialog.parentComponent = parent;
    // The call blocks because buildComponents made the dialog modal. While it is showing,
    // windowOpened starts the first load, and the call returns once dispose runs.
    dialog.setVisible(true);
    return dialog.resultRecordSet;
  }

  /**
   * Recomputes button states and row counts from the current contents and selection. In stepping
   * mode, Select depends on the selected set being non-empty, not on the list selection.
   */
  private void refreshButtons() {
    // For example, in multi-select stepping mode with three list rows highlighted and an empty
    // selected set, enabled starts true and is then reset to false, so Select stays disabled.
    boolean enabled = listTable.getSelectedRowCount() > 0;
    boolean selectAllEnabled = multiSelect && listDataSet.getRowCount() > 0;
    if (multiSelect && steppingMode)
      enabled = selectedDataSet.getRowCount() > 0;
    // Setting the actions' enabled state also updates every button and key binding that shares
    // them.
    selectAction.setEnabled(enabled);
    selectAllAction.setEnabled(selectAllEnabled);
    // Append is enabled whenever the list has rows, even if none is selected. moveRows returns
    // early when nothing is selected.
    if (listDataSet.getRowCount() != 0&& listDataSet.isOpen()==true) {
      appendButton.setEnabled(true);
      appendAllButton.setEnabled(true);
    }
    else {
      appendButton.setEnabled(false);
      appendAllButton.setEnabled(false);
    }
    // Remove and Remove All depend only on the selected set having rows. moveRows returns early
    // when none of them is highlighted.
    if (selectedDataSet.getRowCount() != 0 && selectedDataSet.isOpen()==true) {
      removeButton.setEnabled(true);
      removeAllButton.setEnabled(true);
    }
    else {
      removeButton.setEnabled(false);
      removeAllButton.setEnabled(false);
    }


    // The labels show the row counts after filtering and moving. The same values are written again
    // by several action handlers.
    rowCountLabel.setText(listDataSet.rowCount() + "");
    selectedCountLabel.setText(selectedDataSet.rowCount() + "");

  }

  private void setupDialog() {
    // These bounds are only a starting size. pack below replaces the size with the preferred size,
    // and the position is reset by select.
    this.setBounds(0, 0, 700, 550);
    try {
      // An exception from buildComponents is printed, and the setup steps below still run.
      buildComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Trims the simple filter panel's outer spacing: no gap on top and one pixel on the other
    // sides.
    simpleFilterPanel.topGap = 0;
    simpleFilterPanel.bottomGap = 1;
    simpleFilterPanel.leftGap = 1;
    simpleFilterPanel.rightGap = 1;
    simpleFilterPanel.addLayoutListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent e){
      }
    });
    // The config key is the class name with dots turned into slashes, then '#' and the panel name,
    // for example
    // com/jalratro/crosslink/finance/currentaccounting/client/InvoiceVerificationProductClassSelectDialog#dataSetFilterPanel.
    simpleFilterPanel.loadConfig(listDataSet, (this.getClass().getName().replace('.', '/')) + "#" +
                                 simpleFilterPanel.getName());
    // This key uses the class literal, while the simple panel's key above uses getClass, so only
    // the simple panel's key would change if a subclass showed the dialog.
    shieldFilterPanel.loadConfig(listDataSet, (InvoiceVerificationProductClassSelectDialog.class.getName().replace('.', '/')) + "#" +
                                 shieldFilterPanel.getName());
    // Each change in the shield conditions asks the list's data set to filter again, which sends
    // every row through ListDataSetRowFilterListener.
    shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        listTable.getDataSet().refilter();
      }
    });
    // A missing or non-numeric MANDATORY_MAX_ROWS leaves 0, which means no cap.
    int mandatoryMaxRows = 0;
    try {
      // A value of 0 or below is treated the same as a missing parameter, and the spinner keeps
      // its default model.
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception ex) {
    }
    // For example, with the default of 1000 and a parameter of 500, the spinner starts at 500 and
    // is bounded to 1..500. defaultMaxRows is static, so the lowered value also applies to dialogs
    // opened later.
    if (mandatoryMaxRows > 0) {
      defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);
      SpinnerNumberModel model = (SpinnerNumberModel)maxRowsSpinner.getModel();
      model.setMinimum(1);
      model.setMaximum(mandatoryMaxRows);
    }
    // The value is set after any bounds change, so it already lies within the spinner's minimum
    // and maximum.
    maxRowsSpinner.setValue(defaultMaxRows);
    // pack sizes the dialog to its components' preferred sizes. Panels made visible later, such as
    // the selected panel, trigger another pack.
    this.pack();

    // The parameter is parsed as "id=key" pairs separated by ';'. For example, "SL=F8;ES=" binds
    // Select to F8. "ES=" ends with '=' and is dropped, so Cancel falls back to ESC.
    String hotKeyParam = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    // Maps each hot-key id to the key text written after its first '='.
    Map<String, String> hotKeys = new HashMap<String, String>();
    if (hotKeyParam.length() > 0) {
      // Entries that are empty, have no '=', or end with '=' are skipped. For example,
      // "SL=F8;;XX;ES=" leaves only SL mapped to F8.
      for (String hotKey : hotKeyParam.split(";")) {
        if (hotKey.length() == 0 || hotKey.indexOf('=') < 0 ||
            hotKey.indexOf('=') == hotKey.length() - 1)
          continue;
        int index = hotKey.indexOf('=');
        hotKeys.put(hotKey.substring(0, index), hotKey.substring(index + 1));
      }
    }
    // These are parallel arrays. Index 0 binds id SL to selectAction with F9 as default, and index
    // 1 binds ES to cancelAction with ESC as default.
    String[] hotKeyIds = new String[]{"SL", "ES"};
    String[] defaultKeys = new String[]{"F9", "ESC"};
    Action[] actions = new Action[]{selectAction, cancelAction};
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is anywhere inside the
    // content pane, not only on one button.
    InputMap inputMap = ((JComponent)this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent)this.getContentPane()).getActionMap();
    for (int i = 0; i < hotKeyIds.length; i++) {
      String hotKey = hotKeyIds[i];
      String keyId = hotKeys.get(hotKey);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyId);
      // A key that is configured but cannot be parsed leaves that action with no key at all, not
      // even the default one. The default is used only when the id is absent.
      if (keyStroke == null) {
        if (keyId != null) {
          continue;
        }
        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
      }
      // The id string is used as the key in both maps, which links the keystroke to its action.
      inputMap.put(keyStroke, hotKey);
      actionMap.put(hotKey, actions[i]);
    }
    // Registers this class's help topic on the dialog's root pane.
    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());
    // Enter runs the query, not Select.
    this.getRootPane().setDefaultButton(queryButton);
  }

  /**
   * Used by select when no owner Dialog or Frame is found above the parent.
   */
  public InvoiceVerificationProductClassSelectDialog() {
    setupDialog();
  }

  /**
   * Owned by a dialog, so the picker is attached to that dialog window.
   */
  public InvoiceVerificationProductClassSelectDialog(Dialog owner) {
    super(owner);
    setupDialog();
  }

  /**
   * Owned by a frame, so the picker is attached to that frame window.
   */
  public InvoiceVerificationProductClassSelectDialog(Frame owner) {
    super(owner);
    setupDialog();
  }

  private void buildComponents() throws Exception {
	    // These code-table sets start empty and only feed the pick lists. loadDataSets fills them
	    // after the first window open.
	    booleanDataSet = new StorageDataSet();
	    brandDataSet = new StorageDataSet();
	    drTypeDataSet = new StorageDataSet();
	    rcvModeDataSet = new StorageDataSet();
	    delivModeDataSet = new StorageDataSet();
	    // listDataSet holds the query results shown in the list table, and its row filter listener
	    // hides the rows that fail the shield conditions.
	    listDataSet = new StorageDataSet();
	    // The list only shows rows that match the shield panel. Each shield change calls refilter,
	    // and the rows that are hidden stay in the data set.
	    listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
	    // The columns are numbered in the order they are built and are identified by their model
	    // names.
	    Column column1 = new Column();
	    column1.setVisible(0);
	    column1.setModel("INV_QTA.STB_UNIT_ID");
	    Column column2 = new Column();
	    column2.setModel("STB_UNIT.STB_UNIT_NUM");
	    Column column3 = new Column();
	    column3.setModel("INV_QTA.STB_NUM");
	    Column column4 = new Column();
	    column4.setVisible(0);
	    column4.setModel("STB.WAREH_ID");
	    Column column5 = new Column();
	    column5.setCustomEditable(true);
	    column5.setModel("WAREH.WAREH_NUM");
	    Column column6 = new Column();
	    column6.setModel("WAREH.WAREH_NAME");
	    Column column7 = new Column();
	    column7.setModel("STB.FSCL_DATE");
	    Column column8 = new Column();
	    column8.setVisible(0);
	    column8.setModel("STB.DR_TYPE");
	    Column column9 = new Column();
	    // The pick list looks up this row's DR_TYPE value in drTypeDataSet's CODE column and shows
	    // the matching DESCRIPTION.
	    column9.setPickList(new PickListDescriptor(drTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_TYPE"}, "DESCRIPTION", true));
	    column9.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
	    Column column10 = new Column();
	    column10.setVisible(0);
	    column10.setModel("PROD_CLS.PROD_CLS_ID");
	    Column column11 = new Column();
	    column11.setModel("PROD_CLS.PROD_CLS_CODE");
	    Column column12 = new Column();
	    column12.setModel("PROD_CLS.PROD_NAME");
	    Column column13 = new Column();
	    column13.setModel("PROD_CLS.PROD_CAT_ID");
	    column13.setVisible(0);
	    Column column14 = new Column();
	    column14.setModel("STB_DTL.UNIT_PRICE");
	    Column column15 = new Column();
	    column15.setModel("STB_DTL.DISC_RATE");
	    Column column16 = new Column();
	    column16.setModel("STB_DTL.FNL_PRICE");
	    Column column17 = new Column();
	    column17.setVisible(0);
	    column17.setModel("PROD_CLS.BRAND_ID");
	    Column column18 = new Column();
	    // The brand pick list matches BRAND_ID against brandDataSet and shows BRAND_NAME. It can
	    // only resolve names after loadDataSets has run.
	    column18.setPickList(new PickListDescriptor(brandDataSet, new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
	    column18.setModel("BRAND.BRAND_NAME");
	    Column column19 = new Column();
	    column19.setModel("IVV_PC_QTA.QTY");
	    Column column20 = new Column();
	    column20.setModel("IVV_PC_QTA.VAL");
	    Column column21 = new Column();
	    column21.setModel("IVV_PC_QTA.USED_QTY");
	    Column column22 = new Column();
	    column22.setModel("IVV_PC_QTA.USED_VAL");
	    Column column23 = new Column();
	    column23.setModel("IVV_PC_QTA.NET_QTY");
	    Column column24 = new Column();
	    column24.setModel("IVV_PC_QTA.NET_VAL");
	    Column column25 = new Column();
	    column25.setModel("GDN.DELIV_MODE");
	    column25.setVisible(0);
	    Column column26 = new Column();
	    // The delivery-mode description is looked up by matching DELIV_MODE against the CODE
	    // column of delivModeDataSet.
	    column26.setPickList(new PickListDescriptor(delivModeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_MODE"}, "DESCRIPTION", true));
	    column26.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
	    Column column27 = new Column();
	    column27.setModel("GRN.RCV_MODE");
	    column27.setVisible(0);
	    Column column28 = new Column();
	    // The receive-mode description is looked up by matching RCV_MODE against the CODE column
	    // of rcvModeDataSet.
	    column28.setPickList(new PickListDescriptor(rcvModeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RCV_MODE"}, "DESCRIPTION", true));
	    column28.setModel("SYS_CODE_DESC.RCV_MODE_DESC");
	    // The columns are listed in display order, which differs from the order they were built
	    // in. Columns marked setVisible(0) carry ids and codes for the result records but are not
	    // displayed.
	    listDataSet.setColumns(new Column[] {column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18, column19, column20, column21, column22, column23, column24, column1, column2, column25, column26, column27, column28});
	    // The list is opened here, before its structure is cloned below and before it is bound to
	    // listTable.
	    listDataSet.open();
	    selectedDataSet = new StorageDataSet();
	    // The selected set is cloned from the list's structure so that moveRows can copy rows in
	    // either direction with copyTo and find matches by column name. The StorageDataSet created
	    // on the line above is replaced here.
	    selectedDataSet = listDataSet.cloneDataSetStructure();
	    // The clone must be opened before selectedTable is bound to it and before moveRows adds
	    // rows to it.
	    selectedDataSet.open();

	    this.setName("ivvPcSelectDialog");
	    // Modality is what makes setVisible in select block until the dialog is disposed.
	    this.setModal(true);
	    this.getContentPane().setLayout(new BorderLayout());
	    this.addWindowListener(new ThisWindowListener());
	    // Closing the window with the frame's close button disposes it without going through
	    // SelectAction, so select returns null.
	    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	    this.setResizable(true);
	    // The title is the SELECT_OF caption pattern with the IVV_PC caption substituted in.
	    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("IVV_PC")));
	    selectedPanel = new JPanel();
	    // The selected panel stays hidden until stepping mode is turned on.
	    selectedPanel.setVisible(false);
	    selectedPanel.setLayout(new BorderLayout());
	    selectedPanel.setBorder(new TitledBorder(null,
	        DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.LEFT,
	        TitledBorder.DEFAULT_POSITION, null, null));
	    // The selected panel sits west of the list, which is why the append buttons read "<" and
	    // the remove buttons ">".
	    this.getContentPane().add(selectedPanel, BorderLayout.WEST);
	    selectedInnerPanel = new JPanel();
	    selectedInnerPanel.setLayout(new BorderLayout());
	    selectedPanel.add(selectedInnerPanel);
	    selectedScrollPane = new TableScrollPane();
	    selectedInnerPanel.add(selectedScrollPane);
	    selectedTable = new JdbTable();
	    selectedTable.setName("selectedTable");
	    // The staging table shows selectedDataSet and cannot be edited, so rows only change
	    // through the transfer buttons.
	    selectedTable.setDataSet(selectedDataSet);
	    selectedTable.setEditable(false);
	    // The preferred size is counted in row heights, 10 wide and 15 high. A row height of 16
	    // gives 160 by 240 pixels.
	    selectedScrollPane.setPreferredSize(new Dimension(selectedTable.getRowHeight() *
	        10, selectedTable.getRowHeight() * 15));
	    selectedScrollPane.setViewportView(selectedTable);
	    selectedFooterPanel = new JPanel();
	    selectedInnerPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
	    FlowLayout flowLayout1 = new FlowLayout();
	    flowLayout1.setAlignment(FlowLayout.RIGHT);
	    selectedFooterPanel.setLayout(flowLayout1);
	    selectedCountCaptionLabel = new JLabel();
	    selectedCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
	    selectedFooterPanel.add(selectedCountCaptionLabel);
	    selectedCountLabel = new JLabel();
	    selectedCountLabel.setText("0");
	    selectedFooterPanel.add(selectedCountLabel);
	    transferButtonPanel = new JPanel();
	    GridBagLayout gridBagLayout2 = new GridBagLayout();
	    // The rows of zero height hold the four transfer buttons at grid rows 0, 2, 4 and 6, and
	    // the rows of height 5 are fixed gaps between them.
	    int[] rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
	    gridBagLayout2.rowHeights = rowHeights;
	    gridBagLayout2.columnWidths = new int[] {5, 5, 5};
	    transferButtonPanel.setLayout(gridBagLayout2);
	    // The transfer buttons sit on the panel's east edge, between the staging table and the
	    // list.
	    selectedPanel.add(transferButtonPanel, BorderLayout.EAST);
	    appendButton = new JButton();
	    appendButton.setAction(appendAction);
	    transferButtonPanel.add(appendButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    appendAllButton = new JButton();
	    appendAllButton.setAction(appendAllAction);
	    transferButtonPanel.add(appendAllButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    removeButton = new JButton();
	    removeButton.setAction(removeAction);
	    transferButtonPanel.add(removeButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    removeAllButton = new JButton();
	    removeAllButton.setAction(removeAllAction);
	    transferButtonPanel.add(removeAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    actionButtonPanel = new JPanel();
	    GridBagLayout gridBagLayout3 = new GridBagLayout();
	    gridBagLayout3.columnWidths = new int[] {5, 0, 5};
	    gridBagLayout3.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
	    actionButtonPanel.setLayout(gridBagLayout3);
	    // The action buttons form a column on the dialog's east edge.
	    this.getContentPane().add(actionButtonPanel, BorderLayout.EAST);
	    selectButton = new JButton();
	    selectButton.setAction(selectAction);
	    // Select stretches vertically within its cell, and the other buttons keep their natural
	    // size.
	    actionButtonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
	    cancelButton = new JButton();
	    cancelButton.setAction(cancelAction);
	    actionButtonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    steppingCheckBox = new JCheckBox();
	    // The action is set before the text, because setAction takes the button text from the
	    // action and this action has no name.
	    steppingCheckBox.setAction(steppingAction);
	    steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
	    actionButtonPanel.add(steppingCheckBox, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    actionSpacerPanel = new JPanel();
	    // The spacer's vertical weight of 1.0 takes all spare height, which pushes Select All to
	    // the bottom of the column.
	    actionButtonPanel.add(actionSpacerPanel, new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    selectAllButton = new JButton();
	    selectAllButton.setAction(selectAllAction);
	    actionButtonPanel.add(selectAllButton, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    listPanel = new JPanel();
	    listPanel.setLayout(new BorderLayout());
	    // With no constraint, the list panel goes to the centre of the content pane and takes the
	    // remaining space.
	    this.getContentPane().add(listPanel);
	    listInnerPanel = new JPanel();
	    listInnerPanel.setBorder(new TitledBorder(null,
	        DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
	        TitledBorder.DEFAULT_POSITION, null, null));
	    listPanel.add(listInnerPanel);
	    listInnerPanel.setLayout(new BorderLayout());
	    listScrollPane = new TableScrollPane();
	    listInnerPanel.add(listScrollPane);
	    listTable = new JdbTable();
	    listTable.setName("listTable");
	    // Double-clicks on the list are handled by ListTableMouseListener, which depends on
	    // steppingMode.
	    listTable.addMouseListener(new ListTableMouseListener());
	    listTable.setDataSet(listDataSet);
	    // The list is read-only, so a double-click reaches the mouse listener instead of starting
	    // a cell edit.
	    listTable.setEditable(false);
	    // 25 row heights wide and 15 high. A row height of 16 gives 400 by 240 pixels.
	    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() *
	        25, listTable.getRowHeight() * 15));
	    listScrollPane.setViewportView(listTable);
	    listFooterPanel = new JPanel();
	    listInnerPanel.add(listFooterPanel, BorderLayout.SOUTH);
	    GridBagLayout gridBagLayout1 = new GridBagLayout();
	    gridBagLayout1.rowHeights = new int[] {5, 0, 5};
	    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
	    listFooterPanel.setLayout(gridBagLayout1);
	    maxRowsLabel = new JLabel();
	    listFooterPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
	    maxRowsSpinner = new JSpinner();
	    ((JSpinner.NumberEditor)maxRowsSpinner.getEditor()).getTextField().setColumns(7);
	    listFooterPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    maxRowsFillerPanel = new JPanel();
	    maxRowsFillerPanel.setLayout(new BorderLayout());
	    // The filler's horizontal weight of 1.0 pushes the row-count labels to the right end of
	    // the footer.
	    listFooterPanel.add(maxRowsFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    rowCountCaptionLabel = new JLabel();
	    listFooterPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
	    rowCountLabel = new JLabel();
	    listFooterPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    rowCountLabel.setText("0");
	    searchPanel = new JPanel();
	    searchPanel.setBorder(new TitledBorder(null,
	        DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
	        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
	        null));
	    searchPanel.setLayout(new BorderLayout());
	    listPanel.add(searchPanel, BorderLayout.NORTH);
	    filterPanel = new JPanel();
	    GridBagLayout gridBagLayout = new GridBagLayout();
	    filterPanel.setLayout(gridBagLayout);
	    searchPanel.add(filterPanel);
	    // The simple filter panel is shown first, because the simple radio button starts selected.
	    simpleFilterPanel = new DataSetFilterPanel();
	    simpleFilterPanel.setName("dataSetFilterPanel");
	    filterPanel.add(simpleFilterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    // The split pane with the advanced condition tree and sort list stays hidden until the
	    // advanced radio button is chosen.
	    filterSplitPane = new JSplitPane();
	    // A resize weight of 0.8 gives 80 percent of any extra width to the condition tree and 20
	    // percent to the sort list.
	    filterSplitPane.setResizeWeight(0.8);
	    filterSplitPane.setOneTouchExpandable(true);
	    filterSplitPane.setVisible(false);
	    filterPanel.add(filterSplitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    conditionTreePanel = new ConditionTreePanel();
	    filterSplitPane.setLeftComponent(conditionTreePanel);
	    sortListPanel = new SortListPanel();
	    filterSplitPane.setRightComponent(sortListPanel);
	    modeButtonPanel = new JPanel();
	    GridBagLayout gridBagLayout4 = new GridBagLayout();
	    gridBagLayout4.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
	    gridBagLayout4.columnWidths = new int[] {5, 0, 5};
	    modeButtonPanel.setLayout(gridBagLayout4);
	    searchPanel.add(modeButtonPanel, BorderLayout.EAST);
	    queryButton = new JButton();
	    modeButtonPanel.add(queryButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    // queryButton is also made the root pane's default button in setupDialog.
	    queryButton.setAction(queryAction);
	    simpleModeRadio = new JRadioButton();
	    modeButtonGroup.add(simpleModeRadio);
	    // Starting in simple mode means QueryAction builds its filter from simpleFilterPanel until
	    // the user switches modes.
	    simpleModeRadio.setSelected(true);
	    simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
	    simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
	    modeButtonPanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    advancedModeRadio = new JRadioButton();
	    advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
	    modeButtonGroup.add(advancedModeRadio);
	    advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
	    modeButtonPanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    advancedModePanel = new JPanel();
	    advancedModePanel.setLayout(new BorderLayout());
	    // The empty panel's vertical weight of 1.0 keeps the query and mode controls at the top of
	    // their column.
	    modeButtonPanel.add(advancedModePanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    shieldFilterPanel = new DataSetFilterPanel();
	    shieldFilterPanel.setName("shieldPanel");
	    // The shield panel sits under the list. It only hides rows that were already loaded, and
	    // no new query is sent.
	    listPanel.add(shieldFilterPanel, BorderLayout.SOUTH);
	    GridBagLayout gridBagLayout5 = new GridBagLayout();
	    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 5};
	    gridBagLayout5.rowHeights = new int[] {0, 5};
	    shieldFilterPanel.setLayout(gridBagLayout5);
	    shieldFilterPanel.setBorder(new TitledBorder(null,
	        DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
	        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
	        null));
	    // bottomPanel stays empty here and is handed to wireWorker.attachDesktop in windowOpened.
	    bottomPanel = new JPanel();
	    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	    bottomPanel.setLayout(new BorderLayout());
  }

  private class AdvancedModeRadioActionListener
      implements ActionListener {
    /**
     * Switching to advanced mode only changes what is shown. QueryAction reads conditionTreePanel
     * and sortListPanel only while this radio button is selected.
     */
    public void actionPerformed(ActionEvent e) {
      simpleFilterPanel.setVisible(false);
      filterSplitPane.setVisible(true);
      // The divider is set in a later event, after the split pane has been laid out. A
      // proportional location of 1.0 needs the real size to have any effect.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          filterSplitPane.setDividerLocation(1.0);
        }
      });
    }
  }

  /**
   * Moves the highlighted list rows into the staging table.
   */
  private class AppendAction
      extends AbstractAction {

    AppendAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent e) {
      // The action runs only when it is fired by its own button, so a key binding or another
      // source has no effect.
      if (e.getSource().equals(appendButton)) {
        moveRows(listTable,selectedDataSet);
        // moveRows has already run refreshButtons. These lines then override its results, tying
        // Append and Append All to whether any list row is still highlighted instead of to the
        // list's row count.
        rowCountLabel.setText(listDataSet.rowCount() + "");
        selectedCountLabel.setText(selectedDataSet.rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);

      }
    }
  }

  /**
   * Moves every visible list row into the staging table in one step.
   */
  private class AppendAllAction
      extends AbstractAction {

    AppendAllAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(appendAllButton)) {
        // selectAll highlights every row the table shows, which excludes the rows hidden by the
        // shield filter, so hidden rows stay in the list.
        listTable.selectAll();
        moveSelectedRows(listTable,selectedDataSet);
        rowCountLabel.setText(listDataSet.rowCount() + "");
        selectedCountLabel.setText(selectedDataSet.rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
      }
    }
  }

  /**
   * Closes the dialog without a result.
   */
  private class CancelAction
      extends AbstractAction {

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // dispose ends the modal show. resultRecordSet is still null, so select returns null.
      InvoiceVerificationProductClassSelectDialog.this.dispose();
    }
  }

  /**
   * Decides row by row which loaded rows the list table shows.
   */
  private class ListDataSetRowFilterListener
      implements RowFilterListener {
    /**
     * add keeps the row visible and ignore hides it, based on the shield panel's current
     * conditions.
     */
    public void filterRow(ReadRow row, RowFilterResponse response) {
      if (shieldFilterPanel.match(row))
        response.add();
      else
        response.ignore();
    }
  }

  /**
   * Turns a double-click into Select in normal mode and into Append in stepping mode.
   */
  private class ListTableMouseListener
      extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Double-clicking a row selects it at once in normal mode. In stepping mode it moves the row
      // into the selected list instead.
      if (!steppingMode) {
      if (e.getClickCount() >= 2) {
        // The click goes through selectButton, so a disabled Select from refreshButtons also
        // blocks the double-click.
        if (selectButton.isEnabled())
          selectButton.doClick();
      }
      }
      else {
      if (e.getClickCount() >= 2) {
        if (appendButton.isEnabled()) {
          // This branch repeats AppendAction's steps directly, because AppendAction only acts when
          // its source is appendButton.
          moveRows(listTable,selectedDataSet);
          rowCountLabel.setText(listDataSet.rowCount() + "");
          selectedCountLabel.setText(selectedDataSet.rowCount() + "");
          selectButton.setEnabled(selectedDataSet.getRowCount()>0);
          appendButton.setEnabled(listTable.getSelectedRows().length>0);
          appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
          removeButton.setEnabled(selectedDataSet.getRowCount()>0);
          removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
        }
      }

      }
    }
  }

  /**
   * Runs a server query using the current conditions and replaces the list's contents with the
   * result.
   */
  private class QueryAction
      extends AbstractAction {

    QueryAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The list is cleared before the busy check further down. A click while a query is still
      // running therefore empties the list without starting a new query.
      listDataSet.empty();
      // In simple mode these stay empty: the filter comes from simpleFilterPanel and no sort order
      // is sent.
      ConditionTree tree = new ConditionTree();
      SortList sortList = new SortList();
      if (advancedModeRadio.isSelected()) {
        try {
          // Reading the panels can throw. The error is shown to the user, and no query is sent.
          tree = conditionTreePanel.getTree();
          sortList = sortListPanel.getList();
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(InvoiceVerificationProductClassSelectDialog.this,
                                        ExceptionFormat.format(ex),
                                        InvoiceVerificationProductClassSelectDialog.this.getTitle(),
                                        0);
          return;
        }
        // After pruning empty branches, an advanced search with no conditions left is rejected
        // rather than querying without a filter.
        tree.shear();
        // For example, a tree holding only empty AND groups shears down to a null root and is
        // rejected here.
        if (tree.getRoot() == null) {
          JOptionPane.showMessageDialog(InvoiceVerificationProductClassSelectDialog.this,
                                        DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"),
                                        InvoiceVerificationProductClassSelectDialog.this.getTitle(),
                                        0);
          return;
        }
      }
      // The server receives one map with the keys bound, filter, sort and maxRows.
      final HashMap<String, Object> params = new HashMap<String, Object>();
      // "bound" carries the caller's fixed conditions, plus PROD_STATUS when that is configured.
      // "filter" carries what the user entered in whichever mode is active.
      params.put("bound", conditionTree);
      params.put("filter", simpleModeRadio.isSelected() ? simpleFilterPanel.buildFilterTree() : tree);
      params.put("sort", sortList);
      // The cap is read from the spinner when the button is pressed. The hook reads the spinner
      // again when loading the result.
      params.put("maxRows", (Integer)maxRowsSpinner.getValue());
      // At this point the list has already been emptied, so a busy worker leaves an empty list
      // behind.
      if (!wireWorker.isIdle())
        return;
      // Runs off the event thread on the wire worker and returns the record set that the hook
      // loads.
      class QueryWorker implements WireWorker.Worker {
        private Object params;
        public QueryWorker(Object params){
          this.params = params;
        }
        public Object work()
            throws Throwable {
          // The stub fills holder with the result rows and messageHolder with the server's message
          // text.
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          // A false return becomes a RemoteException carrying the server's message, so no result
          // reaches QueryHook.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InvoiceVerificationQuota.class).listProductClassByVender(
              invoiceAmount,this.params, holder, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          return holder.value;
        }
      }
      // The worker is replaced on every query, and the load worker installed in windowOpened is no
      // longer used.
      wireWorker.setWorker(new QueryWorker(params));
      class QueryHook implements WireWorker.Hook {
        public void hook(Object result) {
          // The hook removes itself before loading, so it runs at most once for this query.
          wireWorker.setHook(null);
          // The loaded rows are capped at the spinner value that is current when the result
          // arrives.
          DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet)result, true,
                                          null, ((Integer)maxRowsSpinner.getValue()).intValue());
          // An empty result leaves the cursor alone. refreshButtons then disables Append and
          // Select All from the row counts.
          if (!listDataSet.isEmpty()) {
            listDataSet.first();
            appendButton.setEnabled(true);
            appendAllButton.setEnabled(true);
          }
          // Recomputes counts and enabled states after the load, including Select, which depends
          // on the list highlight or the staged rows.
          refreshButtons();
        }
      }
      wireWorker.setHook(new QueryHook());
      wireWorker.start();
    }

  }

  /**
   * Moves the highlighted staged rows back into the list.
   */
  private class RemoveAction
      extends AbstractAction {

    RemoveAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(removeButton)) {
        // The rows return to listDataSet, whose row filter listener hides any of them that fail
        // the shield conditions.
        moveRows(selectedTable,listDataSet);
        rowCountLabel.setText(listDataSet.rowCount() + "");
        selectedCountLabel.setText(selectedDataSet.rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);        

        
      }
    }

  }

  /**
   * Moves every staged row back into the list.
   */
  private class RemoveAllAction
      extends AbstractAction {

    RemoveAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(removeAllButton)) {
        // Every staged row is highlighted so that moveSelectedRows returns all of them.
        selectedTable.selectAll();
        moveSelectedRows(selectedTable,listDataSet);
        rowCountLabel.setText(listDataSet.rowCount() + "");
        selectedCountLabel.setText(selectedDataSet.rowCount() + "");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);        

      }
    }
  }

  /**
   * Builds resultRecordSet from the chosen rows and closes the dialog, which ends the blocking
   * select call.
   */
  private class SelectAction
      extends AbstractAction {

    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // In stepping mode, the result is every row in the selected table, whatever the user has
      // highlighted there. That is why everything is selected first.
      if (steppingMode) {
        if (selectedDataSet.rowCount() < 0)
          return;
        // The record format comes from the staged table's column metadata, so each Record has the
        // same columns as the data set row it is copied from.
        RecordFormat format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);
        resultRecordSet = new RecordSet(format);
        resultRecordSet.setTrace(false);
        DataRow targetRow = new DataRow(selectedDataSet);
        selectedTable.selectAll();
        for (int row : selectedTable.getSelectedRows()) {
          selectedTable.getDataSet().getDataRow(row, targetRow);
          Record record = new Record(format);
          DataSetHelper.saveRowToRecord(targetRow, record);
          resultRecordSet.append(record);
        }
        // Disposing returns control to select, which hands resultRecordSet to the caller.
        dispose();
        return;
      }
      // In normal mode, the result is the highlighted list rows: one row in single-select, several
      // in multi-select.
      if (listTable.getSelectedRow() < 0) {
        // With nothing highlighted, Select does nothing and the dialog stays open.
        return;
      }
      // The format comes from listDataSet's metadata. Because selectedDataSet is a structure clone
      // of it, records have the same columns in either mode.
      RecordFormat format = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
      resultRecordSet = new RecordSet(format);
      resultRecordSet.setTrace(false);
      DataRow targetRow = new DataRow(listDataSet);
      // Each highlighted index is read from the table's data set into targetRow and copied into
      // one new Record.
      for (int row : listTable.getSelectedRows()) {
        listTable.getDataSet().getDataRow(row, targetRow);
        Record record = new Record(format);
        DataSetHelper.saveRowToRecord(targetRow, record);
        resultRecordSet.append(record);
      }
      dispose();
    }

  }

  /**
   * Highlights every visible list row. In multi-select normal mode this lets Select return all of
   * them.
   */
  private class SelectAllAction
      extends AbstractAction {

    SelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The button is only shown outside stepping mode and is enabled only in multi-select mode
      // with a non-empty list.
      listTable.selectAll();
    }
  }

  private class SimpleModeRadioActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The simple panel is shown again, and the advanced tree keeps its contents while hidden.
      simpleFilterPanel.setVisible(true);
      filterSplitPane.setVisible(false);
    }
  }

  /**
   * Switches stepping mode on or off to match the checkbox and resizes the dialog around the
   * selected panel.
   */
  private class SteppingAction
      extends AbstractAction {

    SteppingAction() {
    }

    public void actionPerformed(ActionEvent e) {
      // isSelected already holds the new state when the action runs, both after a user click and
      // after doClick in select.
      if (steppingCheckBox.isSelected()) {

        // The Select button reflects whether anything has been staged yet.
        if (selectedTable.getRowCount() > 0)
          selectButton.setEnabled(true);
        else
          selectButton.setEnabled(false);
        steppingMode = true;
        // Select All is hidden in stepping mode, because Select there uses the staged rows and not
        // the list highlight.
        selectAllButton.setVisible(false);
        selectedPanel.setVisible(true);
        pack();
        setLocationRelativeTo(parentComponent);
      }
      else {
        steppingMode = false;
        selectedPanel.setVisible(false);
        selectAllButton.setVisible(true);
        // Leaving stepping mode makes Select follow the list highlight again. The staged rows stay
        // in selectedDataSet but are no longer used.
        selectButton.setEnabled(listTable.getSelectedRows().length > 0);
        pack();
        setLocationRelativeTo(parentComponent);
      }
      // The dialog is repacked and recentred after every toggle, because showing or hiding the
      // west panel changes its width.
      pack();
      setLocationRelativeTo(parentComponent);

    }

  }

  /**
   * Starts the one-time load of code tables and condition items when the dialog is first shown.
   */
  private class ThisWindowListener
      extends WindowAdapter {

    @Override
    public void windowOpened(WindowEvent e) {
      // Code tables and condition items are loaded only on the first open.
      if (!initialLoad)
        return;
      // Attaches the worker to the dialog under its title, with bottomPanel and the list and
      // action panels passed as its components.
      wireWorker.attachDesktop(InvoiceVerificationProductClassSelectDialog.this.getTitle(),
                               3,
                               InvoiceVerificationProductClassSelectDialog.this.bottomPanel,
                               new Component[] {InvoiceVerificationProductClassSelectDialog.this.
                               listPanel,
                               InvoiceVerificationProductClassSelectDialog.this.
                               actionButtonPanel});
      // Both the corrector and the resumer just recompute the button states through
      // refreshButtons.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable thr) {
          refreshButtons();
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          refreshButtons();
        }

      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The flag is cleared before loading, so a failure in the hook does not cause a reload
          // on a later open.
          initialLoad = false;
          try {
            // loadDataSets must run before bindWarehousePicker, because the binding looks up
            // conditionItems, which loadDataSets fills.
            loadDataSets(result);
            bindWarehousePicker();
            // The initializer is installed before initializeFilter, so the default date range is
            // written when the filter is set up.
            simpleFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
              public void initialize(DataSet ds) {
                applyDefaultDates(ds);
              }
            };
            simpleFilterPanel.initializeFilter();
          }
          catch (Exception e) {
            JOptionPane.showMessageDialog(InvoiceVerificationProductClassSelectDialog.this,
                                          ExceptionFormat.format(e),
                                          InvoiceVerificationProductClassSelectDialog.this.getTitle(),
                                          0);
          }
          // The automatic query is queued with invokeLater, so it runs after this hook and its
          // refreshButtons have finished.
          if (autoQuery) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                // actionPerformed is called directly with queryAction as source. QueryAction does
                // not check the source, so this runs a normal query.
                queryAction.
                    actionPerformed(new ActionEvent(queryAction,
                                                    0,
                                                    (String) queryAction.
                                                    getValue(Action.
                    ACTION_COMMAND_KEY)));
              }
            });
          }
          // Runs whether or not loading failed, so the buttons match whatever data did load.
          refreshButtons();
        }
      });
      // The worker returns the RecordSet array from fetchInitialData, which the hook above passes
      // to loadDataSets.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work()
            throws Throwable {
          return fetchInitialData();
        }
      });
      // start runs the worker and then the hook, which ends with initialLoad false.
      wireWorker.start();
    }
  }

  /**
   * Binds a picker to the WAREH_NUM condition so that its value can be chosen through the
   * owner-unit dialog.
   */
  private void bindWarehousePicker() {
    // The warehouse condition opens the owner-unit picker. Choosing several units yields an array
    // of codes, and choosing one yields a single string.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                                    "WAREH_NUM"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> result) {
        Object value = null;
        RecordSet rs;
        // The owner-unit dialog opens only for WAREH_NUM. A null result leaves value null, and the
        // condition is not changed.
        if (item.name.equals("WAREH_NUM") &&
            (rs = SysOwnerUnitSelectDialog.select(
                InvoiceVerificationProductClassSelectDialog.this,
                (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                "WH", null, false, true)) != null) {
          // For example, picking three units gives a three-element String array of UNIT_NUM
          // values, and picking one gives just that UNIT_NUM string.
          int size = rs.recordCount();
          if (size > 1) {
            String[] values = new String[size];
            for (int i = 0; i < size; i++)
              values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
            value = values;
          }
          else
            value = rs.getRecord(0).getField("UNIT_NUM").getString();
        }
        if (value != null)
          result.value = value;
        // Returning false leaves the condition value unchanged, for example when the picker is
        // cancelled.
        return value != null;
      }
    });

  }

  /**
   * Runs on the wire worker, not the event thread. It collects the code tables and may extend
   * conditionTree before the first query.
   */
  private Object fetchInitialData()
      throws Exception {
    // The array order must match the indexes that loadDataSets reads.
    RecordSet[] result = new RecordSet[5];
    // Index 0 holds boolean codes, 1 valid brands, 2 DR_TYPE codes, 3 RCV_MODE codes and 4
    // DELIV_MODE codes.
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = BrandHelper.getValidRecordSet();
    result[2] = SysCodeHelper.getRecordSet("DR_TYPE");
    result[3] = SysCodeHelper.getRecordSet("RCV_MODE");
    result[4] = SysCodeHelper.getRecordSet("DELIV_MODE");
    // Only active product classes are kept. If the root is already an AND node, the new condition
    // is appended to it. Any other root is wrapped together with the new condition under a new AND
    // node, so the existing conditions still apply.
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "SHIELD_INACTIVE_PRODUCT"))) {
      // The leaf tests PROD_STATUS = "A" as a string.
      ConditionLeafNode cln = new ConditionLeafNode("PROD_STATUS",
          RecordFieldFormat.STRING, "=");
      cln.setString("A");
      // For example, a root of OR(x, y) becomes AND(OR(x, y), PROD_STATUS = A), and an empty tree
      // gets the leaf as its only root.
      if (conditionTree.getRoot() == null)
        conditionTree.setRoot(cln);
      else if (! (conditionTree.getRoot() instanceof ConditionJointNode) ||
               !( (ConditionJointNode) conditionTree.getRoot()).
               joinType.equals("AND")) {
        ConditionNode root = conditionTree.getRoot();
        conditionTree.setRoot(new ConditionJointNode("AND"));
        conditionTree.addChildLast(conditionTree.getRoot(), root);
        conditionTree.addChildLast(conditionTree.getRoot(), cln);
      }
      else {
        conditionTree.addChildLast(conditionTree.getRoot(), cln);
      }
    }
    try {
      // A missing or non-numeric value leaves -1, and in that case no default dates are filled in.
      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception ex) {
    }

    // The array becomes the hook's result argument.
    return result;
  }

  /**
   * Fills the pick-list code tables and builds the condition and sort items that the advanced-mode
   * panels offer.
   */
  private void loadDataSets(Object data)
      throws Exception {
    // The indexes match the order in which fetchInitialData filled the array.
    DataSetHelper.loadFromRecordSet(booleanDataSet, ( (RecordSet[]) data)[0]);
    DataSetHelper.loadFromRecordSet(brandDataSet, ( (RecordSet[]) data)[1]);
    DataSetHelper.loadFromRecordSet(drTypeDataSet, ( (RecordSet[]) data)[2]);
    DataSetHelper.loadFromRecordSet(rcvModeDataSet, ( (RecordSet[]) data)[3]);
    DataSetHelper.loadFromRecordSet(delivModeDataSet, ( (RecordSet[]) data)[4]);

    ArrayList sortItems = new ArrayList();
    // Both item lists are derived from listDataSet's columns, so the advanced conditions and sort
    // fields follow the list's columns.
    ConditionItemsHelper.load(conditionItems, listDataSet, null);
    SortItemsHelper.load(sortItems, listDataSet, null);

    // The advanced panels receive their items only here, so they have none until the first load
    // finishes.
    conditionTreePanel.setItems(conditionItems);
    sortListPanel.setItems(sortItems);
  }

  /**
   * Called by simpleFilterPanel's initializer, with the filter's own data set, to prefill a
   * fiscal-date range ending today.
   */
  private void applyDefaultDates(DataSet ds) {
    if (defaultDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String toDate = "FSCL_DATE#TO_DATE";
      // The filter data set uses the field name plus a #TO_DATE or #FROM_DATE suffix for range
      // bounds. Each bound is set only if that column exists.
      if (ds.hasColumn(toDate) != null)
        ds.setDate(toDate, new java.sql.Date(calendar.getTimeInMillis()));
      String fromDate = "FSCL_DATE#FROM_DATE";
      if (ds.hasColumn(fromDate) != null) {
        // The range includes today. For example, with defaultDays 7 and today being the 10th, the
        // range runs from the 4th to the 10th. The to-date is set before the calendar is moved
        // back.
        calendar.add(Calendar.DATE, -(defaultDays - 1));
        ds.setDate(fromDate, new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }

}
