package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.ReceivingMode;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 *
 * <p>Title: ReceivingModeFrame</p>
 * <p>Description: This class defines the receiving mode frame which can
 * be used to describe the specifical commerce situation.
 * </p>
 */
public class ReceivingModeFrame extends SingleDataSetFrame {

    private JTextField warehNameField;
    private JLabel warehNameLabel;
    private JTextField warehNumField;
    private JLabel warehNumLabel;

    private StorageDataSet rcvModeCodes;
    private StorageDataSet booleanCodes;
    private StorageDataSet diffCtrlCodes;

    private BigDecimal warehId;

    private ArrayList<JInternalFrame> parentFrames;

    /**
     * Default constructor
     *
     * <p>Title: ReceivingModeFrame</p>
     * <p>Description: This constructor invokes the method buildComponents()
     * and adds an EditListener to the data set.
     * </p>
     */
    public ReceivingModeFrame() {
        super();
        setBounds(0, 0, 500, 375);
        try {
            buildComponents();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
        // Set after buildComponents so the frame keeps this setting even when building the
        // components throws and only prints the trace.
        this.advancedFilterModeEnabled = false;
        // Registered after the columns exist, so the defaults written on insert land in defined
        // columns.
        this.dataSet.addEditListener(new DataSetEditListener());
        this.pack();
    }

    private void buildComponents() throws Exception {

        //create dataSets
        booleanCodes = new StorageDataSet();
        rcvModeCodes = new StorageDataSet();
        diffCtrlCodes = new StorageDataSet();

        //define columns
        Column column0 = new Column();
        // Each stored code column is hidden and paired with a visible description column whose
        // pick list writes the chosen CODE back into the hidden column. The boolean flags share
        // booleanCodes, RCV_MODE uses rcvModeCodes and DIFF_CTRL uses diffCtrlCodes.
        column0.setModel("WAREH_RMODE.RCV_MODE");
        column0.setVisible(0);

        Column column1 = new Column();
        column1.setModel("SYS_CODE_DESC.RCV_MODE_DESC");
        column1.setPickList(new PickListDescriptor(rcvModeCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"RCV_MODE"}, "DESCRIPTION", true));

        Column column2 = new Column();
        column2.setModel("WAREH_RMODE.AUTO_EXEC");
        column2.setVisible(0);
        column2.addColumnChangeListener(new DataSetAutoExecColumnChangeListener());

        Column column3 = new Column();
        column3.setModel("SYS_CODE_DESC.AUTO_EXEC_DESC");
        column3.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"AUTO_EXEC"}, "DESCRIPTION", true));

        Column column4 = new Column();
        column4.addColumnChangeListener(new DataSetAcptReqdColumnChangeListener());
        column4.setModel("WAREH_RMODE.ACPT_REQD");
        column4.setVisible(0);

        Column column5 = new Column();
        column5.setModel("SYS_CODE_DESC.ACPT_REQD_DESC");
        column5.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"ACPT_REQD"}, "DESCRIPTION", true));

        Column column6 = new Column();
        column6.addColumnChangeListener(new DataSetPaReqdColumnChangeListener());
        column6.setModel("WAREH_RMODE.PA_REQD");
        column6.setVisible(0);

        Column column7 = new Column();
        column7.setModel("SYS_CODE_DESC.PA_REQD_DESC");
        column7.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"PA_REQD"}, "DESCRIPTION", true));

        Column column8 = new Column();
        column8.addColumnChangeListener(new DataSetBoxReqdColumnChangeListener());
        column8.setModel("WAREH_RMODE.BOX_REQD");
        column8.setVisible(0);

        Column column9 = new Column();
        column9.setModel("SYS_CODE_DESC.BOX_REQD_DESC");
        column9.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"BOX_REQD"}, "DESCRIPTION", true));

        Column column10 = new Column();
        column10.addColumnChangeListener(new DataSetBoxExpdColumnChangeListener());
        column10.setModel("WAREH_RMODE.BOX_SCHD");
        column10.setVisible(0);

        Column column11 = new Column();
        column11.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");
        column11.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"BOX_SCHD"}, "DESCRIPTION", true));

        Column column12 = new Column();
        column12.setModel("WAREH_RMODE.DIFF_MTRD");
        column12.setVisible(0);

        Column column13 = new Column();
        column13.setModel("SYS_CODE_DESC.DIFF_MTRD_DESC");
        column13.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"DIFF_MTRD"}, "DESCRIPTION", true));

        Column column14 = new Column();
        // This column's model comes from WAREH_DMODE, unlike the WAREH_RMODE models around it.
        column14.setModel("WAREH_DMODE.DIFF_CTRL");
        column14.setVisible(0);

        Column column15 = new Column();
        column15.setModel("SYS_CODE_DESC.DIFF_CTRL_DESC");
        column15.setPickList(new PickListDescriptor(diffCtrlCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"DIFF_CTRL"}, "DESCRIPTION", true));

        Column column16 = new Column();
        column16.setModel("WAREH_RMODE.MNL_RWD");
        column16.setVisible(0);

        Column column17 = new Column();
        column17.setModel("SYS_CODE_DESC.MNL_RWD_DESC");
        column17.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"MNL_RWD"}, "DESCRIPTION", true));

        Column column18 = new Column();
        column18.setModel("WAREH_RMODE.INST_STL");
        column18.setVisible(0);

        Column column19 = new Column();
        column19.setModel("SYS_CODE_DESC.INST_STL_DESC");
        column19.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"INST_STL"}, "DESCRIPTION", true));

        Column column20 = new Column();
        column20.setModel("WAREH_RMODE.FIXED_UNIT_PRICE");
        column20.setVisible(0);

        Column column21 = new Column();
        column21.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");
        column21.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"FIXED_UNIT_PRICE"}, "DESCRIPTION", true));

        Column column22 = new Column();
        column22.setModel("WAREH_RMODE.DELIV_UNIT_REQD");
        column22.setVisible(0);

        Column column23 = new Column();
        column23.setModel("SYS_CODE_DESC.DELIV_UNIT_REQD_DESC");
        column23.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"DELIV_UNIT_REQD"}, "DESCRIPTION", true));

        Column column24 = new Column();
        column24.setModel("WAREH_RMODE.DELIV_WAREH_REQD");
        column24.setVisible(0);

        Column column25 = new Column();
        column25.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
        column25.setPickList(new PickListDescriptor(booleanCodes,
            new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"DELIV_WAREH_REQD"}, "DESCRIPTION", true));

        //setColumns
        dataSet.setColumns(new Column[] { column0, column1, column2, column3,
            column4, column5, column6, column7, column10, column11, column8,
            column9, column12, column13, column14, column15, column16, column17,
            column18, column19, column20, column21, column22, column23, column24,
            column25});

        titlePanel.setVisible(true);
        addInternalFrameListener(new ThisInternalFrameListener());
        // Sizes the list pane in row-height units, 25 by 15 rows; with a row height of 20 pixels
        // that is 500 by 300.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*25,
            listTable.getRowHeight()*15));
        titlePanel.setBorder(new TitledBorder(null,
            DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null,
            null));
        setTitle(DataModel.getDefault().getCaption("WAREH_RMODE"));
        GridBagLayout labelsLayout = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel gaps around and between the two label and field pairs;
        // row 1 is a 5-pixel gap under them.
        labelsLayout.rowHeights = new int[] { 0, 5 };
        labelsLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        titlePanel.setLayout(labelsLayout);

        // warehNumLabel
        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        titlePanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        // warehNumField
        warehNumField = new JTextField();
        warehNumField.setColumns(10);
        warehNumField.setEditable(false);
        titlePanel.add(warehNumField, new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        // warehNameLabel
        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        // warehNameField
        warehNameField = new JTextField();
        warehNameField.setEditable(false);
        // Only the name field takes horizontal weight, so extra width goes to it and the number
        // field keeps its 10-column size.
        titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Prepared data for this frame's initialization.
     *
     * <p>Title: prepareData</p>
     * <p>Description: This method prepares data for this frame's
     * initialization. It first retrieves system code record sets, then
     * create a RecordSet array as the return value.
     * </p>
     * @return Object
     * @throws Exception
     */
    protected Object prepareData() throws Exception {
        // Set here rather than in the constructor; the base frame reads these when the frame is
        // prepared. RCV_MODE is the only key column, so within one warehouse each receiving mode
        // appears at most once.
        entityClass = ReceivingMode.class;
        keyColumns = new String[]{"RCV_MODE"};
        refreshWhenOpened = true;

        RecordSet booleanRecords = SysCodeHelper.getRecordSet("BOOLEAN");
        RecordSet rcvModeRecords = SysCodeHelper.getRecordSet("RCV_MODE");
        RecordSet cmpTypeRecords = SysCodeHelper.getRecordSet("CMP_TYPE");

        // The order of this array is the contract with prepared(): boolean, receiving mode, then
        // comparison type codes.
        return new RecordSet[] {booleanRecords, rcvModeRecords, cmpTypeRecords};
    }

    /**
     * Gives data which is fetched out during the preparing for this frame's
     * initialization.
     *
     * <p>Title: prepared</p>
     * <p>Description: This method gives the data, which is fetched out during
     * the preparing for this frame's initialization, to the localized data
     * members.
     * </p>
     * @param result Object
     */
    protected void prepared(Object result) {
        // Indices must match the order built in prepareData; swapping them would load the wrong
        // code list into a pick list.
        RecordSet booleanRecords = ((RecordSet[])result)[0];
        RecordSet rcvModeRecords = ((RecordSet[])result)[1];
        RecordSet cmpTypeRecords = ((RecordSet[])result)[2];

        DataSetHelper.loadFromRecordSet(booleanCodes, booleanRecords);
        DataSetHelper.loadFromRecordSet(rcvModeCodes, rcvModeRecords);
        DataSetHelper.loadFromRecordSet(diffCtrlCodes, cmpTypeRecords);
    }

    /**
     * Checks the privileges of view,insert,modify and delete.
     *
     * <p>Title: checkPrivileges</p>
     * <p>Description: This method checks the privileges of
     * view,insert,modify and delete through SysUserPaHelper.validate().
     * </p>
     * @throws Exception
     */
    protected void checkPrivileges() throws Exception {
       VariantHolder pc = new VariantHolder();
       // Both checks share one holder and pass Global.UNKNOWN_ID, so no particular unit is named.
       canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
           Global.UNKNOWN_ID, pc);
       canInsert = SysUserPaHelper.validate(null,
           "WAREHOUSE_MODIFY", Global.UNKNOWN_ID, pc);
       // Modify and delete need the same privilege as insert.
       canModify = canInsert;
       canDelete = canInsert;
    }

    /**
     * Lists the ReceivingMode data by the given criteria.
     *
     * <p>Title: listEntity</p>
     * <p>Description: Calls the ReceivingMode Servicer's list() method to lists
     * the ReceivingMode data by the given criteria and return the result as a
     * Object. If ReceivingMode Servicer's list() method return false, this
     * method throws a RemoteException.
     * </p>
     * @param criteria Object
     * @throws Exception
     * @return Object
     */
    protected Object listEntity(Object criteria) throws Exception {
        VariantHolder data = new VariantHolder();
        data.value = new TransientRecordSet();
        VariantHolder ec = new VariantHolder();
        // Rows are always listed for the warehouse taken in bindParent. When bindParent has not
        // run yet, warehId is null and is passed as is.
        if (!new RMIProxy(Consumer.getDefaultConsumer().
            getSession()).newStub(ReceivingMode.class).list(warehId,criteria,
            data,ec)) {
            // A false return means the call failed; ec then holds the message that becomes the
            // exception text.
            throw new RemoteException((String)ec.value);
        }
        return data.value;
    }

    /**
     * Validates the fields values of the given row data.
     *
     * <p>Title: validateData</p>
     * <p>Description: This method validates the values of the
     * given row's fields. If some fields have no length,
     * this method throws corresponding exception to notice the user.
     * </p>
     * @param newData ReadWriteRow
     * @param oldData ReadRow
     * @throws Exception
     */
    protected void validateData(ReadWriteRow newData, ReadRow oldData) throws
        Exception {
        //validate given row's "RCV_MODE" field which must not be empty.
        if (newData.getString("RCV_MODE").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "RCV_MODE_DESC"), listTable);
        }
        //validate given row's "AUTO_EXEC" field which must not be empty.
        if (newData.getString("AUTO_EXEC").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "AUTO_EXEC_DESC"), listTable);
        }
        //validate given row's "BOX_SCHD" field which must not be empty.
        if (newData.getString("BOX_SCHD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "BOX_SCHD_DESC"), listTable);
        }
        //validate given row's "BOX_REQD" field which must not be empty.
        if (newData.getString("BOX_REQD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "BOX_REQD_DESC"), listTable);
        }
        //validate given row's "ACPT_REQD" field which must not be empty.
        if (newData.getString("ACPT_REQD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "ACPT_REQD_DESC"), listTable);
        }
        //validate given row's "PA_REQD" field which must not be empty.
        if (newData.getString("PA_REQD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "PA_REQD_DESC"), listTable);
        }
        //validate given row's "INST_STL" field which must not be empty.
        if (newData.getString("INST_STL").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "INST_STL_DESC"), listTable);
        }
        //validate given row's "MNL_RWD" field which must not be empty.
        if (newData.getString("MNL_RWD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "MNL_RWD_DESC"), listTable);
        }
        //validate given row's "DIFF_MTRD" field which must not be empty.
        if (newData.getString("DIFF_MTRD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "DIFF_MTRD_DESC"), listTable);
        }
        //validate given row's "DIFF_CTRL" field which must not be empty.
        if (newData.getString("DIFF_CTRL").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "DIFF_CTRL_DESC"), listTable);
        }
        //validate given row's "FIXED_UNIT_PRICE" field which must not be empty.
        if (newData.getString("FIXED_UNIT_PRICE").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "FIXED_UNIT_PRICE_DESC"), listTable);
        }
        //validate given row's "DELIV_UNIT_REQD" field which must not be empty.
        if (newData.getString("DELIV_UNIT_REQD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "DELIV_UNIT_REQD_DESC"), listTable);
        }
        //validate given row's "DELIV_WAREH_REQD" field which must not be empty.
        if (newData.getString("DELIV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(newData.getColumn(
                "DELIV_WAREH_REQD_DESC"), listTable);
        }
    }

    /**
     * Indicates whether current frame's data is flushable.
     *
     * <p>Title: isEntityFlushable</p>
     * <p>Description: Overrides super class's method and returns true. Current
     * frame's data are always flushable.
     * </p>
     * @return boolean
     */
    protected boolean isEntityFlushable() {
        // Changes are sent in one batch through flushEntity rather than one row at a time.
        return true;
    }

    /**
     * Flushes the given data.
     *
     * <p>Title: flushEntity</p>
     * <p>Description: Calls the ReceivingMode Servicer's flush Method to
     * flush the given data. When the returned value is false, throws a
     * RemoteException.
     * </p>
     * @param data Object
     * @throws Exception
     * @return Object
     */
    protected Object flushEntity(Object data) throws Exception {
        VariantHolder newEntityData = new VariantHolder();
        VariantHolder ec = new VariantHolder();
        // Saves against the same warehouse as the listing; newEntityData receives the data
        // returned by the server.
        if (!new RMIProxy(Consumer.getDefaultConsumer().
            getSession()).newStub(ReceivingMode.class).flush(warehId, data,
            newEntityData, ec)) {
            throw new RemoteException((String)ec.value);
        }
        return newEntityData.value;
    }


    /**
     * Supports parent frame invoking for this frame.
     *
     * <p>Title: bindParent</p>
     * <p>Description: This method registers this frame with the parent's frame
     * list, shows it in the work area and takes the warehouse from the master
     * data set.
     * </p>
     * @param parentFrames ArrayList
     * @param master StorageDataSet
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet master) {
        // Keeps the list so the closed-frame listener can remove this frame from it.
        this.parentFrames = parentFrames;
        parentFrames.add(this);
        Workbench.workArea.add(this);
        show();

        // The warehouse is read from the current row of master, so that row must be positioned on
        // the warehouse before this call.
        warehId = master.getBigDecimal("WAREH_ID");
        warehNumField.setText(master.getString("WAREH_NUM"));
        warehNameField.setText(master.getString("WAREH_NAME"));
    }

    /**
     * Defines a Internal FrameListener for ReceivingModeFrame window.
     *
     * <p>Title: ReceivingModeFrame</p>
     * <p>Description: When the window is closed, finds the current frame from
     * the parentFrames and remove it.
     * </p>
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // Removes this frame so the parent no longer holds a closed frame.
            parentFrames.remove(ReceivingModeFrame.this);
        }
    }

    /**
     * Defines a ColumnChangeAdapter which resets some relative fields when the
     * dataset's autoexec field changed
     *
     * <p>Title: DataSetAutoExecColumnChangeListener</p>
     * <p>Description: Sets the three fields(acptReqd, paReqd and boxSchd)
     * value as F in the current dataset.
     * </p>
     */
    private class DataSetAutoExecColumnChangeListener extends ColumnChangeAdapter {

        /**
         * When the autoExec value changed, the column changed will invoke this
         * method. It will also reset some other relative fields in the dataset.
         * @param ds dataset, The current dataset that we are editing.
         * @param column column, The current column that we are editing.
         * @param val val The new value.
         */
        public void changed(DataSet ds, Column column, Variant val) {
            // Turning auto-execution on forces the acceptance, PA and box schedule flags off.
            // Setting BOX_SCHD here also fires its change listener, so BOX_REQD follows to "F" as
            // well. Turning it back to "F" leaves the other flags as they are.
            if (val.getString().equals("T")) {
                ds.setString("ACPT_REQD", "F");
                ds.setString("PA_REQD", "F");
                ds.setString("BOX_SCHD", "F");
            }
        }
    }

    /**
     * Defines a ColumnChangeAdapter which can adjust the acptReqd field's value
     * base on the value of the dataset's autoexec field
     *
     * <p>Title: DataSetAcptReqdColumnChangeListener</p>
     * <p>Description: If the autoexec field's value is T then the acptReqd's
     * field should always be false and can not be changed.
     * </p>
     */
    private class DataSetAcptReqdColumnChangeListener extends ColumnChangeAdapter {

        /**
         * When the acceptRequired value changed, this method will be called to
         * validate the value is proper or not.
         * @param ds dataset, The current dataset that we are editing.
         * @param column column, The current column that we are editing.
         * @param val val The new value.
         */
        public void validate(DataSet ds, Column column, Variant val) {

            // While AUTO_EXEC is "T", an attempt to set ACPT_REQD to "T" is silently rewritten to
            // "F" before it is stored; "F" and other values pass through. A null AUTO_EXEC imposes
            // no rule.
            if (!ds.isNull("AUTO_EXEC") && ds.getString("AUTO_EXEC").equals("T")) {
                if (val.getString().equals("T")) {
                    val.setString("F");
                }
            }
        }
    }

    /**
     * Defines a ColumnChangeAdapter which can adjust the paReqd field's value
     * base on the value of the dataset's autoexec field
     *
     * <p>Title: DataSetPaReqdColumnChangeListener</p>
     * <p>Description: If the autoexec field's value is T then the paReqd
     * field should always be false and can not be changed.
     * </p>
     */
    private class DataSetPaReqdColumnChangeListener extends ColumnChangeAdapter {

        /**
         * When the PaReqd value changed, this method will be called to
         * validate the value is proper or not.
         * @param ds dataset, The current dataset that we are editing.
         * @param column column, The current column that we are editing.
         * @param val val The new value.
         */
        public void validate(DataSet ds, Column column, Variant val) {
            // Same rule as for ACPT_REQD: with AUTO_EXEC at "T", a "T" for PA_REQD is turned into
            // "F" during validation, so the change listener on AUTO_EXEC and this check together
            // keep the flag off.
            if (!ds.isNull("AUTO_EXEC") && ds.getString("AUTO_EXEC").equals("T")) {
                if (val.getString().equals("T")) {
                    val.setString("F");
                }
            }
        }

    }

    /**
     * Defines a ColumnChangeAdapter which can adjust the boxReqd field's value
     * base on the value of the dataset's boxSchd field
     *
     * <p>Title: DataSetBoxExpdColumnChangeListener</p>
     * <p>Description: If the boxSchd's value changed, just set the boxReqd's
     * value as the boxSchd's value.
     * </p>
     */
    private class DataSetBoxExpdColumnChangeListener extends ColumnChangeAdapter {

        /**
         * When the boxSchd value changed, this method will be called to
         * update the value of boxReqd field.
         * @param ds dataset, The current dataset that we are editing.
         * @param column column, The current column that we are editing.
         * @param val val The new value.
         */
        public void changed(DataSet ds, Column column, Variant val) {
            // Mirrors BOX_SCHD into BOX_REQD on every change, so the two flags move together; a
            // later edit of BOX_REQD alone still passes through its own validate listener.
            ds.setString("BOX_REQD", val.toString());
        }

    }

    /**
     * Defines a ColumnChangeAdapter which can adjust the boxReqd field's value
     * base on the value of the dataset's autoexec field and the boxSchd field.
     *
     * <p>Title: DataSetBoxReqdColumnChangeListener</p>
     * <p>Description: Let the boxReqd field's data be same as boxSchd field
     * if the current autoexec's data is T.
     * </p>
     */
    private class DataSetBoxReqdColumnChangeListener extends ColumnChangeAdapter {

        /**
         * When the boxReqd value changed, this method will be called to
         * update the value of boxReqd field.
         * @param ds dataset, The current dataset that we are editing.
         * @param column column, The current column that we are editing.
         * @param val val The new value.
         */
        public void validate(DataSet ds, Column column, Variant val) {
            // Both null checks come before getString so an unset flag on a freshly inserted or
            // partly filled row does not reach the string comparison.
            if (!ds.isNull("AUTO_EXEC") && !ds.isNull("BOX_SCHD") &&
                ds.getString("AUTO_EXEC").equals("T")) {
                // Under auto-execution BOX_REQD cannot differ from BOX_SCHD: whatever value is
                // typed is overwritten with the current BOX_SCHD value. When either AUTO_EXEC or
                // BOX_SCHD is null the typed value is kept unchanged.
                val.setString(ds.getString("BOX_SCHD"));
            }
        }

    }

    /**
     * Listen the current dataset, when a new row is inserted
     * this listener will set some value into the current row.
     *
     * <p>Title: ReceivingModeFrame</p>
     * <p>Description: When the new row been inserted into the dataset, set some
     * field's value into the dataset.
     * </p>
     */
    private class DataSetEditListener extends EditAdapter {

        /**
         * This method will be called after the row is inserted into the dataset.
         * @param ds DataSet, The current dataset that we are editing.
         */
        public void inserted(DataSet ds) {
            // Every new row starts with a full set of flag values so validateData, which rejects
            // empty codes, passes without user input. AUTO_EXEC is set first and to "F", so the
            // auto-execution rules in the column listeners do not alter the flags set after it.
            ds.setString("AUTO_EXEC", "F");
            ds.setString("ACPT_REQD", "F");
            ds.setString("PA_REQD", "F");
            ds.setString("BOX_REQD", "F");
            ds.setString("BOX_SCHD", "F");
            ds.setString("DIFF_MTRD", "F");
            // DIFF_CTRL takes its codes from the CMP_TYPE list rather than the boolean list, so
            // its default is a code of that list and not "T" or "F".
            ds.setString("DIFF_CTRL", "NN");
            ds.setString("MNL_RWD", "F");
            ds.setString("INST_STL", "F");
            // FIXED_UNIT_PRICE is the only flag that starts as "T".
            ds.setString("FIXED_UNIT_PRICE", "T");
            ds.setString("DELIV_UNIT_REQD", "F");
            ds.setString("DELIV_WAREH_REQD", "F");
        }
    }
}
