/*
 * Provides an editable list of scan-table rows for one warehouse, each identified by a machine and
 * flagged for receiving, delivery, daily use and activity. Columns are bound to data-model fields,
 * and each hidden code column is paired with a visible description column whose pick list is
 * filled from system code sets loaded in `prepared`. `bindParent` or `bindWarehouse` must supply
 * the warehouse before rows are listed or flushed, because both remote calls pass `warehouseId`.
 * The scan-table ID is chosen from a machine dialog or typed and checked against the remote
 * machine service, which also fills in the machine name.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.ScanTable;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysMachine;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ScanTableFrame
        extends SingleDataSetFrame {

    /**
     * Pick-list source for the task document type column, filled from the `DOC_TYPE` system codes
     * in `prepared`.
     */
    private StorageDataSet docTypeSet;
    /**
     * Pick-list source shared by all four flag description columns, filled from the `BOOLEAN`
     * system codes in `prepared`.
     */
    private StorageDataSet booleanSet;
    private JTextField warehouseNameField;
    private JLabel warehouseNameLabel;
    private JTextField warehouseNumField;
    private JLabel warehouseNumLabel;
    /**
     * Warehouse key passed to every remote `list` and `flush` call; it stays null until
     * `bindWarehouse` runs.
     */
    private BigDecimal warehouseId;
    /**
     * Shared registry of open child frames owned by the caller of `bindParent`; this frame adds
     * itself on bind and removes itself on close.
     */
    private ArrayList<JInternalFrame> parentFrames = null;

    public ScanTableFrame() {
        setBounds(0, 0, 500, 375);
        // If `initUi` throws, only the stack trace is printed, so construction still finishes and
        // packs whatever columns and components were built.
        try {
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.advancedFilterModeEnabled = false;
        this.pack();
    }

    /**
     * Builds the column definitions and the warehouse header panel. Because the pick lists point
     * at `booleanSet` and `docTypeSet`, those two sets are created first, even though their rows
     * arrive later in `prepared`.
     */
    private void initUi() throws Exception {
        this.booleanSet = new StorageDataSet();
        this.docTypeSet = new StorageDataSet();

        Column dataSetScanTblIdColumn = new Column();
        // The ID cell can be set in two ways: the custom-edit listener opens a machine picker, and
        // the change listener validates any typed value against the machine service.
        dataSetScanTblIdColumn.setCustomEditable(true);
        dataSetScanTblIdColumn.addColumnCustomEditListener(new DataSetScanTblIdColumnCustomEditListener());
        dataSetScanTblIdColumn.addColumnChangeListener(new DataSetScanTblIdColumnChangeListener());
        dataSetScanTblIdColumn.setModel("SCAN_TBL.SCAN_TBL_ID");

        Column dataSetScanTblNameColumn = new Column();
        // Read-only because the ID change listener writes the machine name here whenever a valid
        // ID is set.
        dataSetScanTblNameColumn.setEditable(false);
        dataSetScanTblNameColumn.setModel("SCAN_TBL.SCAN_TBL_NAME");

        Column dataSetScanTblNumColumn = new Column();
        dataSetScanTblNumColumn.setModel("SCAN_TBL.SCAN_TBL_NUM");

        Column dataSetLocationColumn = new Column();
        dataSetLocationColumn.setModel("SCAN_TBL.LOCATION");

        Column dataSetRcvEnabledColumn = new Column();
        dataSetRcvEnabledColumn.setModel("SCAN_TBL.RCV_ENABLED");
        // `RCV_ENABLED` holds the stored code and is hidden; users edit the description column
        // below, and the pick list writes the code back.
        dataSetRcvEnabledColumn.setVisible(0);

        Column dataSetRcvEnabledDescColumn = new Column();
        dataSetRcvEnabledDescColumn.setModel("SYS_CODE_DESC.RCV_ENABLED_DESC");
        dataSetRcvEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // Picking a `DESCRIPTION` from `booleanSet` copies the matching `CODE` into `RCV_ENABLED`.
        // The final `true` enforces integrity, so only values present in the code set are
        // accepted.
        dataSetRcvEnabledDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RCV_ENABLED"}, "DESCRIPTION", true));

        Column dataSetDelivEnabledColumn = new Column();
        dataSetDelivEnabledColumn.setModel("SCAN_TBL.DELIV_ENABLED");
        dataSetDelivEnabledColumn.setVisible(0);

        Column dataSetDelivEnabledDescColumn = new Column();
        dataSetDelivEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
        dataSetDelivEnabledDescColumn.setModel("SYS_CODE_DESC.DELIV_ENABLED_DESC");
        // Same code/description mapping as the receiving flag, targeting `DELIV_ENABLED`.
        dataSetDelivEnabledDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"DELIV_ENABLED"}, "DESCRIPTION", true));

        Column dataSetDailyEnabledColumn = new Column();
        dataSetDailyEnabledColumn.setModel("SCAN_TBL.DAILY_ENABLED");
        dataSetDailyEnabledColumn.setVisible(0);

        Column dataSetDailyEnabledDescColumn = new Column();
        dataSetDailyEnabledDescColumn.setModel("SYS_CODE_DESC.DAILY_ENABLED_DESC");
        dataSetDailyEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // Same mapping again, targeting `DAILY_ENABLED`.
        dataSetDailyEnabledDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"DAILY_ENABLED"}, "DESCRIPTION", true));

        Column dataSetDescColumn = new Column();
        dataSetDescColumn.setModel("SCAN_TBL.DESCRIPTION");

        Column dataSetActiveColumn = new Column();
        dataSetActiveColumn.setModel("SCAN_TBL.ACTIVE");
        dataSetActiveColumn.setVisible(0);

        Column dataSetActiveDescColumn = new Column();
        dataSetActiveDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        dataSetActiveDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // Same mapping, targeting `ACTIVE`; `validateData` defaults this code to "T" when it is
        // left blank.
        dataSetActiveDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"ACTIVE"}, "DESCRIPTION", true));

        Column dataSetTaskDocTypeColumn = new Column();
        dataSetTaskDocTypeColumn.setModel("SCAN_TBL.TASK_DOC_TYPE");
        dataSetTaskDocTypeColumn.setVisible(0);

        Column dataSetTaskDocTypeDescColumn = new Column();
        dataSetTaskDocTypeDescColumn.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
        // Not editable, so the task document type description only displays the code already
        // stored in `TASK_DOC_TYPE`.
        dataSetTaskDocTypeDescColumn.setEditable(false);
        dataSetTaskDocTypeDescColumn.setPickList(new PickListDescriptor(this.docTypeSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"TASK_DOC_TYPE"}, "DESCRIPTION", true));

        Column dataSetTaskDocUnitIdColumn = new Column();
        dataSetTaskDocUnitIdColumn.setModel("SCAN_TBL.TASK_DOC_UNIT_ID");
        dataSetTaskDocUnitIdColumn.setVisible(0);

        Column dataSetTaskDocNumColumn = new Column();
        dataSetTaskDocNumColumn.setModel("SCAN_TBL.TASK_DOC_NUM");

        // The order of this array sets the column order of the dataset.
        this.dataSet.setColumns(new Column[]{dataSetScanTblIdColumn, dataSetScanTblNameColumn, dataSetScanTblNumColumn, dataSetLocationColumn, dataSetRcvEnabledColumn, dataSetRcvEnabledDescColumn, dataSetDelivEnabledColumn, dataSetDelivEnabledDescColumn, dataSetDailyEnabledColumn, dataSetDailyEnabledDescColumn, dataSetDescColumn, dataSetActiveColumn, dataSetActiveDescColumn, dataSetTaskDocTypeColumn, dataSetTaskDocTypeDescColumn, dataSetTaskDocUnitIdColumn, dataSetTaskDocNumColumn});

        titlePanel.setVisible(true);
        ThisInternalFrameListener thisInternalFrameListener = new ThisInternalFrameListener();
        this.addInternalFrameListener(thisInternalFrameListener);
        this.titlePanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.setTitle(DataModel.getDefault().getCaption("SCAN_TBL"));
        // The list area is sized in row heights, 25 wide and 15 tall; for example, a 16-pixel row
        // gives a preferred size of 400 by 240 pixels.
        this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 15));

        // Empty columns 0, 3 and 6 and row 1 act as 5-pixel spacers
        GridBagLayout titleLayout = new GridBagLayout();
        titleLayout.rowHeights = new int[]{0, 5};
        titleLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        titlePanel.setLayout(titleLayout);

        warehouseNumLabel = new JLabel();
        warehouseNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        titlePanel.add(warehouseNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehouseNumField = new JTextField();
        warehouseNumField.setColumns(10);
        warehouseNumField.setEditable(false);
        titlePanel.add(warehouseNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehouseNameLabel = new JLabel();
        warehouseNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        titlePanel.add(warehouseNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehouseNameField = new JTextField();
        warehouseNameField.setEditable(false);
        // This is the only component with a horizontal weight (1.0), so the name field absorbs all
        // extra panel width.
        titlePanel.add(warehouseNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Declares the entity and its key and unique columns, then fetches the two code sets. The
     * array order (booleans first, document types second) must match the indexes read in
     * `prepared`.
     */
    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = ScanTable.class;
        this.keyColumns = new String[]{"SCAN_TBL_ID"};
        // `SCAN_TBL_NUM` is declared unique, alongside `SCAN_TBL_ID` as the key.
        this.uniqueColumns = new String[]{"SCAN_TBL_NUM"};
        this.refreshWhenOpened = true;
        return new RecordSet[]{SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("DOC_TYPE")};
    }

    /**
     * Loads the code sets from `prepareData` into the pick-list datasets, relying on that method's
     * array order.
     */
    @Override
    protected void prepared(Object data) {
        RecordSet booleans = ((RecordSet[]) data)[0];
        RecordSet docTypes = ((RecordSet[]) data)[1];

        DataSetHelper.loadFromRecordSet(this.booleanSet, booleans);
        DataSetHelper.loadFromRecordSet(this.docTypeSet, docTypes);
    }

    /**
     * Viewing needs `WAREHOUSE_VIEW`, while insert, modify and delete all follow the single
     * `WAREHOUSE_MODIFY` result. The error holder is shared by both checks and is not read here.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder errorMsg = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW", Global.UNKNOWN_ID, errorMsg);
        this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY", Global.UNKNOWN_ID, errorMsg);
        this.canModify = this.canInsert;
        this.canDelete = this.canInsert;
    }

    /**
     * Enforces the required fields before a row is accepted. For the three flag codes, the
     * exception names the visible description column rather than the hidden code column, because
     * that is the column the user edits.
     */
    @Override
    protected void validateData(ReadWriteRow row,
                                ReadRow oldRow)
            throws Exception {
        if (row.getString("SCAN_TBL_ID").length() == 0)
            throw new ColumnRequiredException(row.getColumn("SCAN_TBL_ID"), this.listTable);
        if (row.getString("SCAN_TBL_NUM").length() == 0)
            throw new ColumnRequiredException(row.getColumn("SCAN_TBL_NUM"), this.listTable);

        if (row.getString("RCV_ENABLED").length() == 0)
            throw new ColumnRequiredException(row.getColumn("RCV_ENABLED_DESC"), this.listTable);

        if (row.getString("DELIV_ENABLED").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DELIV_ENABLED_DESC"), this.listTable);

        if (row.getString("DAILY_ENABLED").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DAILY_ENABLED_DESC"), this.listTable);

        // A blank `ACTIVE` code is not an error; it is filled with "T" instead.
        if (row.getString("ACTIVE").length() == 0)
            row.setString("ACTIVE", "T");
    }

    /**
     * Calls the remote scan-table service for the bound warehouse, using `exemplar` as the filter.
     * A false return becomes a `RemoteException` carrying the service's message. The result holder
     * is seeded with an empty `TransientRecordSet` before the call.
     */
    @Override
    protected Object listEntity(Object exemplar)
            throws Exception {
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet();
        VariantHolder errorMsg = new VariantHolder();

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(ScanTable.class).list(warehouseId, exemplar, result, errorMsg))
            throw new RemoteException((String) errorMsg.value);

        return result.value;
    }

    /**
     * Sends the edited entity to the remote service for the bound warehouse and returns whatever
     * the service placed in the result holder. A false return is raised as a `RemoteException`
     * with the returned message.
     */
    @Override
    protected Object flushEntity(Object entity)
            throws Exception {
        VariantHolder result = new VariantHolder();
        VariantHolder errorMsg = new VariantHolder();

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(ScanTable.class).flush(warehouseId, entity, result, errorMsg))
            throw new RemoteException((String) errorMsg.value);

        return result.value;
    }

    /**
     * The frame registers itself in the caller's list, joins the workbench work area, and is
     * shown; only then is the warehouse bound, which fills the header fields and `warehouseId`.
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames,
                           StorageDataSet warehouse) {
        this.parentFrames = parentFrames;
        this.parentFrames.add(this);

        Workbench.workArea.add(this);

        this.show();
        this.bindWarehouse(warehouse);
    }

    /**
     * Reads the current row of `whDataSet`. Calling this again rebinds the frame to a different
     * warehouse for later list and flush calls.
     */
    public void bindWarehouse(StorageDataSet whDataSet) {
        this.warehouseId = whDataSet.getBigDecimal("WAREH_ID");
        this.warehouseNumField.setText(whDataSet.getString("WAREH_NUM"));
        this.warehouseNameField.setText(whDataSet.getString("WAREH_NAME"));
    }

    /**
     * Lets the user pick the scan-table ID from the machine selection frame instead of typing it.
     */
    private class DataSetScanTblIdColumnCustomEditListener
            implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet,
                                  Column column) {
            RecordSet rs = new SysMachineFrame()
                    .select(ScanTableFrame.this, null, false, false);
            // A null record set means nothing was selected, so null is returned. Otherwise the
            // `MACH_ID` of the first selected record becomes the cell value.
            if (rs != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(rs.getRecord(0).getField("MACH_ID").getString());
                return v;
            }
            return null;
        }
    }

    /**
     * Checks typed scan-table IDs against the remote machine service before they are accepted.
     */
    private class DataSetScanTblIdColumnChangeListener
            extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet,
                             Column column,
                             Variant newValue)
                throws Exception {
            // Input made only of whitespace is trimmed to length 0 and stored as an assigned null
            // instead of being looked up; for example, "  " becomes null.
            if (newValue.getString().trim().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
            } else {
                SysMachine sysMachine = new RMIProxy(Consumer.getDefaultConsumer().
                                getSession()).newStub(SysMachine.class);
                VariantHolder result = new VariantHolder();
                result.value = new TransientRecordSet();
                VariantHolder errorMsg = new VariantHolder();

                try {
                    // Only the first returned record is used; it supplies both the ID and the name
                    // written into the row.
                    if (!sysMachine.get(newValue.getString(), result, errorMsg))
                        throw new Exception((String) errorMsg.value);
                    Record record = ((RecordSet) result.value).getRecord(0);
                    dataSet.setString("SCAN_TBL_ID", record.getField("MACH_ID").getString());
                    dataSet.setString("SCAN_TBL_NAME", record.getField("MACH_NAME").getString());
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                            e.getMessage(),
                            column, listTable);
                }
            }
        }
    }

    /**
     * Removes the frame from the parent registry when it closes. The null check covers frames that
     * were never bound through `bindParent`.
     */
    private class ThisInternalFrameListener
            extends InternalFrameAdapter {
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            if (parentFrames != null)
                parentFrames.remove(ScanTableFrame.this);
        }
    }
}
