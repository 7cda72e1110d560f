/*
 * Shows a modal product picker and returns the rows the user chose, or null if the dialog is
 * cancelled or closed. A static select call finds the nearest Dialog or Frame to own the dialog,
 * copies the caller's bound conditions, presets and mode flags into it, and shows it. On the first
 * open a background wire worker fetches code lookup tables and permission flags. Its hook then
 * fills the pick-list data sets, the condition and sort items and the filter defaults. Refresh
 * sends the bound tree, the current filter tree, the sort list and a row cap to the remote Product
 * service and loads the reply into listDataSet. In stepping mode rows move between listDataSet and
 * selectedDataSet, and Select returns the gathered rows; otherwise it returns the rows highlighted
 * in the list.
 */
package com.jalratro.crosslink.product.document.client;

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
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Every public entry point is a static select or selectEr overload that funnels into the
 * seven-argument select. That overload drives the whole lifecycle through setVisible, which blocks
 * because the dialog is modal. Instance state is set up in the constructors through initDialog,
 * and the lookup-dependent parts are filled only after the window first opens.
 */
public class ProductSelectDialog extends JDialog {
    /**
     * Maps a query name to a semicolon-separated list of extra column names. It is shared by every
     * dialog and loaded once by the static block. select() reads it to append columns to
     * listDataSet when the caller passes a matching queryName.
     */
    private static final Properties properties = new Properties();
    private CancelAction cancelAction = new CancelAction();
    private SteppingAction steppingAction = new SteppingAction();
    private AppendAction appendAction = new AppendAction();
    private AppendAllAction appendAllAction = new AppendAllAction();
    private RemoveAction removeAction = new RemoveAction();
    private RemoveAllAction removeAllAction = new RemoveAllAction();
    private SelectAllAction selectAllAction = new SelectAllAction();
    private SelectAction selectAction = new SelectAction();
    private RefreshAction refreshAction = new RefreshAction();
    /**
     * Rows gathered in stepping mode. Its structure is cloned from listDataSet in initComponents.
     * It is kept non-editable and non-insertable, and moveSelectedRows switches inserts on only
     * while it copies rows in.
     */
    private StorageDataSet selectedDataSet;
    private JLabel selectedCountLabel;
    private JLabel lineCountLabel; // 总共
    private JPanel selectedFooterPanel;
    private JdbTable selectedTable;
    private TableScrollPane selectedScrollPane;
    private JButton removeAllButton;
    private JButton removeButton;
    private JButton appendAllButton;
    private JButton appendButton;
    private JCheckBox steppingCheckBox;
    private JPanel selectedPanel;
    private JPanel selectedTablePanel;
    private JPanel transferButtonPanel;
    private ButtonGroup modeGroup = new ButtonGroup();
    private JPanel advancedPanel;
    private JRadioButton advancedModeRadio;
    private JRadioButton simpleModeRadio;
    private SortListPanel sortListPanel;
    private ConditionTreePanel conditionTreePanel;
    private JSplitPane splitPane;
    private JPanel modePanel;
    private JPanel filterPanel;
    private JPanel searchPanel;
    private StorageDataSet brandSet;
    private StorageDataSet specSet;
    private StorageDataSet specGroupSet;
    private StorageDataSet editionSet;
    private StorageDataSet colorSet;
    private StorageDataSet booleanSet;
    /**
     * Search results shown in listTable. Its columns are bound by model name to server fields, its
     * rows are replaced on each refresh, and ListDataSetRowFilterListener filters them locally
     * against the shield panel.
     */
    private StorageDataSet listDataSet;
    private StorageDataSet mainStyleSet;
    private StorageDataSet assisStyleSet;
    private StorageDataSet subStyleSet;
    private JButton selectAllButton;
    private JButton refreshButton;
    private JPanel listContentPanel;
    private DataSetFilterPanel simpleFilterPanel;
    private JdbTable listTable;
    private TableScrollPane listScrollPane;
    private JButton selectButton;
    private JPanel listPanel;
    private JPanel actionButtonPanel;
    private JPanel bottomPanel;
    private JButton cancelButton;
    private JPanel steppingSpacerPanel;
    private JPanel maxRowsSpacerPanel;
    private DataSetFilterPanel shieldFilterPanel;
    private JLabel rowCountCaptionLabel; // 检索到的记录数：
    private JLabel rowCountLabel;
    private JLabel maxRowsLabel; // 最大行数
    private JPanel maxRowsPanel;
    private JSpinner maxRowsSpinner;
    private StorageDataSet genderSet = new StorageDataSet();
    private StorageDataSet uomSet = new StorageDataSet();
    private StorageDataSet suitePropSet = new StorageDataSet();
    private StorageDataSet seasonSet = new StorageDataSet();
    private StorageDataSet mktGrdSet = new StorageDataSet();
    private StorageDataSet mktSortSet = new StorageDataSet();
    private StorageDataSet mktTypeSet = new StorageDataSet();
    private StorageDataSet salesChnlSet = new StorageDataSet();
    private StorageDataSet prcLvlSet = new StorageDataSet();
    private StorageDataSet mfrBrandSet = new StorageDataSet();
    private StorageDataSet prodStdSet = new StorageDataSet();
    private StorageDataSet prodGrdSet = new StorageDataSet();
    private StorageDataSet prodLineSet = new StorageDataSet();
    private StorageDataSet storyLineSet = new StorageDataSet();
    private StorageDataSet prodStyleSet = new StorageDataSet();
    private StorageDataSet stkGrdSet = new StorageDataSet();
    private StorageDataSet pckTypeSet = new StorageDataSet();
    private StorageDataSet prodStatusSet = new StorageDataSet();
    /**
     * Runs remote calls off the event thread. It handles the lookup fetch at the first open and
     * then each refresh. RefreshAction does nothing while it is not idle, so only one job runs at
     * a time.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Set false by the first open's hook, so lookup loading, picker binding and worker setup
     * happen only once even if the window reopens.
     */
    private boolean firstOpen = true;
    private boolean multiSelect = false;
    /**
     * True while the stepping check box is ticked. It makes Select return the whole selected list
     * instead of the list selection, and it turns a double click on the list into a move rather
     * than a select.
     */
    private boolean stepping = false;
    /**
     * The value select() returns. It stays null unless SelectAction fills it before disposing the
     * dialog.
     */
    private RecordSet selectResult;
    /**
     * Static, so a lower MANDATORY_MAX_ROWS cap applied by one dialog also lowers the starting
     * spinner value of every later dialog in the same process. For example, a parameter of 200
     * leaves min(1000, 200) = 200 here from then on.
     */
    private static int defaultMaxRows = 1000;
    private boolean retailPriceView = false;
    private boolean salesPriceView = false;
    private boolean purchasePriceView = false;
    /**
     * Set from the SHIELD_INACTIVE_PRODUCT parameter during the lookup fetch. When true,
     * applyRecordSets adds a PROD_STATUS = "A" leaf to boundTree and trims the simple filter's
     * status pick list.
     */
    private boolean shieldInactiveProduct = false;
    /**
     * The component passed to select(), which may be a child control rather than the owner window.
     * SteppingAction recentres the dialog on it after each repack.
     */
    private Component owner = null;
    /**
     * Passed unchanged to Product.listEr on every refresh. It also keys the extra-column lookup in
     * properties.
     */
    private String queryName = null;
    /**
     * Opaque argument forwarded with queryName to listEr; this class never reads it.
     */
    private Object queryArg = null;
    /**
     * Fixed conditions sent as "bound" with every refresh, apart from the user's filter. select()
     * loads it from the marshalled form of the caller's tree instead of keeping the caller's
     * reference, so the status leaf added later lands on this dialog's own tree.
     */
    private ConditionTree boundTree = new ConditionTree();
    /**
     * Optional starting values for the simple filter, keyed by column name. The initializer set in
     * applyRecordSets reads them; null means there are none.
     */
    private HashMap<String, Object> presetValues = null;
    /**
     * When true, the first open's hook queues a refresh once the lookups and filter defaults are
     * in place, so results appear without a click.
     */
    private boolean autoRefresh = false;
    /**
     * Filled from listDataSet's columns in applyRecordSets. The same list goes to
     * conditionTreePanel and to bindValuePicker, which attaches pickers to some of its items.
     */
    private ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();

    static {
        // The resource path is this class's package name with dots turned into slashes, plus a
        // trailing slash and ProductEr.adf. Any failure, including a missing resource that makes
        // load receive null, is swallowed and leaves properties empty, so select() then adds no
        // extra columns for any query name.
        try {
            properties.load(ProductSelectDialog.class.getClassLoader()
                    .getResourceAsStream((ProductSelectDialog.class
                            .getPackage().getName()
                            + ".").replace('.', '/')
                            + "ProductEr.adf"));
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the rows selected in fromTable into toDataSet, skipping any whose PROD_CODE already
     * exists there, then deletes every selected row from the source. It is used in both
     * directions, list to selected and selected back to list. Example: if rows 2 and 5 are
     * selected and row 5's code already sits in the target, only row 2 is copied but both leave
     * the source.
     */
    private void moveSelectedRows(JdbTable fromTable, DataSet toDataSet) {
        // A negative selected row means no selection, so neither data set is touched and the
        // button states are not recomputed.
        if (fromTable.getSelectedRow() < 0) {
            return; // Nothing to move
        }

        DataSet fromDataSet = fromTable.getDataSet();
        int[] rows = fromTable.getSelectedRows();
        DataRow dataRow = new DataRow(fromDataSet);
        DataRow toDataRow = new DataRow(toDataSet);
        // Remembered so a non-insertable target such as selectedDataSet can accept rows briefly
        // and then be put back exactly as it was.
        boolean enableInsert = toDataSet.isEnableInsert();

        if (!enableInsert) {
            toDataSet.setEnableInsert(true);
        }

        // Key row holding only PROD_CODE, reused for each duplicate check against the target.
        DataRow locateDataRow = new DataRow(toDataSet, new String[] {
                "PROD_CODE"
        });

        for (int row : rows) {
            // The indexes from getSelectedRows are view positions, so rows are read through the
            // data set's current filtered view into the reusable dataRow.
            fromDataSet.getDataRow(row, dataRow);
            locateDataRow.setString("PROD_CODE", dataRow
                    .getString("PROD_CODE"));
            // Copies only when the target has no row with this code. The delete loop below still
            // removes the source row, so a duplicate code ends up once, in the target.
            if (!toDataSet.locate(locateDataRow, 32)) {
                dataRow.copyTo(toDataRow);
                toDataSet.addRow(toDataRow);
                toDataSet.last();
            }
        }

        // Deleting by view position would shift the positions of later rows after each delete. So
        // every internal row id is captured first and the deletes go by id. For example, deleting
        // positions 2 and 5 one after the other would remove original rows 2 and 6.
        long[] internalRows = new long[rows.length];

        for (int i = 0; i < rows.length; ++i) {
            fromDataSet.goToRow(rows[i]);
            internalRows[i] = fromDataSet.getInternalRow();
        }

        for (long internalRow : internalRows) {
            fromDataSet.goToInternalRow(internalRow);
            fromDataSet.deleteRow();
        }

        // Both sides are posted before the insert flag is restored, so the pending adds and
        // deletes are committed while inserting is still allowed.
        toDataSet.post();
        fromDataSet.post();

        if (!enableInsert) {
            toDataSet.setEnableInsert(false);
        }
        // Recomputes every button and both count labels from the new row counts. Callers that set
        // buttons themselves afterwards override what this sets.
        updateButtonStates();//更新按钮状态
    }

    /**
     * Used by the append-all and remove-all actions after they select every row in fromTable. It
     * returns early on an empty selection and otherwise hands over to moveSelectedRows, then posts
     * both data sets once more.
     */
    private void moveRowsAndPost(JdbTable fromTable, DataSet toDataSet) {
        if (fromTable.getSelectedRow() < 0) {
            return; // Nothing to move
        }

        moveSelectedRows(fromTable, toDataSet);
        toDataSet.post();
        fromTable.getDataSet().post();
    }

    /**
     * Overload without preset values or a query name; it forwards null presets to the next
     * overload.
     */
    public static RecordSet select(Component parent, ConditionTree boundTree,
            boolean multiSelect, boolean autoRefresh) {
        return select(parent, boundTree, null, multiSelect, autoRefresh);
    }

    /**
     * Forwards null for queryName and queryArg. With them, no extra columns are added and listEr
     * receives null for both.
     */
    public static RecordSet select(Component parent, ConditionTree boundTree,
            HashMap<String, Object> presetValues, boolean multiSelect,
            boolean autoRefresh) {
        return select(parent, null, null, boundTree, presetValues, multiSelect,
                autoRefresh);
    }

    /**
     * Like select, but with a query name and argument that reach listEr and the extra-column
     * lookup; it forwards null presets.
     */
    public static RecordSet selectEr(Component parent, String queryName,
            Object queryArg, ConditionTree boundTree, boolean multiSelect,
            boolean autoRefresh) {
        return selectEr(parent, queryName, queryArg, boundTree, null,
                multiSelect, autoRefresh);
    }

    /**
     * Forwards every argument unchanged to the full select overload.
     */
    public static RecordSet selectEr(Component parent, String queryName,
            Object queryArg, ConditionTree boundTree,
            HashMap<String, Object> presetValues, boolean multiSelect,
            boolean autoRefresh) {
        return select(parent, queryName, queryArg, boundTree, presetValues,
                multiSelect, autoRefresh);
    }

    /**
     * Builds a dialog, configures it from the arguments, shows it and returns what SelectAction
     * stored. setVisible blocks until dispose because the dialog is modal, so the return reads the
     * result only after the user has finished. Cancel, Escape or the close box leave it null.
     */
    public static RecordSet select(Component parent, String queryName,
            Object queryArg, ConditionTree boundTree,
            HashMap<String, Object> presetValues, boolean multiSelect,
            boolean autoRefresh) {
        ProductSelectDialog dialog = null;

        // Owner choice: none for a null parent, the parent itself if it is a Dialog or Frame,
        // otherwise the nearest Dialog or Frame ancestor. If no such ancestor exists, the dialog
        // has no owner.
        if (parent == null) {
            dialog = new ProductSelectDialog();
        } else if (parent instanceof java.awt.Dialog) {
            dialog = new ProductSelectDialog((java.awt.Dialog) parent);
        } else if (parent instanceof java.awt.Frame) {
            dialog = new ProductSelectDialog((java.awt.Frame) parent);
        } else {
            Container container = parent.getParent();

            while ((container != null)
                    && !((container instanceof java.awt.Dialog) || (container instanceof java.awt.Frame))) {
                container = container.getParent();
            }

            if (container != null) {
                if (container instanceof java.awt.Dialog) {
                    dialog = new ProductSelectDialog(
                            (java.awt.Dialog) container);
                } else {
                    dialog = new ProductSelectDialog(
                            (java.awt.Frame) container);
                }
            } else {
                dialog = new ProductSelectDialog();
            }
        }

        // Centres on the owner window found above, not on the passed component; SteppingAction
        // later centres on the component itself.
        dialog.setLocationRelativeTo(dialog.getParent());

        if (boundTree != null) {
            // A null tree leaves the dialog's own empty ConditionTree, so refreshes then carry no
            // bound conditions unless shielding adds one.
            dialog.boundTree.unmarshal(boundTree.marshal());
        }

        dialog.queryName = queryName;
        dialog.queryArg = queryArg;
        dialog.presetValues = presetValues;
        dialog.multiSelect = multiSelect;

        // Single selection limits Select and the append action to one row; multi mode allows
        // interval selections, which Select returns together.
        if (multiSelect) {
            dialog.listTable
                    .setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            dialog.listTable
                    .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        String property = null;

        // Extra columns are added only for a non-empty queryName whose properties entry is
        // non-empty. Example: an entry of "X1;X2" splits into two names, newColumns grows by two,
        // and the new columns follow all existing ones.
        if ((queryName != null) && (queryName.length() > 0)
                && (property = (String) properties.getProperty(queryName)) != null
                && (property.length() > 0)) {
            String[] extraColumnNames = property.split(";");

            // Closed because the column set is replaced, then reopened with the longer list.
            // selectedDataSet was cloned earlier, so it lacks these columns until a refresh result
            // widens it.
            dialog.listDataSet.close();

            Column[] columns = dialog.listDataSet.getColumns();
            Column[] newColumns = new Column[columns.length + extraColumnNames.length];

            System.arraycopy(columns, 0, newColumns, 0, columns.length);

            for (int i = 0; i < extraColumnNames.length; i++) {
                // Each extra column is created from its name alone.
                newColumns[columns.length + i] = new Column(extraColumnNames[i]);
            }

            dialog.listDataSet.setColumns(newColumns);
            dialog.listDataSet.open();
        }

        // The stepping box is shown only for multi-select; in single-select mode stepping can
        // never be switched on.
        dialog.steppingCheckBox.setVisible(multiSelect);

        // When PRODUCT_STEPPING_SELECT_BY_DEFAULT is true, the box is clicked programmatically
        // before the dialog is shown. SteppingAction therefore runs and the dialog opens with the
        // selected panel already visible.
        if (multiSelect
                && BoolStr.getBoolean(SysParameterHelper
                        .getValue("PRODUCT_STEPPING_SELECT_BY_DEFAULT"))) {
            dialog.steppingCheckBox.requestFocus();
            dialog.steppingCheckBox.doClick();
        }

        // These are set before setVisible because the window-opened handler reads autoRefresh and
        // SteppingAction reads owner. selectResult is cleared so a cancelled dialog returns null.
        dialog.autoRefresh = autoRefresh;
        dialog.selectResult = null;
        dialog.owner = parent;
        dialog.setVisible(true);

        return dialog.selectResult;
    }

    // 根据情况更新选择、全选、追加、全部追加、移除、全部移除以及rowCountLabel、selectedCountLabel的状态
    private void updateButtonStates() {
        // Select is normally enabled by a list selection. In stepping mode a non-empty selected
        // list enables it instead, because that list is what it returns.
        boolean selected = listTable.getSelectedRowCount() > 0;
        // Select All applies only in multi-select mode and only when the list has rows.
        boolean selectAll = multiSelect && (listDataSet.getRowCount() > 0);

        if (multiSelect && stepping) {
            selected = selectedDataSet.getRowCount() > 0;
        }
        selectAction.setEnabled(selected);
        selectAllAction.setEnabled(selectAll);

        // The append buttons follow the list's row count here, while the per-action handlers below
        // set them from the list selection length instead.
        if ((listDataSet.getRowCount() != 0) && listDataSet.isOpen()) {
            appendButton.setEnabled(true);
            appendAllButton.setEnabled(true);
        } else {
            appendButton.setEnabled(false);
            appendAllButton.setEnabled(false);
        }

        // The remove buttons need at least one row in the selected list.
        if ((selectedDataSet.getRowCount() != 0) && selectedDataSet.isOpen()) {
            removeButton.setEnabled(true);
            removeAllButton.setEnabled(true);
        } else {
            removeButton.setEnabled(false);
            removeAllButton.setEnabled(false);
        }
        // The count labels show rowCount of the visible, filtered view in each data set.
        rowCountLabel.setText(listDataSet.rowCount() + "");
        selectedCountLabel.setText(selectedDataSet.rowCount() + "");

    }

    /**
     * Constructor body shared by all three constructors. It builds the components, loads the saved
     * filter layouts, caps the row spinner from a system parameter, binds hot keys, and registers
     * help and the default button. An exception inside initComponents or the simple filter's
     * config load is printed, and construction carries on with whatever was built.
     */
    private void initDialog() {
        setBounds(0, 0, 700, 550);

        try {
            initComponents();

            simpleFilterPanel.leftGap = 5;
            simpleFilterPanel.bottomGap = 5;
            // The config key is the class name with slashes, then "#" and the panel name, so the
            // simple and shield panels each keep their own saved layout.
            simpleFilterPanel.loadConfig(listDataSet,
                    ProductSelectDialog.class.getName().replace('.', '/') + "#"
                            + simpleFilterPanel.getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int mandatoryMaxRows = 0;

        try {
            // A missing or non-numeric parameter leaves 0, which means no cap.
            mandatoryMaxRows = Integer.parseInt(SysParameterHelper
                    .getValue("MANDATORY_MAX_ROWS"));
        } catch (Exception ex) {
        }

        // The shield panel uses the same key scheme as the simple panel, but outside the try
        // block, so a failure here propagates out of the constructor.
        shieldFilterPanel.loadConfig(listDataSet,
                ProductSelectDialog.class.getName().replace('.', '/') + "#"
                        + shieldFilterPanel.getName());
        // Changing a shield condition refilters listDataSet locally through
        // ListDataSetRowFilterListener, with no new server query.
        shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow current) {
                listTable.getDataSet().refilter();
            }
        });

        // With a cap, the spinner range becomes 1 to the cap and the default drops to at most the
        // cap. For example, a cap of 500 sets the range to 1..500 and the value to min(1000, 500)
        // = 500.
        if (mandatoryMaxRows > 0) {
            defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);

            SpinnerNumberModel model = (SpinnerNumberModel) maxRowsSpinner
                    .getModel();

            model.setMinimum(1);
            model.setMaximum(mandatoryMaxRows);
        }

        maxRowsSpinner.setValue(defaultMaxRows);
        pack();

        // DEFAULT_HOT_KEYS holds KEY=stroke entries separated by semicolons. Entries that are
        // empty, have no '=' or end in '=' are skipped. Example: "SL=F5;ES=" maps only SL, so
        // Escape keeps its default.
        String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        HashMap<String, String> hotKeys = new HashMap<String, String>();

        if (defaultHotKeys.length() > 0) {
            for (String s : defaultHotKeys.split(";")) {
                if ((s.length() == 0) || (s.indexOf('=') < 0)
                        || (s.indexOf('=') == (s.length() - 1))) {
                    continue;
                }

                // Splits at the first '=', so the stroke text may itself contain '='.
                int i = s.indexOf('=');

                hotKeys.put(s.substring(0, i), s.substring(i + 1));
            }
        }

        // The three parallel arrays pair each key with its action: SL runs Select and ES runs
        // Cancel. F9 and ESC are used when the parameter has no entry for that key.
        String[] actionKeys = new String[] { "SL", "ES" };
        String[] defaultStrokes = new String[] { "F9", "ESC" };
        Action[] actions = new Action[] { selectAction, cancelAction };
        InputMap inputMap = ((JComponent) getContentPane())
                .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

        for (int i = 0; i < actionKeys.length; i++) {
            String s = (String) hotKeys.get(actionKeys[i]);
            KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(s);

            // A configured stroke that fails to parse leaves that action with no hot key at all;
            // the default is used only when no entry exists.
            if (stroke == null) {
                if (s != null) {
                    continue;
                }

                stroke = KeyStrokeHelper.buildKeyStroke(defaultStrokes[i]);
            }

            // Bound on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key fires
            // while focus is on any control inside the dialog.
            inputMap.put(stroke, actionKeys[i]);
            actionMap.put(actionKeys[i], actions[i]);
        }

        HelpManager.getDefault().registerHelpKey(getRootPane(),
                getClass().getName());
        // Enter anywhere in the dialog presses Refresh.
        getRootPane().setDefaultButton(refreshButton);
    }

    /**
     * Ownerless form; select uses it when no Dialog or Frame owner is found.
     */
    public ProductSelectDialog() {
        super();
        initDialog();
    }

    /**
     * Owned by a dialog, so it stays above that window.
     */
    public ProductSelectDialog(java.awt.Dialog owner) {
        super(owner);
        initDialog();
    }

    /**
     * Owned by a frame, so it stays above that window.
     */
    public ProductSelectDialog(java.awt.Frame owner) {
        super(owner);
        initDialog();
    }

    /**
     * Declares each listDataSet column by its model name (table.column), hides id and code
     * columns, and links each description column to a lookup data set through a pick list. It then
     * opens listDataSet, clones its structure for selectedDataSet and lays out all panels. The
     * lookup sets are created empty here and are filled only after the first open.
     */
    private void initComponents() throws Exception {
        booleanSet = new StorageDataSet();
        brandSet = new StorageDataSet();
        colorSet = new StorageDataSet();
        specGroupSet = new StorageDataSet();
        editionSet = new StorageDataSet();
        specSet = new StorageDataSet();
        mainStyleSet = new StorageDataSet();
        assisStyleSet = new StorageDataSet();
        subStyleSet = new StorageDataSet();
        listDataSet = new StorageDataSet();
        // The row filter is attached before any data loads, so every row is tested against the
        // shield panel from the first refresh on.
        listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());

        // Id columns are kept in the data (other code reads them) but hidden with setVisible(0).
        Column prodIdColumn = new Column();

        prodIdColumn.setVisible(0);
        prodIdColumn.setModel("PRODUCT.PROD_ID");

        Column prodCodeColumn = new Column();

        prodCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column prodClsIdColumn = new Column();

        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        Column prodClsCodeColumn = new Column();

        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodClsNameColumn = new Column();

        prodClsNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column brandIdColumn = new Column();

        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");

        Column brandNameColumn = new Column();

        // This pick list matches the row's BRAND_ID to BRAND_ID in brandSet and shows that row's
        // BRAND_NAME. The same pattern, a hidden code column matched to a lookup CODE with
        // DESCRIPTION shown, repeats for the style, boolean and system-code columns below.
        brandNameColumn.setPickList(new PickListDescriptor(brandSet,
                new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        brandNameColumn.setModel("BRAND.BRAND_NAME");

        Column modelColumn = new Column();

        modelColumn.setModel("PROD_CLS.MODEL");

        Column subModelColumn = new Column();

        subModelColumn.setModel("PROD_CLS.SUB_MODEL");

        Column mainStyleColumn = new Column();

        mainStyleColumn.setModel("PROD_CLS.MAIN_STYLE");
        mainStyleColumn.setVisible(0);

        Column mainStyleDescColumn = new Column();

        // MAIN_STYLE in the row is matched to CODE in mainStyleSet; mainStyleSet stays empty, so
        // the description stays blank, until applyRecordSets loads index 7.
        mainStyleDescColumn.setPickList(new PickListDescriptor(mainStyleSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MAIN_STYLE" }, "DESCRIPTION", true));
        mainStyleDescColumn.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");

        Column assisStyleColumn = new Column();

        assisStyleColumn.setModel("PROD_CLS.ASSIS_STYLE");
        assisStyleColumn.setVisible(0);

        Column assisStyleDescColumn = new Column();

        assisStyleDescColumn.setPickList(new PickListDescriptor(assisStyleSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ASSIS_STYLE" }, "DESCRIPTION", true));
        assisStyleDescColumn.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");

        Column subStyleColumn = new Column();

        subStyleColumn.setModel("PROD_CLS.SUB_STYLE");
        subStyleColumn.setVisible(0);

        Column subStyleDescColumn = new Column();

        subStyleDescColumn.setPickList(new PickListDescriptor(subStyleSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SUB_STYLE" }, "DESCRIPTION", true));
        subStyleDescColumn.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");

        Column editionColumn = new Column();

        editionColumn.setVisible(0);
        editionColumn.setModel("PROD_CLS.EDITION");

        Column qtyDigitColumn = new Column();

        qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        qtyDigitColumn.setVisible(0);

        Column yearValColumn = new Column();

        yearValColumn.setModel("PROD_CLS.YEAR_VAL");

        Column salesDateColumn = new Column();

        salesDateColumn.setModel("PROD_CLS.SALES_DATE");

        Column expdDateColumn = new Column();

        expdDateColumn.setModel("PROD_CLS.EXPD_DATE");

        Column lstPriceColumn = new Column();

        lstPriceColumn.setModel("PROD_CLS.LST_PRICE");

        Column outMtrlColumn = new Column();

        outMtrlColumn.setModel("PROD_CLS.OUT_MTRL");

        Column inMtrlColumn = new Column();

        inMtrlColumn.setModel("PROD_CLS.IN_MTRL");

        Column prodLinkColumn = new Column();

        prodLinkColumn.setModel("PROD_CLS.PROD_LINK");

        Column inputCodeColumn = new Column();

        inputCodeColumn.setModel("PROD_CLS.INPUT_CODE");

        Column sharedColumn = new Column();

        sharedColumn.setVisible(0);
        sharedColumn.setModel("PROD_CLS.SHARED");

        Column ctrlUnitIdColumn = new Column();

        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("PROD_CLS.CTRL_UNIT_ID");

        Column ctrlUnitCodeColumn = new Column();

        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

        Column ctrlUnitNameColumn = new Column();

        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

        Column seqNumColumn = new Column();

        seqNumColumn.setModel("PROD_CLS.SEQ_NUM");

        Column descriptionColumn = new Column();

        descriptionColumn.setModel("PROD_CLS.DESCRIPTION");

        Column multiColorColumn = new Column();

        multiColorColumn.setVisible(0);
        multiColorColumn.setModel("PROD_CLS.MULTI_COLOR");

        Column multiColorDescColumn = new Column();

        // booleanSet is shared by every yes/no description column, including those for multi
        // color, multi spec, multi edition, sample, stock and UID flags.
        multiColorDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));
        multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

        Column colorIdColumn = new Column();

        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("COLOR.COLOR_ID");

        Column colorCodeColumn = new Column();

        // Code and name both look up colorSet by COLOR_ID, so one hidden id drives two displayed
        // columns.
        colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column colorNameColumn = new Column();

        colorNameColumn.setPickList(new PickListDescriptor(colorSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        colorNameColumn.setModel("COLOR.COLOR_NAME");

        Column colorCmtColumn = new Column();

        colorCmtColumn.setModel("PRODUCT.COLOR_CMT");

        Column multiSpecColumn = new Column();

        multiSpecColumn.setVisible(0);
        multiSpecColumn.setModel("PROD_CLS.MULTI_SPEC");

        Column multiSpecDescColumn = new Column();

        multiSpecDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
        multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

        Column specGrpIdColumn = new Column();

        specGrpIdColumn.setVisible(0);
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        Column specGrpNameColumn = new Column();

        specGrpNameColumn.setPickList(new PickListDescriptor(specGroupSet,
                new String[] { "SPEC_GRP_ID" },
                new String[] { "SPEC_GRP_NAME" },
                new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
        specGrpNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");

        Column specCmtColumn = new Column();

        specCmtColumn.setModel("PRODUCT.SPEC_CMT");

        Column uidAdoptedColumn = new Column();

        uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        uidAdoptedColumn.setVisible(0);

        Column uidAdoptedDescColumn = new Column();

        uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
        uidAdoptedDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "UID_ADOPTED" }, "DESCRIPTION", true));

        Column specIdColumn = new Column();

        specIdColumn.setVisible(0);
        specIdColumn.setModel("SPEC.SPEC_ID");

        Column specCodeColumn = new Column();

        // Spec code and number are hidden, but their pick lists still resolve from specSet by
        // SPEC_ID alongside the visible spec name.
        specCodeColumn.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        specCodeColumn.setModel("SPEC.SPEC_CODE");

        Column specNumColumn = new Column();

        specNumColumn.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNumColumn.setVisible(0);
        specNumColumn.setModel("SPEC.SPEC_NUM");

        Column specNameColumn = new Column();

        specNameColumn.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");

        Column multiEditionColumn = new Column();

        multiEditionColumn.setVisible(0);
        multiEditionColumn.setModel("PROD_CLS.MULTI_EDITION");

        Column multiEditionDescColumn = new Column();

        multiEditionDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));
        multiEditionDescColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

        Column editionDescColumn = new Column();

        editionDescColumn.setPickList(new PickListDescriptor(editionSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

        Column editionCmtColumn = new Column();

        editionCmtColumn.setModel("PRODUCT.EDITION_CMT");

        Column oprIdColumn = new Column();

        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("PROD_CLS.OPR_ID");

        Column oprCodeColumn = new Column();

        oprCodeColumn.setModel("OPR.OPR_CODE");

        Column oprNameColumn = new Column();

        oprNameColumn.setModel("OPR.OPR_NAME");

        Column updTimeColumn = new Column();

        updTimeColumn.setModel("PROD_CLS.UPD_TIME");

        Column endOfPdnColumn = new Column();

        endOfPdnColumn.setVisible(0);
        endOfPdnColumn.setModel("PROD_CLS.END_OF_PDN");

        Column mfrIdColumn = new Column();

        mfrIdColumn.setVisible(0);
        mfrIdColumn.setModel("PROD_CLS.MFR_ID");

        Column salesModeColumn = new Column();

        salesModeColumn.setVisible(0);
        salesModeColumn.setModel("UNIT_PROD_CLS.SALES_MODE");

        Column rtUnitPriceColumn = new Column();

        // The three unit price columns are named later in applyRecordSets and hidden there
        // according to the user's view permissions.
        rtUnitPriceColumn.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

        Column wsUnitPriceColumn = new Column();

        wsUnitPriceColumn.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

        Column puUnitPriceColumn = new Column();

        puUnitPriceColumn.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

        Column venderIdColumn = new Column();

        venderIdColumn.setVisible(0);
        venderIdColumn.setModel("VENDER.VENDER_ID");

        Column venderCodeColumn = new Column();

        venderCodeColumn.setModel("VENDER.VENDER_CODE");

        Column venderNameColumn = new Column();

        venderNameColumn.setModel("VENDER.VENDER_NAME");

        Column proportionColumn = new Column();

        proportionColumn.setModel("PRODUCT.PROPORTION");

        Column innerBcColumn = new Column();

        innerBcColumn.setModel("PRODUCT.INNER_BC");

        Column intlBcColumn = new Column();

        intlBcColumn.setModel("PRODUCT.INTL_BC");

        Column lblBcColumn = new Column();

        lblBcColumn.setModel("PROD_CLS.LBL_BC");

        Column deletedColumn = new Column();

        deletedColumn.setVisible(0);
        // DELETED is loaded but hidden.
        deletedColumn.setModel("PRODUCT.DELETED");

        Column prodCatIdColumn = new Column();

        prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");
        prodCatIdColumn.setVisible(0);

        Column prodCatNameColumn = new Column();

        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

        Column genderColumn = new Column();

        genderColumn.setVisible(0);
        genderColumn.setModel("PROD_CLS.GENDER");

        Column genderDescColumn = new Column();

        genderDescColumn.setPickList(new PickListDescriptor(genderSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "GENDER" }, "DESCRIPTION", true));
        genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");

        Column suitePropColumn = new Column();

        suitePropColumn.setVisible(0);
        suitePropColumn.setModel("PROD_CLS.SUITE_PROP");

        Column suitePropDescColumn = new Column();

        suitePropDescColumn.setPickList(new PickListDescriptor(suitePropSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SUITE_PROP" }, "DESCRIPTION", true));
        suitePropDescColumn.setModel("SYS_CODE_DESC.SUITE_PROP_DESC");

        Column suiteClsIdColumn = new Column();

        suiteClsIdColumn.setVisible(0);
        suiteClsIdColumn.setModel("PROD_CLS.SUITE_CLS_ID");

        Column suiteClsCodeColumn = new Column();

        suiteClsCodeColumn.setModel("SUITE.SUITE_CLS_CODE");

        Column suiteClsNameColumn = new Column();

        suiteClsNameColumn.setModel("SUITE.SUITE_CLS_NAME");

        Column uomColumn = new Column();

        uomColumn.setVisible(0);
        uomColumn.setModel("PROD_CLS.UOM");

        Column uomDescColumn = new Column();

        // Only this description column is given an explicit string type.
        uomDescColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
        uomDescColumn.setPickList(new PickListDescriptor(uomSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "UOM" }, "DESCRIPTION", true));
        uomDescColumn.setModel("SYS_CODE_DESC.UOM_DESC");

        Column seasonColumn = new Column();

        seasonColumn.setVisible(0);
        seasonColumn.setModel("PROD_CLS.SEASON");

        Column seasonDescColumn = new Column();

        seasonDescColumn.setPickList(new PickListDescriptor(seasonSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SEASON" }, "DESCRIPTION", true));
        seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");

        Column batchNumColumn = new Column();

        batchNumColumn.setModel("PROD_CLS.BATCH_NUM");

        Column mktGrdColumn = new Column();

        mktGrdColumn.setVisible(0);
        mktGrdColumn.setModel("PROD_CLS.MKT_GRD");

        Column mktGrdDescColumn = new Column();

        mktGrdDescColumn.setPickList(new PickListDescriptor(mktGrdSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MKT_GRD" }, "DESCRIPTION", true));
        mktGrdDescColumn.setModel("SYS_CODE_DESC.MKT_GRD_DESC");

        Column mktSortColumn = new Column();

        mktSortColumn.setVisible(0);
        mktSortColumn.setModel("PROD_CLS.MKT_SORT");

        Column mktSortDescColumn = new Column();

        mktSortDescColumn.setPickList(new PickListDescriptor(mktSortSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MKT_SORT" }, "DESCRIPTION", true));
        mktSortDescColumn.setModel("SYS_CODE_DESC.MKT_SORT_DESC");

        Column mktTypeColumn = new Column();

        mktTypeColumn.setVisible(0);
        mktTypeColumn.setModel("PROD_CLS.MKT_TYPE");

        Column mktTypeDescColumn = new Column();

        mktTypeDescColumn.setPickList(new PickListDescriptor(mktTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MKT_TYPE" }, "DESCRIPTION", true));
        mktTypeDescColumn.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");

        Column salesChnlColumn = new Column();

        salesChnlColumn.setVisible(0);
        salesChnlColumn.setModel("PROD_CLS.SALES_CHNL");

        Column salesChnlDescColumn = new Column();

        salesChnlDescColumn.setPickList(new PickListDescriptor(salesChnlSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SALES_CHNL" }, "DESCRIPTION", true));
        salesChnlDescColumn.setModel("SYS_CODE_DESC.SALES_CHNL_DESC");

        Column prcLvlColumn = new Column();

        prcLvlColumn.setVisible(0);
        prcLvlColumn.setModel("PROD_CLS.PRC_LVL");

        Column prcLvlDescColumn = new Column();

        prcLvlDescColumn.setPickList(new PickListDescriptor(prcLvlSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PRC_LVL" }, "DESCRIPTION", true));
        prcLvlDescColumn.setModel("SYS_CODE_DESC.PRC_LVL_DESC");

        Column stuffingColumn = new Column();

        stuffingColumn.setModel("PROD_CLS.STUFFING");

        Column technologyColumn = new Column();

        technologyColumn.setModel("PROD_CLS.TECHNOLOGY");

        Column originColumn = new Column();

        originColumn.setModel("PROD_CLS.ORIGIN");

        Column mfrBrandIdColumn = new Column();

        mfrBrandIdColumn.setVisible(0);
        mfrBrandIdColumn.setModel("PROD_CLS.MFR_BRAND_ID");

        Column mfrBrandDescColumn = new Column();

        mfrBrandDescColumn.setPickList(new PickListDescriptor(mfrBrandSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MFR_BRAND_ID" }, "DESCRIPTION", true));
        mfrBrandDescColumn.setModel("SYS_CODE_DESC.MFR_BRAND_DESC");

        Column prodStdColumn = new Column();

        prodStdColumn.setVisible(0);
        prodStdColumn.setModel("PROD_CLS.PROD_STD");

        Column prodStdDescColumn = new Column();

        prodStdDescColumn.setPickList(new PickListDescriptor(prodStdSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROD_STD" }, "DESCRIPTION", true));
        prodStdDescColumn.setModel("SYS_CODE_DESC.PROD_STD_DESC");

        Column prodGrdColumn = new Column();

        prodGrdColumn.setVisible(0);
        prodGrdColumn.setModel("PROD_CLS.PROD_GRD");

        Column prodGrdDescColumn = new Column();

        prodGrdDescColumn.setPickList(new PickListDescriptor(prodGrdSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROD_GRD" }, "DESCRIPTION", true));
        prodGrdDescColumn.setModel("SYS_CODE_DESC.PROD_GRD_DESC");

        Column dsgnUnitIdColumn = new Column();

        dsgnUnitIdColumn.setVisible(0);
        dsgnUnitIdColumn.setModel("PROD_CLS.DSGN_UNIT_ID");

        Column dsgnUnitCodeColumn = new Column();

        dsgnUnitCodeColumn.setModel("DSGN_UNIT.DSGN_UNIT_CODE");

        Column dsgnUnitNameColumn = new Column();

        dsgnUnitNameColumn.setModel("DSGN_UNIT.DSGN_UNIT_NAME");

        Column stylistIdColumn = new Column();

        stylistIdColumn.setVisible(0);
        stylistIdColumn.setModel("PROD_CLS.STYLIST_ID");

        Column stylistCodeColumn = new Column();

        stylistCodeColumn.setModel("STYLIST.STYLIST_CODE");

        Column stylistNameColumn = new Column();

        stylistNameColumn.setModel("STYLIST.STYLIST_NAME");

        Column pbpNumColumn = new Column();

        pbpNumColumn.setModel("PROD_CLS.PBP_NUM");

        Column prodStyleColumn = new Column();

        prodStyleColumn.setVisible(0);
        prodStyleColumn.setModel("PROD_CLS.PROD_STYLE");

        Column prodStyleDescColumn = new Column();

        prodStyleDescColumn.setPickList(new PickListDescriptor(prodStyleSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROD_STYLE" }, "DESCRIPTION", true));
        prodStyleDescColumn.setModel("SYS_CODE_DESC.PROD_STYLE_DESC");

        Column prodLineColumn = new Column();

        prodLineColumn.setVisible(0);
        prodLineColumn.setModel("PROD_CLS.PROD_LINE");

        Column prodLineDescColumn = new Column();

        prodLineDescColumn.setPickList(new PickListDescriptor(prodLineSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROD_LINE" }, "DESCRIPTION", true));
        prodLineDescColumn.setModel("SYS_CODE_DESC.PROD_LINE_DESC");

        Column storyLineColumn = new Column();

        storyLineColumn.setVisible(0);
        storyLineColumn.setModel("PROD_CLS.STORY_LINE");

        Column storyLineDescColumn = new Column();

        storyLineDescColumn.setPickList(new PickListDescriptor(storyLineSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "STORY_LINE" }, "DESCRIPTION", true));
        storyLineDescColumn.setModel("SYS_CODE_DESC.STORY_LINE_DESC");

        Column isSampleColumn = new Column();

        isSampleColumn.setVisible(0);
        isSampleColumn.setModel("PROD_CLS.IS_SAMPLE");

        Column isSampleDescColumn = new Column();

        isSampleDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IS_SAMPLE" }, "DESCRIPTION", true));
        isSampleDescColumn.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

        Column sampleNumColumn = new Column();

        sampleNumColumn.setModel("PROD_CLS.SAMPLE_NUM");

        Column stkAdoptedColumn = new Column();

        stkAdoptedColumn.setVisible(0);
        stkAdoptedColumn.setModel("PROD_CLS.STK_ADOPTED");

        Column stkAdoptedDescColumn = new Column();

        stkAdoptedDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "STK_ADOPTED" }, "DESCRIPTION", true));
        stkAdoptedDescColumn.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

        Column stkGrdColumn = new Column();

        stkGrdColumn.setVisible(0);
        stkGrdColumn.setModel("PROD_CLS.STK_GRD");

        Column stkGrdDescColumn = new Column();

        stkGrdDescColumn.setPickList(new PickListDescriptor(stkGrdSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "STK_GRD" }, "DESCRIPTION", true));
        stkGrdDescColumn.setModel("SYS_CODE_DESC.STK_GRD_DESC");

        Column qcPctColumn = new Column();

        qcPctColumn.setModel("PROD_CLS.QC_PCT");

        Column unitWgtColumn = new Column();

        unitWgtColumn.setModel("PROD_CLS.UNIT_WGT");

        Column unitVolColumn = new Column();

        unitVolColumn.setModel("PROD_CLS.UNIT_VOL");

        Column unitLenColumn = new Column();

        unitLenColumn.setModel("PROD_CLS.UNIT_LEN");

        Column unitWdColumn = new Column();

        unitWdColumn.setModel("PROD_CLS.UNIT_WD");

        Column unitHtColumn = new Column();

        unitHtColumn.setModel("PROD_CLS.UNIT_HT");

        Column stdPackQtyColumn = new Column();

        stdPackQtyColumn.setModel("PROD_CLS.STD_PACK_QTY");

        Column stdPackWgtColumn = new Column();

        stdPackWgtColumn.setModel("PROD_CLS.STD_PACK_WGT");

        Column stdPackVolColumn = new Column();

        stdPackVolColumn.setModel("PROD_CLS.STD_PACK_VOL");

        Column stdPackLenColumn = new Column();

        stdPackLenColumn.setModel("PROD_CLS.STD_PACK_LEN");

        Column stdPackWdColumn = new Column();

        stdPackWdColumn.setModel("PROD_CLS.STD_PACK_WD");

        Column stdPackHtColumn = new Column();

        stdPackHtColumn.setModel("PROD_CLS.STD_PACK_HT");

        Column pckTypeColumn = new Column();

        pckTypeColumn.setVisible(0);
        pckTypeColumn.setModel("PROD_CLS.PCK_TYPE");

        Column pckTypeDescColumn = new Column();

        pckTypeDescColumn.setPickList(new PickListDescriptor(pckTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PCK_TYPE" }, "DESCRIPTION", true));
        pckTypeDescColumn.setModel("SYS_CODE_DESC.PCK_TYPE_DESC");

        Column isPgbColumn = new Column();
        isPgbColumn.setVisible(0);
        isPgbColumn.setModel("PROD_CLS.IS_PGB");

        Column isPgbDescColumn = new Column();
        isPgbDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IS_PGB" }, "DESCRIPTION", true));
        isPgbDescColumn.setModel("SYS_CODE_DESC.IS_PGB_DESC");

        Column prodStatusColumn = new Column();
        prodStatusColumn.setVisible(0);
        prodStatusColumn.setModel("PROD_CLS.PROD_STATUS");

        Column prodStatusDescColumn = new Column();
        prodStatusDescColumn.setPickList(new PickListDescriptor(
                prodStatusSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROD_STATUS" },
                "DESCRIPTION", true));
        prodStatusDescColumn.setModel("SYS_CODE_DESC.PROD_STATUS_DESC");

        // The column order here is the default table order and the structure cloned into
        // selectedDataSet. Names read elsewhere, such as PROD_CODE, PROD_STATUS and the three unit
        // price columns, must stay in this list or those lookups fail.
        listDataSet.setColumns(new Column[] { prodIdColumn, prodCodeColumn,
                prodClsIdColumn, prodClsCodeColumn, prodClsNameColumn,
                brandIdColumn, modelColumn, subModelColumn, mainStyleColumn,
                mainStyleDescColumn, assisStyleColumn, assisStyleDescColumn,
                subStyleColumn, subStyleDescColumn, qtyDigitColumn,
                yearValColumn, salesDateColumn, expdDateColumn,
                lstPriceColumn, outMtrlColumn, inMtrlColumn,
                prodLinkColumn, inputCodeColumn, sharedColumn,
                ctrlUnitIdColumn, ctrlUnitCodeColumn, brandNameColumn,
                ctrlUnitNameColumn, seqNumColumn, descriptionColumn,
                multiEditionColumn, multiEditionDescColumn, editionColumn,
                editionDescColumn, multiColorColumn, multiColorDescColumn,
                colorIdColumn, colorCodeColumn, colorNameColumn, colorCmtColumn,
                multiSpecColumn, multiSpecDescColumn, specGrpIdColumn,
                specGrpNameColumn, specCmtColumn, specIdColumn, specCodeColumn,
                specNumColumn, specNameColumn, editionCmtColumn, oprIdColumn,
                oprCodeColumn, oprNameColumn, updTimeColumn, salesModeColumn,
                rtUnitPriceColumn, wsUnitPriceColumn, puUnitPriceColumn,
                venderIdColumn, venderCodeColumn, venderNameColumn,
                proportionColumn, innerBcColumn, intlBcColumn, lblBcColumn,
                deletedColumn,
                prodCatIdColumn, prodCatNameColumn, genderColumn,
                genderDescColumn, suitePropColumn, suitePropDescColumn,
                suiteClsIdColumn, suiteClsCodeColumn, suiteClsNameColumn,
                uomColumn, uomDescColumn, seasonColumn, seasonDescColumn,
                batchNumColumn, mktGrdColumn, mktGrdDescColumn, mktSortColumn,
                mktSortDescColumn, mktTypeColumn, mktTypeDescColumn,
                salesChnlColumn, salesChnlDescColumn, prcLvlColumn,
                prcLvlDescColumn, stuffingColumn, technologyColumn,
                originColumn, mfrBrandIdColumn, mfrBrandDescColumn,
                endOfPdnColumn, mfrIdColumn, prodStdColumn, prodStdDescColumn,
                prodGrdColumn, prodGrdDescColumn, dsgnUnitIdColumn,
                dsgnUnitCodeColumn, dsgnUnitNameColumn, stylistIdColumn,
                stylistCodeColumn, stylistNameColumn, pbpNumColumn,
                prodStyleColumn, prodStyleDescColumn, prodLineColumn,
                prodLineDescColumn, storyLineColumn, storyLineDescColumn,
                isSampleColumn, isSampleDescColumn, sampleNumColumn,
                stkAdoptedColumn, stkAdoptedDescColumn, stkGrdColumn,
                stkGrdDescColumn, uidAdoptedColumn, uidAdoptedDescColumn,
                qcPctColumn, unitWgtColumn, unitVolColumn, unitLenColumn,
                unitWdColumn, unitHtColumn, stdPackQtyColumn, stdPackWgtColumn,
                stdPackVolColumn, stdPackLenColumn, stdPackWdColumn,
                stdPackHtColumn, pckTypeColumn, pckTypeDescColumn, isPgbColumn,
                isPgbDescColumn, prodStatusColumn, prodStatusDescColumn });
        listDataSet.open();
        // Cloned after opening, so selectedDataSet starts with exactly these columns. It is kept
        // non-editable and non-insertable, so rows enter it only through moveSelectedRows.
        selectedDataSet = listDataSet.cloneDataSetStructure();
        selectedDataSet.setEditable(false);
        selectedDataSet.setEnableInsert(false);
        selectedDataSet.open();
        setName("productSelectDialog");
        // Modal, which makes setVisible in select block until dispose.
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        addWindowListener(new ThisWindowListener());
        // With DISPOSE_ON_CLOSE, the close box behaves like Cancel and leaves selectResult null.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(true);
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "SELECT_OF"), DataModel.getDefault()
                .getCaption("PRODUCT")));
        selectedPanel = new JPanel();
        // Hidden until stepping is switched on; it sits on the west side of the dialog.
        selectedPanel.setVisible(false);
        selectedPanel.setLayout(new BorderLayout());
        selectedPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SELECTED_LIST"),
                TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
                null, null));
        getContentPane().add(selectedPanel, BorderLayout.WEST);
        selectedTablePanel = new JPanel();
        selectedTablePanel.setLayout(new BorderLayout());
        selectedPanel.add(selectedTablePanel);
        selectedScrollPane = new TableScrollPane();
        selectedTablePanel.add(selectedScrollPane);
        selectedTable = new JdbTable();
        // The double-click handler here acts only in stepping mode.
        selectedTable.addMouseListener(new SelectedTableMouseListener());
        selectedTable.setName("selectedTable");
        selectedTable.setDataSet(selectedDataSet);
        // Initial size from the row height, ten rows wide and fifteen rows tall, so it scales with
        // the font.
        selectedScrollPane.setPreferredSize(new Dimension(selectedTable
                .getRowHeight() * 10, selectedTable.getRowHeight() * 15));
        selectedScrollPane.setViewportView(selectedTable);

        // 已选列表
        selectedFooterPanel = new JPanel();
        selectedTablePanel.add(selectedFooterPanel, BorderLayout.SOUTH);

        FlowLayout selectedFooterPanelLayout = new FlowLayout();

        selectedFooterPanelLayout.setAlignment(FlowLayout.RIGHT);
        selectedFooterPanel.setLayout(selectedFooterPanelLayout);
        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        selectedFooterPanel.add(lineCountLabel);

        selectedCountLabel = new JLabel();
        selectedCountLabel.setText("0");
        selectedFooterPanel.add(selectedCountLabel);
        transferButtonPanel = new JPanel();

        GridBagLayout transferButtonPanelLayout = new GridBagLayout();

        // Zero-height rows alternate with 5-pixel gaps, and the four transfer buttons occupy rows
        // 0, 2, 4 and 6 of column 1.
        transferButtonPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        transferButtonPanelLayout.columnWidths = new int[] { 5, 5, 5 };
        transferButtonPanel.setLayout(transferButtonPanelLayout);
        selectedPanel.add(transferButtonPanel, BorderLayout.EAST);

        appendButton = new JButton();
        appendButton.setAction(appendAction);
        transferButtonPanel.add(appendButton, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        appendAllButton = new JButton();
        appendAllButton.setAction(appendAllAction);
        transferButtonPanel.add(appendAllButton, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        removeButton = new JButton();
        removeButton.setAction(removeAction);
        transferButtonPanel.add(removeButton, new GridBagConstraints(1, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        removeAllButton = new JButton();
        removeAllButton.setAction(removeAllAction);
        transferButtonPanel.add(removeAllButton, new GridBagConstraints(1, 6, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        actionButtonPanel = new JPanel();

        GridBagLayout actionButtonPanelLayout = new GridBagLayout();

        actionButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
        // Select, Cancel, the stepping box and Select All sit in rows 1, 3, 5 and 7. The spacer in
        // row 6 has weighty 1.0, takes the spare height and pushes Select All to the bottom.
        actionButtonPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0,
                5 };
        actionButtonPanel.setLayout(actionButtonPanelLayout);
        getContentPane().add(actionButtonPanel, BorderLayout.EAST);

        selectButton = new JButton();
        selectButton.setAction(selectAction);
        actionButtonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,   //选择按钮
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        actionButtonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        steppingCheckBox = new JCheckBox();
        steppingCheckBox.setAction(steppingAction);
        steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
        actionButtonPanel.add(steppingCheckBox, new GridBagConstraints(1, 5, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        steppingSpacerPanel = new JPanel();
        actionButtonPanel.add(steppingSpacerPanel, new GridBagConstraints(1, 6,
                1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // 全选按钮
        selectAllButton = new JButton();
        selectAllButton.setAction(selectAllAction);
        actionButtonPanel.add(selectAllButton, new GridBagConstraints(1, 7, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        listContentPanel = new JPanel();
        listContentPanel.setLayout(new BorderLayout());
        getContentPane().add(listContentPanel);
        listPanel = new JPanel();
        listPanel
                .setBorder(new TitledBorder(null, DataModel.getDefault()
                        .getCaption("LIST"),
                        TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null));
        listContentPanel.add(listPanel);
        listPanel.setLayout(new BorderLayout());
        listScrollPane = new TableScrollPane();
        listPanel.add(listScrollPane);
        listTable = new JdbTable();
        listTable.setName("listTable");
        listTable.addMouseListener(new ListTableMouseListener());
        // The list is read-only; rows reach the caller only through Select.
        listTable.setDataSet(listDataSet);
        listTable.setEditable(false);
        listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 10, listTable.getRowHeight() * 15));
        listScrollPane.setViewportView(listTable);

        // 记录数和最大行数
        maxRowsPanel = new JPanel();
        listPanel.add(maxRowsPanel, BorderLayout.SOUTH);

        GridBagLayout maxRowsPanelLayout = new GridBagLayout();

        maxRowsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        maxRowsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        maxRowsPanel.setLayout(maxRowsPanelLayout);
        maxRowsLabel = new JLabel();
        maxRowsPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
        // Seven editor columns size the text field; the model's range and value are set later in
        // initDialog.
        maxRowsSpinner = new JSpinner();
        ((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField()
                .setColumns(7);
        maxRowsPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        maxRowsSpacerPanel = new JPanel();
        maxRowsSpacerPanel.setLayout(new BorderLayout());
        // weightx 1.0 lets the spacer absorb width, pushing the row-count caption and value to the
        // right.
        maxRowsPanel.add(maxRowsSpacerPanel, new GridBagConstraints(3, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountCaptionLabel = new JLabel();
        maxRowsPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
                "ROW_COUNT"));
        rowCountLabel = new JLabel();
        maxRowsPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountLabel.setText("0");
        searchPanel = new JPanel();
        searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SEARCH_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        searchPanel.setLayout(new BorderLayout());
        listContentPanel.add(searchPanel, BorderLayout.NORTH);
        filterPanel = new JPanel();

        GridBagLayout conditionPanelLayout = new GridBagLayout();   //查询条件


        filterPanel.setLayout(conditionPanelLayout);
        searchPanel.add(filterPanel);
        // The simple filter occupies row 0 and the advanced split pane row 1, with only one
        // visible at a time.
        simpleFilterPanel = new DataSetFilterPanel();
        simpleFilterPanel.setName("filterSimplePanel");
        filterPanel.add(simpleFilterPanel, new GridBagConstraints(0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        splitPane = new JSplitPane();
        // The condition tree takes 80% of any extra width. The pane stays hidden until advanced
        // mode is chosen.
        splitPane.setResizeWeight(0.8);
        splitPane.setOneTouchExpandable(true);
        splitPane.setVisible(false);
        filterPanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        conditionTreePanel = new ConditionTreePanel();
        splitPane.setLeftComponent(conditionTreePanel);
        sortListPanel = new SortListPanel();
        splitPane.setRightComponent(sortListPanel);
        modePanel = new JPanel();

        GridBagLayout modePanelLayout = new GridBagLayout();

        modePanelLayout.columnWidths = new int[] { 5, 0, 5 };
        modePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        modePanel.setLayout(modePanelLayout);
        searchPanel.add(modePanel, BorderLayout.EAST);

        refreshButton = new JButton();  // 刷新
        modePanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        refreshButton.setAction(refreshAction);

        simpleModeRadio = new JRadioButton();   // 简单模式
        modeGroup.add(simpleModeRadio);
        // Simple mode is selected initially, matching the visible simple filter panel and
        // RefreshAction's first branch.
        simpleModeRadio.setSelected(true);
        simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
        simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
        modePanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        advancedModeRadio = new JRadioButton(); // 高级模式
        advancedModeRadio
                .addActionListener(new AdvancedModeRadioActionListener());
        modeGroup.add(advancedModeRadio);
        advancedModeRadio.setText(DataModel.getDefault().getCaption(
                "ADVANCED_MODE"));
        modePanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new BorderLayout());
        modePanel.add(advancedPanel, new GridBagConstraints(1, 5, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Its conditions are applied locally to loaded rows through the row filter, not sent to
        // the server.
        shieldFilterPanel = new DataSetFilterPanel();
        shieldFilterPanel.setName("shieldPanel");
        listContentPanel.add(shieldFilterPanel, BorderLayout.SOUTH);
        shieldFilterPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SHIELD_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, null));
        // Left empty here; wireWorker.attachDesktop receives it at the first open.
        bottomPanel = new JPanel();
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new BorderLayout());
    }

    /**
     * Runs on the worker thread at the first open. It sets the three price-view flags and the
     * shield flag, and returns the lookup RecordSets in a fixed order that applyRecordSets reads
     * by index. Reordering or inserting entries here changes which lookup set each index fills.
     */
    private Object fetchRecordSets() throws Exception {
        VariantHolder localHolder = new VariantHolder();

        // One VariantHolder is reused for all three permission checks; only their boolean results
        // are kept.
        retailPriceView = SysUserPaHelper.validate(null, "RETAIL_PRICE_VIEW",
                Global.UNKNOWN_ID, localHolder);
        salesPriceView = SysUserPaHelper.validate(null, "SALES_PRICE_VIEW",
                Global.UNKNOWN_ID, localHolder);
        purchasePriceView = SysUserPaHelper.validate(null,
                "PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, localHolder);

        RecordSet[] result = new RecordSet[] {
                SysCodeHelper.getRecordSet("BOOLEAN"),
                ColorHelper.getRecordSet(), SpecGroupHelper.getRecordSet(),
                SpecHelper.getRecordSet(), BrandHelper.getValidRecordSet(),
                SysCodeHelper.getRecordSet("PROD_STATUS"),
                SysCodeHelper.getRecordSet("EDITION"),
                SysCodeHelper.getRecordSet("MAIN_STYLE"),
                SysCodeHelper.getRecordSet("ASSIS_STYLE"),
                SysCodeHelper.getRecordSet("SUB_STYLE"),
                SysCodeHelper.getRecordSet("GENDER"),
                SysCodeHelper.getRecordSet("UOM"),
                SysCodeHelper.getRecordSet("SUITE_PROP"),
                SysCodeHelper.getRecordSet("SEASON"),
                SysCodeHelper.getRecordSet("MKT_GRD"),
                SysCodeHelper.getRecordSet("MKT_TYPE"),
                SysCodeHelper.getRecordSet("SALES_CHNL"),
                SysCodeHelper.getRecordSet("PRC_LVL"),
                SysCodeHelper.getRecordSet("MFR_BRAND_ID"),
                SysCodeHelper.getRecordSet("PROD_GRD"),
                SysCodeHelper.getRecordSet("PROD_LINE"),
                SysCodeHelper.getRecordSet("STORY_LINE"),
                SysCodeHelper.getRecordSet("PROD_STYLE"),
                SysCodeHelper.getRecordSet("STK_GRD"),
                SysCodeHelper.getRecordSet("PCK_TYPE"),
                SysCodeHelper.getRecordSet("PROD_STATUS"),
                SysCodeHelper.getRecordSet("PROD_STD"),
                SysCodeHelper.getRecordSet("MKT_SORT"),
                BrandHelper.getValidRecordSet() };

        // Read here on the worker thread; applyRecordSets acts on it on the hook.
        shieldInactiveProduct = BoolStr.getBoolean(SysParameterHelper
                .getValue("SHIELD_INACTIVE_PRODUCT"));

        return result;
    }

    /**
     * Runs in the first open's hook with fetchRecordSets' array. It hides price columns the user
     * may not view, loads the lookup sets by index, builds the condition and sort items, adds the
     * status restriction when shielding, and sets the simple filter's defaults.
     */
    private void applyRecordSets(Object recsets) throws Exception {
        // Only the column's visibility changes; the column stays in listDataSet.
        if (!retailPriceView) { // 终端价
            listDataSet.getColumn("RT_UNIT_PRICE").setVisible(0);
        }

        if (!salesPriceView) {  // 批发价
            listDataSet.getColumn("WS_UNIT_PRICE").setVisible(0);
        }

        if (!purchasePriceView) {   // 进价
            listDataSet.getColumn("PU_UNIT_PRICE").setVisible(0);
        }

        // Each index must match the array order in fetchRecordSets. For example, [10] is GENDER,
        // [26] is PROD_STD and [28] is the brand set.
        DataSetHelper.loadFromRecordSet(booleanSet,
                ((RecordSet[]) recsets)[0]);
        DataSetHelper.loadFromRecordSet(colorSet, ((RecordSet[]) recsets)[1]);
        DataSetHelper.loadFromRecordSet(specGroupSet,
                ((RecordSet[]) recsets)[2]);
        DataSetHelper.loadFromRecordSet(specSet, ((RecordSet[]) recsets)[3]);
        DataSetHelper
                .loadFromRecordSet(editionSet, ((RecordSet[]) recsets)[6]);
        DataSetHelper.loadFromRecordSet(mainStyleSet,
                ((RecordSet[]) recsets)[7]);
        DataSetHelper.loadFromRecordSet(assisStyleSet,
                ((RecordSet[]) recsets)[8]);
        DataSetHelper.loadFromRecordSet(subStyleSet,
                ((RecordSet[]) recsets)[9]);

        DataSetHelper.loadFromRecordSet(genderSet, ((RecordSet[]) recsets)[10]);
        DataSetHelper.loadFromRecordSet(uomSet, ((RecordSet[]) recsets)[11]);
        DataSetHelper.loadFromRecordSet(suitePropSet,
                ((RecordSet[]) recsets)[12]);
        DataSetHelper.loadFromRecordSet(seasonSet, ((RecordSet[]) recsets)[13]);
        DataSetHelper.loadFromRecordSet(mktGrdSet, ((RecordSet[]) recsets)[14]);
        DataSetHelper
                .loadFromRecordSet(mktTypeSet, ((RecordSet[]) recsets)[15]);
        DataSetHelper.loadFromRecordSet(salesChnlSet,
                ((RecordSet[]) recsets)[16]);
        DataSetHelper.loadFromRecordSet(prcLvlSet, ((RecordSet[]) recsets)[17]);
        DataSetHelper.loadFromRecordSet(mfrBrandSet,
                ((RecordSet[]) recsets)[18]);
        DataSetHelper
                .loadFromRecordSet(prodGrdSet, ((RecordSet[]) recsets)[19]);
        DataSetHelper.loadFromRecordSet(prodLineSet,
                ((RecordSet[]) recsets)[20]);
        DataSetHelper.loadFromRecordSet(storyLineSet,
                ((RecordSet[]) recsets)[21]);
        DataSetHelper.loadFromRecordSet(prodStyleSet,
                ((RecordSet[]) recsets)[22]);
        DataSetHelper.loadFromRecordSet(stkGrdSet, ((RecordSet[]) recsets)[23]);
        DataSetHelper
                .loadFromRecordSet(pckTypeSet, ((RecordSet[]) recsets)[24]);
        DataSetHelper.loadFromRecordSet(prodStatusSet,
                ((RecordSet[]) recsets)[25]);
        DataSetHelper.loadFromRecordSet(prodStdSet, ((RecordSet[]) recsets)[26]);
        DataSetHelper.loadFromRecordSet(mktSortSet, ((RecordSet[]) recsets)[27]);
        DataSetHelper.loadFromRecordSet(brandSet, ((RecordSet[]) recsets)[28]);

        // The items are derived from listDataSet's current columns, which already include any
        // extra columns select() added before the dialog was shown.
        ArrayList sortItems = new ArrayList();

        ConditionItemsHelper.load(conditionItems, listDataSet, null);
        SortItemsHelper.load(sortItems, listDataSet, null);
        conditionTreePanel.setItems(conditionItems);
        sortListPanel.setItems(sortItems);

        // Adds PROD_STATUS = "A" to boundTree so every refresh carries it. An empty tree takes the
        // leaf as its root, and an AND root gets it as a new last child. Any other root is wrapped
        // in a new AND node together with the leaf; for example, a root OR(x, y) becomes AND(OR(x,
        // y), leaf).
        if (shieldInactiveProduct) {
            ConditionLeafNode pleaded = new ConditionLeafNode("PROD_STATUS",
                    22, "=");

            pleaded.setString("A");

            if (boundTree.getRoot() == null) {
                boundTree.setRoot(pleaded);
            } else if ((boundTree.getRoot() instanceof ConditionJointNode)
                    && ((ConditionJointNode) boundTree.getRoot()).joinType
                            .equals("AND")) {
                boundTree.addChildLast(boundTree.getRoot(), pleaded);
            } else {
                ConditionNode preoot = boundTree.getRoot();

                boundTree.setRoot(new ConditionJointNode("AND"));
                boundTree.addChildLast(boundTree.getRoot(), preoot);
                boundTree.addChildLast(boundTree.getRoot(), pleaded);
            }

            // The adjuster removes the "I" code and the null code from the status pick list that
            // the simple filter's PROD_STATUS$DESC column uses, so neither can be chosen there.
            simpleFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
                public void adjust(DataSet filterDataSet) {
                    Column statusColumn;

                    if ((statusColumn = filterDataSet
                            .hasColumn("PROD_STATUS$DESC")) != null) {
                        DataSet dataSet = statusColumn.getPickList()
                                .getPickListDataSet();
                        DataRow dataRow = new DataRow(dataSet, "CODE");
                        dataRow.setString("CODE", "I");

                        if (dataSet.locate(dataRow, 32)) {
                            dataSet.deleteRow();
                        }

                        // The same key row is reused to locate the entry whose CODE is null.
                        dataRow.setString("CODE", null);

                        if (dataSet.locate(dataRow, 32)) {
                            dataSet.deleteRow();
                        }
                    }
                }
            };
            // Applied at once so the filter data set that already exists is trimmed.
            simpleFilterPanel.adjustFilter();
        }

        // Sets the simple filter's defaults each time it is initialized. PROD_STATUS gets "A" if
        // the filter has that column, then each of the six supported preset keys is written when
        // the filter has a matching column. A preset PROD_STATUS overrides the "A" default because
        // it is written later.
        simpleFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
            public void initialize(DataSet filterDataSet) {
                if (simpleFilterPanel.getFilterDataSet().hasColumn(
                        "PROD_STATUS") != null) {
                    filterDataSet.setString("PROD_STATUS", "A");
                }

                if (presetValues != null) {
                    // Every preset value is cast to String, so callers must supply strings for
                    // these keys.
                    String code = (String) presetValues.get("PROD_CODE");
                    String PROD_NAME = (String) presetValues.get("PROD_NAME");
                    String PROD_CAT_ID = (String) presetValues.get("PROD_CAT_ID");
                    String INPUT_CODE = (String) presetValues.get("INPUT_CODE");
                    String BRAND_ID = (String) presetValues.get("BRAND_ID");
                    String PROD_STATUS = (String) presetValues.get("PROD_STATUS");

                    if ((code != null)
                            && (simpleFilterPanel.getFilterDataSet().hasColumn(
                                    "PROD_CODE") != null)) {
                        filterDataSet.setString("PROD_CODE", code);
                    }

                    if ((BRAND_ID != null)
                            && (simpleFilterPanel.getFilterDataSet().hasColumn(
                                    "BRAND_ID") != null)) {
                        filterDataSet.setString("BRAND_ID", BRAND_ID);
                    }

                    if ((PROD_NAME != null)
                            && (simpleFilterPanel.getFilterDataSet().hasColumn(
                                    "PROD_NAME") != null)) {
                        filterDataSet.setString("PROD_NAME", PROD_NAME);
                    }

                    if ((PROD_CAT_ID != null)
                            && (simpleFilterPanel.getFilterDataSet().hasColumn(
                                    "PROD_CAT_ID") != null)) {
                        filterDataSet.setString("PROD_CAT_ID", PROD_CAT_ID);
                    }

                    if ((INPUT_CODE != null)
                            && (simpleFilterPanel.getFilterDataSet().hasColumn(
                                    "INPUT_CODE") != null)) {
                        filterDataSet.setString("INPUT_CODE", INPUT_CODE);
                    }

                    if ((PROD_STATUS != null)
                            && (simpleFilterPanel.getFilterDataSet().hasColumn(
                                    "PROD_STATUS") != null)) {
                        filterDataSet.setString("PROD_STATUS", PROD_STATUS);
                    }
                }
            }
        };
        // Run now so the defaults are in place before the first refresh, including one queued by
        // autoRefresh.
        simpleFilterPanel.initializeFilter();
    }

    /**
     * Attaches a value picker to the OPR_CODE, STYLIST_CODE, CTRL_UNIT_CODE and PROD_CODE
     * condition items, so the advanced condition editor can fill a value from a selection dialog.
     * It must run after applyRecordSets has filled conditionItems.
     */
    private void bindValuePicker() { // 获取选择的值
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "OPR_CODE", "STYLIST_CODE", "CTRL_UNIT_CODE", "PROD_CODE"
        }, new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
                Object pickvalue = null;
                String name = conditionItem.name;
                // OWNER_ID from the client environment is passed to the unit and personnel
                // dialogs.
                BigDecimal ownerId = (BigDecimal) Consumer
                        .getDefaultConsumer().getEnv("OWNER_ID");

                if (name.equals("CTRL_UNIT_CODE")) {
                    RecordSet retvalue;

                    if ((retvalue = SysOwnerUnitSelectDialog.select(
                            ProductSelectDialog.this, ownerId, null, null,
                            true, false)) != null) {
                        // A single record yields one string and several yield a String array. For
                        // example, picking three units gives a three-element array of their
                        // UNIT_CODE values.
                        int i = retvalue.recordCount();

                        if (i > 1) {
                            String[] cs = new String[i];

                            for (int j = 0; j < i; j++) {
                                cs[j] = retvalue.getRecord(j).getField(
                                        "UNIT_CODE").getString();
                            }

                            pickvalue = cs;
                        } else {
                            pickvalue = retvalue.getRecord(0)
                                    .getField("UNIT_CODE").getString();
                        }
                    }
                } else if (name.equals("OPR_CODE")
                        || name.equals("STYLIST_CODE")) {
                    RecordSet retvalue;

                    // Operator and stylist codes come from the same personnel dialog and are taken
                    // from its PRSNL_CODE field.
                    if ((retvalue = SysOwnerPersonnelSelectDialog.select(
                            ProductSelectDialog.this, ownerId, "US", null,
                            true, false)) != null) {
                        int i = retvalue.recordCount();

                        if (i > 1) {
                            String[] cs = new String[i];

                            for (int j = 0; j < i; j++) {
                                cs[j] = retvalue.getRecord(j).getField(
                                        "PRSNL_CODE").getString();
                            }

                            pickvalue = cs;
                        } else {
                            pickvalue = retvalue.getRecord(0)
                                    .getField("PRSNL_CODE").getString();
                        }
                    }
                } else if (name.equals("PROD_CODE")) {
                    RecordSet retvalue;

                    // Opens a nested product dialog in multi-select mode with no bound tree or
                    // auto refresh, and collects the returned PROD_CODE values.
                    if ((retvalue = ProductSelectDialog.select(
                            ProductSelectDialog.this, null, true, false)) != null) {
                        int i = retvalue.recordCount();

                        if (i > 1) {
                            String[] cs = new String[i];

                            for (int j = 0; j < i; j++) {
                                cs[j] = retvalue.getRecord(j).getField(
                                        "PROD_CODE").getString();
                            }

                            pickvalue = cs;
                        } else {
                            pickvalue = retvalue.getRecord(0)
                                    .getField("PROD_CODE").getString();
                        }
                    }
                }

                if (pickvalue != null) {
                    value.value = pickvalue;
                }

                // False means the user cancelled, and value is left unchanged.
                return (pickvalue != null);
            }
        });
    }

    /**
     * Swaps the simple filter for the condition tree and sort list split pane. The divider is set
     * on a later event, once the newly visible pane has been laid out, because a proportional
     * location needs the pane's real size; 1.0 moves it to the right edge.
     */
    private class AdvancedModeRadioActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            simpleFilterPanel.setVisible(false);
            splitPane.setVisible(true);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    splitPane.setDividerLocation(1.0);
                }
            });
        }
    }

    // 追加
    private class AppendAction extends AbstractAction {
        AppendAction() {
            super("<", null);
        }

        /**
         * Acts only when fired from appendButton. After the move, Select follows the selected
         * list's size, the append buttons follow how many list rows remain selected, and the
         * remove buttons follow the selected list's size.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(appendButton)) {
                moveSelectedRows(listTable, selectedDataSet);
                rowCountLabel.setText(listDataSet.rowCount() + "");
                selectedCountLabel.setText(selectedDataSet.rowCount() + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                appendButton.setEnabled(listTable.getSelectedRows().length > 0);
                appendAllButton
                        .setEnabled(listTable.getSelectedRows().length > 0);
                removeButton
                        .setEnabled(selectedDataSet.getRowCount() > 0);
                removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
            }
        }
    }

    // 全部追加
    private class AppendAllAction extends AbstractAction {
        AppendAllAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            // Selects every list row and moves them all into the selected list. Rows whose
            // PROD_CODE is already there are dropped from the list without being copied.
            if (e.getSource().equals(appendAllButton)) {
                listTable.selectAll();
                moveRowsAndPost(listTable, selectedDataSet);
                rowCountLabel.setText(listDataSet.rowCount() + "");
                selectedCountLabel.setText(selectedDataSet.rowCount() + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                appendButton.setEnabled(listTable.getSelectedRows().length > 0);
                appendAllButton
                        .setEnabled(listTable.getSelectedRows().length > 0);
                removeButton
                        .setEnabled(selectedDataSet.getRowCount() > 0);
                removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
            }
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        /**
         * Disposes without setting selectResult, so select returns null.
         */
        public void actionPerformed(ActionEvent e) {
            ProductSelectDialog.this.dispose();
        }
    }

    private class ListDataSetRowFilterListener implements RowFilterListener {
        /**
         * A row stays visible only when the shield panel's conditions match it; refilter,
         * triggered by the shield panel, re-runs this test.
         */
        public void filterRow(ReadRow current, RowFilterResponse response) {
            if (shieldFilterPanel.match(current)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Outside stepping, a double click acts as Select. In stepping mode it moves the
            // current list selection into the selected list, but only while appendButton is
            // enabled.
            if (!stepping) {
                if ((e.getClickCount() >= 2)
                        && selectButton.isEnabled()) {
                    selectButton.doClick();
                }
            } else {
                if ((e.getClickCount() >= 2)
                        && appendButton.isEnabled()) {
                    moveSelectedRows(listTable, selectedDataSet);
                    rowCountLabel.setText(listDataSet.rowCount() + "");
                    selectedCountLabel.setText(selectedDataSet.rowCount() + "");
                    selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                    appendButton.setEnabled(listTable.getSelectedRows().length > 0);
                    appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
                    removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
                    removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
                }
            }
        }
    }

    // 刷新
    private class RefreshAction extends AbstractAction {

        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The list is emptied first, so it is cleared even when the refresh stops below on a
            // bad or missing condition or a busy worker.
            listDataSet.empty();

            ConditionTree currentTree;
            SortList currentSortList;

            // Simple mode builds the tree from the filter panel and sends an empty sort list.
            // Advanced mode reads the condition and sort panels, whose errors are shown to the
            // user and end the refresh.
            if (simpleModeRadio.isSelected()) {
                currentTree = simpleFilterPanel.buildFilterTree();
                currentSortList = new SortList();
            } else {
                try {
                    currentTree = conditionTreePanel.getTree();
                    currentSortList = sortListPanel.getList();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ProductSelectDialog.this,
                            ExceptionFormat.format(ex),
                            ProductSelectDialog.this.getTitle(),
                            0);
                    return;
                }
            }

            // If the root is null after shear, there is no usable filter condition, and the
            // refresh is refused with a message.
            currentTree.shear();

            if (currentTree.getRoot() == null) {
                JOptionPane.showMessageDialog(ProductSelectDialog.this,
                        DataModel.getDefault().getSentence(
                                "MSG_FILTER_CONDITON_IS_REQUIRED"),
                        ProductSelectDialog.this.getTitle(),
                        0);
                return;
            }

            // Criteria map sent to listEr: "bound" carries the fixed conditions, "filter" the
            // user's tree, "sort" the sort list and "maxRows" the spinner value.
            HashMap<String, Object> crit = new HashMap<String, Object>();

            crit.put("bound", boundTree);
            crit.put("filter", currentTree);
            crit.put("sort", currentSortList);
            crit.put("maxRows", (Integer) maxRowsSpinner.getValue());

            // While a job is running, such as the first-open lookup fetch or an earlier refresh,
            // the click only leaves the list emptied.
            if (!wireWorker.isIdle()) {
                return;
            }

            // Runs on the worker thread. It calls listEr on a Product stub created from the
            // current session and returns the filled record set. A false return becomes a
            // RemoteException carrying errinf's message, which the worker passes to its corrector.
            class ListWorker implements WireWorker.Worker {
                private Object criteria;

                public ListWorker(Object criteria) {
                    super();
                    this.criteria = criteria;
                }

                public Object work() throws Throwable {
                    VariantHolder retHolder = new VariantHolder();

                    // Starts the holder with an empty TransientRecordSet for listEr to fill or
                    // replace.
                    retHolder.value = new TransientRecordSet();

                    boolean ok = true;
                    VariantHolder errinf = new VariantHolder();

                    ok = ((Product) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(Product.class))
                            .listEr(queryName, queryArg, criteria, retHolder,
                                    errinf);

                    if (!ok) {
                        throw new RemoteException(
                                (String) errinf.value);
                    }

                    return retHolder.value;
                }
            }

            wireWorker.setWorker(new ListWorker(crit));

            // Runs when the worker finishes. It unhooks itself, loads at most the spinner's
            // current row count into listDataSet and moves to the first row. If the server
            // returned more columns than selectedDataSet has, it rebuilds selectedDataSet's
            // columns from the result format.
            class ListHook implements WireWorker.Hook {
                public void hook(Object result) {
                    // Cleared on each run; every refresh installs a fresh ListHook before
                    // starting.
                    wireWorker.setHook(null);

                    DataSetHelper.loadFromRecordSet(listDataSet,
                            (RecordSet) result, true, null,
                            ((Integer) maxRowsSpinner.getValue()).intValue());

                    if (!listDataSet.isEmpty()) {
                        listDataSet.first();
                    }

                    // For example, a query with extra columns returns more fields than the cloned
                    // structure, so stepping selections can then carry them too.
                    if (selectedDataSet.getColumnCount() < listDataSet
                            .getColumnCount()) {
                        DataSetHelper.loadMetaFromRecordFormat(selectedDataSet,
                                ((RecordSet) result).getFormat());
                        selectedDataSet.open();
                    }

                    // Button states and count labels are refreshed only here, after the new rows
                    // are in.
                    updateButtonStates();
                }
            }

            wireWorker.setHook(new ListHook());
            wireWorker.start();
        }
    }

    private class RemoveAction extends AbstractAction {
        RemoveAction() {
            super(">", null);
        }

        /**
         * Moves the rows selected in the selected list back into listDataSet, skipping codes
         * already present there, then updates the buttons the same way as AppendAction.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(removeButton)) {
                moveSelectedRows(selectedTable, listDataSet);
                rowCountLabel.setText(listDataSet.rowCount() + "");
                selectedCountLabel.setText(selectedDataSet.rowCount() + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                appendButton.setEnabled(listTable.getSelectedRows().length > 0);
                appendAllButton
                        .setEnabled(listTable.getSelectedRows().length > 0);
                removeButton
                        .setEnabled(selectedDataSet.getRowCount() > 0);
                removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
            }
        }
    }

    private class RemoveAllAction extends AbstractAction {
        RemoveAllAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            // Selects every row of the selected list and returns them all to listDataSet.
            if (e.getSource().equals(removeAllButton)) {
                selectedTable.selectAll();
                moveRowsAndPost(selectedTable, listDataSet);
                rowCountLabel.setText(listDataSet.rowCount() + "");
                selectedCountLabel.setText(selectedDataSet.rowCount() + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                appendButton.setEnabled(listTable.getSelectedRows().length > 0);
                appendAllButton
                        .setEnabled(listTable.getSelectedRows().length > 0);
                removeButton
                        .setEnabled(selectedDataSet.getRowCount() > 0);
                removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
            }
        }
    }

    // 选择
    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        /**
         * Builds selectResult from a RecordFormat made from the source data set's metadata and one
         * Record per row, then disposes so select can return it. In stepping mode the source is
         * the whole selected list; otherwise it is the list table's highlighted rows.
         */
        public void actionPerformed(ActionEvent e) {
            if (stepping) {
                if (selectedDataSet.rowCount() <= 0) {
                    // Nothing to select
                    return;
                }

                // A fresh format per call, filled from selectedDataSet's columns, including any
                // added after a wider refresh.
                RecordFormat format = new RecordFormat("@");

                DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);
                selectResult = new RecordSet(format);
                selectResult.setTrace(false);

                DataRow dataRow = new DataRow(selectedDataSet);

                // Every row of the selected list is returned, not only the highlighted ones, so
                // its selection is widened first.
                selectedTable.selectAll();

                int[] rows = selectedTable.getSelectedRows();

                for (int row : rows) {
                    selectedTable.getDataSet().getDataRow(row, dataRow);

                    Record selectedRecord = new Record(format);

                    DataSetHelper.saveRowToRecord(dataRow, selectedRecord);
                    selectResult.append(selectedRecord);
                }

                ProductSelectDialog.this.dispose();
            } else {
                // With nothing selected, the dialog stays open and selectResult stays null.
                if (listTable.getSelectedRow() < 0) {
                    // Nothing to select
                    return;
                }

                RecordFormat format = new RecordFormat("@");

                DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
                selectResult = new RecordSet(format);
                selectResult.setTrace(false);

                DataRow dataRow = new DataRow(listDataSet);
                int[] rows = listTable.getSelectedRows();

                // The row indexes are view positions read through the filtered data set, so only
                // rows visible after the shield filter can be returned.
                for (int row : rows) {
                    listTable.getDataSet().getDataRow(row, dataRow);

                    Record selectedRecord = new Record(format);

                    DataSetHelper.saveRowToRecord(dataRow, selectedRecord);
                    selectResult.append(selectedRecord);
                }

                ProductSelectDialog.this.dispose();
            }
        }
    }

    private class SelectAllAction extends AbstractAction {
        SelectAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Only highlights every list row; the user must still press Select.
            listTable.selectAll();
        }
    }

    private class SelectedTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // In stepping mode a double click returns the selection to the list. The labels and
            // buttons are then set only by moveSelectedRows' own updateButtonStates call.
            if (stepping && (e.getClickCount() >= 2)
                    && removeButton.isEnabled()) {
                moveSelectedRows(selectedTable, listDataSet);
            }
        }
    }

    private class SimpleModeRadioActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            simpleFilterPanel.setVisible(true);
            splitPane.setVisible(false);
        }
    }

    //多选、步进选择
    private class SteppingAction extends AbstractAction {
        SteppingAction() {
            super();
        }

        /**
         * Ticking the box turns stepping on: the selected panel appears, Select All is hidden and
         * Select follows the selected list's row count. Unticking hides the panel and makes Select
         * follow the list selection; rows already in selectedDataSet stay there for the next time
         * stepping is on.
         */
        public void actionPerformed(ActionEvent e) {
            if (steppingCheckBox.isSelected()) {
                if (selectedTable.getRowCount() > 0) {
                    selectButton.setEnabled(true);
                } else {
                    selectButton.setEnabled(false);
                }
                stepping = true;
                selectAllButton.setVisible(false);
                selectedPanel.setVisible(true);
                ProductSelectDialog.this.pack();
            } else {
                stepping = false;
                selectedPanel.setVisible(false);
                selectAllButton.setVisible(true);
                selectButton.setEnabled(listTable.getSelectedRows().length > 0);
                ProductSelectDialog.this.pack();
            }

            // The dialog is repacked because its width changes with the selected panel, then
            // recentred on the component passed to select.
            ProductSelectDialog.this.pack();
            setLocationRelativeTo(owner);
        }
    }

    /**
     * Acts on the first windowOpened only. It attaches the worker's display and sets error and
     * resume handlers that refresh the button states. It then starts a job that fetches the
     * lookups in the background and applies them in the hook.
     */
    private class ThisWindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            if (!firstOpen) {
                return;
            }

            // The display goes into bottomPanel, and the list content and action buttons are
            // passed along with it.
            wireWorker.attachDesktop(ProductSelectDialog.this.getTitle(),
                    3, bottomPanel,
                    new Component[] { listContentPanel, actionButtonPanel });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    updateButtonStates();
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    updateButtonStates();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // Cleared before applying, so a failed apply is not retried on a later open.
                    firstOpen = false;

                    try {
                        // applyRecordSets fills conditionItems, which bindValuePicker needs, so
                        // the two calls must stay in this order.
                        applyRecordSets(result);
                        bindValuePicker();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(ProductSelectDialog.this,
                                ExceptionFormat.format(ex),
                                ProductSelectDialog.this.getTitle(),
                                0);
                    }

                    // The refresh is queued on the event thread, so it runs after this hook has
                    // returned and after the filter defaults were set above.
                    if (autoRefresh) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                refreshAction
                                        .actionPerformed(new ActionEvent(
                                                refreshAction, 0, (String) refreshAction
                                                        .getValue(Action.ACTION_COMMAND_KEY)));
                            }
                        });
                    }

                    // Runs whether or not applying succeeded, so the buttons reflect the current
                    // data.
                    updateButtonStates();
                }
            });
            // The worker body calls fetchRecordSets off the event thread, and its returned array
            // becomes the hook's result.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchRecordSets();
                }
            });
            wireWorker.start();
        }
    }
}
