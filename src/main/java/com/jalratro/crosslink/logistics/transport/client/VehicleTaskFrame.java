/*
 * Lists goods-delivery records and lets the user turn the selected rows into vehicle tasks through
 * the remote VehicleTask service. prepareData reads the BOOLEAN system codes and two system
 * parameters, and prepared loads them into the frame once they arrive. A one-row option dataset
 * holds the warehouse and vehicle number the user picks. Its WAREH_NUM listeners resolve the typed
 * or chosen number into an id and a name, and hand lookup results to each other through
 * warehRecord. beforeRefresh adds a warehouse condition to the list filter. GenerateAction sends
 * the selected GDN numbers and the options to the server on the shared worker, then may open the
 * result and refreshes the list; ShowDetailAction opens the current row's GDN document.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.client.VehicleFrame;
import com.jalratro.crosslink.logistics.transport.intf.VehicleTask;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * Read-only frame: checkPrivileges grants view only, and the constructor hides every editing
 * button, so rows change only through generation and refresh.
 */
public class VehicleTaskFrame extends SingleDataSetFrame {
    private StorageDataSet optionDataSet;
    private StorageDataSet sysCodeDataSet;
    private JCheckBox displayCheckBox;
    private JdbButton warehFindButton;
    private JdbTextField warehNumField;
    private JPanel warehPanel;
    private JLabel warehNumLabel;
    private JdbTextField warehNameField;
    private JLabel warehNameLabel;
    private JdbTextField vehNumField;
    private JLabel vehNumLabel;
    private JdbButton vehFindButton;
    private JButton generateButton;
    private JButton detailButton;

    /**
     * A value of -1 means no default date range; initializeFilter acts only when this is positive.
     */
    private int defaultDays = (-1);
    /**
     * When false, a warehouse number is required before both refresh and generate; when true, a
     * blank warehouse is allowed and the filter is left as the user set it.
     */
    private boolean multiWarehouse = false;

    private GenerateAction generateAction = new GenerateAction();
    private ShowDetailAction showDetailAction = new ShowDetailAction();

    /**
     * Set by the warehouse selection dialog so the WAREH_NUM validator can skip a second lookup
     * when the number matches, and cleared after each successful validation.
     */
    private Record warehRecord = null;
    /**
     * Filled by the vehicle selection dialog; only its VEH_NUM field is read here.
     */
    private Record vehRecord = null;

    /**
     * Shared by every generate run; each run installs a new worker body and hook before starting
     * it.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();

    /**
     * Keeps both actions disabled in showStatus until checkPrivileges has run at least once.
     */
    private boolean privilegesChecked = false;

    public VehicleTaskFrame() {
        super();

        setBounds(0, 0, 720, 540);

        // Construction errors are only printed, so the frame is still built and shown with
        // whatever components were created.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The frame never inserts, saves or deletes, so these toolbar buttons are hidden.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);

        // Also hides the toolbar component placed right after the cancel button.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
        pack();

        // Multiple selection is set again after pack so that several GDN rows can be generated in
        // one call.
        listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    protected Object prepareData() throws Exception {
        // The returned array carries the BOOLEAN code record set at index 0, which is the only
        // slot prepared reads.
        entityClass = VehicleTask.class;
        Object[] os = new Object[3];
        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        multiWarehouse = BoolStr.getBoolean(SysParameterHelper.getValue("MULTI_WAREHOUSE_VEHICLE_ENABLED"));

        // A missing or non-numeric parameter makes the conversion throw, and defaultDays keeps -1;
        // for example, "7" gives seven days.
        try {
            defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {
            // keep the default when the parameter is missing or not a number
        }
        return os;
    }

    @Override
    protected void prepared(Object data) throws RemoteException {
        Object[] os = (Object[]) data;

        DataSetHelper.loadFromRecordSet(sysCodeDataSet, (RecordSet) os[0]);

        // In single-warehouse mode the warehouse label gets the same activeCaption colour the
        // vehicle label always has, matching the checks that demand a warehouse number.
        if (!multiWarehouse) {
            warehNumLabel.setForeground(SystemColor.activeCaption);
        }

        // The new document makes typed text follow the column's character case (upper case, set in
        // buildComponents) and limits its length to the column's precision.
        warehNumField.setDocument(
                new DBPlainDocument(optionDataSet.getColumn("WAREH_NUM").getCharacterCase(), optionDataSet.getColumn("WAREH_NUM").getPrecision()));

        showStatus();
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // Set before anything else so that the next showStatus call can enable the actions.
        privilegesChecked = true;

        VariantHolder privilegesHolder = new VariantHolder();

        // Only the view right is checked against the server; insert, modify and delete are forced
        // off regardless of the result.
        canView = SysUserPaHelper.validate(null, "VEHICLE_TASK", Global.UNKNOWN_ID, privilegesHolder);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // If rows exist but none is selected, the dataset's current row is selected so that the
        // actions have a target.
        if (this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() == -1)
            this.listTable.getSelectionModel().setSelectionInterval(this.dataSet.getRow(), this.dataSet.getRow());

        // Both actions need at least one row, a selected table row and a finished privilege check.
        generateAction.setEnabled(this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() != -1 && privilegesChecked);
        showDetailAction.setEnabled(this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() != -1 && privilegesChecked);
    }

    private void buildComponents() throws Exception {
        // sysCodeDataSet receives the code records in prepared; optionDataSet is the one-row input
        // behind the option panel and is separate from the list dataset.
        sysCodeDataSet = new StorageDataSet();
        optionDataSet = new StorageDataSet();

        this.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        Column column;

        // WAREH_ID has no listener of its own; only the WAREH_NUM validator fills it, and
        // beforeRefresh and generate read it.
        column = new Column();
        column.setModel("WAREH.WAREH_ID");
        Column optionDataSetWarehIdColumn = column;

        // Upper case makes typed numbers match looked-up numbers. The custom edit listener opens
        // the warehouse dialog, and the change listener validates the value and fills the id and
        // the name.
        column = new Column();
        column.setCharacterCase(CharacterCase.upperCase);
        column.addColumnCustomEditListener(
                new OptionDataSetWarehNumColumnCustomEditListener());
        column.addColumnChangeListener(
                new OptionDataSetWarehNumColumnChangeListener());
        column.setModel("WAREH.WAREH_NUM");
        Column optionDataSetWarehNumColumn = column;

        column = new Column();
        column.setModel("WAREH.WAREH_NAME");
        // The name is not editable; it is only written by the WAREH_NUM validator.
        column.setEditable(false);
        Column optionDataSetWarehNameColumn = column;

        // VEH_NUM has only a custom edit listener, so a typed vehicle number is passed to generate
        // without any lookup.
        column = new Column();
        column.addColumnCustomEditListener(
                new OptionDataSetVehNumColumnCustomEditListener());
        column.setModel("VWC.VEH_NUM");
        Column optionDataSetVehNum = column;

        optionDataSet.setColumns(
            new Column[] { optionDataSetWarehIdColumn, optionDataSetWarehNumColumn,
            optionDataSetWarehNameColumn, optionDataSetVehNum });
        optionDataSet.open();

        // setVisible(0) hides GDN_NUM and the id columns from the table, while the actions still
        // read GDN_NUM from the dataset.
        column = new Column();
        column.setVisible(0);
        column.setModel("GDN.GDN_NUM");
        Column dataSetGdnNumColumn = column;

        column = new Column();
        column.setModel("STB.DOC_DATE");
        Column dataSetDocDateColumn = column;

        column = new Column();
        column.setModel("STB.FSCL_DATE");
        Column dataSetFsclDateColumn = column;

        column = new Column();
        column.setModel("GDN.RCV_UNIT_ID");
        column.setVisible(0);
        Column dataSetRcvUnitIdColumn = column;

        column = new Column();
        column.setModel("RCV_UNIT.RCV_UNIT_NUM");
        Column dataSetRcvUnitNumColumn = column;

        column = new Column();
        column.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column dataSetRcvUnitNameColumn = column;

        column = new Column();
        column.setVisible(0);
        column.setModel("GDN.RCV_WAREH_ID");
        Column dataSetRcvWarehIdColumn = column;

        column = new Column();
        column.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column dataSetRcvWarehNumColumn = column;

        column = new Column();
        column.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column dataSetRcvWarehNameColumn = column;

        column = new Column();
        column.setModel("STB.TTL_QTY");
        Column dataSetTtlQtyColumn = column;

        column = new Column();
        column.setModel("STB.TTL_BOX");
        Column dataSetTtlBoxColumn = column;

        column = new Column();
        column.setModel("STB.TTL_PACK");
        Column dataSetTtlPackColumn = column;

        column = new Column();
        column.setModel("STB.REMARKS");
        Column dataSetRemarksColumn = column;

        dataSet.setColumns(
            new Column[] { dataSetGdnNumColumn, dataSetDocDateColumn, dataSetFsclDateColumn,
            dataSetRcvUnitIdColumn, dataSetRcvUnitNumColumn, dataSetRcvUnitNameColumn,
            dataSetRcvWarehIdColumn, dataSetRcvWarehNumColumn, dataSetRcvWarehNameColumn,
            dataSetTtlQtyColumn, dataSetTtlBoxColumn, dataSetTtlPackColumn, dataSetRemarksColumn });

        // The TASK_OF caption is used as a MessageFormat pattern, with the DEPART caption as its
        // first argument.
        setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("TASK_OF"), DataModel.getDefault().getCaption("DEPART")));

        // The list is sized in row-height units, 35 wide by 16 high; with a row height of 20 that
        // gives 700 by 320 pixels.
        listTablePane.setPreferredSize(
                new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 16));

        titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Grid columns 0, 3, 6 and 9 are 5-pixel spacers around three label and field pairs (1–2,
        // 4–5, 7–8), and the second row adds 5 pixels below them.
        gridBagLayout.rowHeights = new int[]{0, 5};
        gridBagLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        titlePanel.setLayout(gridBagLayout);

        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        titlePanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        warehPanel = new JPanel();
        warehPanel.setLayout(new BorderLayout());
        titlePanel.add(warehPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setColumns(10);
        warehNumField.setDataSet(this.optionDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehPanel.add(warehNumField);

        // The find button is bound to the same WAREH_NUM column as the text field.
        warehFindButton = new JdbButton();
        warehFindButton.setDataSet(this.optionDataSet);
        warehFindButton.setColumnName("WAREH_NUM");
        warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehPanel.add(warehFindButton, "East");

        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        warehNameField = new JdbTextField();
        warehNameField.setDataSet(this.optionDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        // The name field is the only one with horizontal weight, so it absorbs any extra width of
        // the option panel.
        titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 2, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        vehNumLabel = new JLabel();
        vehNumLabel.setForeground(SystemColor.activeCaption);
        vehNumLabel.setText(DataModel.getDefault().getLabel("VWC.VEH_NUM"));
        titlePanel.add(vehNumLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        titlePanel.add(panel, new GridBagConstraints(8, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        vehNumField = new JdbTextField();
        vehNumField.setDataSet(this.optionDataSet);
        vehNumField.setColumnName("VEH_NUM");
        vehNumField.setColumns(8);
        panel.add(vehNumField);

        vehFindButton = new JdbButton();
        vehFindButton.setDataSet(this.optionDataSet);
        vehFindButton.setMargin(new Insets(0, 0, 0, 0));
        vehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        vehFindButton.setColumnName("VEH_NUM");
        panel.add(vehFindButton, "East");

        // Text is cleared after setting the action, so the toolbar shows only the action's icon,
        // with its tooltip from SHORT_DESCRIPTION.
        this.generateButton = new JButton();
        this.generateButton.setAction(this.generateAction);
        this.generateButton.setText("");
        this.mainToolBar.add(this.generateButton);
        this.mainToolBar.addSeparator();

        this.detailButton = new JButton();
        this.detailButton.setAction(this.showDetailAction);
        this.detailButton.setText("");
        this.mainToolBar.add(this.detailButton);
        this.mainToolBar.addSeparator();

        // Selected by default; the generate hook reads it to decide whether to open the generated
        // record.
        this.displayCheckBox = new JCheckBox();
        this.mainToolBar.add(this.displayCheckBox);
        this.displayCheckBox.setSelected(true);
        this.displayCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
    }

    @Override
    protected void initializeFilter(DataSet filterDataSet) {
        // Without a positive defaultDays the filter dataset keeps its own defaults.
        if (defaultDays > 0) {
            // 设置起止日期
            Calendar calendar = Calendar.getInstance();

            // TO_DATE is set to today, and the calendar is still at today when FROM_DATE is
            // computed below.
            String name = "DOC_DATE#TO_DATE";

            if (filterDataSet.hasColumn(name) != null) {
                filterDataSet.setDate(name, new java.sql.Date(calendar.getTimeInMillis()));
            }

            name = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(name) != null) {
                // Going back defaultDays - 1 days makes the range cover defaultDays days
                // inclusive; for example, 7 sets FROM_DATE six days before today.
                calendar.add(Calendar.DAY_OF_MONTH, -1 * (defaultDays - 1));
                filterDataSet.setDate(name, new java.sql.Date(calendar.getTimeInMillis()));
            }
        }
    }

    @Override
    protected boolean beforeRefresh() {
        // Refresh is stopped with a required-column error and focus moves to the empty warehouse
        // field.
        if (multiWarehouse == false && warehNumField.getText().trim().length() == 0) {
            warehNumField.requestFocusInWindow();
            throw new ColumnRequiredException(optionDataSet.getColumn("WAREH_NUM"), warehNumField);
        }

        if (this.warehNumField.getText().trim().length() > 0) {
            // The existing conditions are copied before the root is replaced, so the user's filter
            // survives as the second child of the new AND root.
            ConditionTree temp = this.filterTree.isEmpty() ? null : this.filterTree.derive(this.filterTree.getRoot());
            this.filterTree.setRoot(new ConditionJointNode("AND"));
            // The OR node admits rows whose WAREH_ID equals the chosen warehouse id, or that match
            // the ISN condition on WAREH_ID, which carries no value.
            ConditionJointNode jointNode = new ConditionJointNode("OR");
            this.filterTree.addChildLast(this.filterTree.getRoot(), jointNode);
            ConditionLeafNode leafNode1 = new ConditionLeafNode("WAREH_ID", 1, "=");
            // The id comes from optionDataSet, where the WAREH_NUM validator stored it, not from
            // the field text.
            leafNode1.setNumber(this.optionDataSet.getBigDecimal("WAREH_ID"));
            this.filterTree.addChildLast(jointNode, leafNode1);
            ConditionLeafNode leafNode2 = new ConditionLeafNode("WAREH_ID", 1, "ISN");
            this.filterTree.addChildLast(jointNode, leafNode2);

            if (temp != null) {
                this.filterTree.addChildLast(this.filterTree.getRoot(), temp, temp.getRoot());
            }
            this.filterTree.shear();
        }
        return super.beforeRefresh();
    }

    private class ShowDetailAction extends AbstractAction {
        ShowDetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // With an empty list there is no current GDN number to show.
            if (dataSet.isEmpty()) {
                return;
            }

            ConditionTree tree = new ConditionTree();

            tree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode treeNodeUnitId = new ConditionLeafNode("UNIT_ID", 1, "=");

            // The condition pairs the session's OWNER_ID as UNIT_ID with the GDN number of the
            // dataset's current row; other selected rows are ignored.
            treeNodeUnitId.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            tree.addChildLast(tree.getRoot(), treeNodeUnitId);

            ConditionLeafNode treeNodeGdnNum = new ConditionLeafNode("GDN_NUM", 22, "=");
            treeNodeGdnNum.setString(dataSet.getString("GDN_NUM"));
            tree.addChildLast(tree.getRoot(), treeNodeGdnNum);

            // Opens the GDN document view filtered by this condition tree.
            DocHelper.show(VehicleTaskFrame.this, "GDN", tree);
        }
    }

    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/pass.png")));

            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The work body runs when worker.start() is called at the end; anything thrown here is
            // left to the worker to handle.
            worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    // This is the same warehouse check as in beforeRefresh, but it throws a plain
                    // exception carrying the formatted required-field message.
                    if (multiWarehouse == false && warehNumField.getText().trim().length() == 0) {
                        warehNumField.requestFocusInWindow();
                        throw new Exception(MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
                    }

                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    // A missing warehouse id and an empty vehicle number are both sent as null.
                    hashMap.put("WAREH_ID", optionDataSet.getBigDecimal("WAREH_ID") == null ? null : optionDataSet.getBigDecimal("WAREH_ID"));
                    hashMap.put("VEH_NUM", optionDataSet.getString("VEH_NUM").length() == 0 ? null : optionDataSet.getString("VEH_NUM"));

                    VariantHolder recordSetHolder = new VariantHolder();
                    VariantHolder exceptionMsgHolder = new VariantHolder();

                    VehicleTask vehicleTask = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(VehicleTask.class);

                    // Table selection indices are used directly as dataset row numbers; one
                    // Variant is reused, so selected rows {0, 2} give two GDN numbers in selection
                    // order.
                    int[] selectedRows = listTable.getSelectedRows();
                    Variant variant = new Variant(Variant.STRING);
                    String[] gdnNums = new String[selectedRows.length];

                    for (int trow = 0; trow < selectedRows.length; trow++) {
                        dataSet.getVariant("GDN_NUM", selectedRows[trow], variant);
                        gdnNums[trow] = variant.toString();
                    }

                    // The server fills recordSetHolder on success; on failure its message from
                    // exceptionMsgHolder is rethrown as an exception.
                    if (vehicleTask.generate(gdnNums, hashMap, recordSetHolder, exceptionMsgHolder)) {
                        return recordSetHolder.value;
                    } else {
                        throw new Exception((String) exceptionMsgHolder.value);
                    }
                }
            });

            worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    // The hook removes itself, the corrector and the resumer, so the next run on
                    // the shared worker starts without them.
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    if (displayCheckBox.isSelected()) {
                        // The VWC document is opened by key, built from OWNER_ID and the result
                        // the server returned.
                        DocHelper.showByKey(VehicleTaskFrame.this, "VWC", new Object[] { Consumer.getDefaultConsumer().getEnv("OWNER_ID"), result });
                    }

                    // Reuses the frame's refresh action so the list reloads through the same
                    // filter path as a manual refresh.
                    refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                            (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                }
            });

            worker.start();
        }
    }

    private class OptionDataSetVehNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            // The vehicle dialog returns null when nothing is chosen, and this listener then
            // returns null as well.
            if ((recordSet = new VehicleFrame().select(VehicleTaskFrame.this, null, false, true)) != null) {
                vehRecord = recordSet.getRecord(0);

                Variant vehNumVariant = new Variant(Variant.STRING);
                vehNumVariant.setString(vehRecord.getField("VEH_NUM").getString());

                return vehNumVariant;
            } else {
                return null;
            }
        }
    }

    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Clearing the number also clears the id and the name, so no stale warehouse id
            // reaches the filter or generate.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                // A lookup is needed unless warehRecord, set by the dialog, already holds this
                // exact number.
                if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder recordSetHolder = new VariantHolder();
                    // The holder is given an empty record set before the lookup, which searches
                    // the owner's "WH" units by the typed number.
                    recordSetHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                newValue.toString(), "WH", true, VehicleTaskFrame.this, recordSetHolder, messageHolder)) {
                            warehRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                            // The value being stored is replaced with the number from the found
                            // record.
                            newValue.setString(warehRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) messageHolder.value);
                        }
                    } catch (Exception e) {
                        // Any lookup failure is rethrown as DataAwareException 1004, tied to the
                        // column and the warehouse field, so the edit is rejected.
                        throw new DataAwareException(1004, e.getMessage(),
                                column, warehNumField);
                    }
                }

                // The id, number and name are all taken from the same record, so the three option
                // columns stay consistent.
                dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("WAREH_NUM", warehRecord.getField("UNIT_NUM").getString());
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());

                // Cleared so that a later typed value is looked up again unless the dialog sets a
                // record first.
                warehRecord = null;
            }
        }
    }

    private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            // The dialog lists only "WH" units of the session owner; the chosen record is kept for
            // the validator to reuse.
            if ((recordSet = SysOwnerUnitSelectDialog.select(VehicleTaskFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true)) != null) {
                warehRecord = recordSet.getRecord(0);

                Variant warehNumVariant = new Variant(Variant.STRING);
                warehNumVariant.setString(warehRecord.getField("UNIT_NUM").getString());

                return warehNumVariant;
            } else {
                return null;
            }
        }
    }
}
