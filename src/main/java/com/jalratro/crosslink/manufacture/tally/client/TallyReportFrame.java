/*
 * Read-only tally report window. prepareData fetches work groups, sub work procedures and the
 * EDITION code set over RMI, and prepared loads them into local datasets. listEntity sends the
 * filter condition and three group-by flags, taken from the checkboxes, to TallyReport.report. The
 * checkbox listeners show or hide the matching columns and rebuild the sort list. A double click
 * turns a row's order number into a document key through mfoDataSet, whose MFO_NUM validator
 * fetches the order and caches it in currentMfoRecord, shared with the order picker.
 */
package com.jalratro.crosslink.manufacture.tally.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.manufacture.config.intf.SubWorkProcedure;
import com.jalratro.crosslink.manufacture.document.intf.WorkGroup;
import com.jalratro.crosslink.manufacture.order.client.ManufactureOrderFrame;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.manufacture.order.types.MfoProgress;
import com.jalratro.crosslink.manufacture.tally.intf.TallyReport;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JCheckBox;

public class TallyReportFrame extends SingleDataSetFrame {
    /**
     * One-row scratch dataset; assigning MFO_NUM runs the validator, which fills UNIT_ID,
     * UNIT_CODE and UNIT_NAME from the order record.
     */
    private StorageDataSet mfoDataSet;

    /**
     * Filled in prepared with the work groups returned by WorkGroup.list when given a null
     * condition.
     */
    private StorageDataSet workGroupDataSet;

    /**
     * Filled in prepared with the sub work procedures returned by SubWorkProcedure.list when given
     * a null condition.
     */
    private StorageDataSet subWorkProcedureDataSet;

    /**
     * Last order record fetched by the validator or chosen in the custom editor; the validator
     * skips the remote call when the number matches this record.
     */
    private Record currentMfoRecord = null;

    private JCheckBox dateCheckBox;

    private JCheckBox workGroupCheckBox;

    private JCheckBox workerCheckBox;

    /**
     * EDITION code set; the edition description column looks up its DESCRIPTION by CODE.
     */
    private StorageDataSet editionDataSet;

    /**
     * Number of days for the default date filter; -1 means unset and disables the defaults in
     * initializeFilter.
     */
    private int defaultDays = -1;

    /**
     * Errors from initUi are only printed, so the frame is still built; pack then sizes it from
     * its components' preferred sizes, including the list pane size set in initUi.
     */
    public TallyReportFrame() {
        super();
        this.setBounds(0, 0, 730, 660);
        try {
            initUi();
        } catch (Exception x) {
            x.printStackTrace();
        }
        this.pack();
    }

    /**
     * Returns the three record sets in a fixed order (work groups, sub work procedures, edition
     * codes), which prepared reads back by position.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = TallyReport.class;
        try {
            // A missing, null or non-numeric parameter throws here and is swallowed, leaving
            // defaultDays at -1.
            defaultDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {
        }
        RecordSet[] recordsets = new RecordSet[3];

        WorkGroup workGroup = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(WorkGroup.class);
        // The same value and error holders serve both list calls.
        VariantHolder var = new VariantHolder();
        var.value = new TransientRecordSet();
        VariantHolder error = new VariantHolder();
        // A false return means the server put its message in error, which is raised as a
        // RemoteException and aborts the load.
        if (!workGroup.list(null, var, error)) {
            throw new RemoteException((String) error.value);
        }
        recordsets[0] = (RecordSet) var.value;

        SubWorkProcedure subWorkProcedure = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(SubWorkProcedure.class);
        // A fresh record set is needed so that the second list call does not receive the first
        // call's result.
        var.value = new TransientRecordSet();
        if (!subWorkProcedure.list(null, var, error)) {
            throw new RemoteException((String) error.value);
        }
        recordsets[1] = (RecordSet) var.value;

        recordsets[2] = SysCodeHelper.getRecordSet("EDITION");

        return recordsets;
    }

    /**
     * The indexes must match the order used in prepareData.
     */
    protected void prepared(Object data) throws Exception {
        DataSetHelper.loadFromRecordSet(workGroupDataSet,
                ((RecordSet[]) data)[0]);

        DataSetHelper.loadFromRecordSet(subWorkProcedureDataSet,
                ((RecordSet[]) data)[1]);

        DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[]) data)[2]);

        // The three measure columns are excluded from filter conditions, and sorting shares the
        // same array.
        omitConditionItems = new String[]{"WORK_PNT", "QTY", "VAL"};
        omitSortItems = omitConditionItems;
    }

    /**
     * Passes the filter condition through unchanged, together with the grouping flags; the result
     * is the record set the server fills into var.
     */
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder var = new VariantHolder();
        var.value = new TransientRecordSet();
        VariantHolder error = new VariantHolder();

        TallyReport tallyReport = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub
                (TallyReport.class);
        // Each flag tells the server whether to group by that dimension, matching the columns the
        // checkbox listeners show.
        HashMap map = new HashMap();
        map.put("DATE_CHECKED", BoolStr.getString(dateCheckBox.isSelected()));
        map.put("WG_CHECKED", BoolStr.getString(workGroupCheckBox.isSelected()));
        map.put("WORKER_CHECKED", BoolStr.getString(workerCheckBox.isSelected
                ()));
        if (!tallyReport.report(map, condition, var, error)) {
            throw new RemoteException((String) error.value);
        }
        return var.value;

    }

    /**
     * Sets a date range that covers defaultDays days, today included: with defaultDays 7 and today
     * the 10th, TO_DATE is the 10th and FROM_DATE is 10 - 6 = the 4th.
     */
    protected void initializeFilter(DataSet filter) {
        if (defaultDays > 0) {
            Calendar cal = Calendar.getInstance();
            //Default "to_date"
            String colName = "DOC_DATE#TO_DATE";
            // Each bound is set only when the filter has that column.
            if (filter.hasColumn(colName) != null)
                filter.setDate(colName, new Date(cal.getTimeInMillis()));
            //Default "from_date"
            colName = "DOC_DATE#FROM_DATE";
            if (filter.hasColumn(colName) != null) {
                // This moves cal backwards, so TO_DATE must be set before this step; defaultDays 1
                // gives an offset of 0, a single day.
                cal.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
                filter.setDate(colName, new Date(cal.getTimeInMillis()));
            }
        }
    }

    /**
     * Viewing depends on the TALLY_REPORT privilege; inserting, modifying and deleting are always
     * off, so the report is read-only.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "TALLY_REPORT", Global.UNKNOWN_ID,
                holder);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * Builds the order lookup dataset and the report columns; IDs and the date, work group and
     * worker columns start hidden until their checkboxes are ticked.
     */
    private void initUi() throws Exception {
        mfoDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        Column mfoUnitId = new Column();
        // These unit columns are hidden and are filled by the MFO_NUM validator.
        mfoUnitId.setModel("MFO.UNIT_ID");
        mfoUnitId.setVisible(0);
        Column unitCode = new Column();
        unitCode.setModel("SYS_UNIT.UNIT_CODE");
        unitCode.setVisible(0);
        Column unitName = new Column();
        unitName.setModel("SYS_UNIT.UNIT_NAME");
        unitName.setVisible(0);
        Column mfoNum = new Column();
        mfoNum.setModel("MFO.MFO_NUM");
        mfoNum.addColumnChangeListener(new MfoDataSetMfoNumColumnChangeListener
                ());
        // Custom editing must be enabled for the custom edit listener to open the order picker.
        mfoNum.setCustomEditable(true);
        mfoNum.addColumnCustomEditListener(new
                MfoDataSetMfoNumColumnCustomEditListener());
        mfoDataSet.setColumns(new Column[]{mfoUnitId, unitCode, unitName,
                mfoNum});
        // The dataset must be open before the mouse listener can insert a row into it.
        mfoDataSet.open();
        workGroupDataSet = new StorageDataSet();
        subWorkProcedureDataSet = new StorageDataSet();

        Column mfoNum2 = new Column();
        mfoNum2.setModel("TLN.MFO_NUM");

        Column docDate0 = new Column();
        // Hidden until the date checkbox is ticked; the listener looks it up as DOC_DATE.
        docDate0.setModel("TLN.DOC_DATE");
        docDate0.setVisible(0);

        Column wgId0 = new Column();
        wgId0.setModel("TLN.WG_ID");
        wgId0.setVisible(0);

        Column wgNum0 = new Column();
        wgNum0.setModel("WRK_GRP.WG_NUM");
        // WG_NUM and WG_NAME become visible only when the work group checkbox is ticked.
        wgNum0.setVisible(0);
        Column wgName0 = new Column();
        wgName0.setModel("WRK_GRP.WG_NAME");
        wgName0.setVisible(0);

        Column prodClsId = new Column();
        prodClsId.setModel("TLN.PROD_CLS_ID");
        prodClsId.setVisible(0);
        Column prodClsCode = new Column();
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        Column prodName = new Column();
        prodName.setModel("PROD_CLS.PROD_NAME");
        Column edition = new Column();
        edition.setModel("PROD_CLS.EDITION");
        edition.setVisible(0);
        Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Displays the editionDataSet DESCRIPTION of the row whose CODE equals this row's EDITION.
        editionDesc.setPickList(new PickListDescriptor(editionDataSet,
                new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));

        Column workerId = new Column();
        workerId.setModel("TLN_DTL.WORKER_ID");
        workerId.setVisible(0);
        Column workerNum = new Column();
        workerNum.setModel("WORKER.WORKER_NUM");
        // WORKER_NUM and WORKER_NAME are shown only when the worker checkbox is ticked.
        workerNum.setVisible(0);
        Column workerName = new Column();
        workerName.setModel("WORKER.WORKER_NAME");
        workerName.setVisible(0);

        Column swpId = new Column();
        swpId.setModel("TLN_DTL.SWP_ID");
        swpId.setVisible(0);
        Column swpNum = new Column();
        swpNum.setModel("SWP.SWP_NUM");
        Column swpName = new Column();
        swpName.setModel("SWP.SWP_NAME");

        Column workPnt = new Column();
        workPnt.setModel("TLN_DTL.WORK_PNT");
        Column qty = new Column();
        qty.setModel("TLN_DTL.QTY");
        Column val = new Column();
        val.setModel("TLN_DTL.VAL");

        // The column order here sets the default column order of the list table.
        dataSet.setColumns(new Column[]{mfoNum2, docDate0, wgId0, wgNum0,
                wgName0, prodClsId, prodClsCode, prodName, edition, editionDesc,
                workerId, workerNum, workerName, swpId, swpNum, swpName,
                workPnt, qty, val});

        // Preferred size is measured in row heights: with 20-pixel rows the pane asks for 600 by
        // 360.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30,
                listTable.getRowHeight() * 18));

        // Fills the REPORT_OF caption pattern with the TALLY caption.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REPORT_OF"),
                DataModel.getDefault().getCaption("TALLY")));

        GridBagLayout gridBagLayout2 = new GridBagLayout();
        // Columns 0, 2 and 4 and rows 1 and 3 are 5-pixel gutters, so the checkboxes sit at cells
        // (1,0), (3,0) and (1,2).
        gridBagLayout2.columnWidths = new int[]{5, 0, 5, 0, 5};
        gridBagLayout2.rowHeights = new int[]{0, 5, 0, 5};
        filterModePanel.setLayout(gridBagLayout2);

        dateCheckBox = new JCheckBox();
        dateCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("GROUP_BY"),
                DataModel.getDefault().getCaption("DATE")));
        dateCheckBox.addItemListener(new DateCheckItemListener());
        filterModePanel.add(dateCheckBox, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        workGroupCheckBox = new JCheckBox();
        workGroupCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("GROUP_BY"),
                DataModel.getDefault().getCaption("WRK_GRP")));
        workGroupCheckBox.addItemListener(new WgCheckItemListener());
        filterModePanel.add(workGroupCheckBox, new GridBagConstraints(3, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        workerCheckBox = new JCheckBox();
        workerCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("GROUP_BY"),
                DataModel.getDefault().getCaption("WORKER")));
        workerCheckBox.addItemListener(new WorkerCheckItemListener());
        filterModePanel.add(workerCheckBox, new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Double clicks on the list open the order of the clicked row.
        listTable.addMouseListener(new ListTableMouseListener());
    }

    /**
     * Adds pickers to the MFO_NUM and PROD_CLS_CODE conditions, then rebuilds the sort list from
     * the dataset columns, minus omitSortItems.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new
                        String[]
                        {"MFO_NUM", "PROD_CLS_CODE"},
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem item, VariantHolder<Object>
                            holder) {
                        RecordSet rs = null;
                        Object obj = null;
                        // For an order number, the first selected record's MFO_NUM becomes the
                        // condition value.
                        if (item.name.equals("MFO_NUM")) {
                            if ((rs = new ManufactureOrderFrame().select
                                    (TallyReportFrame.this, null, false, true))
                                    != null) {
                                obj = rs.getRecord(0).getField("MFO_NUM")
                                        .getString();
                            }
                        } else
                        if (item.name.equals("PROD_CLS_CODE")) {
                            if ((rs = ProductClassSelectDialog.select
                                    (TallyReportFrame.this, null, true, false))
                                    != null) {
                                // Several product classes produce a String array of codes; a
                                // single one produces a plain String.
                                if (rs.recordCount() > 1) { // Pick multiple values
                                    obj = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++)
                                        ((String[]) obj)[i] = rs.getRecord(i)
                                                .getField
                                                        ("PROD_CLS_CODE")
                                                .getString();
                                } else
                                    obj = rs.getRecord(0).getField
                                            ("PROD_CLS_CODE")
                                            .getString();
                            }
                        }
                        // If nothing was chosen, the holder keeps its old value and false is
                        // returned.
                        if (obj != null)
                            holder.value = obj;
                        return obj == null ? false : true;
                    }
                }
        );
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);

    }

    /**
     * Runs when MFO_NUM is assigned on mfoDataSet: a blank value clears the unit fields, and any
     * other value is resolved to its order and copies that order's unit.
     */
    private class MfoDataSetMfoNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant value) throws
                Exception {
            // The number is trimmed before comparison, so " M01 " and "M01" match the same cached
            // record.
            String mfoNum = value.getString().trim();
            if (mfoNum.length() == 0) {
                ds.setAssignedNull("UNIT_ID");
                ds.setAssignedNull("UNIT_CODE");
                ds.setAssignedNull("UNIT_NAME");
            } else {
                // The remote fetch happens only when nothing is cached or the cached record has a
                // different number.
                if (currentMfoRecord == null
                        || !currentMfoRecord.getField("MFO_NUM")
                        .getString().equals
                        (mfoNum)) {
                    ManufactureOrder mfo = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(ManufactureOrder.class);

                    VariantHolder var = new VariantHolder();
                    // Only the first slot gets a record set, and the order's header record is read
                    // from that slot.
                    TransientRecordSet[] recordSets = new TransientRecordSet[3];
                    recordSets[0] = new TransientRecordSet();

                    var.value = recordSets;

                    // The key pairs the session's OWNER_ID with the order number.
                    Object key = new Object[]{(BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), mfoNum};
                    VariantHolder error = new VariantHolder();
                    // Any failure in the fetch, including a false return, leaves validate as an
                    // Exception built from the server's error text.
                    try {
                        if (!mfo.get(key, var, error)) {
                            throw new Exception((String) error.value);
                        }
                        // The record is cached, so assigning the same number again makes no remote
                        // call.
                        currentMfoRecord = ((RecordSet[]) var.value)[0]
                                .getRecord(0);
                    } catch (Exception e) {
                        throw new Exception((String) error.value);
                    }
                }
                ds.setBigDecimal("UNIT_ID", currentMfoRecord.getField(
                        "UNIT_ID").getNumber());
                ds.setString("UNIT_CODE", currentMfoRecord.getField(
                        "UNIT_CODE").getString());
                ds.setString("UNIT_NAME", currentMfoRecord.getField(
                        "UNIT_NAME").getString());
                // MFO_NUM is rewritten with the number stored on the order record, replacing the
                // trimmed input.
                ds.setString("MFO_NUM", currentMfoRecord.getField("MFO_NUM")
                        .getString());
            }
        }
    }

    /**
     * Opens the order picker restricted to orders that are not cancelled and have CHECKED
     * progress, both conditions joined by AND.
     */
    private class MfoDataSetMfoNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column column) {
            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode leafNode = new ConditionLeafNode("CANCELLED",
                    RecordFieldFormat.STRING, "=");
            leafNode.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
            leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
            leafNode.setString(MfoProgress.CHECKED);
            conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
            RecordSet rs = null;
            if ((rs = new ManufactureOrderFrame().select(
                    TallyReportFrame.this, conditionTree, false)) != null) {
                // Caching the picked record lets the validator match it and skip the remote fetch
                // when the number is assigned.
                currentMfoRecord = rs.getRecord(0);
                Variant varCust = new Variant(Variant.STRING);
                varCust.setString(currentMfoRecord.getField("MFO_NUM")
                        .getString());
                return varCust;
            }
            // Returns null when no order was chosen.
            return null;
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        public ListTableMouseListener() {
            super();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click opens the order of the current row, using the unit that mfoDataSet
            // looks up for the row's order number.
            if (e.getClickCount() >= 2
                    && dataSet.getRowCount() > 0
                    && !dataSet.getString("MFO_NUM").equals("")) {
                // The row is inserted only on the first double click and reused on later ones.
                if (mfoDataSet.getRowCount() == 0)
                    mfoDataSet.insertRow(false);
                // This assignment runs the validator, which supplies UNIT_ID from the cache or
                // from the server.
                mfoDataSet.setString("MFO_NUM", dataSet.getString("MFO_NUM"));
                if (!mfoDataSet.getBigDecimal("UNIT_ID").toString().equals("")
                        && !dataSet.getString("MFO_NUM").equals("")) {
                    // The document key is the order's unit ID plus its number, whereas the
                    // validator's lookup key is OWNER_ID plus the number.
                    Object key[] = new Object[]{mfoDataSet.getBigDecimal
                            ("UNIT_ID"), dataSet.getString("MFO_NUM")};
                    // Opens the order document identified by the key.
                    DocHelper.showByKey(TallyReportFrame.this, "MFO", key);
                }
            }
        }
    }

    /**
     * Shows or hides the date column; the grouping flag reaches the server only on the next
     * listEntity call.
     */
    private class DateCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (dateCheckBox.isSelected()) {
                dataSet.getColumn("DOC_DATE").setVisible(1);
            } else {
                dataSet.getColumn("DOC_DATE").setVisible(0);
            }
            // The sort list is rebuilt from the dataset's current columns.
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            // Detaching and reattaching the dataset makes the table rebuild its columns with their
            // new visibility.
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }
    }

    /**
     * Shows or hides both work group columns together; the same rebuild steps follow as for the
     * date checkbox.
     */
    private class WgCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (workGroupCheckBox.isSelected()) {
                dataSet.getColumn("WG_NUM").setVisible(1);
                dataSet.getColumn("WG_NAME").setVisible(1);
            } else {
                dataSet.getColumn("WG_NUM").setVisible(0);
                dataSet.getColumn("WG_NAME").setVisible(0);
            }
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }
    }

    /**
     * Shows or hides both worker columns together; the same rebuild steps follow as for the date
     * checkbox.
     */
    private class WorkerCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (workerCheckBox.isSelected()) {
                dataSet.getColumn("WORKER_NUM").setVisible(1);
                dataSet.getColumn("WORKER_NAME").setVisible(1);
            } else {
                dataSet.getColumn("WORKER_NUM").setVisible(0);
                dataSet.getColumn("WORKER_NAME").setVisible(0);
            }
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }
    }
}
