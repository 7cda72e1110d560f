/*
 * Lists pending goods receiving tasks in a read-only grid and turns the selected tasks into goods
 * receipt notes on the server. prepareData reads system parameters and code tables into an array,
 * and prepared loads that array into the lookup datasets and applies column visibility, merge mode
 * and privilege settings. The grid shows either the task dataset or summaryDataSet, which
 * updateListView rebuilds as an aggregate of the tasks whenever a group column is chosen in
 * groupCombo. showStatus enables the generate and detail actions from the current selection.
 * GenerateAction collects the document keys of the chosen tasks and sends them through the frame's
 * worker; on success it deletes those rows locally and opens the resulting notes, taking the
 * warehouse from the default-warehouse field backed by warehDataSet when the selected row has
 * none.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.CodeTable;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceivingTask;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class GoodsReceivingTaskFrame extends SingleDataSetFrame {
    /**
     * One-row holder for the default warehouse typed in the option panel. The user edits
     * WAREH_NUM; the column change listener fills WAREH_ID once the number resolves, and
     * GenerateAction reads WAREH_ID when the selected task or summary row has no warehouse of its
     * own.
     */
    private StorageDataSet warehDataSet;

    private JPanel warehPanel;

    private JdbTextField warehNumField;

    private JdbButton warehFindButton;

    /**
     * Lookup rows for the TASK_DOC_TYPE_DESC pick list, loaded in prepared from the DOC_TYPE code
     * table.
     */
    private StorageDataSet docTypeDataSet;

    /**
     * Loaded in prepared from the BOOLEAN code table and shared by the MULTI_IMPL_DESC and
     * SUSPENDED_DESC pick lists.
     */
    private StorageDataSet statusDataSet;

    /**
     * Lookup rows for the RCV_MODE_DESC pick list, loaded in prepared from the RCV_MODE code
     * table.
     */
    private StorageDataSet rcvModeDataSet;

    /**
     * Replaced in buildUi by a structural clone of dataSet, so it carries every task column.
     * updateListView refills it with aggregated rows; it stays non-editable, with deletes switched
     * on only around that refill and around the removal of a summary row after generation.
     */
    private StorageDataSet summaryDataSet;

    /**
     * The five task property lookups feed the TASK_PROP_n_DESC pick lists; each receives either
     * the code table named in WAREHOUSE_RECEIVING_TASK_PROPERTIES or an empty CODE/DESCRIPTION
     * record set.
     */
    private StorageDataSet taskProp1DataSet;

    private StorageDataSet taskProp2DataSet;

    private StorageDataSet taskProp3DataSet;

    private StorageDataSet taskProp4DataSet;

    private StorageDataSet taskProp5DataSet;

    private JPanel footerFillPanel;

    /**
     * Bound to the TTL_VAL_SUM aggregate column of dataSet, so it shows the value total of the
     * loaded tasks; prepared hides it when price viewing is controlled and not granted.
     */
    private JdbLabel ttlValSumLabel;

    private JLabel ttlValLabel;

    /**
     * Bound to the TTL_QTY_SUM aggregate column of dataSet and shows the quantity total of the
     * loaded tasks.
     */
    private JdbLabel ttlQtySumLabel;

    private JLabel ttlQtyLabel;

    private JLabel defaultOfLabel;

    private JCheckBox genDetailCheck;

    private JCheckBox displayAfterGenCheck;

    private JPanel optionPanel;

    private JButton generateButton;

    private JButton detailButton;

    private JLabel groupLabel;

    private JComboBox groupCombo;

    private JCheckBox mergeCheck;

    /**
     * Raw UI_GOODS_RECEIVING_TASK parameter, read in prepareData and parsed into option defaults
     * in prepared.
     */
    private String uiSettings = "";

    /**
     * Length of the default JOIN_DATE filter window in days; the initial -1 leaves
     * initializeFilter doing nothing unless DEFAULT_DAYS_IN_DOC_FILTER or a DAYS setting supplies
     * a positive number.
     */
    private int defaultDays = -1;

    /**
     * Normalised in prepared to N, F or U; N disables grouping and merging, and only U makes
     * showStatus check that selected tasks can be merged.
     */
    private String mergeMode;

    /**
     * When true, the task privilege may be held per mode; checkPrivilege then gathers those modes
     * and the warehouse privilege filters are applied only for global holders.
     */
    private boolean privilegeByMode = false;

    /**
     * Maps a privilege name to the modes the user holds for it, with "*" when the privilege is
     * granted outright; filled by checkPrivilege and read in prepared and in the warehouse
     * selector.
     */
    private HashMap<String, ArrayList<String>> privilegeCache = new HashMap<>();

    private GenerateAction generateAction = new GenerateAction();

    private ShowDetailAction showDetailAction = new ShowDetailAction();

    /**
     * Copy of canView taken in checkPrivileges; showStatus requires it before enabling either
     * action.
     */
    private boolean hasViewPrivilege = false;

    /**
     * Shows either the plain task list or the tasks aggregated by the chosen group column.
     */
    private void updateListView() {
        // An empty code in the selected item means the plain, ungrouped task list.
        String groupField = ((CodeValue) this.groupCombo.getSelectedItem()).code.toString();
        if (groupField.equals("")) {
            // The grid is rebound only when it currently shows the summary; setting the dataset to
            // null first makes the table drop the summary columns before attaching dataSet again.
            if (this.listTable.getDataSet() != this.dataSet) {
                this.listTable.setDataSet(null);
                this.listTable.setDataSet(this.dataSet);
            }
            // Selection mode 2 lets several task rows be selected, which the merge check in
            // showStatus and the row loop in GenerateAction read through getSelectedRows.
            this.listTable.setSelectionMode(
                    2);
        } else {
            String[] groupBy = null;
            if (groupField.equals("DELIV_UNIT_ID")) {
                // Grouping by delivering unit keys on warehouse, document type, document unit and
                // delivering unit; the other choice also keys on the delivering warehouse. For
                // example three tasks with the same keys and TTL_QTY 2, 3 and 5 become one summary
                // row with TTL_QTY 10.
                groupBy = new String[] { "WAREH_ID", "WAREH_NUM", "WAREH_NAME", "TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "DELIV_UNIT_ID", "DELIV_UNIT_NUM", "DELIV_UNIT_NAME" };
            } else {
                groupBy = new String[] { "WAREH_ID", "WAREH_NUM", "WAREH_NAME", "TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "DELIV_UNIT_ID", "DELIV_UNIT_NUM", "DELIV_UNIT_NAME", "DELIV_WAREH_ID", "DELIV_WAREH_NUM", "DELIV_WAREH_NAME" };
            }
            RecordSet rs = new RecordSet();
            // The aggregate is computed from a record set snapshot of every loaded task, so it
            // always reflects the full contents of dataSet at this moment.
            DataSetHelper.saveToRecordSet(this.dataSet, rs, true, null);
            rs = RecordSetHelper.aggregateRecordSet(rs, groupBy, new String[] { "TTL_QTY", "TTL_VAL" });
            // summaryDataSet is opened with deletes disabled, so they are enabled just long enough
            // to clear the previous aggregate before loading the new one.
            this.summaryDataSet.setEnableDelete(true);
            this.summaryDataSet.deleteAllRows();
            this.summaryDataSet.setEnableDelete(false);
            DataSetHelper.loadFromRecordSet(this.summaryDataSet, rs, true, null);
            // The delivering warehouse columns are grouping keys only for the delivering-warehouse
            // choice, so they are shown only then and hidden when grouping by delivering unit.
            this.summaryDataSet.getColumn("DELIV_WAREH_NUM").setVisible(!groupField.equals("DELIV_UNIT_ID") ? 1 : 0);
            this.summaryDataSet.getColumn("DELIV_WAREH_NAME").setVisible(!groupField.equals("DELIV_UNIT_ID") ? 1 : 0);
            // These per-task columns have no single value after aggregation, so they are hidden in
            // the summary view.
            String[] hiddenFields = new String[] { "JOIN_TIME", "MULTI_IMPL_DESC", "IMPL_TIMES", "SUSPENDED_DESC", "REMARKS", "TASK_DOC_NUM", "TASK_DOC_TYPE_DESC", "TASK_DOC_DATE" };
            // Hiding and rebinding happen only on the switch from the task list to the summary; a
            // later regroup keeps the existing binding and just refreshed rows.
            if (this.listTable.getDataSet() != this.summaryDataSet) {
                for (int i = 0; i < hiddenFields.length; i++)
                    this.summaryDataSet.getColumn(hiddenFields[i]).setVisible(0);
                this.listTable.setDataSet(null);
                this.listTable.setDataSet(this.summaryDataSet);
                this.listTable.setSelectionMode(0);
            }
            this.listTable
                    .setSelectionMode(
                            0);
        }
        // The view change alters which rows are selected and whether the detail action applies, so
        // action states are recomputed.
        showStatus();
    }

    /**
     * After a refresh reloads dataSet, the summary would still hold the old aggregate, so it is
     * rebuilt when a group column is chosen; the ungrouped view is already bound to dataSet.
     */
    protected void afterRefresh() {
        if (this.groupCombo.getSelectedItem() != null && !((CodeValue) this.groupCombo.getSelectedItem()).code.toString().equals(""))
            updateListView();
    }

    /**
     * Builds the component tree; a buildUi failure is only printed, and the frame is still packed
     * around whatever was built.
     */
    public GoodsReceivingTaskFrame() {
        setBounds(0, 0, 750, 540);
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Returns an eight-slot array for prepared: slot 0 the BOOLEAN codes, 1 the DOC_TYPE codes, 2
     * the RCV_MODE codes and 3 to 7 the lookups for TASK_PROP_1 to TASK_PROP_5. It also hides all
     * property columns and then shows those the configuration names.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = GoodsReceivingTask.class;
        try {
            // A missing or non-numeric parameter is swallowed and leaves defaultDays at -1; a DAYS
            // entry in the UI settings can still override it in prepared.
            this.defaultDays = (new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
        } catch (Exception exception) {}
        Object[] ret = new Object[8];
        ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        ret[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        ret[2] = SysCodeHelper.getRecordSet("RCV_MODE");
        // Empty record set with CODE and DESCRIPTION fields; the same object is placed in every
        // property slot so unconfigured properties get empty pick lists.
        RecordFormat rf = new RecordFormat("@");
        rf.appendField(new RecordFieldFormat("SYS_CODE_DTL.CODE"));
        rf.appendField(new RecordFieldFormat("SYS_CODE_DTL.DESCRIPTION"));
        RecordSet rs = new RecordSet(rf);
        int i;
        for (i = 1; i <= 5; i++) {
            ret[2 + i] = rs;
            // Both the raw and the description column of every property start hidden, and the
            // parsing below reveals exactly one of the two for each configured property.
            this.dataSet.getColumn("TASK_PROP_" + i).setVisible(0);
            this.dataSet.getColumn("TASK_PROP_" + i + "_DESC").setVisible(0);
        }
        // Entries look like TASK_PROP_n or TASK_PROP_n@codeTable
        String taskProps = SysParameterHelper.getValue("WAREHOUSE_RECEIVING_TASK_PROPERTIES");
        if (taskProps.length() > 0) {
            // Entries are separated by ';'. For example "TASK_PROP_2@COLOR;TASK_PROP_4" shows
            // TASK_PROP_2_DESC with the COLOR code table as lookup, provided that table resolves,
            // and shows the raw TASK_PROP_4 column.
            String[] props = taskProps.split(";");
            for (int index = 0; index < props.length; index++) {
                String prop = props[index];
                String codeTableName = null;
                int k = prop.indexOf("@");
                // Only an '@' after the first character splits off a code table name; an entry
                // starting with '@' is kept whole and then fails the prefix test.
                if (k > 0) {
                    codeTableName = prop.substring(k + 1);
                    prop = prop.substring(0, k);
                }
                if (prop.startsWith("TASK_PROP_"))
                    try {
                        // The suffix must parse as a number from 1 to 5; anything else, and any
                        // exception during the lookup, leaves that entry without effect.
                        int j = Integer.parseInt(prop.substring("TASK_PROP_".length()));
                        if (j >= 1 && j <= 5) {
                            rs = null;
                            if (codeTableName != null && codeTableName.length() > 0)
                                rs = CodeTable.defaultCodeTable.getRecordSet(codeTableName);
                            // When no code table is named or the named one is not found, the raw
                            // code column is shown instead of the description column, and the slot
                            // keeps the empty default.
                            if (rs == null) {
                                this.dataSet.getColumn(prop).setVisible(1);
                            } else {
                                this.dataSet.getColumn(prop + "_DESC").setVisible(1);
                                ret[2 + j] = rs;
                            }
                        }
                    } catch (Exception ignored) {}
            }
        }
        this.uiSettings = SysParameterHelper.getValue("UI_GOODS_RECEIVING_TASK");
        // Read here so checkPrivilege and prepared see the per-mode privilege setting.
        this.privilegeByMode = BoolStr.getBoolean(SysParameterHelper.getValue("GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE"));
        return ret;
    }

    /**
     * Loads the prepareData slots into the lookup datasets in slot order, then sets up the group
     * choices, price visibility, UI option defaults, merge mode and privilege filter variables.
     */
    protected void prepared(Object prepareData) throws RemoteException {
        Object[] ret = (Object[])prepareData;
        DataSetHelper.loadFromRecordSet(this.statusDataSet, (RecordSet)ret[0]);
        DataSetHelper.loadFromRecordSet(this.docTypeDataSet, (RecordSet)ret[1]);
        DataSetHelper.loadFromRecordSet(this.rcvModeDataSet, (RecordSet)ret[2]);
        DataSetHelper.loadFromRecordSet(this.taskProp1DataSet, (RecordSet)ret[3]);
        DataSetHelper.loadFromRecordSet(this.taskProp2DataSet, (RecordSet)ret[4]);
        DataSetHelper.loadFromRecordSet(this.taskProp3DataSet, (RecordSet)ret[5]);
        DataSetHelper.loadFromRecordSet(this.taskProp4DataSet, (RecordSet)ret[6]);
        DataSetHelper.loadFromRecordSet(this.taskProp5DataSet, (RecordSet)ret[7]);
        Vector<CodeValue> codes = new Vector<>();
        Vector<CodeValue> merge = new Vector<>();
        // The first entry, with an empty code, stands for no grouping; the other two codes are the
        // column names updateListView and GenerateAction group and search by.
        merge.add(new CodeValue("", ""));
        merge.add(new CodeValue("DELIV_UNIT_ID", DataModel.getDefault().getCaption("DELIV_UNIT")));
        merge.add(new CodeValue("DELIV_WAREH_ID", DataModel.getDefault().getCaption("DELIV_WAREH")));
        this.groupCombo.setModel(new DefaultComboBoxModel<>(merge));
        String priceView = SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL");
        boolean priceViewControlled = BoolStr.getBoolean(priceView);
        VariantHolder remarks = new VariantHolder();
        // When price viewing is controlled and the user lacks DOC_LOGISTICS_PRICE_VIEW, the value
        // column, its total and the footer labels are hidden.
        if (priceViewControlled && !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, remarks)) {
            this.dataSet.getColumn("TTL_VAL").setVisible(0);
            this.dataSet.getColumn("TTL_VAL_SUM").setVisible(0);
            this.ttlValLabel.setVisible(false);
            this.ttlValSumLabel.setVisible(false);
        }
        // UI settings are KEY=VALUE pairs separated by ';'
        if (this.uiSettings != null && this.uiSettings.trim().length() > 0) {
            // Settings look like "DAYS=7;DISP_AFTER_GEN=N;GEN_DTL=Y". Entries without '=' or with
            // a blank value are skipped and unknown keys are ignored; a DAYS value that is not an
            // integer throws NumberFormatException from this method.
            String[] phrases = this.uiSettings.split(";");
            for (int i = 0; i < phrases.length; i++) {
                String[] parts = phrases[i].split("=");
                if (parts.length > 1 && parts[1].trim().length() != 0)
                    if (parts[0].equals("DAYS")) {
                        this.defaultDays = Integer.parseInt(parts[1]);
                    } else if (parts[0].equals("DISP_AFTER_GEN")) {
                        this.displayAfterGenCheck.setSelected(BoolStr.getBoolean(parts[1]));
                    } else if (parts[0].equals("MERGE")) {
                        this.mergeCheck.setSelected(BoolStr.getBoolean(parts[1]));
                    } else if (parts[0].equals("GEN_DTL")) {
                        this.genDetailCheck.setSelected(BoolStr.getBoolean(parts[1]));
                    }
            }
        }
        // Any value other than N or F, including an empty parameter, is treated as U.
        this.mergeMode = SysParameterHelper.getValue("GOODS_RECEIVING_TASK_MERGE_MODE").toUpperCase();
        if (!this.mergeMode.equals("N") && !this.mergeMode.equals("F"))
            this.mergeMode = "U";
        // Selecting the first entry, the ungrouped choice, makes the grid start on the plain task
        // list.
        this.groupCombo.setSelectedIndex(0);
        // Mode N turns off grouping and merging and allows only a single task per generation.
        if (this.mergeMode.equals("N")) {
            this.groupCombo.setEnabled(false);
            this.mergeCheck.setSelected(false);
            this.mergeCheck.setEnabled(false);
            this.listTable.setSelectionMode(0);
        } else {
            this.listTable.setSelectionMode(
                    2);
        }
        // Reads the cache entry stored by checkPrivilege for this key, so checkPrivileges must
        // already have run; the warehouse and delivering-side privilege filters are applied unless
        // the privilege is held per mode without the global mode.
        if (!this.privilegeByMode || this.privilegeCache.get("GOODS_RECEIVING_TASK").contains(Global.GLOBAL_ID)) {
            this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "GOODS_RECEIVING_TASK");
            this.dataSetFilterPanel.getVariables().put("PRIV_DELIV_UNIT", "GOODS_RECEIVING_TASK");
            this.dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH", "GOODS_RECEIVING_TASK");
        }
        showStatus();
    }

    /**
     * The frame only views and generates, so insert, modify and delete are always refused; view
     * depends on GOODS_RECEIVING_TASK.
     */
    protected void checkPrivileges() throws Exception {
        this.canView = checkPrivilege("GOODS_RECEIVING_TASK");
        this.hasViewPrivilege = this.canView;
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // When rows exist but nothing is selected, the dataset's current row is selected so the
        // actions have a target.
        if (this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() == -1)
            this.listTable.getSelectionModel().setSelectionInterval(this.dataSet.getRow(), this.dataSet.getRow());
        boolean ok = true;
        int[] selectedRows = this.listTable.getSelectedRows();
        // The detail view is the ungrouped task list; merge checks and the detail action apply
        // only there.
        boolean detail = (this.groupCombo.getSelectedItem() == null || ((CodeValue)this.groupCombo.getSelectedItem()).code.toString().equals(""));
        // When merging, all selected tasks must share document type, document unit and delivering unit
        if (detail && this.mergeCheck.isSelected() && this.mergeMode.equals("U")) {
            // These seeds are only placeholders, since the first selected row always passes and
            // replaces them.
            String docType = "#";
            BigDecimal docUnitId = Global.UNKNOWN_ID;
            BigDecimal delivUnitId = Global.UNKNOWN_ID;
            DataRow row = new DataRow(this.dataSet);
            int i = 0;
            while (i < selectedRows.length) {
                this.listTable.getDataSet().getDataRow(selectedRows[i], row);
                // Each selected row must match the previous one in document type, document unit
                // and delivering unit. For example types A, A, B stop at the third row, ok becomes
                // false and generate is disabled.
                if (i <= 0 || (row.getString("TASK_DOC_TYPE").equals(docType) && row.getBigDecimal("TASK_DOC_UNIT_ID").compareTo(docUnitId) == 0 && row.getBigDecimal("DELIV_UNIT_ID").compareTo(delivUnitId) == 0)) {
                    docType = row.getString("TASK_DOC_TYPE");
                    docUnitId = row.getBigDecimal("TASK_DOC_UNIT_ID");
                    delivUnitId = row.getBigDecimal("DELIV_UNIT_ID");
                    i++;
                    continue;
                }
                ok = false;
                break;
            }
        }
        // An action needs consistent rows, some loaded data in either view and a selected row.
        boolean canAct = (ok && (this.dataSet.getRowCount() > 0 || this.summaryDataSet.getRowCount() > 0) && this.listTable.getSelectedRow() != -1);
        this.generateAction.setEnabled((canAct && this.hasViewPrivilege));
        // The detail action opens a single source document, so it also requires exactly one
        // selected row in the detail view.
        this.showDetailAction.setEnabled((canAct && this.hasViewPrivilege && selectedRows.length == 1 && detail));
    }

    /**
     * Creates the lookup datasets, defines the task and default-warehouse columns, clones the
     * summary structure and lays out the option panel, toolbar and footer totals.
     */
    private void buildUi() throws Exception {
        this.warehDataSet = new StorageDataSet();
        this.statusDataSet = new StorageDataSet();
        this.docTypeDataSet = new StorageDataSet();
        this.rcvModeDataSet = new StorageDataSet();
        this.summaryDataSet = new StorageDataSet();
        this.taskProp1DataSet = new StorageDataSet();
        this.taskProp2DataSet = new StorageDataSet();
        this.taskProp3DataSet = new StorageDataSet();
        this.taskProp4DataSet = new StorageDataSet();
        this.taskProp5DataSet = new StorageDataSet();
        Column WAREH_ID = new Column();
        // WAREH_ID receives the resolved warehouse identifier and WAREH_NUM holds the typed
        // number; the number column's listeners do the resolving.
        WAREH_ID.setModel("WAREH.WAREH_ID");
        Column WAREH_NUM = new Column();
        WAREH_NUM.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
        WAREH_NUM.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
        WAREH_NUM.setModel("WAREH.WAREH_NUM");
        this.warehDataSet.setColumns(new Column[] { WAREH_ID, WAREH_NUM });
        this.warehDataSet.open();
        Column WAREH_ID1 = new Column();
        WAREH_ID1.setVisible(0);
        WAREH_ID1.setModel("WAREH_RCV_TASK.WAREH_ID");
        Column WAREH_NUM1 = new Column();
        WAREH_NUM1.setModel("WAREH.WAREH_NUM");
        Column WAREH_NAME = new Column();
        WAREH_NAME.setModel("WAREH.WAREH_NAME");
        Column TASK_DOC_UNIT_ID = new Column();
        TASK_DOC_UNIT_ID.setVisible(0);
        TASK_DOC_UNIT_ID.setModel("WAREH_RCV_TASK.TASK_DOC_UNIT_ID");
        Column TASK_DOC_TYPE = new Column();
        TASK_DOC_TYPE.setVisible(0);
        TASK_DOC_TYPE.setModel("WAREH_RCV_TASK.TASK_DOC_TYPE");
        Column TASK_DOC_TYPE_DESC = new Column();
        // The pick list finds the DOC_TYPE row whose CODE equals TASK_DOC_TYPE and shows its
        // DESCRIPTION in this column.
        TASK_DOC_TYPE_DESC.setPickList(new PickListDescriptor(this.docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TASK_DOC_TYPE" }, "DESCRIPTION", true));
        TASK_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
        Column TASK_DOC_NUM = new Column();
        TASK_DOC_NUM.setModel("WAREH_RCV_TASK.TASK_DOC_NUM");
        Column TASK_DOC_DATE = new Column();
        TASK_DOC_DATE.setModel("WAREH_RCV_TASK.TASK_DOC_DATE");
        Column JOIN_TIME = new Column();
        JOIN_TIME.setModel("WAREH_RCV_TASK.JOIN_TIME");
        Column JOIN_DATE = new Column();
        JOIN_DATE.setModel("WAREH_RCV_TASK.JOIN_DATE");
        JOIN_DATE.setVisible(0);
        Column DELIV_UNIT_ID = new Column();
        DELIV_UNIT_ID.setVisible(0);
        DELIV_UNIT_ID.setModel("WAREH_RCV_TASK.DELIV_UNIT_ID");
        Column DELIV_UNIT_NUM = new Column();
        DELIV_UNIT_NUM.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
        Column DELIV_UNIT_NAME = new Column();
        DELIV_UNIT_NAME.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        Column DELIV_WAREH_ID = new Column();
        DELIV_WAREH_ID.setVisible(0);
        DELIV_WAREH_ID.setModel("WAREH_RCV_TASK.DELIV_WAREH_ID");
        Column DELIV_WAREH_NUM = new Column();
        DELIV_WAREH_NUM.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column DELIV_WAREH_NAME = new Column();
        DELIV_WAREH_NAME.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column TASK_PROP_1 = new Column();
        TASK_PROP_1.setModel("WAREH_RCV_TASK.TASK_PROP_1");
        Column TASK_PROP_1_DESC = new Column();
        // Each description column takes the model of its raw property column, is renamed and
        // widened to 30, and resolves its text through the matching property lookup dataset.
        TASK_PROP_1_DESC.setModel("WAREH_RCV_TASK.TASK_PROP_1");
        TASK_PROP_1_DESC.setPrecision(30);
        TASK_PROP_1_DESC.setColumnName("TASK_PROP_1_DESC");
        TASK_PROP_1_DESC.setPickList(new PickListDescriptor(this.taskProp1DataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TASK_PROP_1" }, "DESCRIPTION", true));
        Column TASK_PROP_2 = new Column();
        TASK_PROP_2.setModel("WAREH_RCV_TASK.TASK_PROP_2");
        Column TASK_PROP_2_DESC = new Column();
        TASK_PROP_2_DESC.setModel("WAREH_RCV_TASK.TASK_PROP_2");
        TASK_PROP_2_DESC.setPrecision(30);
        TASK_PROP_2_DESC.setColumnName("TASK_PROP_2_DESC");
        TASK_PROP_2_DESC.setPickList(new PickListDescriptor(this.taskProp2DataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TASK_PROP_2" }, "DESCRIPTION", true));
        Column TASK_PROP_3 = new Column();
        TASK_PROP_3.setModel("WAREH_RCV_TASK.TASK_PROP_3");
        Column TASK_PROP_3_DESC = new Column();
        TASK_PROP_3_DESC.setModel("WAREH_RCV_TASK.TASK_PROP_3");
        TASK_PROP_3_DESC.setPrecision(30);
        TASK_PROP_3_DESC.setColumnName("TASK_PROP_3_DESC");
        TASK_PROP_3_DESC.setPickList(new PickListDescriptor(this.taskProp3DataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TASK_PROP_3" }, "DESCRIPTION", true));
        Column TASK_PROP_4 = new Column();
        TASK_PROP_4.setModel("WAREH_RCV_TASK.TASK_PROP_4");
        Column TASK_PROP_4_DESC = new Column();
        TASK_PROP_4_DESC.setModel("WAREH_RCV_TASK.TASK_PROP_4");
        TASK_PROP_4_DESC.setPrecision(30);
        TASK_PROP_4_DESC.setColumnName("TASK_PROP_4_DESC");
        TASK_PROP_4_DESC.setPickList(new PickListDescriptor(this.taskProp4DataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TASK_PROP_4" }, "DESCRIPTION", true));
        Column TASK_PROP_5 = new Column();
        TASK_PROP_5.setModel("WAREH_RCV_TASK.TASK_PROP_5");
        Column TASK_PROP_5_DESC = new Column();
        TASK_PROP_5_DESC.setModel("WAREH_RCV_TASK.TASK_PROP_5");
        TASK_PROP_5_DESC.setColumnName("TASK_PROP_5_DESC");
        TASK_PROP_5_DESC.setPrecision(30);
        TASK_PROP_5_DESC.setPickList(new PickListDescriptor(this.taskProp5DataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TASK_PROP_5" }, "DESCRIPTION", true));
        Column RCV_MODE = new Column();
        RCV_MODE.setVisible(0);
        RCV_MODE.setModel("WAREH_RCV_TASK.RCV_MODE");
        Column RCV_MODE_DESC = new Column();
        RCV_MODE_DESC.setPickList(new PickListDescriptor(this.rcvModeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "RCV_MODE" }, "DESCRIPTION", true));
        RCV_MODE_DESC.setModel("SYS_CODE_DESC.RCV_MODE_DESC");
        Column MULTI_IMPL = new Column();
        MULTI_IMPL.setVisible(0);
        MULTI_IMPL.setModel("WAREH_RCV_TASK.MULTI_IMPL");
        Column MULTI_IMPL_DESC = new Column();
        MULTI_IMPL_DESC.setPickList(new PickListDescriptor(this.statusDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MULTI_IMPL" }, "DESCRIPTION", true));
        MULTI_IMPL_DESC.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
        Column IMPL_TIMES = new Column();
        IMPL_TIMES.setModel("WAREH_RCV_TASK.IMPL_TIMES");
        Column TTL_QTY = new Column();
        TTL_QTY.setModel("WAREH_RCV_TASK.TTL_QTY");
        Column TTL_VAL = new Column();
        TTL_VAL.setModel("WAREH_RCV_TASK.TTL_VAL");
        Column SUSPENDED = new Column();
        SUSPENDED.setVisible(0);
        SUSPENDED.setModel("WAREH_RCV_TASK.SUSPENDED");
        Column SUSPENDED_DESC = new Column();
        SUSPENDED_DESC.setPickList(new PickListDescriptor(this.statusDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        SUSPENDED_DESC.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        Column REMARKS = new Column();
        REMARKS.setModel("WAREH_RCV_TASK.REMARKS");
        Column TTL_QTY_SUM = new Column();
        TTL_QTY_SUM.setVisible(0);
        // Sums TTL_QTY over all rows of dataSet; the hidden column only feeds the footer label.
        TTL_QTY_SUM.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        TTL_QTY_SUM.setCalcType(2);
        TTL_QTY_SUM.setScale(4);
        TTL_QTY_SUM.setPrecision(12);
        TTL_QTY_SUM.setDataType(10);
        TTL_QTY_SUM.setColumnName("TTL_QTY_SUM");
        Column TTL_VAL_SUM = new Column();
        TTL_VAL_SUM.setVisible(0);
        TTL_VAL_SUM.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        TTL_VAL_SUM.setCalcType(2);
        TTL_VAL_SUM.setScale(4);
        TTL_VAL_SUM.setPrecision(12);
        TTL_VAL_SUM.setDataType(10);
        TTL_VAL_SUM.setColumnName("TTL_VAL_SUM");
        // This list is the full column set; updateListView and GenerateAction read several hidden
        // key columns from it by name.
        this.dataSet.setColumns(new Column[] { WAREH_ID1, WAREH_NUM1, WAREH_NAME, TASK_DOC_NUM, TASK_DOC_UNIT_ID, TASK_DOC_TYPE, TASK_DOC_TYPE_DESC, JOIN_TIME, TASK_DOC_DATE, JOIN_DATE, DELIV_UNIT_ID, DELIV_UNIT_NUM, DELIV_UNIT_NAME, DELIV_WAREH_ID, DELIV_WAREH_NUM, DELIV_WAREH_NAME, TASK_PROP_1, TASK_PROP_1_DESC, TASK_PROP_2, TASK_PROP_2_DESC, TASK_PROP_3, TASK_PROP_3_DESC, TASK_PROP_4, TASK_PROP_4_DESC, TASK_PROP_5, TASK_PROP_5_DESC, RCV_MODE, RCV_MODE_DESC, MULTI_IMPL, MULTI_IMPL_DESC, IMPL_TIMES, TTL_QTY, TTL_VAL, SUSPENDED, SUSPENDED_DESC, REMARKS, TTL_QTY_SUM, TTL_VAL_SUM });
        // Sizes the grid to 40 by 16 row heights, so the initial size scales with the table font.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40, this.listTable.getRowHeight() * 16));
        this.listTable.addMouseListener(new ListTableMouseListener());
        this.listTable.setSelectionMode(
                2);
        // Must follow setColumns: the clone copies dataSet's structure, so summaryDataSet gets the
        // same columns that updateListView hides and GenerateAction reads.
        this.summaryDataSet = this.dataSet.cloneDataSetStructure();
        this.summaryDataSet.setEditable(false);
        this.summaryDataSet.setEnableDelete(false);
        this.summaryDataSet.open();
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        this.footerExtendedPanel.setLayout(gridBagLayout);
        this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), 0, 0, null, null));
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.rowHeights = new int[] { 5, 5 };
        gridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        this.titlePanel.setLayout(gridBagLayout2);
        this.defaultOfLabel = new JLabel();
        this.defaultOfLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("DEFAULT_OF"), new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }));
        this.titlePanel.add(this.defaultOfLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.warehPanel = new JPanel();
        this.warehPanel.setLayout(new BorderLayout());
        this.titlePanel.add(this.warehPanel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.warehNumField = new JdbTextField();
        this.warehNumField.setColumns(8);
        this.warehNumField.setDataSet(this.warehDataSet);
        this.warehNumField.setColumnName("WAREH_NUM");
        this.warehPanel.add(this.warehNumField);
        this.warehFindButton = new JdbButton();
        this.warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.warehFindButton.setDataSet(this.warehDataSet);
        this.warehFindButton.setColumnName("WAREH_NUM");
        this.warehPanel.add(this.warehFindButton, "East");
        this.warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.groupLabel = new JLabel();
        this.groupLabel.setText(DataModel.getDefault().getLabel("GROUP"));
        this.titlePanel.add(this.groupLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.groupCombo = new JComboBox<>();
        this.groupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.groupCombo.addItemListener(new MergeComboItemListener());
        this.titlePanel.add(this.groupCombo, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.mergeCheck = new JCheckBox();
        this.mergeCheck.setSelected(true);
        this.titlePanel.add(this.mergeCheck, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.mergeCheck.setText(DataModel.getDefault().getCaption("MERGE"));
        this.genDetailCheck = new JCheckBox();
        this.titlePanel.add(this.genDetailCheck, new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.genDetailCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"), new Object[] { DataModel.getDefault().getCaption("DETAIL") }));
        this.genDetailCheck.setSelected(true);
        this.optionPanel = new JPanel();
        this.optionPanel.setLayout(new FlowLayout());
        this.titlePanel.add(this.optionPanel, new GridBagConstraints(9, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        setTitle(DataModel.getDefault().getCaption("WAREH_RCV_TASK"));
        // Editing is never allowed here, so the record editing buttons are removed from view.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // Hide the separator that follows the cancel button
        this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
        this.generateButton = new JButton();
        this.generateButton.setAction(this.generateAction);
        // The text is cleared after the action is set, so the toolbar button shows only the
        // action's icon while the tooltip keeps the caption.
        this.generateButton.setText("");
        this.mainToolBar.add(this.generateButton);
        this.mainToolBar.addSeparator();
        this.detailButton = new JButton();
        this.detailButton.setAction(this.showDetailAction);
        this.detailButton.setText("");
        this.mainToolBar.add(this.detailButton);
        this.mainToolBar.addSeparator();
        this.displayAfterGenCheck = new JCheckBox();
        this.displayAfterGenCheck.setSelected(true);
        this.displayAfterGenCheck.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
        this.mainToolBar.add(this.displayAfterGenCheck);
        this.ttlQtyLabel = new JLabel();
        this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("WAREH_RCV_TASK.TTL_QTY"));
        this.footerExtendedPanel.add(this.ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.ttlQtySumLabel = new JdbLabel();
        this.ttlQtySumLabel.setDataSet(this.dataSet);
        this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        this.ttlQtySumLabel.setText("0");
        this.footerExtendedPanel.add(this.ttlQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.ttlValLabel = new JLabel();
        this.ttlValLabel.setText(DataModel.getDefault().getLabel("WAREH_RCV_TASK.TTL_VAL"));
        this.footerExtendedPanel.add(this.ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.ttlValSumLabel = new JdbLabel();
        this.ttlValSumLabel.setDataSet(this.dataSet);
        this.ttlValSumLabel.setColumnName("TTL_VAL_SUM");
        this.ttlValSumLabel.setText("0");
        this.footerExtendedPanel.add(this.ttlValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.footerFillPanel = new JPanel();
        this.footerExtendedPanel.add(this.footerFillPanel, new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Presets the JOIN_DATE range only when defaultDays is positive. With defaultDays 7 the range
     * runs from six days before today to tomorrow; columns missing from the filter dataset are
     * left alone.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if (this.defaultDays > 0) {
            String key;
            key = "JOIN_DATE#TO_DATE";
            if (filterDataSet.hasColumn(key) != null) {
                Calendar cal = Calendar.getInstance();
                // Field 5 of Calendar is the day of month, so this moves the upper bound one day
                // ahead.
                cal.add(5, 1);
                filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
            }
            key = "JOIN_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(key) != null) {
                Calendar cal = Calendar.getInstance();
                cal.add(5, -(this.defaultDays - 1));
                filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
            }
        }
    }

    /**
     * Collects the modes the user holds for the privilege ("*" for all) and caches them.
     */
    private boolean checkPrivilege(String privilege) throws Exception {
        // The mode list is cached before it is filled, so later lookups see it even when no mode
        // is found.
        ArrayList<String> modes = new ArrayList<>();
        this.privilegeCache.put(privilege, modes);
        VariantHolder remarks = new VariantHolder();
        // An outright grant is recorded as the single mode "*" and skips the per-mode query.
        if (SysUserPaHelper.validate(null, privilege, Global.UNKNOWN_ID, remarks)) {
            modes.add("*");
        } else if (this.privilegeByMode) {
            // Asks the server for the user's privileges whose PRIV_ID matches the privilege name
            // followed by '@'.
            ConditionTree bound = new ConditionTree();
            bound.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode clNode = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");
            clNode.setString(privilege + "@");
            bound.addChildLast(bound.getRoot(), clNode);
            HashMap<String, Object> vars = new HashMap<>();
            vars.put("bound", bound);
            SysUserPa sysUserPa = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUserPa.class);
            VariantHolder data = new VariantHolder();
            data.value = new TransientRecordSet();
            if (!sysUserPa.listSummary(null, vars, data, remarks))
                throw new Exception((String)remarks.value);
            RecordSet rs = (RecordSet)data.value;
            if (rs.recordCount() > 0)
                for (int i = 0; i < rs.recordCount(); i++) {
                    // A PRIV_ID such as "GOODS_RECEIVING_TASK@A" adds mode A; ids without a part
                    // after '@' add nothing and repeated modes are kept once.
                    String[] parts = rs.getRecord(i).getField("PRIV_ID").getString().split("@");
                    if (parts.length > 1 && !modes.contains(parts[1]))
                        modes.add(parts[1]);
                }
        }
        // The privilege counts as held when at least one mode was found.
        if (modes.size() > 0)
            return true;
        return false;
    }

    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/pass.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption("GENERATE"));
        }

        /**
         * Picks the warehouse, collects the document keys of the chosen tasks, then runs the
         * remote generation in the worker and updates the grid and opens the notes in the hook.
         */
        public void actionPerformed(ActionEvent e) {
            final HashMap<String, Object> params = new HashMap<>();
            final boolean grouped = (GoodsReceivingTaskFrame.this.groupCombo.getSelectedItem() != null && !((CodeValue)GoodsReceivingTaskFrame.this.groupCombo.getSelectedItem()).code.toString().equals(""));
            // The warehouse comes from the current row of whichever dataset the grid shows; only
            // when that is null does the default warehouse field supply it, and an empty field
            // focuses it and aborts with a required-field message.
            if (grouped && GoodsReceivingTaskFrame.this.summaryDataSet.isNull("WAREH_ID") || !grouped && GoodsReceivingTaskFrame.this.dataSet.isNull("WAREH_ID")) {
                if (GoodsReceivingTaskFrame.this.warehDataSet.isNull("WAREH_ID")) {
                    GoodsReceivingTaskFrame.this.warehNumField.requestFocusInWindow();
                    throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] { MessageFormat.format(DataModel.getDefault().getCaption("DEFAULT_OF"), new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }) }));
                }
                params.put("WAREH_ID", GoodsReceivingTaskFrame.this.warehDataSet.getBigDecimal("WAREH_ID"));
            } else {
                params.put("WAREH_ID", grouped ? GoodsReceivingTaskFrame.this.summaryDataSet.getBigDecimal("WAREH_ID") : GoodsReceivingTaskFrame.this.dataSet.getBigDecimal("WAREH_ID"));
            }
            params.put("GEN_DTL", BoolStr.getString(GoodsReceivingTaskFrame.this.genDetailCheck.isSelected()));
            params.put("MERGE", BoolStr.getString(GoodsReceivingTaskFrame.this.mergeCheck.isSelected()));
            // Internal row ids are kept instead of positions because the hook deletes rows one
            // after another, which shifts positions but not internal ids.
            final ArrayList<Long> internalRows = new ArrayList<>();
            ArrayList<String> docType2 = new ArrayList<>();
            ArrayList<BigDecimal> docUnitId2 = new ArrayList<>();
            ArrayList<String> docNum2 = new ArrayList<>();
            // loading is held true while the cursor moves over the selected rows and reset to
            // false once collection ends.
            GoodsReceivingTaskFrame.this.loading = true;
            if (!grouped) {
                int[] selectedRows = GoodsReceivingTaskFrame.this.listTable.getSelectedRows();
                for (int i = 0; i < selectedRows.length; i++) {
                    int row = selectedRows[i];
                    // In the detail view the grid shows dataSet, so a selected table index is also
                    // the dataSet row to read.
                    GoodsReceivingTaskFrame.this.dataSet.goToRow(row);
                    docType2.add(GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_TYPE"));
                    docUnitId2.add(GoodsReceivingTaskFrame.this.dataSet.getBigDecimal("TASK_DOC_UNIT_ID"));
                    docNum2.add(GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_NUM"));
                    internalRows.add(Long.valueOf(GoodsReceivingTaskFrame.this.dataSet.getInternalRow()));
                }
            } else {
                // Collect every task row that belongs to the selected summary row
                DataRow row;
                String groupField = ((CodeValue)GoodsReceivingTaskFrame.this.groupCombo.getSelectedItem()).code.toString();
                String[] keyColumns = null;
                if (groupField.equals("DELIV_UNIT_ID")) {
                    // The current summary row's key values are used to find every task that was
                    // aggregated into it; the delivering-warehouse grouping also matches the
                    // delivering unit.
                    keyColumns = new String[] { groupField, "TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "WAREH_ID" };
                    row = new DataRow(GoodsReceivingTaskFrame.this.dataSet, keyColumns);
                } else {
                    keyColumns = new String[] { groupField, "DELIV_UNIT_ID", "TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "WAREH_ID" };
                    row = new DataRow(GoodsReceivingTaskFrame.this.dataSet, keyColumns);
                    row.setBigDecimal("DELIV_UNIT_ID", GoodsReceivingTaskFrame.this.summaryDataSet.getBigDecimal("DELIV_UNIT_ID"));
                }
                // Null group or warehouse values are copied as null so tasks without them still
                // match the summary row built from them.
                row.setBigDecimal(groupField, GoodsReceivingTaskFrame.this.summaryDataSet.isNull(groupField) ? null : GoodsReceivingTaskFrame.this.summaryDataSet.getBigDecimal(groupField));
                row.setString("TASK_DOC_TYPE", GoodsReceivingTaskFrame.this.summaryDataSet.getString("TASK_DOC_TYPE"));
                row.setBigDecimal("TASK_DOC_UNIT_ID", GoodsReceivingTaskFrame.this.summaryDataSet.getBigDecimal("TASK_DOC_UNIT_ID"));
                row.setBigDecimal("WAREH_ID", GoodsReceivingTaskFrame.this.summaryDataSet.isNull("WAREH_ID") ? null : GoodsReceivingTaskFrame.this.summaryDataSet.getBigDecimal("WAREH_ID"));
                // Locate FIRST finds the first matching task and each NEXT the following one, so
                // every task of the group is gathered.
                if (GoodsReceivingTaskFrame.this.dataSet.locate(row, Locate.FIRST)) {
                    docType2.add(GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_TYPE"));
                    docUnitId2.add(GoodsReceivingTaskFrame.this.dataSet.getBigDecimal("TASK_DOC_UNIT_ID"));
                    docNum2.add(GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_NUM"));
                    internalRows.add(Long.valueOf(GoodsReceivingTaskFrame.this.dataSet.getInternalRow()));
                    while (GoodsReceivingTaskFrame.this.dataSet.locate(row, Locate.NEXT)) {
                        docType2.add(GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_TYPE"));
                        docUnitId2.add(GoodsReceivingTaskFrame.this.dataSet.getBigDecimal("TASK_DOC_UNIT_ID"));
                        docNum2.add(GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_NUM"));
                        internalRows.add(Long.valueOf(GoodsReceivingTaskFrame.this.dataSet.getInternalRow()));
                    }
                }
            }
            GoodsReceivingTaskFrame.this.loading = false;
            // The three arrays run in parallel: index i holds the type, unit and number of the
            // same source task.
            final String[] docTypeArray = docType2.<String>toArray(new String[0]);
            final BigDecimal[] docUnitIdArray = docUnitId2.<BigDecimal>toArray(new BigDecimal[0]);
            final String[] docNumArray = docNum2.<String>toArray(new String[0]);
            GoodsReceivingTaskFrame.this.worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder taskDocNums = new VariantHolder();
                    VariantHolder data = new VariantHolder();
                    data.value = new TransientRecordSet();
                    VariantHolder remarks = new VariantHolder();
                    GoodsReceivingTask task = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GoodsReceivingTask.class);
                    // A false return from generate becomes a RemoteException carrying the server's
                    // remarks; the worker returns the generated note numbers.
                    if (!task.generate(docTypeArray, docUnitIdArray, docNumArray, params, taskDocNums, remarks))
                        throw new RemoteException((String)remarks.value);
                    return taskDocNums.value;
                }
            });
            // The hook runs with the worker's result; it clears its own hook, corrector and
            // resumer first so later jobs of the shared worker do not reuse them.
            GoodsReceivingTaskFrame.this.worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    GoodsReceivingTaskFrame.this.worker.setHook(null);
                    GoodsReceivingTaskFrame.this.worker.setCorrector(null);
                    GoodsReceivingTaskFrame.this.worker.setResumer(null);
                    GoodsReceivingTaskFrame.this.loading = true;
                    try {
                        GoodsReceivingTaskFrame.this.dataSet.setEnableDelete(true);
                        // The processed tasks are removed from the list, deletes being enabled
                        // only for this step; in the grouped view the current summary row goes
                        // too.
                        for (Long internalRow : internalRows) {
                            GoodsReceivingTaskFrame.this.dataSet.goToInternalRow(internalRow.longValue());
                            GoodsReceivingTaskFrame.this.dataSet.deleteRow();
                        }
                        GoodsReceivingTaskFrame.this.dataSet.setEnableDelete(false);
                        if (grouped) {
                            GoodsReceivingTaskFrame.this.summaryDataSet.setEnableDelete(true);
                            GoodsReceivingTaskFrame.this.summaryDataSet.deleteRow();
                            GoodsReceivingTaskFrame.this.summaryDataSet.setEnableDelete(false);
                        }
                    } finally {
                        GoodsReceivingTaskFrame.this.loading = false;
                    }
                    if (GoodsReceivingTaskFrame.this.displayAfterGenCheck.isSelected()) {
                        // The count tested is that of source tasks: for any count other than one,
                        // the result is split at ';' into note numbers and shown through a filter.
                        if (docNumArray.length != 1) {
                            // Several notes were generated: show them all through a filter
                            String[] nums = result.toString().split(String.valueOf(';'));
                            // The filter is UNIT_ID equal to the owner AND any of the note
                            // numbers; for example "G1;G2" adds two GRN_NUM conditions under the
                            // OR node.
                            GoodsReceivingTaskFrame.this.filterTree.clear();
                            GoodsReceivingTaskFrame.this.filterTree.setRoot(new ConditionJointNode("AND"));
                            ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
                            leafNode.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                            GoodsReceivingTaskFrame.this.filterTree.addChildLast(GoodsReceivingTaskFrame.this.filterTree.getRoot(), leafNode);
                            ConditionJointNode jointNode = new ConditionJointNode("OR");
                            GoodsReceivingTaskFrame.this.filterTree.addChildLast(GoodsReceivingTaskFrame.this.filterTree.getRoot(), jointNode);
                            for (int i = 0; i < nums.length; i++) {
                                ConditionLeafNode node = new ConditionLeafNode("GRN_NUM", RecordFieldFormat.STRING, "=");
                                node.setString(nums[i]);
                                GoodsReceivingTaskFrame.this.filterTree.addChildLast(jointNode, node);
                            }
                            DocHelper.show(GoodsReceivingTaskFrame.this, "GRN", GoodsReceivingTaskFrame.this.filterTree);
                            return;
                        }
                        // A single source task is assumed to give a single note, opened directly
                        // by owner and number.
                        DocHelper.showByKey(Workbench.singleTask ? GoodsReceivingTaskFrame.this : Workbench.workArea, "GRN", new Object[] { Consumer.getDefaultConsumer().getEnv("OWNER_ID"), result });
                    } else {
                        // Without the display option the user only gets a completion message.
                        JOptionPane.showMessageDialog(GoodsReceivingTaskFrame.this, DataModel.getDefault().getSentence("MSG_DONE"));
                    }
                }
            });
            GoodsReceivingTaskFrame.this.worker.start();
        }
    }

    /**
     * Opens the source document of the current task row, identified by document type, unit and
     * number.
     */
    private class ShowDetailAction extends AbstractAction {
        ShowDetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption("DETAIL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing is opened when no tasks are loaded.
            if (GoodsReceivingTaskFrame.this.dataSet.isEmpty())
                return;
            DocHelper.showByKey(Workbench.singleTask ? GoodsReceivingTaskFrame.this : Workbench.workArea, GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_TYPE"), new Object[] { GoodsReceivingTaskFrame.this.dataSet.getBigDecimal("TASK_DOC_UNIT_ID"), GoodsReceivingTaskFrame.this.dataSet.getString("TASK_DOC_NUM") });
        }
    }

    private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Opens the warehouse selector for the owner; the privilege argument is dropped when
            // the privilege is held per mode without the global mode.
            RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsReceivingTaskFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true, GoodsReceivingTaskFrame.this.privilegeByMode && !GoodsReceivingTaskFrame.this.privilegeCache.get("GOODS_RECEIVING_TASK").contains(Global.GLOBAL_ID) ? null : "GOODS_RECEIVING_TASK");
            if (rs != null) {
                // The chosen record is kept so the change listener can accept the returned number
                // without asking the server again; a cancelled selection returns null.
                GoodsReceivingTaskFrame.this.warehRecord = rs.getRecord(0);
                Variant variant = new Variant(16);
                variant.setString(GoodsReceivingTaskFrame.this.warehRecord.getField("UNIT_NUM").getString());
                return variant;
            }
            return null;
        }
    }

    /**
     * Warehouse record passed from the selector to the change listener; the listener clears it
     * after use.
     */
    private Record warehRecord = null;

    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Resolves the typed warehouse number and stores its id in warehDataSet; an empty value
         * clears both number and id.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
            } else {
                // A server lookup is needed only when no selector record is waiting or its number
                // differs from the typed one.
                if (GoodsReceivingTaskFrame.this.warehRecord == null || !GoodsReceivingTaskFrame.this.warehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder recordSet = new VariantHolder();
                    recordSet.value = new TransientRecordSet();
                    VariantHolder remarks = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "WH", true, GoodsReceivingTaskFrame.this, recordSet, remarks))
                            throw new Exception((String)remarks.value);
                        GoodsReceivingTaskFrame.this.warehRecord = ((RecordSet)recordSet.value).getRecord(0);
                        value.setString(GoodsReceivingTaskFrame.this.warehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Any lookup failure is raised as a data-aware error tied to the warehouse
                        // field.
                        throw new DataAwareException(1004, e.getMessage(), column, GoodsReceivingTaskFrame.this.warehNumField);
                    }
                }
                GoodsReceivingTaskFrame.this.warehDataSet.setBigDecimal("WAREH_ID", GoodsReceivingTaskFrame.this.warehRecord.getField("UNIT_ID").getNumber());
                // Cleared so a later typed number is always checked against the server.
                GoodsReceivingTaskFrame.this.warehRecord = null;
            }
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Double-clicking is ignored whenever the detail action is disabled, which covers the
            // grouped view and multiple selections.
            if (!GoodsReceivingTaskFrame.this.showDetailAction.isEnabled())
                return;
            // The document opens only when tasks exist and the current row has a non-blank
            // document number.
            if (e.getClickCount() >= 2 &&
                    GoodsReceivingTaskFrame.this.dataSet.getRowCount() > 0 && GoodsReceivingTaskFrame.this.dataSet
                    .getString("TASK_DOC_NUM").trim().length() > 0)
                DocHelper.showByKey(Workbench.singleTask ? GoodsReceivingTaskFrame.this : Workbench.workArea, GoodsReceivingTaskFrame.this.dataSet
                        .getString("TASK_DOC_TYPE"), new Object[] { GoodsReceivingTaskFrame.this.dataSet
                        .getBigDecimal("TASK_DOC_UNIT_ID"), GoodsReceivingTaskFrame.this.dataSet
                        .getString("TASK_DOC_NUM") });
        }
    }

    private class MergeComboItemListener implements ItemListener {
        /**
         * Any item event of the group combo, including the deselection that accompanies each
         * change, rebuilds the list view for the current choice.
         */
        public void itemStateChanged(ItemEvent e) {
            GoodsReceivingTaskFrame.this.updateListView();
        }
    }
}
