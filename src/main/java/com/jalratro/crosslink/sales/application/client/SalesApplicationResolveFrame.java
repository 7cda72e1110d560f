/*
 * Shows a read-only list of sales applications that are checked and neither suspended nor
 * cancelled, and lets the user open one or pass a selection to an allocating frame. prepareData
 * fetches code tables and business types, and prepared loads them into the lookup data sets behind
 * the description pick lists. Before each refresh, beforeRefresh rebuilds the filter tree from
 * fixed conditions, the user's own filter and any SLA numbers held in slaGroups. listEntity then
 * fetches rows through the remote SalesApplication stub. showStatus enables the actions from the
 * table selection, and the allocate action removes the selected rows and hands their numbers, with
 * the shared childFrames list and slaGroups map, to a new SalesApplicationAllocatingFrame.
 */
package com.jalratro.crosslink.sales.application.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;

public class SalesApplicationResolveFrame extends SingleDataSetFrame {
    private JButton detailButton;

    private JButton allocateButton;

    /**
     * Lookup rows for the RQD_CTRL description pick list, loaded from the second record set in
     * prepared.
     */
    private StorageDataSet rqdCtrlData;

    /**
     * Lookup rows for the PROGRESS description pick list, loaded from the PSX_PROG code set.
     */
    private StorageDataSet progressData;

    /**
     * BOOLEAN code rows shared by every flag description pick list (VDE_INVD, PUA_*, SLA_*,
     * BXI_ENABLED, EFFECTIVE, SUSPENDED, CANCELLED).
     */
    private StorageDataSet sysCodeData;

    /**
     * Business types for the SLA document type, used to look up SLA_TYPE descriptions.
     */
    private StorageDataSet businessTypeData;

    /**
     * The same list instance is passed to each allocating frame this frame creates.
     */
    private ArrayList<JInternalFrame> childFrames = new ArrayList<JInternalFrame>();

    /**
     * Under key "SLA", holds the SLA numbers that beforeRefresh excludes from the list; the map
     * itself is passed by reference to each allocating frame.
     */
    private HashMap<String, ArrayList<String>> slaGroups = new HashMap<String, ArrayList<String>>();

    /**
     * Stays -1 unless the system parameter parses as an integer; any value of zero or less leaves
     * the filter dates untouched.
     */
    private int defaultDaysInFilter = -1;
    
    private DetailAction detailAction = new DetailAction();
    
    private AllocateAction allocateAction = new AllocateAction();

    /**
     * Constructs the frame
     */
    public SalesApplicationResolveFrame() {
        // If initComponents fails, the error is only printed, the "SLA" entry is never added and
        // the frame is still packed; beforeRefresh tolerates the missing entry through its null
        // check.
        try {
            initComponents();

            slaGroups.put("SLA", new ArrayList<String>());
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
    }

    private void initComponents() throws Exception {
        // All four lookup data sets must exist before the pick list descriptors below reference
        // them; they stay empty until prepared loads them.
        businessTypeData = new StorageDataSet();

        sysCodeData = new StorageDataSet();

        rqdCtrlData = new StorageDataSet();

        progressData = new StorageDataSet();

        Column column1 = new Column();

        column1.setVisible(0);

        column1.setModel("SLA.UNIT_ID");

        Column column2 = new Column();

        column2.setVisible(0);

        column2.setModel("SYS_UNIT.UNIT_CODE");

        Column column3 = new Column();

        column3.setVisible(0);

        column3.setModel("SYS_UNIT.UNIT_NAME");

        Column column4 = new Column();

        column4.setModel("SLA.SLA_NUM");

        Column column5 = new Column();

        column5.setVisible(0);

        column5.setModel("SLA.PSX_NUM");

        Column column6 = new Column();

        column6.setVisible(0);

        column6.setModel("SLA.SLA_TYPE");

        Column column7 = new Column();

        // Fills SLA_TYPE_DESC by matching this row's SLA_TYPE against SLA_TYPE in businessTypeData
        // and copying its DESCRIPTION.
        column7.setPickList(new PickListDescriptor(businessTypeData,
                new String[] { "SLA_TYPE" }, new String[] { "DESCRIPTION" },
                new String[] { "SLA_TYPE" }, "DESCRIPTION", true));

        column7.setModel("SLA_TYPE.SLA_TYPE_DESC");

        Column column8 = new Column();

        column8.setModel("PSX.DOC_DATE");

        Column column9 = new Column();

        column9.setVisible(0);

        column9.setModel("PSX.PSX_TYPE");

        Column column10 = new Column();

        column10.setVisible(0);

        column10.setModel("PSX.VENDEE_ID");

        Column column11 = new Column();

        column11.setModel("VENDEE.VENDEE_NUM");

        Column column12 = new Column();

        column12.setModel("VENDEE.VENDEE_NAME");

        Column column13 = new Column();

        column13.setVisible(0);

        column13.setModel("PSX.RCV_WAREH_ID");

        Column column14 = new Column();

        column14.setCustomEditable(true);

        column14.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column column15 = new Column();

        column15.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column column16 = new Column();

        column16.setVisible(0);

        column16.setModel("PSX.VDE_INVD");

        Column column17 = new Column();

        column17.setVisible(0);

        // Matches the row's VDE_INVD against CODE in the BOOLEAN code rows to show its
        // DESCRIPTION; the following SYS_CODE_DESC columns repeat this pattern, each with its own
        // source column.
        column17.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "VDE_INVD" }, "DESCRIPTION", true));

        column17.setModel("SYS_CODE_DESC.VDE_INVD_DESC");

        Column column18 = new Column();

        column18.setVisible(0);

        column18.setModel("PSX.PUA_AUTO_GEN");

        Column column19 = new Column();

        column19.setVisible(0);

        column19.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUA_AUTO_GEN" }, "DESCRIPTION", true));

        column19.setModel("SYS_CODE_DESC.PUA_AUTO_GEN_DESC");

        Column column20 = new Column();

        column20.setVisible(0);

        column20.setModel("PSX.PUA_GEN");

        Column column21 = new Column();

        column21.setVisible(0);

        column21.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUA_GEN" }, "DESCRIPTION", true));

        column21.setModel("SYS_CODE_DESC.PUA_GEN_DESC");

        Column column22 = new Column();

        column22.setVisible(0);

        column22.setModel("PSX.PUA_AUTO_CHK");

        Column column23 = new Column();

        column23.setVisible(0);

        column23.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUA_AUTO_CHK" }, "DESCRIPTION", true));

        column23.setModel("SYS_CODE_DESC.PUA_AUTO_CHK_DESC");

        Column column24 = new Column();

        column24.setVisible(0);

        column24.setModel("PSX.DELIV_WAREH_ID");

        Column column25 = new Column();

        column25.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column column26 = new Column();

        column26.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column column27 = new Column();

        column27.setVisible(0);

        column27.setModel("PSX.SLA_AUTO_GEN");

        Column column28 = new Column();

        column28.setVisible(0);

        column28.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SLA_AUTO_GEN" }, "DESCRIPTION", true));

        column28.setModel("SYS_CODE_DESC.SLA_AUTO_GEN_DESC");

        Column column29 = new Column();

        column29.setVisible(0);

        column29.setModel("PSX.SLA_GEN");

        Column column30 = new Column();

        column30.setVisible(0);

        column30.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SLA_GEN" }, "DESCRIPTION", true));

        column30.setModel("SYS_CODE_DESC.SLA_GEN_DESC");

        Column column31 = new Column();

        column31.setVisible(0);

        column31.setModel("PSX.SLA_AUTO_CHK");

        Column column32 = new Column();

        column32.setVisible(0);

        column32.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SLA_AUTO_CHK" }, "DESCRIPTION", true));

        column32.setModel("SYS_CODE_DESC.SLA_AUTO_CHK_DESC");

        Column column33 = new Column();

        column33.setVisible(0);

        column33.setModel("PSX.RQD_CTRL");

        Column column34 = new Column();

        column34.setVisible(0);

        // Unlike the other flag descriptions, RQD_CTRL is resolved against its own code table
        // rather than the BOOLEAN codes.
        column34.setPickList(new PickListDescriptor(rqdCtrlData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RQD_CTRL" }, "DESCRIPTION", true));

        column34.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

        Column column35 = new Column();

        column35.setVisible(0);

        column35.setModel("PSX.REQD_DATE");

        Column column36 = new Column();

        column36.setVisible(0);

        column36.setModel("PSX.BXI_ENABLED");

        Column column37 = new Column();

        column37.setVisible(0);

        column37.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));

        column37.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column column38 = new Column();

        column38.setModel("PSX.TTL_QTY");

        Column column39 = new Column();

        column39.setModel("PSX.TTL_BOX");

        Column column40 = new Column();

        column40.setModel("PSX.TTL_VAL");

        Column column41 = new Column();

        column41.setModel("PSX.TTL_MKV");

        Column column42 = new Column();

        column42.setVisible(0);

        column42.setModel("PSX.OPR_ID");

        Column column43 = new Column();

        column43.setVisible(0);

        column43.setModel("OPR.OPR_NUM");

        Column column44 = new Column();

        column44.setVisible(0);

        column44.setModel("OPR.OPR_NAME");

        Column column45 = new Column();

        column45.setVisible(0);

        column45.setModel("PSX.OP_TIME");

        Column column46 = new Column();

        column46.setVisible(0);

        column46.setModel("PSX.CHKR_ID");

        Column column47 = new Column();

        column47.setVisible(0);

        column47.setModel("CHKR.CHKR_NUM");

        Column column48 = new Column();

        column48.setVisible(0);

        column48.setModel("CHKR.CHKR_NAME");

        Column column49 = new Column();

        column49.setVisible(0);

        column49.setModel("PSX.CHK_TIME");

        Column column50 = new Column();

        column50.setVisible(0);

        column50.setModel("PSX.PROGRESS");

        Column column51 = new Column();

        column51.setVisible(0);

        // PROGRESS is resolved against the PSX_PROG code rows.
        column51.setPickList(new PickListDescriptor(progressData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));

        column51.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column column52 = new Column();

        column52.setVisible(0);

        column52.setModel("PSX.EFFECTIVE");

        Column column53 = new Column();

        column53.setVisible(0);

        column53.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));

        column53.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column column54 = new Column();

        column54.setVisible(0);

        column54.setModel("SLA.SUSPENDED");

        Column column55 = new Column();

        column55.setVisible(0);

        column55.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SUSPENDED" }, "DESCRIPTION", true));

        column55.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column column56 = new Column();

        column56.setVisible(0);

        column56.setModel("PSX.CANCELLED");

        Column column57 = new Column();

        column57.setVisible(0);

        column57.setPickList(new PickListDescriptor(sysCodeData,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CANCELLED" }, "DESCRIPTION", true));

        column57.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column column58 = new Column();

        column58.setModel("PSX.REMARKS");

        Column column59 = new Column();

        // Reuses the TTL_QTY model under a new name so it can hold a sum; with a null group column
        // the aggregate totals TTL_QTY across all rows.
        column59.setModel("PSX.TTL_QTY");

        column59.setColumnName("TTL_QTY_SUM");

        column59.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));

        column59.setCalcType(2);

        Column column60 = new Column();

        // Same scheme as TTL_QTY_SUM, summing TTL_VAL across all rows.
        column60.setModel("PSX.TTL_VAL");

        column60.setColumnName("TTL_VAL_SUM");

        column60.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));

        column60.setCalcType(2);

        // The order of this array fixes the column order of the data set.
        dataSet.setColumns(new Column[] { column1, column2, column3, column4,
                column5, column6, column7, column8, column9, column10, column11,
                column12, column13, column14, column15, column16, column17,
                column18, column19, column20, column21, column22, column23,
                column24, column25, column26, column27, column28, column29,
                column30, column31, column32, column33, column34, column35,
                column36, column37, column38, column39, column40, column41,
                column42, column43, column44, column45, column46, column47,
                column48, column49, column50, column51, column52, column53,
                column54, column55, column56, column57, column58, column59,
                column60
        });

        this.setTitle(DataModel.getDefault().getCaption("SALES_APPLICATION_RESOLVE"));
        // Sizes the list to 40 row heights wide and 18 tall, so it scales with the table's row
        // height.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 18));
        listTable.setEditable(false);
        listTable.addMouseListener(new DocNumMouseListerner());
        // Mode 2 is Swing's multiple interval selection, which lets the allocate action work on
        // several rows at once.
        listTable.setSelectionMode(2);
        
        // The editing and filter buttons are hidden because this frame only lists and hands rows
        // on.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        filterButton.setVisible(false);
        // Also hides the toolbar component placed right after the cancel button.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
        
        detailButton = new JButton();
        detailButton.setAction(detailAction);
        // setAction copies the action's name into the button text, so the text is cleared
        // afterwards to leave only the icon and tooltip.
        detailButton.setText("");
        mainToolBar.add(detailButton);
        mainToolBar.addSeparator();
        
        allocateButton = new JButton();
        allocateButton.setAction(allocateAction);
        allocateButton.setText("");
        mainToolBar.add(allocateButton);
    }

    protected Object prepareData() throws Exception {
        // The order of these four record sets is relied on by prepared, which reads them by index.
        Object[] indata = new Object[]
                                     {
            SysCodeHelper.getRecordSet("BOOLEAN"),
            SysCodeHelper.getRecordSet("RQD_CTRL"),
            SysCodeHelper.getRecordSet("PSX_PROG"),
            BusinessTypeHelper.getByUserDocType(null, "SLA")
                                     };

        try {
            // A missing parameter or one that does not parse as an integer lands in the catch and
            // leaves the default of -1.
            defaultDaysInFilter = new Integer(SysParameterHelper.getValue(
                    "DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // Ignore
        }
        
        return indata;
    }

    protected void prepared(Object data) throws RemoteException {
        Object[] indata = (Object[])data;

        // Fills the lookup sets so the pick list description columns can resolve, then showStatus
        // sets the initial action state.
        DataSetHelper.loadFromRecordSet(sysCodeData, (RecordSet)indata[0]);
        DataSetHelper.loadFromRecordSet(rqdCtrlData, (RecordSet)indata[1]);
        DataSetHelper.loadFromRecordSet(progressData, (RecordSet)indata[2]);
        DataSetHelper.loadFromRecordSet(businessTypeData, (RecordSet)indata[3]);

        showStatus();
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        
        int rowCount = dataSet.getRowCount();
        
        // When rows exist but none is selected, selects the data set's current row so the actions
        // have a target.
        if (rowCount > 0 && listTable.getSelectedRow() == -1) {
            listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(), dataSet.getRow());
        }

        // Compares only whether VENDEE_NUM is null on each selected row. For example, a null row
        // followed by one holding "V1" gives true XOR false, which clears sameVendee, while "V1"
        // and "V2" both read as non-null and keep it true.
        boolean sameVendee = true, sameVendeeInit = false;
        DataRow row = new DataRow(dataSet);
        int[] rows = listTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            listTable.getDataSet().getDataRow(rows[i], row);
            
            if (i != 0 && sameVendeeInit ^ row.isNull("VENDEE_NUM")) {
                sameVendee = false;
                break;
            }
            sameVendeeInit = row.isNull("VENDEE_NUM");
        }

        boolean editable = sameVendee && rowCount > 0 && listTable.getSelectedRow() != -1;
        // Detail needs exactly one selected row; allocate accepts one or more.
        detailAction.setEnabled(editable && rowCount > 0 && rows.length == 1);
        allocateAction.setEnabled(editable && rowCount > 0);
    }

    @Override
    protected boolean beforeRefresh() {
        // Keeps a copy of the user's current conditions before the root is replaced, so they can
        // be re-attached under the new root.
        ConditionTree ct = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());
        filterTree.setRoot(new ConditionJointNode("AND"));

        // Fixed conditions ANDed at the root: PROGRESS equal to "CK", SUSPENDED and CANCELLED
        // equal to "F".
        ConditionLeafNode cln1 = new ConditionLeafNode("PROGRESS", 22, "=");
        cln1.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), cln1);

        ConditionLeafNode cln2 = new ConditionLeafNode("SUSPENDED", 22, "=");
        cln2.setString("F");
        filterTree.addChildLast(filterTree.getRoot(), cln2);

        ConditionLeafNode cln3 = new ConditionLeafNode("CANCELLED", 22, "=");
        cln3.setString("F");
        filterTree.addChildLast(filterTree.getRoot(), cln3);

        ArrayList<String> sla = slaGroups.get("SLA");
        // Excludes each held SLA number. With one number the OR node holds a single != leaf; with
        // several it holds an AND of them, for example ["A","B"] gives SLA_NUM != A AND SLA_NUM !=
        // B.
        if (sla != null && sla.size() > 0) {
            ConditionJointNode cjn = new ConditionJointNode(
                    "OR");
            filterTree.addChildLast(filterTree.getRoot(), cjn);
            
            String[] slaNum = sla.toArray(new String[] {}); 
            if (slaNum.length > 1) {
                ConditionJointNode saam = new ConditionJointNode("AND");
                filterTree.addChildLast(cjn, saam);
                
                for (String num: slaNum) {
                    ConditionLeafNode cln = new ConditionLeafNode("SLA_NUM", 22,
                            "!=");
                    cln.setString(num);
                
                    filterTree.addChildLast(saam, cln);
                }
            } else {
                ConditionLeafNode cln = new ConditionLeafNode("SLA_NUM", 22,
                        "!=");
                cln.setString(slaNum[0]);
            
                filterTree.addChildLast(cjn, cln);
            }
        }

        // The user's saved conditions become one more child of the AND root, so they narrow the
        // fixed conditions and never widen them.
        if (ct != null) {
            filterTree.addChildLast(filterTree.getRoot(), ct, ct.getRoot());
        }
        filterTree.shear();

        return true;
    }

    /**
     * Presets the document date range to the last defaultDaysInFilter days, counting today, for
     * each bound column the filter actually has.
     */
    protected void initializeFilter(DataSet filter) {
        if (defaultDaysInFilter > 0) {
            Calendar today = Calendar.getInstance();
            String toDate = "DOC_DATE#TO_DATE";
            if (filter.hasColumn(toDate) != null) {
                filter.setDate(toDate, new Date(today.getTimeInMillis()));
            }

            String fromDate = "DOC_DATE#FROM_DATE";
            if (filter.hasColumn(fromDate) != null) {
                // Moves today back after the end date is set, so the order of these blocks
                // matters. With 7 days on the 10th, the range runs from the 4th to the 10th.
                today.add(Calendar.DATE, -(defaultDaysInFilter - 1));
                filter.setDate(fromDate, new Date(today.getTimeInMillis()));
            }
        }
    }

    protected Object listEntity(Object condition) throws Exception {
        VariantHolder message = new VariantHolder();
        VariantHolder mainRS = new VariantHolder();
        // The remote call fills this empty record set; on a false return its message becomes a
        // RemoteException.
        mainRS.value = new TransientRecordSet();

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesApplication.class).list(
                condition,
                mainRS,
                message)) {
            throw new RemoteException((String)message.value);
        }

        return mainRS.value;
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder message = new VariantHolder();

        // Only viewing is checked here; the message from validate is not used.
        canView = SysUserPaHelper.validate(
                null,
                "SALES_APPLICATION_RESOLVE",
                Global.UNKNOWN_ID,
                message);
    }

    private class AllocateAction extends AbstractAction {
        AllocateAction() {
            super(DataModel.getDefault().getPopUp("ALLOCATE"), null);
            // The icon is loaded only outside design time.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(
                        getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/allocate.png")));
              }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
        }

        /**
         * Collects SLA numbers and internal row ids before deleting anything, because deletions
         * shift row positions while internal ids stay fixed. The BXI_ENABLED flag comes from the
         * first selected row only.
         */
        public void actionPerformed(ActionEvent e) {
            String[] nums = new String[listTable.getSelectedRowCount()];
            long[] rows = new long[listTable.getSelectedRowCount()];
            boolean bxi = false;
            
            int[] selected = listTable.getSelectedRows();
            for (int i = 0; i < selected.length; i++) {
                dataSet.goToRow(selected[i]);
                nums[i] = dataSet.getString("SLA_NUM");
                rows[i] = dataSet.getInternalRow();
                
                if (i == 0) {
                    bxi = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
                }
            }

            for (long r : rows) {
                listTable.getDataSet().goToInternalRow(r);
                // Deletion is enabled only around each single delete, and the finally block turns
                // it off again even if the delete throws.
                dataSet.setEnableDelete(true);
                try {
                    listTable.getDataSet().deleteRow();
                } finally {
                    dataSet.setEnableDelete(false);
                }
            }
            // Clears the modified flag so the removed rows are not treated as unsaved edits.
            setModified(false);

            SalesApplicationAllocatingFrame saa =
                    new SalesApplicationAllocatingFrame();
            // Hands over the selected numbers, the owner id from the session environment and the
            // shared childFrames list and slaGroups map.
            saa.bindParent(
                    childFrames,
                    slaGroups,
                    nums,
                    (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    bxi);
        }
    }
    
    private class DetailAction extends AbstractAction {
        DetailAction() {
            super(DataModel.getDefault().getPopUp("DETAIL"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(
                        getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/detail.png")));
              }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL"));
        }

        /**
         * Opens the SLA document for the data set's current row, keyed by owner id and SLA number;
         * the parent is this frame in single-task mode, otherwise the workbench work area.
         */
        public void actionPerformed(ActionEvent e) {
            if (dataSet.isEmpty()) {
                return;
            }

            String docType = "SLA";
            String docNum = dataSet.getString("SLA_NUM");

            // docType is always "SLA", so only an empty SLA number stops the document from
            // opening.
            if (docType.length() != 0 && docNum.length() != 0) {
                DocHelper.showByKey(
                        Workbench.singleTask ?
                                SalesApplicationResolveFrame.this : Workbench.workArea,
                        docType,
                        new Object[] { Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        docNum });
            }
        }
    }

    private class DocNumMouseListerner extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click opens the current row's document, but only when the list has rows and
            // the SLA number is not blank after trimming.
            if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0 &&
                    dataSet.getString("SLA_NUM").trim().length() > 0) {
                DocHelper.showByKey(
                        Workbench.singleTask ?
                                SalesApplicationResolveFrame.this : Workbench.workArea,
                        "SLA",
                        new Object[] {
                            (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                            dataSet.getString("SLA_NUM") });
            }
        }
    }
    
}
