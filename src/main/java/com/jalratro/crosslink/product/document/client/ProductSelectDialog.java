/*
 * Shows a modal product picker and returns the chosen rows as a RecordSet. Each static select
 * entry point builds the dialog, copies the caller's bound condition tree and may append extra
 * result columns for an ER key, then blocks in setVisible until SelectAction or Cancel disposes
 * it. On the first window open, a wire worker fetches the permission flags and lookup code sets
 * off the event thread, and its hook fills the pick-list datasets, builds the condition and sort
 * items and sets up the simple filter. RefreshAction sends the bound tree, filter tree, sort list
 * and row cap to Product.listEr on the same worker and loads the reply into listSet, which the
 * shield panel then narrows on the client. In stepping mode, rows move between listSet and
 * selectedSet, and the selected list becomes the result.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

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
import javax.swing.border.TitledBorder;

/**
 * The dialog holds two JBuilder datasets: listSet for query results and selectedSet for rows
 * collected in stepping mode. It also holds one lookup dataset per coded column. All UI state is
 * per instance. Only the properties table and the default row cap are static, so they are shared
 * by every dialog in the JVM.
 */
public class ProductSelectDialog extends JDialog { 
  // Extra list columns per ER key, separated by ';'
  private static final Properties properties = new Properties();

static {
    // Loads the per-ER extra column lists from the ProductEr.adf resource next to this class. A
    // missing or unreadable resource is swallowed, which leaves the table empty, so every ER key
    // then simply adds no columns.
    try {
        // The package name plus a trailing dot is turned into a slash path. For example "a.b"
        // becomes "a.b." and then "a/b/", and the file name is appended to give
        // "a/b/ProductEr.adf".
        String propertiesFileName = ProductSelectDialog.class.getPackage().getName() + ".";
        propertiesFileName = propertiesFileName.replace('.', '/');
        propertiesFileName += "ProductEr.adf";
        // The stream comes from the class loader of this class. The relative path has no leading
        // slash, so it resolves from the root of the class path.
        properties.load(ProductSelectDialog.class.getClassLoader()
                .getResourceAsStream(propertiesFileName));
    } catch (Exception e) {
    }
}

  /**
   * The action objects are created at field-initialisation time, before initialize() runs, because
   * the buttons built in initializeComponents() bind to them by reference.
   */
  private CancelAction cancelAction = new ProductSelectDialog.CancelAction();
  private SteppingAction steppingAction = new ProductSelectDialog.SteppingAction();
  private AppendAction appendAction = new ProductSelectDialog.AppendAction();
  private AppendAllAction appendAllAction = new ProductSelectDialog.
      AppendAllAction();
  private RemoveAction removeAction = new ProductSelectDialog.RemoveAction();
  private RemoveAllAction removeAllAction = new ProductSelectDialog.
      RemoveAllAction();
  private SelectAllAction selectAllAction = new ProductSelectDialog.
      SelectAllAction();
  private SelectAction selectAction = new ProductSelectDialog.SelectAction();
  private RefreshAction refreshAction = new ProductSelectDialog.RefreshAction();

  /**
   * The default row cap is static, and initialize() lowers it with MANDATORY_MAX_ROWS. Once it has
   * been lowered it stays lower for every later dialog in the same JVM.
   */
  private static int defaultMaxRows = 1000;

  /**
   * The three price flags are written by fetchLookupRecordSets on the worker thread and read
   * afterwards in applyLookupRecordSets on the event thread. They start false, and the hook reads
   * them only after the fetch has set them.
   */
  private boolean retailPriceViewable = false;
  private boolean salesPriceViewable = false;
  private boolean purchasePriceViewable = false;
  /**
   * This is read from the SHIELD_INACTIVE_PRODUCT parameter during the fetch. When true, the hook
   * adds a PROD_STATUS = "A" condition to the bound tree and trims the status pick list of the
   * simple filter.
   */
  private boolean shieldInactiveProduct = false;

  /**
   * This is kept so that SteppingAction can recentre the dialog on the caller's component after
   * each repack. It may be null, and setLocationRelativeTo(null) centres the dialog on the screen.
   */
  private Component ownerComponent = null;

  /**
   * The ER key chooses the extra columns from the properties table and is passed unchanged to
   * Product.listEr together with erParam. The plain select overloads leave both null.
   */
  private String erKey;
  private Object erParam;

  /**
   * When true, the lookup hook schedules one refresh right after the lookups are applied, so the
   * list fills without the user pressing Refresh.
   */
  private boolean autoRefresh = false;

  /**
   * This is the value that select returns. It is set to null just before the dialog is shown and
   * is assigned only by SelectAction.
   */
  private RecordSet resultRecordSet;
  /**
   * This mirrors the stepping checkbox and is written only by SteppingAction. It switches Select
   * between using the table selection and using the selected list, and it changes what a double
   * click on either table does.
   */
  private boolean stepping = false;
  private JPanel rightPanel;
  private JdbTable listTable;
  private JPanel listContainerPanel;
  private JPanel maxRowsPanel;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private JButton refreshButton;
  private JLabel maxRowsLabel;
  private JSpinner maxRowsSpinner;
  private DataSetFilterPanel filterSimplePanel;
  private DataSetFilterPanel shieldFilterPanel;
  /**
   * One worker is shared by the lookup fetch and by every refresh. Its worker and hook are
   * replaced before each start, and RefreshAction checks isIdle so that two runs never overlap.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * This is cleared in the lookup hook. Until that hook succeeds, reopening the window restarts
   * the lookup fetch.
   */
  private boolean firstOpen = true;
  private JPanel searchPanel;
  private JPanel advancedButtonPanel;
  private JSplitPane searchSplitPane;
  private ConditionTreePanel conditionTreePanel;
  private SortListPanel sortListPanel;
  private JRadioButton simpleModeRadio;
  private JRadioButton advancedModeRadio;
  /**
   * The group makes the simple and advanced radios mutually exclusive. RefreshAction reads only
   * simpleModeRadio to decide which panel supplies the filter tree.
   */
  private ButtonGroup modeGroup = new ButtonGroup();
  private JPanel advancedSearchPanel;
  private JPanel simpleSearchPanel;


  /**
   * This holds the BOOLEAN code set. It is shared as the pick list of the MULTI_COLOR, MULTI_SPEC,
   * UID_ADOPTED, MULTI_EDITION, IS_SAMPLE, STK_ADOPTED and IS_PGB description columns.
   */
  private StorageDataSet commonCodeSet;
  /**
   * One color set serves both the COLOR_CODE and COLOR_NAME columns. Each of them is looked up by
   * COLOR_ID.
   */
  private StorageDataSet colorSet;
  private StorageDataSet specGroupSet;
  /**
   * One spec set serves the SPEC_CODE, SPEC_NUM and SPEC_NAME columns, each looked up by SPEC_ID.
   */
  private StorageDataSet specSet;
  private StorageDataSet editionSet;
  private StorageDataSet mainStyleSet;
  private StorageDataSet assisStyleSet;
  private StorageDataSet subStyleSet;
  /**
   * These lookup sets are created here, while the ones declared without an initializer are created
   * in initializeComponents(). All of them must exist before the pick lists in
   * initializeComponents() refer to them.
   */
  private StorageDataSet genderSet = new StorageDataSet();
  private StorageDataSet uomSet = new StorageDataSet();
  private StorageDataSet suitePropSet = new StorageDataSet();
  private StorageDataSet seasonSet = new StorageDataSet();
  private StorageDataSet marketGradeSet = new StorageDataSet();
  private StorageDataSet marketSortSet = new StorageDataSet();
  private StorageDataSet marketTypeSet = new StorageDataSet();
  private StorageDataSet salesChannelSet = new StorageDataSet();
  private StorageDataSet priceLevelSet = new StorageDataSet();
  private StorageDataSet mfrBrandSet = new StorageDataSet();
  private StorageDataSet productStdSet = new StorageDataSet();
  private StorageDataSet productGradeSet = new StorageDataSet();
  private StorageDataSet productLineSet = new StorageDataSet();
  private StorageDataSet storyLineSet = new StorageDataSet();
  private StorageDataSet productStyleSet = new StorageDataSet();
  private StorageDataSet stockGradeSet = new StorageDataSet();
  private StorageDataSet packageTypeSet = new StorageDataSet();
  private StorageDataSet productStatusSet = new StorageDataSet();
  /**
   * This is created in initializeComponents and filled from slot 28 of the lookup array. It
   * resolves BRAND_NAME from the row's BRAND_ID.
   */
  private StorageDataSet brandSet;

  /**
   * This is the result dataset shown in listTable. Its built-in columns are fixed in
   * initializeComponents, and select may widen it once with ER columns. Each refresh replaces its
   * rows, and the shield filter narrows what is shown.
   */
  private StorageDataSet listSet;
  private JPanel bottomPanel;
  private JButton selectButton;
  private JButton cancelButton;
  private JPanel buttonPanel;
  private JButton appendButton;
  private JButton removeButton;
  private JButton removeAllButton;
  private JButton appendAllButton;
  private JPanel selectedInnerPanel;
  private TableScrollPane selectedScrollPane;
  private JPanel selectedBottomPanel;
  private JdbTable selectedTable;
  private JCheckBox steppingCheckBox;
  private JPanel selectedPanel;
  private JPanel transferButtonPanel;
  private JLabel selectedCountLabel;
  private JLabel lineCountLabel;
  private JButton selectAllButton;
  private JPanel maxRowsSpacerPanel;
  private JPanel steppingSpacerPanel;
  /**
   * This is a structure clone of listSet that holds the rows collected in stepping mode. It is
   * read-only with insert disabled, and moveSelectedRows enables insert only while it adds rows.
   */
  private StorageDataSet selectedSet;
  private TableScrollPane listScrollPane;

  /**
   * This list is filled in the lookup hook from listSet's columns and handed to the condition tree
   * panel. bindConditionPickers then attaches pickers to items in the same list, so the pickers
   * can only be bound after it has been filled.
   */
  private ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
  /**
   * The bound tree is sent as "bound" with every query, alongside the user's filter. No control in
   * this dialog edits it. It holds the caller's copy plus, when shielding is on, the active-status
   * node.
   */
  private ConditionTree boundTree = new ConditionTree();
  /**
   * These are optional preset values for the simple filter, keyed by column name. They are applied
   * in the filter initializer only when the filter panel has a column of that name.
   */
  private HashMap<String, Object> queryParams = null;

  /**
   * Multi-select controls the table's selection mode, the visibility of the stepping checkbox and
   * whether Select All can be enabled.
   */
  private boolean multiSelect = false;

  /**
   * Opens the modal selector and blocks until it closes. It returns the chosen rows, or null when
   * the dialog is cancelled or closed without a selection. The dialog's owner is the nearest
   * Dialog or Frame at or above ownerComponent, and it is unowned when there is none.
   */
  public static RecordSet select(Component ownerComponent,
          String erKey,
          Object erParam,
          ConditionTree boundTree,
          HashMap<String, Object> queryParams,
          boolean multiSelect, boolean autoRefresh) {
      ProductSelectDialog selectDialog = null;
      // With no owner component the dialog is created unowned. Swing then gives the JDialog a
      // shared hidden frame as its owner.
      if (ownerComponent == null) {
          selectDialog = new ProductSelectDialog();

      } else if (ownerComponent instanceof Dialog) {
          selectDialog = new ProductSelectDialog((Dialog) ownerComponent);
      } else if (ownerComponent instanceof Frame) {
          selectDialog = new ProductSelectDialog((Frame) ownerComponent);
      } else {
          // A plain component is walked up its parent chain until the first Dialog or Frame is
          // found, so that the dialog stays modal to the right window.
          Container container = ownerComponent.getParent();
          while (container != null) {
              if (container instanceof Dialog) {
                  selectDialog = new ProductSelectDialog((Dialog) container);
                  break;
              }
              if (container instanceof Frame) {
                  selectDialog = new ProductSelectDialog((Frame) container);
                  break;
              }
              container = container.getParent();
          }
          if (selectDialog == null) {
              selectDialog = new ProductSelectDialog();
          }
      }
      // The parent is the owner window found above, so the dialog first appears centred over the
      // window it is modal to.
      selectDialog.setLocationRelativeTo(selectDialog.getParent());

      if (boundTree != null) {
          // The bound tree is copied by marshalling and unmarshalling. Later edits, such as the
          // active-status node added in applyLookupRecordSets, then never reach the caller's tree.
          selectDialog.boundTree.unmarshal(boundTree.marshal());
      }
      // These fields are set after construction but before setVisible. That ordering puts them in
      // place before windowOpened starts the lookup fetch and before any refresh sends erKey and
      // erParam to the server.
      selectDialog.erKey = erKey;
      selectDialog.erParam = erParam;
      selectDialog.queryParams = queryParams;

      selectDialog.multiSelect = multiSelect;
      // The selection mode is applied to the table built by the constructor. In single-select
      // mode, SelectAction's copy loop therefore sees at most one row.
      if (multiSelect) {
          selectDialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      } else {
          selectDialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      }

       // Extra columns for this ER key are appended after the built-in list columns. They have to
       // be added before the dialog is shown, so that the condition and sort items built from
       // listSet in the lookup hook include them.
       if (erKey != null && erKey.length() > 0) {
                // A key with no entry in the properties table leaves listSet with only its
                // built-in columns.
                String erColumns = properties.getProperty(erKey);
                if (erColumns != null && erColumns.length() > 0) {
                    // For example, an entry value of "A;B" yields two names, and listSet gains
                    // columns A and B after its built-in ones.
                    String[] ssColumnNames = erColumns.split(";");
                    // JBuilder's DataSet only accepts a new column set while it is closed, so the
                    // set is closed here and reopened once the columns are replaced.
                    selectDialog.listSet.close();
                    Column[] oldColumns = selectDialog.listSet.getColumns();
                    Column[] newColumns = new Column[oldColumns.length
                                                     + ssColumnNames.length];
                    System.arraycopy(oldColumns, 0, newColumns, 0,
                                     oldColumns.length);
                    for (int i = 0; i < ssColumnNames.length; i++) {
                        // The new columns are created from the name alone. No model, data type or
                        // pick list is set on them here.
                        newColumns[oldColumns.length + i] = new Column(ssColumnNames[i]);
                    }
                    // selectedSet was cloned from listSet in the constructor, so it does not get
                    // these columns now. The list hook widens selectedSet later, when a result has
                    // more columns than it has.
                    selectDialog.listSet.setColumns(newColumns);
                    selectDialog.listSet.open();
                }
            }

      // Stepping, where rows are collected into a side list, only makes sense when several rows
      // can be picked. That is why the checkbox is hidden in single-select mode.
      selectDialog.steppingCheckBox.setVisible(multiSelect);
      // Stepping starts switched on only when the dialog is multi-select and the
      // PRODUCT_STEPPING_SELECT_BY_DEFAULT parameter reads as true through BoolStr. Otherwise the
      // checkbox starts unticked.
      if (multiSelect
          && BoolStr.getBoolean(SysParameterHelper.getValue(
              "PRODUCT_STEPPING_SELECT_BY_DEFAULT"))) {
          selectDialog.steppingCheckBox.requestFocus();
          // doClick fires SteppingAction, so the selected-list panel is shown and the stepping
          // flag is set exactly as if the user had ticked the box.
          selectDialog.steppingCheckBox.doClick();
      }


      selectDialog.autoRefresh = autoRefresh;
      // The result is reset before the dialog is shown. A cancel then returns null, because only
      // SelectAction assigns it.
      selectDialog.resultRecordSet = null;
      // SteppingAction recentres the dialog on this component whenever the checkbox is toggled
      // while the dialog is open.
      selectDialog.ownerComponent = ownerComponent;
      // setVisible blocks here because the dialog is modal. The return on the next line reads
      // whatever SelectAction stored before dispose.
      selectDialog.setVisible(true);
      return selectDialog.resultRecordSet;


  }

  /**
   * This is the entry for callers that have only a bound tree. The product-code picker in
   * bindConditionPickers uses it to open a nested selector.
   */
  public static RecordSet select(Component ownerComponent,
                                 ConditionTree boundTree, boolean multiSelect,
                                 boolean autoRefresh) {
      // This delegates to the overload that takes a query-params map, passing no query params.
      return select(ownerComponent, boundTree, null, multiSelect, autoRefresh);
  }

  /**
   * This entry takes query params but no ER key. The params are used only to preset fields of the
   * simple filter and are not sent to the server.
   */
  public static RecordSet select(Component ownerComponent,
                                 ConditionTree boundTree, HashMap<String, Object> queryParams,
                                 boolean multiSelect,
                                 boolean autoRefresh) {
	  // The non-ER entry uses a null ER key, so no extra columns are added. That null key is also
	  // what is passed on to Product.listEr.
	  return select(ownerComponent, null, null, boundTree, queryParams, multiSelect, autoRefresh);
  }

  /**
   * This is the ER entry without query params. The simple filter then gets only its PROD_STATUS
   * default.
   */
  public static RecordSet selectEr(Component component, String erKey,
          Object erParam, ConditionTree boundTree,
          boolean multiSelect, boolean autoRefresh) {
	  return selectEr(component, erKey, erParam, boundTree, null, multiSelect, autoRefresh);
  }
  
  /**
   * The ER key picks the extra columns from ProductEr.adf and is also sent to Product.listEr.
   * erParam reaches the server untouched.
   */
  public static RecordSet selectEr(Component component, String erKey,
          Object erParam, ConditionTree boundTree,
          HashMap<String, Object> queryParams,
          boolean multiSelect, boolean autoRefresh) {
	  return select(component, erKey, erParam, boundTree, queryParams, multiSelect, autoRefresh);
  }

  /**
   * Recomputes action enablement and the two row-count labels from the current selection and set
   * sizes. In stepping mode, Select depends on the selected list rather than on the table
   * selection.
   */
  private void updateButtonStates() {
    // Outside stepping, Select needs at least one highlighted result row. For example, a freshly
    // filled list with nothing highlighted keeps Select disabled.
    boolean enabled = this.listTable.getSelectedRowCount() > 0;
    // Select All acts only on the result table. It is enabled only in multi-select mode and only
    // while listSet has at least one row.
    boolean canSelectAll = multiSelect && this.listSet.getRowCount() > 0;

    if (multiSelect && stepping) {
        enabled = this.selectedSet.getRowCount() > 0;
    }

    selectAction.setEnabled(enabled);
    selectAllAction.setEnabled(canSelectAll);

    // rowCount is checked before isOpen. Both conditions must hold for the transfer buttons to be
    // enabled.
    if(listSet.getRowCount() != 0 && listSet.isOpen()){
         appendButton.setEnabled(true);
         appendAllButton.setEnabled(true);
     }
     else{
         appendButton.setEnabled(false);
         appendAllButton.setEnabled(false);
     }

     if(selectedSet.getRowCount() != 0 && selectedSet.isOpen()){
         removeButton.setEnabled(true);
         removeAllButton.setEnabled(true);
     }
     else{
         removeButton.setEnabled(false);
         removeAllButton.setEnabled(false);
     }
    // The labels are rewritten on every call, so any path that ends here also keeps the counts
    // current.
    rowCountLabel.setText(Integer.toString(this.listSet.rowCount()));
    selectedCountLabel.setText(Integer.toString(selectedSet.rowCount()));

  }

  /**
   * Copies the selected rows of tableFrom into setTo, skipping any PROD_CODE that is already
   * present. It then deletes every selected row from the source, including the duplicates that
   * were skipped. It does nothing when there is no selection.
   */
  private void moveSelectedRows(JdbTable tableFrom, DataSet setTo) {

   if(tableFrom.getSelectedRow() < 0) return;


    // dataRow is shaped like the source set and dataRowTo like the target. Both are reused for
    // every row in the loop below.
    DataSet setFrom = tableFrom.getDataSet();

    int[] rows = tableFrom.getSelectedRows();
    DataRow dataRow = new DataRow(setFrom);
    DataRow dataRowTo = new DataRow(setTo);
    // The selected set is built with insert disabled, so insert is turned on only for the duration
    // of the move and the original setting is restored afterwards.
    boolean enableInsert = setTo.isEnableInsert();

    if (!enableInsert) {
        setTo.setEnableInsert(true);
    }

    // Skip rows whose product code is already in the target
    DataRow idRow = new DataRow(setTo, new String[] {"PROD_CODE"});
    // Rows are taken in selection order. For example, if rows 2 and 5 are selected and the code of
    // row 5 already exists in the target, one row is added, yet both rows are later deleted from
    // the source.
    for (int row : rows) {
        setFrom.getDataRow(row, dataRow);
        idRow.setString("PROD_CODE", dataRow.getString("PROD_CODE"));
        // This is a locate on PROD_CODE alone, so a product appears at most once in the target
        // even when it is moved repeatedly.
        if (!setTo.locate(idRow, Locate.FIRST)) {
            dataRow.copyTo(dataRowTo);
            setTo.addRow(dataRowTo);
            // After each add, the target's cursor is moved to its final row.
            setTo.last();
        }
    }

    // Visible row indexes shift as rows are deleted. Capturing the internal row ids first lets
    // each original row still be found after earlier deletions.
    long[] iRows = new long[rows.length];
    // For example, with rows 2 and 5 selected, deleting row 2 first would shift the old row 5 to
    // index 4. Capturing the ids here makes the second delete still hit the intended row.
    for (int i = 0; i < rows.length; i++) {
        setFrom.goToRow(rows[i]);
        iRows[i] = setFrom.getInternalRow();
    }

    for (long iRow : iRows) {
        setFrom.goToInternalRow(iRow);
        setFrom.deleteRow();
    }

    // Posting commits the pending changes of both datasets before the insert setting is restored.
    setTo.post();
    setFrom.post();

    // Restoring the original setting means the target accepts inserts only while this method runs.
    if(!enableInsert){
      setTo.setEnableInsert(false);
    }


    // This runs for every caller, including the double-click paths that call this method directly,
    // so Select, the transfer buttons and both counts match the datasets afterwards.
    updateButtonStates();

}

   /**
    * This variant is used by the move-all actions. The move is skipped when nothing is selected,
    * and both sets are posted afterwards.
    */
   private void moveSelectedRowsAndPost(JdbTable tableFrom, DataSet setTo){
      // The move-all actions call selectAll just before this, so the guard trips only when the
      // source table has no rows.
      if(tableFrom.getSelectedRow() < 0) return;
         moveSelectedRows( tableFrom,  setTo);

    setTo.post();
    tableFrom.getDataSet().post();



   }





  /**
   * Cancel closes without touching resultRecordSet, so select returns the null it set before
   * showing the dialog. The close box does the same because of DISPOSE_ON_CLOSE.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Disposing the modal dialog releases the setVisible call in select.
      dispose();
    }
  }

  /**
   * This moves every row of the selected list back to the result list. After the move it sets the
   * buttons directly instead of relying only on updateButtonStates.
   */
  private class RemoveAllAction extends AbstractAction {
    RemoveAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
        // The handler acts only when the event comes from the button itself. Invoking the action
        // from anywhere else is ignored.
        if(e.getSource().equals(removeAllButton)){

         // Selecting every row first makes the move transfer the whole selected list back to the
         // result list.
         selectedTable.selectAll();
         moveSelectedRowsAndPost(selectedTable, listSet);

         rowCountLabel.setText(Integer.toString(listSet.rowCount()));
         selectedCountLabel.setText(Integer.toString(selectedSet.rowCount()));

         // These settings override what updateButtonStates computed inside the move. Select
         // follows the selected list whether or not stepping is on, and the append buttons follow
         // the result table's current highlight rather than its row count.
         selectButton.setEnabled(selectedSet.getRowCount() > 0);

         appendButton.setEnabled(listTable.getSelectedRows().length > 0);
         appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
         removeButton.setEnabled(selectedSet.getRowCount() > 0);
         removeAllButton.setEnabled(selectedSet.getRowCount() > 0);

       }
    }

   }

      /**
       * This moves every result row into the selected list. A result row whose PROD_CODE is
       * already in the selected list is removed from the result list without a second copy being
       * added.
       */
      private class AppendAllAction extends AbstractAction {
      AppendAllAction() {
      super("<<", null);
     }

   public void actionPerformed(ActionEvent e) {

    if(e.getSource().equals(appendAllButton)){
      // Selecting every row first makes the move transfer the whole result list into the selected
      // list.
      listTable.selectAll();
      // After this call both counts and the button overrides below are applied in the same way as
      // in RemoveAllAction.
      moveSelectedRowsAndPost(listTable, selectedSet);

       rowCountLabel.setText(Integer.toString(listSet.rowCount()));
       selectedCountLabel.setText(Integer.toString(selectedSet.rowCount()));

       selectButton.setEnabled(selectedSet.getRowCount() > 0);

       appendButton.setEnabled(listTable.getSelectedRows().length > 0);
       appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
       removeButton.setEnabled(selectedSet.getRowCount() > 0);
       removeAllButton.setEnabled(selectedSet.getRowCount() > 0);


     }

    }
  }

  /**
   * This moves only the highlighted result rows into the selected list. The double-click path in
   * ListTableMouseListener calls moveSelectedRows directly instead of invoking this action.
   */
  private class AppendAction extends AbstractAction {
    AppendAction() {
       super("<", null);
     }

   public void actionPerformed(ActionEvent e) {

      if(e.getSource().equals(appendButton)){
      moveSelectedRows(listTable, selectedSet);
       rowCountLabel.setText(Integer.toString(listSet.rowCount()));
       selectedCountLabel.setText(Integer.toString(selectedSet.rowCount()));
       selectButton.setEnabled(selectedSet.getRowCount() > 0);
       appendButton.setEnabled(listTable.getSelectedRows().length > 0);
       appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
       removeButton.setEnabled(selectedSet.getRowCount() > 0);
       removeAllButton.setEnabled(selectedSet.getRowCount() > 0);

         }
    }
  }

  /**
   * This moves only the highlighted rows of the selected list back to the result list. Rows that
   * return are added after the rows already in the list.
   */
  private class RemoveAction extends AbstractAction {
  RemoveAction() {
      super(">", null);
    }

  public void actionPerformed(ActionEvent e) {

    if(e.getSource().equals(removeButton)){
     moveSelectedRows(selectedTable, listSet);
     rowCountLabel.setText(Integer.toString(listSet.rowCount()));
     selectedCountLabel.setText(Integer.toString(selectedSet.rowCount()));
     selectButton.setEnabled(selectedSet.getRowCount() > 0);
     appendButton.setEnabled(listTable.getSelectedRows().length > 0);
     appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
     removeButton.setEnabled(selectedSet.getRowCount() > 0);
     removeAllButton.setEnabled(selectedSet.getRowCount() > 0);
       }

     }

}

  /**
   * Select builds the result and disposes the dialog. Both branches return early without building
   * anything when there is nothing to take, so the dialog stays open.
   */
  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    /**
     * In stepping mode the result is every row of the selected list. Otherwise it is the rows
     * highlighted in the result list. In both cases the rows are copied into a RecordSet whose
     * format is derived from the dataset columns, including any extra ER columns.
     */
    public void actionPerformed(ActionEvent e) {
      if (stepping) {
        // An empty selected list selects nothing and leaves the dialog open.
        if (selectedSet.rowCount() <= 0) {
          return;
        }
        // The format is built from the dataset's own metadata. The result's fields therefore match
        // selectedSet's columns, including any columns the list hook added to it.
        RecordFormat format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(selectedSet, format);
        resultRecordSet = new RecordSet(format);
        resultRecordSet.setTrace(false);

        DataRow dataRow = new DataRow(selectedSet);

        // Selecting all rows first makes the loop copy the whole selected list, not only the rows
        // the user has highlighted.
        selectedTable.selectAll();
        int[] rows = selectedTable.getSelectedRows();

        // Each row is copied in table order into a fresh Record of the shared format and appended
        // to the result.
        for (int row : rows) {
            selectedTable.getDataSet().getDataRow(row, dataRow);
            Record record = new Record(format);
            DataSetHelper.saveRowToRecord(dataRow, record);
            resultRecordSet.append(record);
        }
        // Disposing here lets select return the RecordSet built above.
        dispose();
      } else {
    	  // When nothing is highlighted the dialog stays open and no result is set.
    	  if (listTable.getSelectedRow() < 0) { 
    		  return; }
    	  RecordFormat format = new RecordFormat("@");
    	  DataSetHelper.saveMetaToRecordFormat(listSet, format);
    	  resultRecordSet = new RecordSet(format);
    	  resultRecordSet.setTrace(false);
    	  
    	  DataRow dataRow = new DataRow(listSet); 
    	  // In single-select mode this array holds at most one index, so at most one record is
    	  // returned.
    	  int[] rows = listTable.getSelectedRows();
    	  for (int row : rows) { 
    		  listTable.getDataSet().getDataRow(row, dataRow);
    		  Record record = new Record(format);
    		  DataSetHelper.saveRowToRecord(dataRow, record);
    		  resultRecordSet.append(record); 
    		  } 
    	  dispose(); 
    	  }
    }
  }

  /**
   * This highlights every row of the result table. Its button is hidden in stepping mode and is
   * enabled only for a multi-select dialog that has rows.
   */
  private class SelectAllAction extends AbstractAction {
SelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
	  listTable.selectAll(); 
    }
  }

   private class SelectedTableMouseListener extends MouseAdapter{


    /**
     * In stepping mode a double click on a selected row moves it back to the result list. Outside
     * stepping the selected list is hidden anyway.
     */
    @Override
    public void mouseClicked(MouseEvent e) { if(stepping){
                // The remove button is enabled only while the selected list has rows, so a double
                // click on an empty list does nothing.
                if(e.getClickCount() >=2 && removeButton.isEnabled()){
              // This path calls moveSelectedRows directly, and that method's updateButtonStates
              // call refreshes the counts and buttons.
              moveSelectedRows(selectedTable, listSet);
          }
      }
    }
  }

  private class ListTableMouseListener extends MouseAdapter {

  @Override
  public void mouseClicked(MouseEvent e) {
      // A double click selects and closes immediately in normal mode. In stepping mode it moves
      // the row into the selected list instead.
      if (!stepping) {
        if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
         // doClick runs SelectAction, which builds the result from the highlighted rows and closes
         // the dialog.
         selectButton.doClick();
        }
      } else {
        // The double click is gated by the append button's current enabled state, so it follows
        // whichever rule last set that button: row count in updateButtonStates, or highlight in
        // the transfer actions.
        if (e.getClickCount() >= 2 && appendButton.isEnabled()) {
        moveSelectedRows(listTable, selectedSet);
         // These lines apply the same button overrides after the move as the append action does.
         rowCountLabel.setText(Integer.toString(listSet.rowCount()));
         selectedCountLabel.setText(Integer.toString(selectedSet.rowCount()));
         selectButton.setEnabled(selectedSet.getRowCount() > 0);
         appendButton.setEnabled(listTable.getSelectedRows().length > 0);
         appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
         removeButton.setEnabled(selectedSet.getRowCount() > 0);
         removeAllButton.setEnabled(selectedSet.getRowCount() > 0);
         }
      }
    }
  }



  /**
   * The action has no caption of its own. The checkbox text is set separately in
   * initializeComponents after the action is bound.
   */
  private class SteppingAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      // Ticking the box shows the selected list and hides Select All, since rows are collected by
      // moving them. The dialog is repacked and recentred because the panel changes the dialog
      // width.
      if (steppingCheckBox.isSelected()) {
          // Select is enabled only when rows are already collected. For example, rows left in the
          // selected list from an earlier stepping session keep Select enabled straight away.
          if (selectedTable.getRowCount() > 0) {
            selectButton.setEnabled(true);
          } else {
            selectButton.setEnabled(false);
          }
          stepping = true;
          selectAllButton.setVisible(false);
          selectedPanel.setVisible(true);
          pack();
                } else {
          stepping = false;
          selectedPanel.setVisible(false);
          selectAllButton.setVisible(true);
          // Leaving stepping restores the highlight rule for Select. Rows in the selected list are
          // kept, only hidden, and reappear if stepping is switched on again.
          selectButton.setEnabled(listTable.getSelectedRows().length > 0);
          pack();
       }
      pack();
      // When this runs from the doClick in select, ownerComponent is still null, and the dialog is
      // centred on the screen.
      setLocationRelativeTo(ownerComponent);
    }
  }

  /**
   * This starts the one-time lookup fetch when the window first opens.
   */
  private class ThisWindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            // The lookup sets are fetched only until the first successful hook. Later window-open
            // events do nothing.
            if (!firstOpen) { return; }
            // The wire worker runs the work() step off the event thread. The hook, corrector and
            // resumer run afterwards, and the corrector and resumer resync the buttons after an
            // error or a resume.
            wireWorker.attachDesktop(getTitle(), 3,
                           bottomPanel, new Component[] { rightPanel, buttonPanel });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                                public void correct(final Throwable e) {
                                    updateButtonStates();
                                }
                            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                              public void resume() {
                                  updateButtonStates();
                              }
                          });
            wireWorker.setHook(new WireWorker.Hook() {
                            public void hook(final Object t) {
                                // The flag is cleared first, so even when applying the lookups
                                // below throws, a later open of the window does not fetch again.
                                firstOpen = false;
                                try {
                                  // Any failure while applying the lookups or binding the pickers
                                  // is shown as a message. It does not stop the optional auto
                                  // refresh or the button update that follow.
                                  applyLookupRecordSets(t);
                                  // The pickers are bound after applyLookupRecordSets because that
                                  // step fills conditionItems, which bindPicker searches by name.
                                  bindConditionPickers();
                                } catch (final Exception e) {
                                    JOptionPane.showMessageDialog(ProductSelectDialog.this,
                                            ExceptionFormat.format(e),
                                            getTitle(),
                                            0);
                                }
                                if (autoRefresh) {
                                    // The refresh is deferred with invokeLater so that it starts
                                    // after this hook returns and the wire worker is idle again.
                                    // RefreshAction returns early while the worker is busy.
                                    SwingUtilities.invokeLater(new Runnable() {
                                                               public void run() {
                                                                   // The action is called directly with a built event
                                                                   // instead of through the refresh button, so it runs
                                                                   // even though the button was not pressed.
                                                                   refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                                                               }
                                                           });
                                }
                                // This runs at the end of every hook call, so the buttons and
                                // counts match the datasets even when applying the lookups failed.
                                updateButtonStates();
                            }
                        });
            wireWorker.setWorker(new WireWorker.Worker() {
                             public Object work() throws Throwable {
                                 // The returned array becomes the argument of the hook above.
                                 return fetchLookupRecordSets();
                             }
                         });
            wireWorker.start();
        }

  }

  /**
   * Shows only the rows that match the shield panel's conditions. The shield panel's filter
   * listener triggers refilter whenever those conditions change.
   */
  private class ListDataSetRowFilterListener implements RowFilterListener {
      /**
       * The dataset calls this for each row. Rows the shield panel rejects stay in listSet but are
       * left out of the view that listTable shows.
       */
      public void filterRow(final ReadRow row, final RowFilterResponse response) {
          if (shieldFilterPanel.match(row)) {
              response.add();
          } else {
              response.ignore();
          }
      }
  }

  private class RefreshAction extends AbstractAction {
      RefreshAction() {
          super(DataModel.getDefault().getCaption("REFRESH"), null);
      }

      /**
       * Clears the list and queries the server with the bound tree, the filter tree, the sort list
       * and the row cap. The filter must not be empty after shearing, otherwise the user is asked
       * for a condition and no query is sent.
       */
      public void actionPerformed(final ActionEvent e) {
          // Emptying happens before the filter is validated, so a refresh that is refused for a
          // missing condition also leaves the list empty.
          listSet.empty();

          ConditionTree filterTree;
          SortList nextSort;
          // Simple mode never sorts. Only advanced mode supplies a sort list, and its getters can
          // throw on incomplete input.
          if (simpleModeRadio.isSelected()) {
              // The simple panel's field values become the filter tree. Simple mode has no sort,
              // so an empty SortList is sent.
              filterTree = filterSimplePanel.buildFilterTree();
              nextSort = new SortList();
          } else {
              try {
                  filterTree = conditionTreePanel.getTree();
                  nextSort = sortListPanel.getList();

              } catch (Exception exc) {
                  JOptionPane.showMessageDialog(ProductSelectDialog.this,
                          ExceptionFormat.format(exc),
                          getTitle(),
                          0);
                  return;
              }
          }
          // After shear, a null root means no condition is left, and the check below rejects the
          // refresh.
          filterTree.shear();

          if (filterTree.getRoot() == null) {
              JOptionPane.showMessageDialog(ProductSelectDialog.this,
                      DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"),
                      getTitle(),
                      0);
              return;
          }


          // The server receives one map with four keys: bound, filter, sort and maxRows.
          HashMap params = new HashMap();
          params.put("bound", boundTree);
          params.put("filter", filterTree);
          params.put("sort", nextSort);
          // The spinner value is limited to 1 through MANDATORY_MAX_ROWS when initialize found
          // that parameter set.
          params.put("maxRows", (Integer) maxRowsSpinner.getValue());

          // The worker keeps the params map that was built when Refresh ran, so edits made while
          // the query is in flight do not change it.
          class ListWorker implements WireWorker.Worker {
              private Object conditions;

              public ListWorker(Object conditions) {
                  this.conditions = conditions;
              }

              public Object work() throws Throwable {
                  VariantHolder recordSetHolder = new VariantHolder();
                  // listEr returns its rows through this holder, which starts as an empty
                  // TransientRecordSet.
                  recordSetHolder.value = new TransientRecordSet();
                  VariantHolder messageHolder = new VariantHolder();

                  // A false return from listEr becomes a RemoteException carrying the server's
                  // message. The wire worker then handles it as a failure of this run.
                  if (!(new RMIProxy(Consumer.getDefaultConsumer()
                          .getSession()))
                          .newStub(Product.class)
                          .listEr(erKey, erParam, conditions, recordSetHolder,
                          messageHolder)) {
                      throw new RemoteException((String) messageHolder.value);
                  }
                  return recordSetHolder.value;
              }
          }

          // A query already running blocks a new one. Note that the list has been emptied above
          // before this check.
          if (!wireWorker.isIdle()) {
              return;
          }

          // The worker is installed only after the idle check, so a busy worker keeps its current
          // job and hook.
          wireWorker.setWorker(new ListWorker(params));

          class ListHook implements WireWorker.Hook {
              public void hook(final Object data) {
                  // The hook clears itself so that it fires only for this query.
                  wireWorker.setHook(null);
                  // The load applies the spinner value again, read at hook time, as the row cap.
                  DataSetHelper.loadFromRecordSet(listSet, (RecordSet) data, true, null,
                          (Integer) maxRowsSpinner.getValue());
                  if (!listSet.isEmpty()) {
                      // For a non-empty result, the cursor is placed on the first row.
                      listSet.first();
                  }
                  // The selected list is widened to the result's format when the server returns
                  // more columns than it has, so that copied rows keep all their fields.
                  if (selectedSet.getColumnCount() < listSet.getColumnCount()) {
                      DataSetHelper.loadMetaFromRecordFormat(selectedSet, ((RecordSet) data).getFormat());
                      selectedSet.open();
                  }
                  updateButtonStates();
              }
          }

          // The hook is set after the worker, so both belong to this query when start runs.
          wireWorker.setHook(new ListHook());
          wireWorker.start();
       }
  }

  /**
   * Runs off the event thread. It resolves the price-view permissions and loads every lookup
   * RecordSet. The returned array is positional, and applyLookupRecordSets reads it by the same
   * indexes 0 to 28.
   */
  private Object fetchLookupRecordSets() throws Exception {
      // One message holder is shared by the three permission checks, and only their boolean
      // results are kept.
      VariantHolder messageHolder = new VariantHolder();
      retailPriceViewable = SysUserPaHelper.validate(null, "RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, messageHolder);
      salesPriceViewable = SysUserPaHelper.validate(null, "SALES_PRICE_VIEW", Global.UNKNOWN_ID, messageHolder);
      purchasePriceViewable = SysUserPaHelper.validate(null, "PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, messageHolder);

      // Slots 4 and 5 are fetched but never applied. Slots 5 and 25 both hold PROD_STATUS, and
      // slots 4 and 28 both hold the valid brands.
      RecordSet[] dataSets = new RecordSet[29];
      // Each slot is one lookup request made in order on the worker thread. The index of each slot
      // is what applyLookupRecordSets reads.
      dataSets[0] = SysCodeHelper.getRecordSet(
          "BOOLEAN");
      dataSets[1] = ColorHelper.getRecordSet();
      dataSets[2] = SpecGroupHelper.getRecordSet();
      dataSets[3] = SpecHelper.getRecordSet();
      dataSets[4] = BrandHelper.getValidRecordSet();

      dataSets[5] = SysCodeHelper.getRecordSet(
         "PROD_STATUS");
      dataSets[6] = SysCodeHelper.getRecordSet("EDITION");
      dataSets[7] = SysCodeHelper.getRecordSet("MAIN_STYLE");
      dataSets[8] = SysCodeHelper.getRecordSet("ASSIS_STYLE");
      dataSets[9] = SysCodeHelper.getRecordSet("SUB_STYLE");
      dataSets[10] = SysCodeHelper.getRecordSet("GENDER");
      dataSets[11] = SysCodeHelper.getRecordSet("UOM");
      dataSets[12] = SysCodeHelper.getRecordSet("SUITE_PROP");
      dataSets[13] = SysCodeHelper.getRecordSet("SEASON");
      dataSets[14] = SysCodeHelper.getRecordSet("MKT_GRD");
      dataSets[15] = SysCodeHelper.getRecordSet("MKT_TYPE");
      dataSets[16] = SysCodeHelper.getRecordSet("SALES_CHNL");
      dataSets[17] = SysCodeHelper.getRecordSet("PRC_LVL");
      dataSets[18] = SysCodeHelper.getRecordSet("MFR_BRAND_ID");
      dataSets[19] = SysCodeHelper.getRecordSet("PROD_GRD");
      dataSets[20] = SysCodeHelper.getRecordSet("PROD_LINE");
      dataSets[21] = SysCodeHelper.getRecordSet("STORY_LINE");
      dataSets[22] = SysCodeHelper.getRecordSet("PROD_STYLE");
      dataSets[23] = SysCodeHelper.getRecordSet("STK_GRD");
      dataSets[24] = SysCodeHelper.getRecordSet("PCK_TYPE");
      dataSets[25] = SysCodeHelper.getRecordSet("PROD_STATUS");
      dataSets[26] = SysCodeHelper.getRecordSet("PROD_STD");
      dataSets[27] = SysCodeHelper.getRecordSet("MKT_SORT");
      dataSets[28] = BrandHelper.getValidRecordSet();

      // The parameter is read here with the other server calls, so the hook can use it without
      // another fetch on the event thread.
      shieldInactiveProduct = BoolStr.getBoolean(SysParameterHelper.getValue("SHIELD_INACTIVE_PRODUCT"));
      return dataSets;
  }

  /**
   * Runs on the event thread with the array from fetchLookupRecordSets. It hides price columns the
   * user may not view, fills the lookup sets, builds the condition and sort items, and sets up the
   * simple filter.
   */
  private void applyLookupRecordSets(final Object t) throws Exception {
      // Each price column is changed in both datasets, so the selected list always shows the same
      // columns as the result list.
      if (!retailPriceViewable) {
          listSet.getColumn("RT_UNIT_PRICE").setVisible(0);
          selectedSet.getColumn("RT_UNIT_PRICE").setVisible(0);
      }
      if (!salesPriceViewable) {
          listSet.getColumn("WS_UNIT_PRICE").setVisible(0);
          selectedSet.getColumn("WS_UNIT_PRICE").setVisible(0);
      }
      if (!purchasePriceViewable) {
          listSet.getColumn("PU_UNIT_PRICE").setVisible(0);
          selectedSet.getColumn("PU_UNIT_PRICE").setVisible(0);
      }

     // The array from the worker is cast back to RecordSet[] at each load, and each slot goes to
     // one lookup set by index.
     DataSetHelper.loadFromRecordSet(
     commonCodeSet,
     ((RecordSet[]) t)[0]);
     DataSetHelper.loadFromRecordSet(
     colorSet,
     ((RecordSet[]) t)[1]);
     DataSetHelper.loadFromRecordSet(
     specGroupSet,
     ((RecordSet[]) t)[2]);
     DataSetHelper.loadFromRecordSet(
     specSet,
     ((RecordSet[]) t)[3]);
     DataSetHelper.loadFromRecordSet(
     editionSet,
     ((RecordSet[]) t)[6]);
     DataSetHelper.loadFromRecordSet(
     mainStyleSet,
     ((RecordSet[]) t)[7]);
     DataSetHelper.loadFromRecordSet(
     assisStyleSet,
     ((RecordSet[]) t)[8]);
     DataSetHelper.loadFromRecordSet(
     subStyleSet,
     ((RecordSet[]) t)[9]);
     DataSetHelper.loadFromRecordSet(
     genderSet,
     ((RecordSet[]) t)[10]);
     DataSetHelper.loadFromRecordSet(
     uomSet,
     ((RecordSet[]) t)[11]);
     DataSetHelper.loadFromRecordSet(
     suitePropSet,
     ((RecordSet[]) t)[12]);
     DataSetHelper.loadFromRecordSet(
     seasonSet,
     ((RecordSet[]) t)[13]);
     DataSetHelper.loadFromRecordSet(
     marketGradeSet,
     ((RecordSet[]) t)[14]);
     DataSetHelper.loadFromRecordSet(
     marketTypeSet,
     ((RecordSet[]) t)[15]);
     DataSetHelper.loadFromRecordSet(
     salesChannelSet,
     ((RecordSet[]) t)[16]);
     DataSetHelper.loadFromRecordSet(
     priceLevelSet,
     ((RecordSet[]) t)[17]);
     DataSetHelper.loadFromRecordSet(
     mfrBrandSet,
     ((RecordSet[]) t)[18]);
     DataSetHelper.loadFromRecordSet(
     productGradeSet,
     ((RecordSet[]) t)[19]);
     DataSetHelper.loadFromRecordSet(
     productLineSet,
     ((RecordSet[]) t)[20]);
     DataSetHelper.loadFromRecordSet(
     storyLineSet,
     ((RecordSet[]) t)[21]);
    DataSetHelper.loadFromRecordSet(
     productStyleSet,
     ((RecordSet[]) t)[22]);
     DataSetHelper.loadFromRecordSet(
     stockGradeSet,
     ((RecordSet[]) t)[23]);
     DataSetHelper.loadFromRecordSet(
     packageTypeSet,
     ((RecordSet[]) t)[24]);
     DataSetHelper.loadFromRecordSet(
     productStatusSet,
     ((RecordSet[]) t)[25]);
     DataSetHelper.loadFromRecordSet(
     productStdSet,
     ((RecordSet[]) t)[26]);

     DataSetHelper.loadFromRecordSet(
     marketSortSet,
     ((RecordSet[]) t)[27]);
     DataSetHelper.loadFromRecordSet(
     brandSet,
     ((RecordSet[]) t)[28]);

      // The sort items are collected into a raw list and handed to the sort panel.
      ArrayList nextSort = new ArrayList();

      // The condition and sort items are built from listSet's columns at this point, including any
      // ER columns that were appended before the dialog was shown.
      ConditionItemsHelper.load(conditionItems, listSet, null);
      // Both item lists are built from the same listSet columns, so every column that can be
      // filtered can also be sorted.
      SortItemsHelper.load(nextSort, listSet, null);
      conditionTreePanel.setItems(conditionItems);
      sortListPanel.setItems(nextSort);

	 // Adds PROD_STATUS = "A" to the bound tree. A missing root takes the node directly, an
	 // existing AND root gains it as a child, and any other root is wrapped in a new AND together
	 // with the node.
	 if (shieldInactiveProduct) {
		 // Restrict the bound condition to active products
		 ConditionLeafNode node = new ConditionLeafNode("PROD_STATUS", 22, "=");  				
		 node.setString("A");
		 if (boundTree.getRoot() == null) {
			 boundTree.setRoot(node);
		 } else if (boundTree.getRoot() instanceof ConditionJointNode
			  && ((ConditionJointNode) boundTree.getRoot())
			  .joinType.equals("AND")) {
			 // For example, a root of AND(x, y) becomes AND(x, y, PROD_STATUS = A).
			 boundTree.addChildLast(boundTree.getRoot(), node);
		 } else {
			 // For example, a root of OR(x, y) becomes AND(OR(x, y), PROD_STATUS = A).
			 ConditionNode oldRoot = boundTree.getRoot();
			 boundTree.setRoot(new ConditionJointNode("AND"));
			 boundTree.addChildLast(boundTree.getRoot(), oldRoot);
			 boundTree.addChildLast(boundTree.getRoot(), node);
			 	
			 }
				
				// Drop the inactive and empty statuses from the filter's pick list
				filterSimplePanel.adjuster = new DataSetFilterPanel.Adjuster(){
                    // The adjuster receives the filter dataset. It acts only when that dataset has
                    // the PROD_STATUS$DESC column, and it edits that column's pick-list data.
                    public void adjust(DataSet ds){
                        Column column = ds.hasColumn("PROD_STATUS$DESC");
                        if(column != null){
                            DataSet dataSet = column.getPickList().getPickListDataSet();
                            DataRow lDataRow = new DataRow(dataSet, "CODE");
                            lDataRow.setString("CODE", "I");
                            // locate moves the cursor to the match, so deleteRow removes exactly
                            // that row. Each code is removed at most once per adjust.
                            if(dataSet.locate(lDataRow, Locate.FIRST)){
                                dataSet.deleteRow();
                            }
                            // Setting CODE to null makes the second locate look for a row that has
                            // no code.
                            lDataRow.setString("CODE", null);
                            if(dataSet.locate(lDataRow, Locate.FIRST)){
                                dataSet.deleteRow();
                            }
                        }
                    }
                };
                // adjustFilter applies the adjuster straight away, before the initializer below is
                // installed.
                filterSimplePanel.adjustFilter();
      }

        // The simple filter defaults PROD_STATUS to "A". Any query params for columns that the
        // filter has override that default, a PROD_STATUS param included.
        filterSimplePanel.initializer = new DataSetFilterPanel.Initializer() {
                    public void initialize(DataSet ds) {
                        // hasColumn returns null when the filter dataset lacks the column, so each
                        // preset applies only to fields the filter panel actually has.
                        if (filterSimplePanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
                            ds.setString("PROD_STATUS", "A");
                        }
                        if(queryParams != null){
                            // The values under these keys must be Strings, because each one is
                            // cast to String.
                            String qProdCode = (String)queryParams.get("PROD_CODE");
                            String qProdName = (String)queryParams.get("PROD_NAME");
                            String qProdCatId = (String)queryParams.get("PROD_CAT_ID");
                            String qInputcode = (String)queryParams.get("INPUT_CODE");
                            String qBrandId = (String)queryParams.get("BRAND_ID");
                            String qProdStatus = (String)queryParams.get("PROD_STATUS");

                            if(qProdCode != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_CODE") != null){
                                ds.setString("PROD_CODE", qProdCode);
                            }
                            if(qBrandId != null && filterSimplePanel.getFilterDataSet().hasColumn("BRAND_ID") != null){
                                ds.setString("BRAND_ID", qBrandId);
                            }
                            if(qProdName != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_NAME") != null){
                                ds.setString("PROD_NAME", qProdName);
                            }
                            if(qProdCatId != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_CAT_ID") != null){
                                ds.setString("PROD_CAT_ID", qProdCatId);
                            }
                            if(qInputcode != null && filterSimplePanel.getFilterDataSet().hasColumn("INPUT_CODE") != null){
                                ds.setString("INPUT_CODE", qInputcode);
                            }
                            if(qProdStatus != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_STATUS") != null){
                                ds.setString("PROD_STATUS", qProdStatus);
                            }
                        }
                    }
        };
        // This runs the initializer, so the defaults and presets take effect as soon as the
        // lookups have been applied.
        filterSimplePanel.initializeFilter();

  }

  /**
   * The simple filter and the advanced split pane share simpleSearchPanel. This listener shows the
   * first and hides the second.
   */
  private class SimpleModeRadioActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      filterSimplePanel.setVisible(true);
      searchSplitPane.setVisible(false);
    }
  }

  private class AdvancedModeRadioActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      filterSimplePanel.setVisible(false);
      searchSplitPane.setVisible(true);
      // The divider is moved after the pending layout has run. Placing it at the far right gives
      // the condition tree the full width at first.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          searchSplitPane.setDividerLocation(1.0);
        }
      });
    }
  }

  /**
   * The pickers for these four condition items open a nested selector. A single pick returns one
   * code string and several picks return a String array. When the selector is cancelled the holder
   * is left unchanged and false is returned.
   */
  private void bindConditionPickers() {
        // Only condition items with these four names get the picker, and every other item keeps
        // its default value entry.
        ConditionItemsHelper.bindPicker(conditionItems, new String[]{"OPR_CODE", "STYLIST_CODE", "CTRL_UNIT_CODE", "PROD_CODE"}, new ConditionValuePickable() {
            public boolean pick(final ConditionItem item, final VariantHolder<Object> holder) {
                Object value = null;
                String name = item.name;
                // OWNER_ID from the consumer environment is passed to the unit and personnel
                // selectors.
                BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                if (name.equals("CTRL_UNIT_CODE")) {
                    RecordSet recordSet = SysOwnerUnitSelectDialog.select(ProductSelectDialog.this, ownerId, null, null, true, false);
                    if (recordSet != null) {
                        int count = recordSet.recordCount();
                        // For example, three picked units give a String[3] of UNIT_CODE values,
                        // while a single pick gives a plain String.
                        if (count > 1) {
                            String[] items = new String[count];
                            for (int i = 0; i < count; i++) {
                                items[i] = recordSet.getRecord(i).getField("UNIT_CODE").getString();
                            }
                            value = items;
                        } else {
                            value = recordSet.getRecord(0).getField("UNIT_CODE").getString();
                        }
                    }
                } else if (name.equals("OPR_CODE") || name.equals("STYLIST_CODE")) {
                    RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(ProductSelectDialog.this, ownerId, "US", null, true, false);
                    if (recordSet != null) {
                        int count = recordSet.recordCount();
                        if (count > 1) {
                            String[] items = new String[count];
                            for (int i = 0; i < count; i++) {
                                items[i] = recordSet.getRecord(i).getField("PRSNL_CODE").getString();
                            }
                            value = items;
                        } else {
                            value = recordSet.getRecord(0).getField("PRSNL_CODE").getString();
                        }
                    }
                } else if (name.equals("PROD_CODE")) {
                    // Picking a product code opens this same dialog recursively, in multi-select
                    // mode with no bound tree.
                    RecordSet recordSet = ProductSelectDialog.select(ProductSelectDialog.this, null, true, false);
                    if (recordSet != null) {
                        int count = recordSet.recordCount();
                        if (count > 1) {
                            String[] items = new String[count];
                            for (int i = 0; i < count; i++) {
                                items[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
                            }
                            value = items;
                        } else {
                            value = recordSet.getRecord(0).getField("PROD_CODE").getString();
                        }
                    }
                }
                // The holder is written only when something was chosen, so a cancelled picker
                // keeps the previous value.
                if (value != null) {
                    holder.value = value;
                }
                return (value != null);
            }
        });
    }

  /**
   * The components are built first, and the filter panels load their saved layout under a key made
   * from the class path and the panel name. The method then applies the MANDATORY_MAX_ROWS cap and
   * binds the hot keys.
   */
  private void initialize() {
    // These starting bounds are replaced when pack runs later in this method.
    setBounds(0, 0, 700, 550);
    try {
      initializeComponents();
      filterSimplePanel.leftGap = 5;
      filterSimplePanel.bottomGap = 5;
      // For example, the key becomes
      // "com/jalratro/crosslink/product/document/client/ProductSelectDialog#filterSimplePanel".
      filterSimplePanel.loadConfig(listSet,
                                                         ProductSelectDialog.class.
                                                         getName().replace('.',
              '/') + "#" + filterSimplePanel.getName());
    } catch (Exception ex) {
      // A failure in building the components or loading the filter config is only printed, and
      // construction continues with whatever was built.
      ex.printStackTrace();
    }

    int mandatoryMaxRows = 0;
    try {
      // When the parameter is absent or not a number, the value stays 0, which means no cap.
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception ex1) {
     }
     // This load sits outside the try above, so an exception here leaves the constructor, with the
     // key ending in "#shieldPanel".
     shieldFilterPanel.loadConfig(listSet, ProductSelectDialog.class.getName().replace('.', '/') + "#" + shieldFilterPanel.getName());
    // Any change to the shield conditions re-runs ListDataSetRowFilterListener over listSet, so
    // the view updates without a new query.
    shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
        public void filter(final ReadRow row){
            listTable.getDataSet().refilter();

        }
    });


    if (mandatoryMaxRows > 0) {
      // With a cap of 500, for example, the default becomes min(1000, 500) = 500 and the spinner
      // range becomes 1 to 500.
      defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);

      // The cast relies on the spinner's default model, which for JSpinner() is a
      // SpinnerNumberModel. Without a cap, that model keeps no minimum or maximum.
      SpinnerNumberModel snm = (SpinnerNumberModel) maxRowsSpinner.getModel();
      snm.setMinimum(1);
      snm.setMaximum(mandatoryMaxRows);
    }
    // The value is set after the range, so with a cap of 500 the spinner starts at 500 instead of
    // 1000.
    maxRowsSpinner.setValue(defaultMaxRows);
    pack();

    // Hot keys are configured as "name=keystroke" pairs separated by ';'
    String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    // The map goes from a binding name to its key-stroke text.
    HashMap hotKeyMap = new HashMap();
    // An entry is skipped when it is empty, lacks '=' or has nothing after '='. For example
    // "SL=F8;ES=" maps only SL to F8.
    if (hotKeys.length() > 0) {
      for (String item : hotKeys.split(";")) {
        if (item.length() == 0 || item.indexOf('=') < 0 ||
            item.indexOf('=') == item.length() - 1) {
          continue;
        }
        // A repeated name keeps its last value, because put overwrites the earlier one.
        hotKeyMap.put(item.substring(0, item.indexOf('=')),
                      item.substring(item.indexOf('=') + 1));
      }
    }

    // keys, defaultKeyStrokes and actions are parallel arrays. Index 0 binds SL to Select with F9,
    // and index 1 binds ES to Cancel with ESC.
    Object[] keys = {
            "SL", "ES"
    };
    Object[] defaultKeyStrokes = {
            "F9", "ESC"
    };
    Action[] actions = {
            selectAction, cancelAction
    };

    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is anywhere inside the
    // content pane.
    InputMap inputMap = ((JComponent) getContentPane()).getInputMap(
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ( (JComponent) getContentPane()).getActionMap();
    for (int i = 0; i < keys.length; ++i) {
      Object key = keys[i];
      Object keyStroke = hotKeyMap.get(key);
      keyStroke = KeyStrokeHelper.buildKeyStroke( (String) keyStroke);
      if (keyStroke == null) {
        // A configured key stroke that fails to parse leaves the action unbound rather than
        // falling back to the default. The default is used only when the key is not configured at
        // all.
        if (hotKeyMap.get(key) != null) {
          continue;
        }
        keyStroke = KeyStrokeHelper.buildKeyStroke( (String) defaultKeyStrokes[i]);
      }
      // The same key object names the binding in both maps, which ties the key stroke to its
      // action.
      inputMap.put( (KeyStroke) keyStroke, key);
      actionMap.put(key, actions[i]);
    }

    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    // The Enter key triggers Refresh, because Refresh is the root pane's default button.
    getRootPane().setDefaultButton(refreshButton);
  }

  /**
   * Each constructor runs initialize, so the tables, checkbox and datasets that the select entry
   * points touch exist once construction ends.
   */
  public ProductSelectDialog() {
    initialize();
  }

  /**
   * The dialog is modal to the given dialog.
   */
  public ProductSelectDialog(Dialog owner) {
    super(owner);
      initialize();
  }

  /**
   * The dialog is modal to the given frame.
   */
  public ProductSelectDialog(Frame owner) {
    super(owner);
      initialize();
  }

  /**
   * The datasets are created before the widgets. The lookup sets must exist before the pick-list
   * descriptors refer to them, and listSet must be open before selectedSet clones its structure.
   */
  private void initializeComponents() throws Exception {
      commonCodeSet = new StorageDataSet();
      brandSet = new StorageDataSet();
      colorSet = new StorageDataSet();
      specGroupSet = new StorageDataSet();
      editionSet = new StorageDataSet();
      specSet = new StorageDataSet();
      mainStyleSet = new StorageDataSet();
      assisStyleSet = new StorageDataSet();
      subStyleSet = new StorageDataSet();
      listSet = new StorageDataSet();
      // The filter listener reads shieldFilterPanel, which is created near the end of this method.
      // listSet has no rows until a refresh.
      listSet.addRowFilterListener(new ListDataSetRowFilterListener());

        // begin listSet
Column column0 = new Column();

        column0.setVisible(0);
        // Each column is described by a TABLE.COLUMN model string, and no name is set on it
        // directly.
        column0.setModel("PRODUCT.PROD_ID");
        
		Column column1 = new Column();
		column1.setModel("PRODUCT.PROD_CODE");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("PROD_CLS.PROD_CLS_ID");
		Column column3 = new Column();
		column3.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column4 = new Column();
		column4.setModel("PROD_CLS.PROD_NAME");
		Column column5 = new Column();
		column5.setVisible(0);
		column5.setModel("PROD_CLS.BRAND_ID");
		Column column6 = new Column();
		// The pick list matches brandSet's BRAND_ID with this row's BRAND_ID and displays
		// BRAND_NAME.
		column6.setPickList(new PickListDescriptor(brandSet,
				                          new String[] {"BRAND_ID"},
				                          new String[] {"BRAND_NAME"},
				                          new String[] {"BRAND_ID"},
				                          "BRAND_NAME", true));
		column6.setModel("BRAND.BRAND_NAME");
		Column column7 = new Column();
		column7.setModel("PROD_CLS.MODEL");
		Column column8 = new Column();
		column8.setModel("PROD_CLS.SUB_MODEL");
		Column column9 = new Column();
		column9.setModel("PROD_CLS.MAIN_STYLE");
		column9.setVisible(0);

		Column column10 = new Column();
		// Code-set columns follow one pattern: CODE in the lookup set is matched to this row's
		// code column, here MAIN_STYLE, and DESCRIPTION is shown.
		column10.setPickList(new PickListDescriptor(mainStyleSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MAIN_STYLE"},
				                          "DESCRIPTION", true));
		column10.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");
		Column column11 = new Column();
		column11.setModel("PROD_CLS.ASSIS_STYLE");
		column11.setVisible(0);
		Column column12 = new Column();
		column12.setPickList(new PickListDescriptor(assisStyleSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"ASSIS_STYLE"},
				                          "DESCRIPTION", true));
		column12.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");
		Column column13 = new Column();
		column13.setModel("PROD_CLS.SUB_STYLE");
		column13.setVisible(0);
		Column column14 = new Column();
		column14.setPickList(new PickListDescriptor(subStyleSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"SUB_STYLE"},
				                          "DESCRIPTION", true));
		column14.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");
			
		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("PROD_CLS.EDITION");
		Column column16 = new Column();
		column16.setModel("PROD_CLS.QTY_DIGIT");
		column16.setVisible(0);
		Column column17 = new Column();
		column17.setModel("PROD_CLS.YEAR_VAL");
		Column column18 = new Column();
		column18.setModel("PROD_CLS.SALES_DATE");
		Column column19 = new Column();
		column19.setModel("PROD_CLS.EXPD_DATE");
		Column column20 = new Column();
		column20.setModel("PROD_CLS.LST_PRICE");
		Column column21 = new Column();
		column21.setModel("PROD_CLS.OUT_MTRL");
		Column column22 = new Column();
		column22.setModel("PROD_CLS.IN_MTRL");
		Column column23 = new Column();
		column23.setModel("PROD_CLS.PROD_LINK");
		Column column24 = new Column();
		column24.setModel("PROD_CLS.INPUT_CODE");
		Column column25 = new Column();
		column25.setVisible(0);
		column25.setModel("PROD_CLS.SHARED");
		Column column26 = new Column();
		column26.setVisible(0);
		column26.setModel("PROD_CLS.CTRL_UNIT_ID");
		Column column27 = new Column();
		column27.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		Column column28 = new Column();
		column28.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		Column column29 = new Column();
		column29.setModel("PROD_CLS.SEQ_NUM");
		Column column30 = new Column();
		column30.setModel("PROD_CLS.DESCRIPTION");
		Column column31 = new Column();
		column31.setVisible(0);
		column31.setModel("PROD_CLS.MULTI_COLOR");
		Column column32 = new Column();
		// commonCodeSet is reused here and by six other description columns, all matched on CODE.
		column32.setPickList(new PickListDescriptor(commonCodeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MULTI_COLOR"},
				                          "DESCRIPTION", true));
		column32.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
		Column column33 = new Column();
		column33.setVisible(0);
		column33.setModel("COLOR.COLOR_ID");
		Column column34 = new Column();
		// This column and the next look up the same colorSet by COLOR_ID, one showing the code and
		// one showing the name.
		column34.setPickList(new PickListDescriptor(colorSet,
				                          new String[] {"COLOR_ID"},
				                          new String[] {"COLOR_CODE"},
				                          new String[] {"COLOR_ID"},
				                          "COLOR_CODE", true));
		column34.setModel("COLOR.COLOR_CODE");
		Column column35 = new Column();
		column35.setPickList(new PickListDescriptor(colorSet,
				                          new String[] {"COLOR_ID"},
				                          new String[] {"COLOR_NAME"},
				                          new String[] {"COLOR_ID"},
				                          "COLOR_NAME", true));
		column35.setModel("COLOR.COLOR_NAME");
		Column column36 = new Column();
		column36.setModel("PRODUCT.COLOR_CMT");
		Column column37 = new Column();
		column37.setVisible(0);
		column37.setModel("PROD_CLS.MULTI_SPEC");
		Column column38 = new Column();
		column38.setPickList(new PickListDescriptor(commonCodeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MULTI_SPEC"},
				                          "DESCRIPTION", true));
		column38.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");
		Column column39 = new Column();
		column39.setVisible(0);
		column39.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column40 = new Column();
		column40.setPickList(new PickListDescriptor(specGroupSet,
				                          new String[] {"SPEC_GRP_ID"},
				                          new String[] {"SPEC_GRP_NAME"},
				                          new String[] {"SPEC_GRP_ID"},
				                          "SPEC_GRP_NAME", true));
		column40.setModel("SPEC_GRP.SPEC_GRP_NAME");
		Column column41 = new Column();
		column41.setModel("PRODUCT.SPEC_CMT");
		Column column42 = new Column();
		column42.setModel("PROD_CLS.UID_ADOPTED");
		column42.setVisible(0);
		Column column43 = new Column();
		column43.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		column43.setPickList(new PickListDescriptor(commonCodeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"UID_ADOPTED"},
				                          "DESCRIPTION", true));
		Column column44 = new Column();
		column44.setVisible(0);
		column44.setModel("SPEC.SPEC_ID");
		Column column45 = new Column();
		// The three spec columns share specSet, each displaying a different field for the same
		// SPEC_ID.
		column45.setPickList(new PickListDescriptor(specSet,
				                          new String[] {"SPEC_ID"},
				                          new String[] {"SPEC_CODE"},
				                          new String[] {"SPEC_ID"},
				                          "SPEC_CODE", true));
		column45.setVisible(0);
		column45.setModel("SPEC.SPEC_CODE");
		Column column46 = new Column();
		column46.setPickList(new PickListDescriptor(specSet,
				                          new String[] {"SPEC_ID"},
				                          new String[] {"SPEC_NUM"},
				                          new String[] {"SPEC_ID"},
				                          "SPEC_NUM", true));
		column46.setVisible(0);
		column46.setModel("SPEC.SPEC_NUM");
		Column column47 = new Column();
		column47.setPickList(new PickListDescriptor(specSet,
				                          new String[] {"SPEC_ID"},
				                          new String[] {"SPEC_NAME"},
				                          new String[] {"SPEC_ID"},
				                          "SPEC_NAME", true));
		column47.setModel("SPEC.SPEC_NAME");
		Column column48 = new Column();
		column48.setVisible(0);
		column48.setModel("PROD_CLS.MULTI_EDITION");
		Column column49 = new Column();
		column49.setPickList(new PickListDescriptor(commonCodeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MULTI_EDITION"},
				                          "DESCRIPTION", true));
		column49.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
		Column column50 = new Column();
		column50.setPickList(new PickListDescriptor(editionSet,
                                          new String[] {"CODE"},
                                          new String[] {"DESCRIPTION"},
                                          new String[] {"EDITION"},
                                          "DESCRIPTION", true));
        column50.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column column51 = new Column();
		column51.setModel("PRODUCT.EDITION_CMT");
		Column column52 = new Column();
		column52.setVisible(0);
		column52.setModel("PROD_CLS.OPR_ID");
		Column column53 = new Column();
		column53.setModel("OPR.OPR_CODE");
		Column column54 = new Column();
		column54.setModel("OPR.OPR_NAME");
		Column column55 = new Column();
		column55.setModel("PROD_CLS.UPD_TIME");
		Column column56 = new Column();
		column56.setModel("PROD_CLS.UPD_DATE");
		column56.setVisible(0);
		Column column57 = new Column();
		column57.setVisible(0);
		column57.setModel("PROD_CLS.END_OF_PDN");
		Column column58 = new Column();
		column58.setVisible(0);
		column58.setModel("PROD_CLS.MFR_ID");
		Column column59 = new Column();
		column59.setVisible(0);
		column59.setModel("UNIT_PROD_CLS.SALES_MODE");
		Column column60 = new Column();
		column60.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");
		Column column61 = new Column();
		column61.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");
		Column column62 = new Column();
		column62.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");
		Column column63 = new Column();
		column63.setVisible(0);
		column63.setModel("VENDER.VENDER_ID");
		Column column64 = new Column();
		column64.setModel("VENDER.VENDER_CODE");
		Column column65 = new Column();
		column65.setModel("VENDER.VENDER_NAME");
		Column column66 = new Column();
		column66.setModel("PRODUCT.PROPORTION");
		Column column67 = new Column();
		column67.setModel("PRODUCT.INNER_BC");
		Column column68 = new Column();
		column68.setModel("PRODUCT.INTL_BC");
		Column column69 = new Column();
		column69.setModel("PROD_CLS.LBL_BC");
		Column column70 = new Column();
		column70.setVisible(0);
		column70.setModel("PRODUCT.DELETED");
		Column column71 = new Column();
		column71.setModel("PROD_CLS.PROD_CAT_ID");
		column71.setVisible(0);
		Column column72 = new Column();
		column72.setModel("PROD_CAT.PROD_CAT_NAME");
		Column column73 = new Column();
		column73.setVisible(0);
		column73.setModel("PROD_CLS.GENDER");
		Column column74 = new Column();
		column74.setPickList(new PickListDescriptor(genderSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"GENDER"},
				                          "DESCRIPTION", true));
		column74.setModel("SYS_CODE_DESC.GENDER_DESC");
		Column column75 = new Column();
		column75.setVisible(0);
		column75.setModel("PROD_CLS.SUITE_PROP");
		Column column76 = new Column();
		column76.setPickList(new PickListDescriptor(suitePropSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"SUITE_PROP"},
				                          "DESCRIPTION", true));
		column76.setModel("SYS_CODE_DESC.SUITE_PROP_DESC");
		Column column77 = new Column();
		column77.setVisible(0);
		column77.setModel("PROD_CLS.SUITE_CLS_ID");
		Column column78 = new Column();
		column78.setModel("SUITE.SUITE_CLS_CODE");
		Column column79 = new Column();
		column79.setModel("SUITE.SUITE_CLS_NAME");
		Column column80 = new Column();
		column80.setVisible(0);
		column80.setModel("PROD_CLS.UOM");
		Column column81 = new Column();
		// Of the built-in columns, only column81 sets an explicit data type, STRING.
		column81.setDataType(Variant.STRING);
		column81.setPickList(new PickListDescriptor(uomSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"UOM"},
				                          "DESCRIPTION", true));
		column81.setModel("SYS_CODE_DESC.UOM_DESC");
		Column column82 = new Column();
		column82.setVisible(0);
		column82.setModel("PROD_CLS.SEASON");
		Column column83 = new Column();
		column83.setPickList(new PickListDescriptor(seasonSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"SEASON"},
				                          "DESCRIPTION", true));
		column83.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column84 = new Column();
		column84.setModel("PROD_CLS.BATCH_NUM");
		Column column85 = new Column();
		column85.setVisible(0);
		column85.setModel("PROD_CLS.MKT_GRD");
		Column column86 = new Column();
		column86.setPickList(new PickListDescriptor(marketGradeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MKT_GRD"},
				                          "DESCRIPTION", true));
		column86.setModel("SYS_CODE_DESC.MKT_GRD_DESC");
		Column column87 = new Column();
		column87.setVisible(0);
		column87.setModel("PROD_CLS.MKT_SORT");
		Column column88 = new Column();
		// MKT_SORT is filled from slot 27 of the lookup array, separately from the other market
		// code sets.
		column88.setPickList(new PickListDescriptor(marketSortSet,
							                      new String[] {"CODE"},
							                      new String[] {"DESCRIPTION"},
							                      new String[] {"MKT_SORT"},
							                      "DESCRIPTION", true));
		column88.setModel("SYS_CODE_DESC.MKT_SORT_DESC");
		Column column89 = new Column();
		column89.setVisible(0);
		column89.setModel("PROD_CLS.MKT_TYPE");
		Column column90 = new Column();
		column90.setPickList(new PickListDescriptor(marketTypeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MKT_TYPE"},
				                          "DESCRIPTION", true));
		column90.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");
		Column column91 = new Column();
		column91.setVisible(0);
		column91.setModel("PROD_CLS.SALES_CHNL");
		Column column92 = new Column();
		column92.setPickList(new PickListDescriptor(salesChannelSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"SALES_CHNL"},
				                          "DESCRIPTION", true));
		column92.setModel("SYS_CODE_DESC.SALES_CHNL_DESC");
		Column column93 = new Column();
		column93.setVisible(0);
		column93.setModel("PROD_CLS.PRC_LVL");
		Column column94 = new Column();
		column94.setPickList(new PickListDescriptor(priceLevelSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PRC_LVL"},
				                          "DESCRIPTION", true));
		column94.setModel("SYS_CODE_DESC.PRC_LVL_DESC");

		Column column95 = new Column();
		column95.setModel("PROD_CLS.STUFFING");
		Column column96 = new Column();
		column96.setModel("PROD_CLS.TECHNOLOGY");
		Column column97 = new Column();
		column97.setModel("PROD_CLS.ORIGIN");
		Column column98 = new Column();
		column98.setVisible(0);
		column98.setModel("PROD_CLS.MFR_BRAND_ID");
		Column column99 = new Column();
		column99.setPickList(new PickListDescriptor(mfrBrandSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"MFR_BRAND_ID"},
				                          "DESCRIPTION", true));
		column99.setModel("SYS_CODE_DESC.MFR_BRAND_DESC");

		Column column100 = new Column();
		column100.setVisible(0);
		column100.setModel("PROD_CLS.PROD_STD");
		Column column101 = new Column();
		column101.setPickList(new PickListDescriptor(productStdSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PROD_STD"},
				                          "DESCRIPTION", true));
		column101.setModel("SYS_CODE_DESC.PROD_STD_DESC");
		Column column102 = new Column();
		column102.setVisible(0);
		column102.setModel("PROD_CLS.PROD_GRD");
		Column column103 = new Column();
		column103.setPickList(new PickListDescriptor(productGradeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PROD_GRD"},
				                          "DESCRIPTION", true));
		column103.setModel("SYS_CODE_DESC.PROD_GRD_DESC");
		Column column104 = new Column();
		column104.setVisible(0);
		column104.setModel("PROD_CLS.DSGN_UNIT_ID");
		Column column105 = new Column();
		column105.setModel("DSGN_UNIT.DSGN_UNIT_CODE");
		Column column106 = new Column();
		column106.setModel("DSGN_UNIT.DSGN_UNIT_NAME");
		Column column107 = new Column();
		column107.setVisible(0);
		column107.setModel("PROD_CLS.STYLIST_ID");
		Column column108 = new Column();
		column108.setModel("STYLIST.STYLIST_CODE");
		Column column109 = new Column();
		column109.setModel("STYLIST.STYLIST_NAME");
		Column column110 = new Column();
		column110.setModel("PROD_CLS.PBP_NUM");

		Column column111 = new Column();
		column111.setVisible(0);
		column111.setModel("PROD_CLS.PROD_STYLE");
		Column column112 = new Column();
		column112.setPickList(new PickListDescriptor(productStyleSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PROD_STYLE"},
				                          "DESCRIPTION", true));
		column112.setModel("SYS_CODE_DESC.PROD_STYLE_DESC");
		Column column113 = new Column();
		column113.setVisible(0);
		column113.setModel("PROD_CLS.PROD_LINE");
		Column column114 = new Column();
		column114.setPickList(new PickListDescriptor(productLineSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PROD_LINE"},
				                          "DESCRIPTION", true));
		column114.setModel("SYS_CODE_DESC.PROD_LINE_DESC");

		Column column115 = new Column();
		column115.setVisible(0);
		column115.setModel("PROD_CLS.STORY_LINE");
		Column column116 = new Column();
		column116.setPickList(new PickListDescriptor(storyLineSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"STORY_LINE"},
				                          "DESCRIPTION", true));
		column116.setModel("SYS_CODE_DESC.STORY_LINE_DESC");
		Column column117 = new Column();
		column117.setVisible(0);
		column117.setModel("PROD_CLS.IS_SAMPLE");
		Column column118 = new Column();
		column118.setPickList(new PickListDescriptor(commonCodeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"IS_SAMPLE"},
				                          "DESCRIPTION", true));
		column118.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");
		Column column119 = new Column();
		column119.setModel("PROD_CLS.SAMPLE_NUM");
		Column column120 = new Column();
		column120.setVisible(0);
		column120.setModel("PROD_CLS.STK_ADOPTED");
		Column column121 = new Column();
		column121.setPickList(new PickListDescriptor(commonCodeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"STK_ADOPTED"},
				                          "DESCRIPTION", true));
		column121.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
		Column column122 = new Column();
		column122.setVisible(0);
		column122.setModel("PROD_CLS.STK_GRD");
		Column column123 = new Column();
		column123.setPickList(new PickListDescriptor(stockGradeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"STK_GRD"},
				                          "DESCRIPTION", true));
		column123.setModel("SYS_CODE_DESC.STK_GRD_DESC");
		Column column124 = new Column();
		column124.setModel("PROD_CLS.QC_PCT");
		Column column125 = new Column();
		column125.setModel("PROD_CLS.UNIT_WGT");
		Column column126 = new Column();
		column126.setModel("PROD_CLS.UNIT_VOL");
		Column column127 = new Column();
		column127.setModel("PROD_CLS.UNIT_LEN");
		Column column128 = new Column();
		column128.setModel("PROD_CLS.UNIT_WD");
		Column column129 = new Column();
		column129.setModel("PROD_CLS.UNIT_HT");
		Column column130 = new Column();
		column130.setModel("PROD_CLS.STD_PACK_QTY");
		Column column131 = new Column();
		column131.setModel("PROD_CLS.STD_PACK_WGT");
		Column column132 = new Column();
		column132.setModel("PROD_CLS.STD_PACK_VOL");
		Column column133 = new Column();
		column133.setModel("PROD_CLS.STD_PACK_LEN");
		Column column134 = new Column();
		column134.setModel("PROD_CLS.STD_PACK_WD");
		Column column135 = new Column();
		column135.setModel("PROD_CLS.STD_PACK_HT");

		Column column136 = new Column();
		column136.setVisible(0);
		column136.setModel("PROD_CLS.PCK_TYPE");
		Column column137 = new Column();
		column137.setPickList(new PickListDescriptor(packageTypeSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PCK_TYPE"},
				                          "DESCRIPTION", true));
		column137.setModel("SYS_CODE_DESC.PCK_TYPE_DESC");
		Column column138 = new Column();
		column138.setVisible(0);
		column138.setModel("PROD_CLS.IS_PGB");
		Column column139 = new Column();
		column139.setPickList(new PickListDescriptor(commonCodeSet,
											  new String[] {"CODE"},
											  new String[] {"DESCRIPTION"},
											  new String[] {"IS_PGB"},
											  "DESCRIPTION", true));
		column139.setModel("SYS_CODE_DESC.IS_PGB_DESC");
		Column column140 = new Column();
		column140.setVisible(0);
		column140.setModel("PROD_CLS.PROD_STATUS");
		Column column141 = new Column();
		column141.setPickList(new PickListDescriptor(productStatusSet,
				                          new String[] {"CODE"},
				                          new String[] {"DESCRIPTION"},
				                          new String[] {"PROD_STATUS"},
				                          "DESCRIPTION", true));
		column141.setModel("SYS_CODE_DESC.PROD_STATUS_DESC");
		// The column order here sets the table order and does not follow the numbering.
		listSet.setColumns(new Column[] {column0, column1, column2, column3, column4, column5, column7, column8,
				column9, column10, column11, column12, column13, column14, column16, column17, column18, column19,
				column87, column89, column20, column21, column22, column23, column24, column25, column26, column27,
				column6, column28, column29, column30, column48, column49, column15, column50, column51, column31,
				column32, column33, column34, column35, column36, column37, column38, column39, column40, column41,
				column44, column45, column46, column47, column52, column53, column54, column55, column56, column59,
				column60, column61, column62, column63, column64, column65, column66, column67, column68, column69,
				column70, column71, column72, column73, column74, column75, column76, column77, column78, column79,
				column80, column81, column82, column83, column84, column85, column86, column88,
				column90, column91, column92, column93, column94, column95, column96, column97, column98, column99,
				column57, column58, column100, column101, column102, column103, column104, column105, column106,
				column107, column108, column109, column110, column111, column112, column113, column114, column115,
				column116, column117, column118, column119, column120, column121, column122, column123, column42,
				column43, column124, column125, column126, column127, column128, column129, column130, column131,
				column132, column133, column134, column135, column136, column137, column138, column139, column140,
				column141});
		// listSet is opened with the built-in columns. select may later close it to append ER
		// columns.
		listSet.open();
		// end listSet

		// begin selectedSet
		selectedSet = listSet.cloneDataSetStructure();
		// Because it is read-only and insert-disabled, rows enter selectedSet only through
		// moveSelectedRows, which enables insert around its adds.
		selectedSet.setEditable(false);
		selectedSet.setEnableInsert(false);
		selectedSet.open();
		// end selectedSet
		setName("productSelectDialog");
		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(new ProductSelectDialog.ThisWindowListener());
		// DISPOSE_ON_CLOSE makes the close box end the modal wait in the same way as Cancel,
		// leaving the result null.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(true);
		// The SELECT_OF caption is used as a MessageFormat pattern and filled with the PRODUCT
		// caption.
		setTitle(MessageFormat.format(
		DataModel.getDefault().getCaption("SELECT_OF"),
		DataModel.getDefault().getCaption("PRODUCT")));
		selectedPanel = new JPanel();
		// The selected-list panel stays hidden until stepping is switched on.
		selectedPanel.setVisible(false);
		selectedPanel.setLayout(new BorderLayout());
		selectedPanel.setBorder(new TitledBorder(
		    null,
		    DataModel.getDefault().getCaption(
		    "SELECTED_LIST"),
		    TitledBorder.LEFT,
		    TitledBorder.DEFAULT_POSITION,
		    null,
		    null));
		// The panel sits WEST, to the left of the result list, so showing it widens the dialog.
		getContentPane().add(selectedPanel,
		                      BorderLayout.WEST);
		selectedInnerPanel = new JPanel();
		selectedInnerPanel.setLayout(new BorderLayout());
		selectedPanel.add(selectedInnerPanel);
		selectedScrollPane = new TableScrollPane();
		selectedInnerPanel.add(selectedScrollPane);
		selectedTable = new JdbTable();
		selectedTable.addMouseListener(new SelectedTableMouseListener());

		selectedTable.setName("selectedTable");
		// The table is bound to selectedSet, so moves into that dataset appear here directly.
		selectedTable.setDataSet(selectedSet);
		// Sizes are expressed in row heights so that the panel scales with the font, for example
		// 10 by 15 rows.
		selectedScrollPane.setPreferredSize(
		new Dimension(
		selectedTable.getRowHeight() * 10,
		selectedTable.getRowHeight() * 15));
		selectedScrollPane.setViewportView(selectedTable);
		selectedBottomPanel = new JPanel();
		selectedInnerPanel.add(selectedBottomPanel,
		                       BorderLayout.SOUTH);
		FlowLayout flowLayout1 = new FlowLayout();
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		selectedBottomPanel.setLayout(flowLayout1);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		selectedBottomPanel.add(lineCountLabel);
		selectedCountLabel = new JLabel();
		selectedCountLabel.setText("0");
		selectedBottomPanel.add(selectedCountLabel);
		transferButtonPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		// Rows 1, 3 and 5 are 5-pixel gaps between the four transfer buttons at rows 0, 2, 4 and
		// 6.
		gridBagLayout3.rowHeights = new int[] {0,
		                             5,
		                             0,
		                             5,
		                             0,
		                             5,
		                             0};
		gridBagLayout3.columnWidths = new int[] {5,
		                                5,
		                                5};
		transferButtonPanel.setLayout(gridBagLayout3);
		selectedPanel.add(transferButtonPanel, BorderLayout.EAST);
		appendButton = new JButton();
		appendButton.setAction(appendAction);
		transferButtonPanel.add(appendButton,
		                        new GridBagConstraints(1, 0, 1, 1, 0.0,
				                                        0.0,
				                                        GridBagConstraints.CENTER,
				                                        GridBagConstraints.HORIZONTAL,
				                                        new Insets(0, 0, 0, 0), 0,
				                                        0));
		appendAllButton = new JButton();
		appendAllButton.setAction(appendAllAction);
		transferButtonPanel.add(appendAllButton,
		                        new GridBagConstraints(1, 2, 1, 1, 0.0,
				                                        0.0,
				                                        GridBagConstraints.CENTER,
				                                        GridBagConstraints.HORIZONTAL,
				                                        new Insets(0, 0, 0, 0), 0,
				                                        0));
		removeButton = new JButton();
		removeButton.setAction(removeAction);
		transferButtonPanel.add(removeButton,
		                        new GridBagConstraints(1, 4, 1, 1, 0.0,
				                                        0.0,
				                                        GridBagConstraints.CENTER,
				                                        GridBagConstraints.HORIZONTAL,
				                                        new Insets(0, 0, 0, 0), 0,
				                                        0));
		removeAllButton = new JButton();
		removeAllButton.setAction(removeAllAction);
		transferButtonPanel.add(removeAllButton,
		                        new GridBagConstraints(1, 6, 1, 1, 0.0,
				                                        0.0,
				                                        GridBagConstraints.CENTER,
				                                        GridBagConstraints.HORIZONTAL,
				                                        new Insets(0, 0, 0, 0), 0,
				                                        0));
		buttonPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.columnWidths = new int[] {5,
		                             0,
		                             5};
		gridBagLayout5.rowHeights = new int[] {5,
		                             0,
		                             5,
		                             0,
		                             5,
		                             0,
		                             5,
		                             0,
		                             5};
		buttonPanel.setLayout(gridBagLayout5);
		// The Select, Cancel, stepping and Select All controls sit on the right edge of the
		// content pane.
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		selectButton = new JButton();
		selectButton.setAction(selectAction);
		buttonPanel.add(selectButton,
		                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				                                GridBagConstraints.CENTER,
				                                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
				                                0, 0));
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton,
		                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				                                GridBagConstraints.CENTER,
				                                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                0));
		steppingCheckBox = new JCheckBox();
		steppingCheckBox.setAction(steppingAction);
		steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
		buttonPanel.add(steppingCheckBox,
		                new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				                                GridBagConstraints.CENTER,
				                                GridBagConstraints.HORIZONTAL,
				                                new Insets(0, 0, 0, 0), 0,
				                                0));
		steppingSpacerPanel = new JPanel();
		// A weighty of 1.0 makes this spacer absorb the extra height, which pushes Select All to
		// the bottom of the column.
		buttonPanel.add(steppingSpacerPanel,
		                new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0,
				                                GridBagConstraints.CENTER,
				                                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                0));
		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		buttonPanel.add(selectAllButton,
		                new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
				                                GridBagConstraints.CENTER,
				                                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                0));

		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		// rightPanel takes the centre of the content pane and holds the search area, the result
		// list and the shield panel.
		getContentPane().add(rightPanel);
		listContainerPanel = new JPanel();
		listContainerPanel.setBorder(new TitledBorder(
		    null,
		    DataModel.getDefault().getCaption("LIST"),
		    TitledBorder.DEFAULT_JUSTIFICATION,
		    TitledBorder.DEFAULT_POSITION,
		    null,
		    null));
		rightPanel.add(listContainerPanel);
		listContainerPanel.setLayout(new BorderLayout());
		listScrollPane = new TableScrollPane();
		listContainerPanel.add(listScrollPane);
		listTable = new JdbTable();
		listTable.setName("listTable");
		listTable.addMouseListener(new ProductSelectDialog.ListTableMouseListener());
		listTable.setDataSet(listSet);
		// The result table is not editable, so rows can only be picked, moved or selected.
		listTable.setEditable(false);
		listScrollPane.setPreferredSize(
		    new Dimension(
		    listTable.getRowHeight() * 10,
		    listTable.getRowHeight() * 15));
		listScrollPane.setViewportView(listTable);
		maxRowsPanel = new JPanel();
		listContainerPanel.add(maxRowsPanel, BorderLayout.SOUTH);
		GridBagLayout gridBagLayout50 = new GridBagLayout();
		gridBagLayout50.rowHeights = new int[] {5,
		                             0,
		                             5};
		gridBagLayout50.columnWidths = new int[] {5,
		                                0,
		                                0,
		                                5,
		                                0,
		                                0,
		                                5};
		maxRowsPanel.setLayout(gridBagLayout50);
		maxRowsLabel = new JLabel();
		maxRowsPanel.add(maxRowsLabel,
		                 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				                                 GridBagConstraints.CENTER,
				                                 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                 0));
		maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
		maxRowsSpinner = new JSpinner();
		((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField().
		    setColumns(7);
		maxRowsPanel.add(maxRowsSpinner,
		                 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				                                 GridBagConstraints.CENTER,
				                                 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                 0));
		maxRowsSpacerPanel = new JPanel();
		maxRowsSpacerPanel.setLayout(new BorderLayout());
		// A weightx of 1.0 makes this spacer take the spare width, which pushes the row-count
		// labels to the right.
		maxRowsPanel.add(maxRowsSpacerPanel,
		                 new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
				                                 GridBagConstraints.CENTER,
				                                 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                 0));
		rowCountCaptionLabel = new JLabel();
		maxRowsPanel.add(rowCountCaptionLabel,
		                 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				                                 GridBagConstraints.CENTER,
				                                 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                 0));
		rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		rowCountLabel = new JLabel();
		maxRowsPanel.add(rowCountLabel,
		                 new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				                                 GridBagConstraints.CENTER,
				                                 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				                                 0));
		rowCountLabel.setText("0");

		searchPanel = new JPanel();
		searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		searchPanel.setLayout(new BorderLayout());
		// The search conditions sit above the result list.
		rightPanel.add(searchPanel, BorderLayout.NORTH);
		simpleSearchPanel = new JPanel();
		GridBagLayout gridBagLayout15 = new GridBagLayout();
		simpleSearchPanel.setLayout(gridBagLayout15);
		searchPanel.add(simpleSearchPanel);
		filterSimplePanel = new DataSetFilterPanel();
		filterSimplePanel.setName("filterSimplePanel");
		simpleSearchPanel.add(filterSimplePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		searchSplitPane = new JSplitPane();
		// The resize weight gives 80% of any extra width to the condition tree and 20% to the sort
		// list.
		searchSplitPane.setResizeWeight(0.8);
		searchSplitPane.setOneTouchExpandable(true);
		// The advanced split pane stays hidden until the advanced radio is chosen.
		searchSplitPane.setVisible(false);
		simpleSearchPanel.add(searchSplitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		conditionTreePanel = new ConditionTreePanel();
		searchSplitPane.setLeftComponent(conditionTreePanel);
		sortListPanel = new SortListPanel();
		searchSplitPane.setRightComponent(sortListPanel);
		advancedButtonPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] {
				5, 0, 5
		};
		gridBagLayout1.rowHeights = new int[] {
				0, 5, 0, 5, 0, 5
		};
		advancedButtonPanel.setLayout(gridBagLayout1);
		searchPanel.add(advancedButtonPanel, BorderLayout.EAST);
		refreshButton = new JButton();
		advancedButtonPanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		// Refresh is also the default button set at the end of initialize.
		refreshButton.setAction(refreshAction);
		simpleModeRadio = new JRadioButton();
		modeGroup.add(simpleModeRadio);
		// Simple mode is the starting state, which matches the visible simple filter and the
		// hidden split pane.
		simpleModeRadio.setSelected(true);
		simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
		simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
		advancedButtonPanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		advancedModeRadio = new JRadioButton();
		advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
		modeGroup.add(advancedModeRadio);
		advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
		advancedButtonPanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		advancedSearchPanel = new JPanel();
		advancedSearchPanel.setLayout(new BorderLayout());
		// This empty panel has a weighty of 1.0 and takes the spare height below the radios.
		advancedButtonPanel.add(advancedSearchPanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		shieldFilterPanel = new DataSetFilterPanel();
      shieldFilterPanel.setName("shieldPanel");
		// The shield panel sits below the result list, and its conditions filter the loaded rows
		// on the client.
		rightPanel.add(shieldFilterPanel, BorderLayout.SOUTH);
		shieldFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		bottomPanel = new JPanel();
		// bottomPanel is passed to the wire worker's attachDesktop in the window listener, and
		// nothing else is added to it here.
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setLayout(new BorderLayout());

  }

}
