/*
 * Shows voucher export log records in a master-detail window where rows cannot be edited or
 * deleted, and lets the user cancel exports through the unexport service. prepareData returns
 * three record sets (BOOLEAN codes, DOC_TYPE codes, joined unit hierarchies), and prepared reads
 * them back by the same array positions. listEntity goes through the base frame unless the toolbar
 * hierarchy combo box holds a non-empty code, in which case it calls the remote listLower.
 * showRowStatus decides whether cancelledAction is enabled for the current selection, and
 * CancelledAction unexports on the worker, then sets CANCELLED to "T" on the same rows locally in
 * the hook.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.generalledger.intf.VoucherExport;
import com.jalratro.crosslink.finance.generalledger.intf.VoucherExportLog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Master rows use VCH_EXP columns joined with unit, operator (OPR) and MDR columns; the only
 * detail dataset lists the VCH_EXP_LST vouchers of the selected export.
 */
public class VoucherExportLogFrame extends MasterDetailFrame {
    private JdbTextField mdrNumField;
    private JLabel mdrNumLabel;
    private JdbComboBox cancelledComboBox;
    private JLabel oprNameLabel;
    private JdbTextField oprNumField;
    private JLabel oprNumLabel;
    /**
     * Filled with the BOOLEAN code list and used as the pick list that turns a row's CANCELLED
     * code into the CANCELLED_DESC text.
     */
    private StorageDataSet cancelledDataSet;
    /**
     * Detail lines of the current export, keyed by UNIT_ID, VCH_EXP_ID, VCH_UNIT_ID and VCH_NUM as
     * registered in prepareData.
     */
    private StorageDataSet detailLinesDataSet;
    private StorageDataSet docTypeDataSet;
    private JdbTextField oprNameField;
    private JLabel mdrNameLabel;
    private JdbTextField mdrNameField;
    private JLabel cancelledLabel;
    private JdbTable linesTable;
    private JPanel detailTabPanel;
    private TableScrollPane linesScrollPane;
    private JPanel footerPanel;
    private JPanel footerLeftPanel;
    private JPanel lineCountPanel;
    private JLabel lineCountLabel;
    private JLabel lineCountValueLabel;
    private JMenuItem cancelMenuItem;
    private JLabel hierLabel;
    /**
     * The first entry has an empty code, which listEntity reads as "no hierarchy filter".
     */
    private JComboBox unitHierComboBox;

    public VoucherExportLogFrame() {
        setBounds(0, 0, 600, 400);

        try {
            // A failure in jbInit is only printed, so the frame is still built and packed with
            // whatever components were created before the failure.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // pack sizes the window from the preferred sizes set in jbInit, which override the 600 x
        // 400 bounds.
        pack();
    }

    protected Object prepareData() throws Exception {
        entityClass = VoucherExportLog.class;
        keyColumns = new String[] {"UNIT_ID", "VCH_EXP_ID"};
        uniqueColumns = new String[] {"UNIT_ID", "VCH_EXP_ID"};

        // The four-column key ties each detail line to its master row through UNIT_ID and
        // VCH_EXP_ID, and tells lines apart by VCH_UNIT_ID and VCH_NUM.
        detailKeyColumns.put(detailLinesDataSet,
                             new String[] {"UNIT_ID", "VCH_EXP_ID",
                             "VCH_UNIT_ID", "VCH_NUM"});
        // The order of this array is a contract with prepared, which casts element 0, 1 and 2 to
        // the BOOLEAN, DOC_TYPE and hierarchy record sets.
        return new Object[] {SysCodeHelper.getRecordSet("BOOLEAN"),
                             SysCodeHelper.getRecordSet("DOC_TYPE"),
                             SysUnitHierarchyHelper.getJoinedRecordSet()};
    }

    /**
     * Loads the two code lists into their datasets and rebuilds the hierarchy combo box model from
     * the third record set.
     */
    protected void prepared(Object result) {
        Object[] ary = (Object[]) result;
        DataSetHelper.loadFromRecordSet(cancelledDataSet, (RecordSet) ary[0]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) ary[1]);
        RecordSet rs = (RecordSet) ary[2];
        Vector v = new Vector();
        // The empty CodeValue goes first, so the default selection has an empty code and listing
        // starts without a hierarchy filter.
        v.add(new CodeValue("", ""));
        // Each record adds one UNIT_HIER_ID / UNIT_HIER_NAME pair; an empty record set leaves only
        // the blank entry.
        for (int i = 0; i < rs.recordCount(); i++) {
            v.add(new CodeValue(rs.getRecord(i).getField("UNIT_HIER_ID").getString(),
                                rs.getRecord(i).getField("UNIT_HIER_NAME").getString()));
        }
        unitHierComboBox.setModel(new DefaultComboBoxModel(v));
    }

    /**
     * Only the view right is checked, against Global.UNKNOWN_ID rather than a specific unit; the
     * message holder vrh is not read afterwards.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder vrh = new VariantHolder();
        canView = SysUserPaHelper.validate(null,
                                                     "VOUCHER_EXPORT_LOG_VIEW",
                                                     Global.UNKNOWN_ID, vrh);
    }

    /**
     * Returning false here and from canDeleteRow, together with the hidden new, save, cancel and
     * delete buttons, leaves cancelledAction as the only change a user can make.
     */
    protected boolean canModifyRow() {
        return false;
    }

    protected boolean canDeleteRow() {
        return false;
    }

    // A selected unit hierarchy lists the logs of its lower units instead
    protected Object listEntity(Object template) throws Exception {
        // For example, the blank first entry has code "" and so lists through super.listEntity,
        // while an entry with a non-empty code takes the listLower branch.
        boolean useUnitHierCombox
            = (unitHierComboBox.getSelectedItem() != null) &&
            (!((CodeValue) unitHierComboBox.getSelectedItem()).code.toString().
             equals(""));

        if (!useUnitHierCombox) {
            return super.listEntity(template);
        } else {
            VariantHolder resultList = new VariantHolder();
            // The result holder starts with an empty TransientRecordSet before the remote call.
            resultList.value = new TransientRecordSet();
            VariantHolder errmsg = new VariantHolder();
            VoucherExportLog voucherExportLog = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).
                newStub(VoucherExportLog.class);
            // listLower takes the hierarchy id from the selected CodeValue plus the same template
            // the base listing would use; a false return raises RemoteException carrying
            // errmsg.value.
            if (!voucherExportLog.listLower(
                (String) ((CodeValue) unitHierComboBox.getSelectedItem()).code,
                template, resultList, errmsg)) {
                throw new RemoteException( (String) errmsg.value);
            }
            return resultList.value;
        }
    }

    /**
     * No master checks are needed, because master rows are never edited in this frame.
     */
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
        Exception {
    }

    /**
     * Only rows of the base frame's detailDataSet are checked; an empty CODE raises
     * ColumnRequiredException pointed at detailTable.
     */
    protected void validateDetail(DataSet detailDataSet,
                                  ReadWriteRow row,
                                  ReadRow oldRow) throws Exception {
        if (detailDataSet == this.detailDataSet) {
            if (row.getString("CODE").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("CODE"),
                    detailTable);
            }
        }
    }

    protected void showStatus() {
        super.showStatus();
        // An empty master dataset that is not adding a new row turns cancelAction off after the
        // base status update.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            cancelAction.setEnabled(false);
        }
    }

    /**
     * Computes whether unexport is allowed for the selection and leaves cancelledAction enabled
     * only when it is.
     */
    protected void showRowStatus() {
        boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString(
            "CANCELLED"));
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        VariantHolder resultList = new VariantHolder();
        boolean enabled;
        // With several rows selected, every row must be not cancelled and pass the
        // VOUCHER_UNEXPORT check for its own UNIT_ID. With three rows where the second is
        // cancelled, enabled turns false at the second row, and && then skips the privilege calls
        // for the rest.
        if (listTable.getSelectedRowCount() > 1) {
            boolean oldMasterLoading = masterLoading;
            // masterLoading is raised and dataset events are turned off while the loop moves the
            // cursor; the finally block restores the row, events and flag even if a privilege
            // check throws.
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            int row = masterDataSet.getRow();
            try {
                int[] rows = listTable.getSelectedRows();
                enabled = true;
                for (int i : rows) {
                    // goToRow treats each index from listTable.getSelectedRows as a masterDataSet
                    // row index, so the loop relies on the list table showing master rows in
                    // dataset order.
                    masterDataSet.goToRow(i);
                    BigDecimal thisUnitId = masterDataSet.getBigDecimal(
                        "UNIT_ID");
                    boolean thisCancelled = BoolStr.getBoolean(masterDataSet.
                        getString("CANCELLED"));
                    enabled = enabled &&
                        !thisCancelled &&
                        SysUserPaHelper.validate(null, "VOUCHER_UNEXPORT",
                                                 thisUnitId, resultList);
                }
            } finally {
                masterDataSet.goToRow(row);
                masterDataSet.enableDataSetEvents(true);
                masterLoading = oldMasterLoading;
            }
        } else {
            // A single selection is judged from the values read before the branch, so no
            // navigation is needed.
            enabled = !isCancelled &&
                SysUserPaHelper.validate(null, "VOUCHER_UNEXPORT", unitId,
                                         resultList);
        }
        cancelledAction.setEnabled(!enabled);
        cancelledAction.setEnabled(enabled);
    }

    /**
     * Registering lineCountValueLabel with the lines dataset gives the base frame a label to show
     * that dataset's row count.
     */
    protected void linkDetailDataSets() {
        detailDataSets.add(detailLinesDataSet);
        detailRowCountLabels.put(detailLinesDataSet, lineCountValueLabel);
    }

    /**
     * Builds the column layouts, hides the editing controls, adds the toolbar hierarchy filter and
     * lays out the master fields and the detail tab.
     */
    private void jbInit() throws Exception {
        cancelledDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        detailLinesDataSet = new StorageDataSet();

        Column column2 = new Column();
        column2.setModel("VCH_EXP.UNIT_ID");
        // Id columns such as UNIT_ID, VCH_EXP_ID, OPR_ID, CANCELLED and MDR_ID stay in the dataset
        // for keys and lookups but are hidden from the tables.
        column2.setVisible(0);
        Column column3 = new Column();
        column3.setModel("SYS_UNIT.UNIT_CODE");
        Column column19 = new Column();
        column19.setModel("SYS_UNIT.UNIT_NAME");
        Column column4 = new Column();
        column4.setModel("VCH_EXP.VCH_EXP_ID");
        column4.setVisible(0);
        Column column5 = new Column();
        column5.setModel("VCH_EXP.OPR_ID");
        column5.setVisible(0);
        Column column6 = new Column();
        column6.setModel("OPR.OPR_NUM");
        Column column7 = new Column();
        column7.setModel("OPR.OPR_NAME");
        Column column8 = new Column();
        column8.setModel("VCH_EXP.OP_TIME");
        Column column9 = new Column();
        column9.setVisible(0);
        column9.setModel("VCH_EXP.CANCELLED");
        Column column10 = new Column();
        // Lookup column: it shows the DESCRIPTION of the cancelledDataSet row whose CODE matches
        // this row's CANCELLED value, so setting CANCELLED to "T" changes the displayed text.
        column10.setPickList(
            new PickListDescriptor(cancelledDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"CANCELLED"},
                                   "DESCRIPTION", true));
        column10.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        Column mdrIdColumn = new Column();
        mdrIdColumn.setModel("VCH_EXP.MDR_ID");
        mdrIdColumn.setVisible(0);
        Column column15 = new Column();
        column15.setModel("MDR.MDR_NUM");
        Column column16 = new Column();
        column16.setModel("MDR.MDR_NAME");
        Column column18 = new Column();
        column18.setModel("VCH_EXP.REMARKS");
        // Column order here is the master table's column order, with hidden columns still taking
        // their places.
        masterDataSet.setColumns(new Column[] {column2 ,
                                 column3,
                                 column19,
                                 column4,
                                 column5,
                                 column6,
                                 column7,
                                 column8,
                                 column9,
                                 column10,
                                 mdrIdColumn,
                                 column15,
                                 column16,
                                 column18});

        masterDataSet.open();
        // Lets the dataset post a row that has no changes.
        masterDataSet.setPostUnmodifiedRow(true);

        Column column23 = new Column();
        column23.setModel("VCH_EXP_LST.UNIT_ID");
        column23.setVisible(0);
        Column column30 = new Column();
        column30.setModel("VCH_EXP_LST.VCH_EXP_ID");
        column30.setVisible(0);
        Column column31 = new Column();
        column31.setModel("VCH_EXP_LST.VCH_UNIT_ID");
        column31.setVisible(0);
        Column column33 = new Column();
        column33.setModel("SYS_UNIT.UNIT_CODE");
        // The unit code and name are renamed VCH_UNIT_CODE and VCH_UNIT_NAME, which match them to
        // VCH_UNIT_ID rather than to UNIT_ID.
        column33.setColumnName("VCH_UNIT_CODE");
        Column column34 = new Column();
        column34.setModel("SYS_UNIT.UNIT_NAME");
        column34.setColumnName("VCH_UNIT_NAME");
        Column column35 = new Column();
        column35.setModel("VCH_EXP_LST.VCH_NUM");
        detailLinesDataSet.setColumns(new Column[] {column23 ,
                                      column30,
                                      column31,
                                      column33,
                                      column34,
                                      column35});
        // Hides the base frame's editing buttons, because rows can't be created, saved, cancelled
        // or deleted here.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        deleteButton.setVisible(false);
        // Hides the toolbar component just after refreshButton, the one just after cancelButton
        // and the one just before deleteButton; these index lookups must run while those buttons
        // are still in mainToolBar.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) +
                                 1).setVisible(false);
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
            setVisible(false);
        mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) -
                                 1).setVisible(false);
        cancelMenuItem = new JMenuItem();
        cancelMenuItem.setText(DataModel.getDefault().getCaption("CANCELLED"));
        // cancelledAction is already built when this line runs, because its field initializer runs
        // before the constructor calls jbInit.
        cancelMenuItem.setAction(cancelledAction);
        extOpMenu.add(cancelMenuItem);
        mainToolBar.addSeparator();
        hierLabel = new JLabel();
        hierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        mainToolBar.add(hierLabel);
        unitHierComboBox = new JComboBox();
        unitHierComboBox.setEditable(false);
        // Ten 'A' characters set the combo box's preferred width, so the toolbar does not resize
        // to fit the longest hierarchy name.
        unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        mainToolBar.add(unitHierComboBox);
        setTitle(DataModel.getDefault().getCaption("VCH_EXP"));
        // Pane sizes scale with table row height; for example, a row height of 16 gives the list
        // pane 160 x 240 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
            10, listTable.getRowHeight() * 15));
        detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
                                                  15,
                                                  detailTable.getRowHeight() *
                                                  15));
        GridBagLayout grid = new GridBagLayout();
        // Rows 0 and 2 hold fields, and rows 1 and 3 are 5-pixel gaps. Columns 0, 3, 6 and 9 are
        // 5-pixel gutters around the label/field pairs in columns 1-2, 4-5 and 7-8.
        grid.rowHeights = new int[] {0, 5, 0, 5};
        grid.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        masterPanel.setLayout(grid);
        oprNumLabel = new JLabel();
        masterPanel.add(oprNumLabel,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        oprNumLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NUM"));
        oprNumField = new JdbTextField();
        oprNumField.setColumns(15);
        // Fields take weightx 1.0 while labels take 0.0, so extra width goes to the fields.
        masterPanel.add(oprNumField,
                        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        oprNumField.setDataSet(masterDataSet);
        oprNumField.setColumnName("OPR_NUM");
        oprNameLabel = new JLabel();
        masterPanel.add(oprNameLabel,
                        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NAME"));
        oprNameField = new JdbTextField();
        oprNameField.setColumns(15);
        masterPanel.add(oprNameField,
                        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        oprNameField.setDataSet(masterDataSet);
        oprNameField.setColumnName("OPR_NAME");
        // oprNameField and mdrNameField are set read-only.
        oprNameField.setEditable(false);
        cancelledLabel = new JLabel();
        masterPanel.add(cancelledLabel,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        cancelledLabel.setText(DataModel.getDefault().getLabel(
            "VCH_GEN.CANCELLED"));
        cancelledComboBox = new JdbComboBox();
        cancelledComboBox.setPrototypeDisplayValue("");
        masterPanel.add(cancelledComboBox,
                        new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        cancelledComboBox.setDataSet(masterDataSet);
        cancelledComboBox.setColumnName("CANCELLED_DESC");
        mdrNumLabel = new JLabel();
        masterPanel.add(mdrNumLabel,
                        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        mdrNumLabel.setText(DataModel.getDefault().getLabel("MDR.MDR_NUM"));
        mdrNumField = new JdbTextField();
        mdrNumField.setColumns(4);
        mdrNumField.setDataSet(masterDataSet);
        mdrNumField.setColumnName("MDR_NUM");
        masterPanel.add(mdrNumField,
                        new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        mdrNameLabel = new JLabel();
        masterPanel.add(mdrNameLabel,
                        new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        mdrNameLabel.setText(DataModel.getDefault().getLabel("MDR.MDR_NAME"));
        mdrNameField = new JdbTextField();
        mdrNameField.setColumns(15);
        masterPanel.add(mdrNameField,
                        new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        mdrNameField.setDataSet(masterDataSet);
        mdrNameField.setColumnName("MDR_NAME");
        mdrNameField.setEditable(false);
        // The base detail panel is swapped for a tab holding the lines table and a footer with the
        // line count.
        detailPane.remove(detailPanel);
        detailTabPanel = new JPanel();
        detailTabPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("VCH_EXP_LST"), null,
                          detailTabPanel,
                          null);

        linesTable = new JdbTable();
        linesTable.setName("vchExpLstTable");
        linesTable.setDataSet(detailLinesDataSet);
        linesScrollPane = new TableScrollPane();
        detailTabPanel.add(linesScrollPane, BorderLayout.CENTER);
        linesScrollPane.setViewportView(linesTable);
        // Sized to 25 x 12 row heights, for example 400 x 192 pixels at a row height of 16.
        linesScrollPane.setPreferredSize(new Dimension(linesTable.getRowHeight() *
                                                       25,
                                                       linesTable.getRowHeight() *
                                                       12));
        footerPanel = new JPanel();
        footerPanel.setLayout(new BorderLayout());
        detailTabPanel.add(footerPanel, BorderLayout.SOUTH);
        footerLeftPanel = new JPanel();
        footerPanel.add(footerLeftPanel);
        lineCountPanel = new JPanel();
        footerPanel.add(lineCountPanel, BorderLayout.EAST);
        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        lineCountPanel.add(lineCountLabel);
        lineCountValueLabel = new JLabel();
        // Shows "0" until the base frame updates this label, which was registered for the lines
        // dataset in linkDetailDataSets.
        lineCountValueLabel.setText("0");
        lineCountPanel.add(lineCountValueLabel);
    }

    /**
     * Initialized at declaration so jbInit and showRowStatus can use it as soon as the constructor
     * runs.
     */
    private CancelledAction cancelledAction = new CancelledAction();

    /**
     * Unexports the selected log rows on the remote VoucherExport service and then marks them
     * cancelled in the local master dataset.
     */
    private class CancelledAction extends AbstractAction {
        CancelledAction() {
            super(DataModel.getDefault().getCaption("CANCELLED"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The selection and current internal row are captured on the calling thread before the
            // worker starts; internalRows is allocated only for a multi-row selection, and its
            // null value picks the single-row branches.
            final int[] rows = listTable.getSelectedRows();
            final long internalRow = masterDataSet.getInternalRow();
            final long[] internalRows = rows.length > 1 ? new long[rows.length] :
                null;
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder err = new VariantHolder();
                    VoucherExport voucherExport = new
                        RMIProxy(Consumer.getDefaultConsumer().getSession()).
                        newStub(VoucherExport.class);

                    // Several selected rows are unexported one by one
                    if (internalRows != null) {
                        boolean oldMasterLoading = masterLoading;
                        masterLoading = true;
                        masterDataSet.enableDataSetEvents(false);
                        try {
                            for (int i = 0; i < internalRows.length; i++) {
                                // The cursor moves to each selected row before buildKey() runs,
                                // and that row's internal id is stored, so the hook can find the
                                // same rows by internal id. The first failed unexport throws,
                                // which ends the loop with any earlier rows already unexported.
                                masterDataSet.goToRow(rows[i]);
                                internalRows[i] = masterDataSet.
                                    getInternalRow();
                                if (!voucherExport.unexport(buildKey(), err)) {
                                    throw new RemoteException((String) err.value);
                                }
                            }
                        } finally {
                            // Returns to the row that was current when the action started, then
                            // restores the loading flag and events.
                            masterDataSet.goToInternalRow(internalRow);
                            masterLoading = oldMasterLoading;
                            masterDataSet.enableDataSetEvents(true);
                        }
                    } else {
                        if (!voucherExport.unexport(buildKey(), err)) {
                            throw new RemoteException((String) err.value);
                        }
                    }
                    return null;
                }
            });

            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook removes itself from the worker before doing any work.
                    worker.setHook(null);

                    // Mark the unexported rows as cancelled locally
                    if (internalRows != null) {
                        // Updates are enabled only for the duration of the local write, and the
                        // previous setting is restored in finally.
                        boolean oldEnableUpdate = masterDataSet.
                            isEnableUpdate();
                        masterDataSet.setEnableUpdate(true);
                        boolean oldMasterLoading = masterLoading;
                        masterLoading = true;
                        masterDataSet.enableDataSetEvents(false);
                        try {
                            for (int i = 0; i < internalRows.length; i++) {
                                masterDataSet.goToInternalRow(internalRows[i]);
                                // Writes the cancelled code directly, with events off, so the list
                                // reflects the unexport without reloading from the server.
                                masterDataSet.setString("CANCELLED", "T");
                                masterDataSet.post();
                            }
                        } finally {
                            masterDataSet.goToInternalRow(internalRow);
                            masterDataSet.setEnableUpdate(oldEnableUpdate);
                            masterLoading = oldMasterLoading;
                            masterDataSet.enableDataSetEvents(true);
                        }
                    } else {
                        boolean oldEnableUpdate = masterDataSet.
                            isEnableUpdate();
                        masterDataSet.setEnableUpdate(true);
                        boolean oldMasterLoading = masterLoading;
                        masterLoading = true;
                        masterDataSet.enableDataSetEvents(false);
                        try {
                            masterDataSet.setString("CANCELLED", "T");
                            masterDataSet.post();
                        } finally {
                            masterDataSet.setEnableUpdate(oldEnableUpdate);
                            masterLoading = oldMasterLoading;
                            masterDataSet.enableDataSetEvents(true);
                        }
                    }
                    // The local CANCELLED write is reset as unmodified, and showStatus then
                    // refreshes the frame's status for the new state.
                    setModified(false);
                    showStatus();
                }
            });
            // Starts the worker once both the work and the hook are set.
            worker.start();
        }
    }
}
