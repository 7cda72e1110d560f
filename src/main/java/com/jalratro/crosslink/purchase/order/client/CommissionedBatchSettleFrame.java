/*
 * Lets a user choose vendors and run a commissioned settlement for each of them on the server. On
 * first open, a background worker checks the user's permission and loads the bridge-mode code
 * list. The hook that follows sets both date pickers to yesterday and queues a refresh, which
 * fills the unselected list from a remote vendor list call. Rows move between the unselected and
 * selected in-memory datasets through arrow buttons or double-clicks, and edit listeners keep the
 * row counts and button states current. The run action checks the options, then calls the remote
 * settle once per selected row on the worker, passing shared option arguments plus per-row
 * overrides. When the run finishes, the selected list is emptied.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.order.intf.CommissionedSettle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame holding three option and list datasets plus a code dataset. All remote jobs share
 * one VisibleWireWorker, and each job sets that worker's worker and hook before calling start.
 */
public class CommissionedBatchSettleFrame extends FunctionFrame {
    private JdbDatePicker fsclDatePicker;
    private JLabel fsclDateLabel;
    private JPanel fsclDatePanel;
    private JPanel lowerSpacerPanel;
    private JPanel upperSpacerPanel;
    private JCheckBox advancedModeCheckBox;
    private JPanel toolBarFillerPanel;
    private JButton runButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel statusPanel;
    private JPanel optionsPanel;
    private JLabel fsclUnitNumLabel;
    private JdbTextField fsclUnitNumField;
    private JPanel fsclUnitNumPanel;
    private JdbButton fsclUnitFindButton;
    private JLabel fsclUnitNameLabel;
    private JdbTextField fsclUnitNameField;
    private JLabel tranUnitNumLabel;
    private JPanel tranUnitNumPanel;
    private JdbTextField tranUnitNumField;
    private JdbButton tranUnitFindButton;
    private JLabel tranUnitNameLabel;
    private JdbTextField tranUnitNameField;
    private JLabel bridgeModeLabel;
    private JdbComboBox bridgeModeCombo;
    private JPanel modePanel;
    private JLabel modeLabel;
    private ButtonGroup modeGroup;
    private JRadioButton stkDiffRadio;
    private JRadioButton stbRadio;
    private JRadioButton rlbRadio;
    private JCheckBox cmpCmsModeCheckBox;
    private JPanel radioFillerPanel;
    private JLabel fromDateLabel;
    private JDatePicker fromDatePicker;
    private JLabel toDateLabel;
    private JDatePicker toDatePicker;
    private JPanel centerPanel;
    private JPanel listsPanel;
    private JPanel unselectedPanel;
    private JPanel buttonPanel;
    private JPanel selectedPanel;
    private TableScrollPane unselectedScrollPane;
    private JdbTable unselectedTable;
    private JPanel unselectedFooterPanel;
    private JPanel unselectedFooterLeftPanel;
    private JPanel unselectedCountPanel;
    private JLabel unselectedCountCaption;
    private JLabel unselectedCountLabel;
    private TableScrollPane selectedScrollPane;
    private JdbTable selectedTable;
    private JPanel selectedFooterPanel;
    private JPanel selectedFooterLeftPanel;
    private JPanel selectedCountPanel;
    private JLabel selectedCountCaption;
    private JLabel selectedCountLabel;
    private JButton selectOneButton;
    private JButton selectAllButton;
    private JButton deselectOneButton;
    private JButton deselectAllButton;
    /**
     * Vendor list filled by each refresh; it is read-only, so rows leave it only through
     * moveSelectedRows.
     */
    private StorageDataSet unselectedDataSet;
    /**
     * Vendors the run will settle. It has delivery fiscal unit and bridge mode columns that the
     * unselected set lacks. Insert and delete stay off except while moveSelectedRows briefly turns
     * them on.
     */
    private StorageDataSet selectedDataSet;
    /**
     * Option values bound to the fiscal date, fiscal unit, transfer unit and bridge mode controls;
     * the run reads its current row.
     */
    private StorageDataSet optionsDataSet;
    private JButton refreshButton;
    /**
     * Unit record picked in the transfer-unit find dialog. It is kept until the next validate,
     * which uses it and resets it to null.
     */
    private Record tranUnitRecord;
    /**
     * Unit record picked in the fiscal-unit find dialog. It lets the following validate skip a
     * remote lookup, and is reset to null after use.
     */
    private Record fsclUnitRecord;
    /**
     * Delivery fiscal unit record picked for a selected row. It is cached the same way for one
     * validate pass.
     */
    private Record delivFsclUnitRecord;
    /**
     * Bridge-mode codes loaded on first open; it feeds the pick lists of both the options dataset
     * and the selected dataset.
     */
    private StorageDataSet bridgeModeDataSet;
    /**
     * Bundle named after this package with ".Res" appended; it supplies the text for the
     * CMP_CMS_MODE checkbox.
     */
    static private ResourceBundle resourceBundle = ResourceBundle
            .getBundle(CommissionedBatchSettleFrame.class.getPackage().getName()
                    + ".Res");
    /**
     * One worker for every remote job in the frame. Hooks clear themselves, so a later job that
     * sets no hook does not replay an older one.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Makes the open-time load happen only once; it becomes false only inside the hook that
     * follows a completed load.
     */
    private boolean firstOpen = true;
    /**
     * Written by checkPermission on the worker thread and read by the open hook; a false value
     * closes the frame.
     */
    private boolean hasSettlePermission = false;
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private RunAction runAction = new RunAction();
    private SelectOneAction selectOneAction = new SelectOneAction();
    private SelectAllAction selectAllAction = new SelectAllAction();
    private DelOneAction deselectOneAction = new DelOneAction();
    private DelAllAction deselectAllAction = new DelAllAction();

    /**
     * Moves the rows selected in fromTable into toDataSet. First it copies each row and records
     * its internal row id; a second pass then deletes the originals by those ids. Deleting inside
     * the first loop would shift row indices: with rows 1 and 3 selected, removing row 1 first
     * turns the old row 3 into row 2, so the wrong row would be copied.
     */
    private void moveSelectedRows(JdbTable fromTable, DataSet toDataSet) {
        // With no selection there is nothing to move, and returning here also leaves the enable
        // flags untouched.
        if (fromTable.getSelectedRow() < 0) {
            return;
        }

        // The current flags are saved so that finally can restore them. The selected set has
        // insert and delete turned off, so a move into or out of it must switch them on first.
        boolean toEnableInsert = toDataSet.isEnableInsert();
        boolean fromEnableDelete = fromTable.getDataSet().isEnableDelete();

        toDataSet.setEnableInsert(true);
        fromTable.getDataSet().setEnableDelete(true);

        try {
            DataSet fromDataSet = fromTable.getDataSet();
            int[] selectedRows = fromTable.getSelectedRows();
	    DataRow from_dr = new DataRow(fromDataSet);
	    DataRow to_dr = new DataRow(toDataSet);
            long[] fromRows = new long[selectedRows.length];

            // Each copy is posted at once, which fires the target's adding listener. If that
            // listener throws, the loop stops, rows already copied stay in the target, and no
            // source row is deleted.
            for (int i = 0; i < selectedRows.length; ++i) {
                fromDataSet.getDataRow(selectedRows[i], from_dr);
		from_dr.copyTo(to_dr);
		toDataSet.addRow(to_dr);
                toDataSet.post();

                // getDataRow does not move the cursor, so the cursor is moved to the copied row
                // before its internal row is read.
                fromDataSet.goToRow(selectedRows[i]);
                fromRows[i] = fromDataSet.getInternalRow();
            }

            // Internal row ids stay valid while other rows are removed, so deleting in this order
            // reaches exactly the rows that were copied.
            for (int i = 0; i < fromRows.length; ++i) {
                 fromDataSet.goToInternalRow(fromRows[i]);
                 fromDataSet.deleteRow();
            }

        } finally {
            // Only a flag that was off on entry is switched back off; a flag that was already on
            // stays on.
            if (!toEnableInsert) {
                toDataSet.setEnableInsert(false);
            }
            if (!fromEnableDelete) {
        	    fromTable.getDataSet().setEnableDelete(false);    
            }
        }
    }

    /**
     * Moves every row by selecting the whole table first and reusing the selected-rows path. On an
     * empty table there is still no selected row, so nothing happens.
     */
    private void moveAllRows(JdbTable fromTable, DataSet toDataSet) {
        fromTable.selectAll();
        moveSelectedRows(fromTable, toDataSet);
    }

    /**
     * Runs on the worker thread during first open. It asks the permission helper whether the
     * current user holds COMMISSIONED_BATCH_SETTLE, passing an unknown id, and keeps the boolean
     * for the open hook.
     */
    private void checkPermission() {
        VariantHolder result = new VariantHolder();

        hasSettlePermission = SysUserPaHelper.validate(null,
                "COMMISSIONED_BATCH_SETTLE", Global.UNKNOWN_ID, result);
    }

    /**
     * Returns a one-element array holding the BRDG_MODE code list; onInitialLoad casts its
     * argument back to this array shape.
     */
    private Object fetchBridgeModes() {
        RecordSet[] results = new RecordSet[1];

        results[0] = SysCodeHelper.getRecordSet("BRDG_MODE");

        return results;
    }

    /**
     * Runs in the first-open hook. It loads the bridge-mode codes into bridgeModeDataSet, sets
     * both pickers to yesterday, and queues the first refresh. With invokeLater, the refresh only
     * replaces the shared worker's worker and hook after the current hook has returned.
     */
    private void onInitialLoad(Object resultObject) {
        RecordSet[] results = (RecordSet[]) resultObject;

        DataSetHelper.loadFromRecordSet(bridgeModeDataSet, results[0]);

        Calendar calendar = Calendar.getInstance();

        // Going back one DATE crosses month and year boundaries. Opened on the 1st of March, for
        // example, both pickers show the last day of February, giving a one-day range.
        calendar.add(Calendar.DATE, -1);

        toDatePicker.setDate(calendar.getTime());

        fromDatePicker.setDate(calendar.getTime());

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The event carries the action's own command key, so the refresh runs exactly as a
                // button click would.
                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                        0,
                        (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
            }
        });
    }

    /**
     * In stock-difference mode the run neither checks nor sends the dates, so both pickers are
     * disabled there. The compare checkbox appears only in that mode. All three radio listeners
     * call this method, and they fire on both selection and deselection.
     */
    private void updateDateFieldsState() {
        if (stkDiffRadio.isSelected()) {
            fromDatePicker.setEnabled(false);
            toDatePicker.setEnabled(false);
        } else {
            fromDatePicker.setEnabled(true);
            toDatePicker.setEnabled(true);
        }
        cmpCmsModeCheckBox.setVisible(stkDiffRadio.isSelected());
    }

    /**
     * Sets button states and count labels from the two row counts; Run and both remove buttons
     * need at least one selected row. It is called from the edit listeners after each add or
     * delete, and from the hooks after bulk loads and empties.
     */
    private void refreshCounts() {
        runButton.setEnabled(selectedDataSet.getRowCount() > 0);

        deselectOneButton.setEnabled(selectedDataSet.getRowCount() > 0);

        deselectAllButton.setEnabled(selectedDataSet.getRowCount() > 0);

        selectOneButton.setEnabled(unselectedDataSet.getRowCount() > 0);

        selectAllButton.setEnabled(unselectedDataSet.getRowCount() > 0);

        unselectedCountLabel.setText(Integer.toString(unselectedDataSet
                .getRowCount()));

        selectedCountLabel.setText(Integer.toString(selectedDataSet
                .getRowCount()));
    }

    /**
     * Checks a selected-set row before it is added or updated. If a row names a delivery fiscal
     * unit but has no bridge mode, advanced mode rejects it with a required-column error shown
     * against selectedTable. Outside advanced mode the unit id, number and name are cleared
     * instead, so the row is stored without an override.
     */
    private void validateSettleRow(DataSet dataSet, ReadWriteRow readWriteRow,
            ReadRow readRow) throws Exception {
        if (!readWriteRow.isNull("DELIV_FSCL_UNIT_ID")
                && readWriteRow.isNull("BRDG_MODE")) {
            if (advancedModeCheckBox.isSelected()) {
                throw new ColumnRequiredException(readWriteRow
                        .getColumn("BRDG_MODE"), selectedTable);
            }

            readWriteRow.setAssignedNull("DELIV_FSCL_UNIT_ID");
            readWriteRow.setAssignedNull("DELIV_FSCL_UNIT_NUM");
            readWriteRow.setAssignedNull("DELIV_FSCL_UNIT_NAME");
        }
    }

    /**
     * Built at 600 by 400, then pack() resizes the frame to its preferred layout size. Selecting
     * stkDiffRadio after the widgets exist runs its listener, which disables the pickers. Clearing
     * advancedModeCheckBox, which initComponents leaves selected, fires the listener that hides
     * the advanced fields, so the frame opens in the simple layout.
     */
    public CommissionedBatchSettleFrame() {
        setBounds(0, 0, 600, 400);

        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();

        stkDiffRadio.setSelected(true);

        advancedModeCheckBox.setSelected(false);
    }

    /**
     * Creates the datasets before the widgets that bind to them, then builds the toolbar, the
     * option grid and the two lists. Each column gets its model from a data-model entry, and the
     * rest of the code refers to it by the part after the dot, such as FSCL_DATE or
     * BRDG_MODE_DESC.
     */
    private void initComponents() throws Exception {
        setTitle(DataModel.getDefault().getCaption("COMMISSIONED_BATCH_SETTLE"));

        // The frame does not close by itself. The close button fires internalFrameClosing, which
        // interrupts the worker before disposing.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

        setClosable(true);

        setResizable(true);

        setIconifiable(true);

        setMaximizable(true);

        addInternalFrameListener(new ThisInternalFrameListener());

        modeGroup = new ButtonGroup();

        bridgeModeDataSet = new StorageDataSet();

        optionsDataSet = new StorageDataSet();

        Column col = new Column();

        // Fiscal date sent to the server as FSCL_DATE when it is not null.
        col.setModel("STB.FSCL_DATE");

        Column col1 = new Column();

        col1.setVisible(0);

        col1.setModel("STB.FSCL_UNIT_ID");

        Column col2 = new Column();

        col2.setModel("FSCL_UNIT.FSCL_UNIT_NUM");

        // A typed fiscal unit number is checked by the change listener, while the find button
        // opens the custom edit dialog; custom editing must be on for that button to work.
        col2.addColumnChangeListener(new OptionsDataSetFsclUnitNumColumnChangeListener());

        col2.addColumnCustomEditListener(new OptionsDataSetFsclUnitNumColumnCustomEditListener());

        col2.setCustomEditable(true);

        Column col3 = new Column();

        col3.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

        Column col4 = new Column();

        col4.setModel("STB.TRAN_UNIT_ID");

        Column col5 = new Column();

        col5.addColumnChangeListener(new OptionsDataSetTranUnitNumColumnChangeListener());

        col5.addColumnCustomEditListener(new OptionsDataSetTranUnitNumColumnCustomEditListener());

        col5.setCustomEditable(true);

        // Transfer unit number; its listeners resolve units of type "VD", whereas the fiscal unit
        // uses "VE".
        col5.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column col6 = new Column();

        col6.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column col7 = new Column();

        col7.setVisible(0);

        col7.setModel("STB.BRDG_MODE");

        Column col8 = new Column();

        // Choosing a description writes the matching CODE into the hidden BRDG_MODE column, which
        // is the value the run sends.
        col8.setPickList(new PickListDescriptor(bridgeModeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BRDG_MODE" }, "DESCRIPTION", true));

        col8.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

        optionsDataSet.setColumns(new Column[] { col, col1, col2, col3, col4,
                col5, col6, col7, col8 });

        selectedDataSet = new StorageDataSet();

        // Users cannot add or remove rows in the selected table; only moveSelectedRows turns these
        // flags on for the length of a move.
        selectedDataSet.setEnableInsert(false);

        selectedDataSet.setEnableDelete(false);

        // This listener validates each added or updated row and recounts after each add or delete.
        selectedDataSet.addEditListener(new SelDataSetEditListener());

        Column col9 = new Column();

        col9.setModel("VENDER.VENDER_ID");

        col9.setVisible(0);

        Column col10 = new Column();

        col10.setModel("VENDER.VENDER_NUM");

        col10.setEditable(false);

        Column col11 = new Column();

        col11.setModel("VENDER.VENDER_NAME");

        col11.setEditable(false);

        Column col12 = new Column();

        col12.setVisible(0);

        col12.setModel("GRN.DELIV_FSCL_UNIT_ID");

        Column col13 = new Column();

        col13.setCustomEditable(true);

        col13.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NUM");

        // Unlike the option units, a typed delivery unit is resolved against the row's own
        // VENDER_ID.
        col13.addColumnChangeListener(new SelDataSetDelivFsclUnitNumColumnChangeListener());

        col13.addColumnCustomEditListener(new SelDataSetDelivFsclUnitNumColumnCustomEditListener());

        Column col14 = new Column();

        col14.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");

        Column col15 = new Column();

        col15.setModel("STB.BRDG_MODE");

        col15.setVisible(0);

        Column col16 = new Column();

        // Same code list and mapping as the options pick list, applied to each selected row.
        col16.setPickList(new PickListDescriptor(bridgeModeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BRDG_MODE" }, "DESCRIPTION", true));

        col16.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

        Column col17 = new Column();

        col17.setModel("VENDER.CMSD_WAREH_ID");

        col17.setVisible(0);

        Column col18 = new Column();

        col18.setModel("CMSD_WAREH.CMSD_WAREH_NUM");

        col18.setEditable(false);

        Column col19 = new Column();

        col19.setModel("CMSD_WAREH.CMSD_WAREH_NAME");

        col19.setEditable(false);

        // The array order fixes the order of the table columns. Hidden id columns such as
        // VENDER_ID and DELIV_FSCL_UNIT_ID hold the values the run sends.
        selectedDataSet.setColumns(new Column[] { col9, col10, col11, col12,
                col13, col14, col15, col16, col17, col18, col19 });

        selectedDataSet.open();

        unselectedDataSet = new StorageDataSet();

        unselectedDataSet.addEditListener(new UnselDataSetEditListener());

        // Not editable, so unselected rows change only by being moved or reloaded.
        unselectedDataSet.setEditable(false);

        Column col20 = new Column();

        col20.setModel("VENDER.VENDER_ID");

        col20.setVisible(0);

        Column col21 = new Column();

        col21.setModel("VENDER.VENDER_NUM");

        Column col22 = new Column();

        col22.setModel("VENDER.VENDER_NAME");

        Column col23 = new Column();

        col23.setModel("VENDER.CMSD_WAREH_ID");

        col23.setVisible(0);

        Column col24 = new Column();

        col24.setModel("CMSD_WAREH.CMSD_WAREH_NUM");

        Column col25 = new Column();

        col25.setModel("CMSD_WAREH.CMSD_WAREH_NAME");

        unselectedDataSet.setColumns(new Column[] { col20, col21, col22, col23,
                col24, col25 });

        unselectedDataSet.open();

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

        getContentPane().add(toolBar, BorderLayout.NORTH);

        closeButton = new JButton();

        closeButton.setAction(closeAction);

        closeButton.setText("");

        toolBar.add(closeButton);

        toolBar.addSeparator();

        refreshButton = new JButton();

        refreshButton.setAction(refreshAction);

        refreshButton.setText("");

        toolBar.add(refreshButton);

        toolBar.addSeparator();

        runButton = new JButton();

        runButton.setAction(runAction);

        runButton.setText("");

        toolBar.add(runButton);

        toolBarFillerPanel = new JPanel();

        toolBar.add(toolBarFillerPanel);

        advancedModeCheckBox = new JCheckBox();

        // Starts selected; the constructor later clears it, and that change hides the advanced
        // widgets.
        advancedModeCheckBox.setSelected(true);

        advancedModeCheckBox
                .addItemListener(new AdvancedModeCheckItemListener());

        advancedModeCheckBox.setText(DataModel.getDefault().getCaption(
                "ADVANCED_MODE"));

        toolBar.add(advancedModeCheckBox);

        centerPanel = new JPanel();

        centerPanel.setLayout(new BorderLayout());

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        optionsPanel = new JPanel();

        centerPanel.add(optionsPanel, BorderLayout.NORTH);

        optionsPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        GridBagLayout lay1 = new GridBagLayout();

        // Rows 1 and 7 are fixed 5-pixel gaps. Row 0 holds the mode, row 2 the dates and fiscal
        // date, row 4 the fiscal unit and bridge mode, and row 6 the transfer unit; rows 3 and 5
        // hold spacer panels.
        lay1.rowHeights = new int[] { 0, 5, 0, 0, 0, 0, 0, 5 };

        // The 5-pixel columns 0, 3, 6 and 9 separate the label and field pairs in columns 1–2, 4–5
        // and 7–8.
        lay1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };

        optionsPanel.setLayout(lay1);

        fsclDateLabel = new JLabel();

        fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));

        optionsPanel.add(fsclDateLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNumLabel = new JLabel();

        fsclUnitNumLabel.setText(DataModel.getDefault().getLabel(
                "FSCL_UNIT.FSCL_UNIT_NUM"));

        optionsPanel.add(fsclUnitNumLabel, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNumPanel = new JPanel();

        fsclUnitNumPanel.setLayout(new BorderLayout());

        optionsPanel.add(fsclUnitNumPanel, new GridBagConstraints(2, 4, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNumField = new JdbTextField();

        fsclUnitNumPanel.add(fsclUnitNumField);

        fsclUnitNumField.setDataSet(optionsDataSet);

        fsclUnitNumField.setColumnName("FSCL_UNIT_NUM");

        fsclUnitFindButton = new JdbButton();

        fsclUnitFindButton.setMargin(new Insets(0, 0, 0, 0));

        fsclUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));

        fsclUnitFindButton.setDataSet(optionsDataSet);

        fsclUnitFindButton.setColumnName("FSCL_UNIT_NUM");

        fsclUnitNumPanel.add(fsclUnitFindButton, BorderLayout.EAST);

        fsclUnitNameLabel = new JLabel();

        fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
                "FSCL_UNIT.FSCL_UNIT_NAME"));

        optionsPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNameField = new JdbTextField();

        fsclUnitNameField.setDataSet(optionsDataSet);

        fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");

        fsclUnitNameField.setEditable(false);

        optionsPanel.add(fsclUnitNameField, new GridBagConstraints(5, 4, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        bridgeModeLabel = new JLabel();

        bridgeModeLabel
                .setText(DataModel.getDefault().getLabel("STB.BRDG_MODE"));

        optionsPanel.add(bridgeModeLabel, new GridBagConstraints(7, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        bridgeModeCombo = new JdbComboBox();

        bridgeModeCombo.setDataSet(optionsDataSet);

        bridgeModeCombo.setColumnName("BRDG_MODE_DESC");

        // A prototype of eight 'A' characters fixes the combo's preferred width, whatever the
        // lengths of the loaded descriptions.
        bridgeModeCombo
                .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));

        optionsPanel.add(bridgeModeCombo, new GridBagConstraints(8, 4, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumLabel = new JLabel();

        tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
                "TRAN_UNIT.TRAN_UNIT_NUM"));

        optionsPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 6, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumPanel = new JPanel();

        tranUnitNumPanel.setLayout(new BorderLayout());

        optionsPanel.add(tranUnitNumPanel, new GridBagConstraints(2, 6, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();

        tranUnitNumPanel.add(tranUnitNumField);

        tranUnitNumField.setDataSet(optionsDataSet);

        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

        tranUnitFindButton = new JdbButton();

        tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));

        tranUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));

        tranUnitFindButton.setDataSet(optionsDataSet);

        tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");

        tranUnitNumPanel.add(tranUnitFindButton, BorderLayout.EAST);

        fromDateLabel = new JLabel();

        fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

        optionsPanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        fromDatePicker = new JDatePicker();

        optionsPanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        toDateLabel = new JLabel();

        toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

        optionsPanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        toDatePicker = new JDatePicker();

        optionsPanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        modeLabel = new JLabel();

        modeLabel.setText(DataModel.getDefault().getLabel("MODE"));

        optionsPanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                        0, 0, 0), 0, 0));

        modePanel = new JPanel();

        // The mode panel spans seven grid columns, from column 2 through column 8.
        optionsPanel.add(modePanel, new GridBagConstraints(2, 0, 7, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout lay = new GridBagLayout();

        lay.rowWeights = new double[] { 1.0 };

        // All spare width goes to the filler in column 3, which pushes the compare checkbox in
        // column 4 to the right edge.
        lay.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0 };

        modePanel.setLayout(lay);

        stbRadio = new JRadioButton();

        stbRadio.addItemListener(new ByStbRadioItemListener());

        stkDiffRadio = new JRadioButton();

        stkDiffRadio.addItemListener(new ByStkDiffRadioItemListener());

        // The label nests captions: BY_OBJECT is filled with DIFFERENCE_OF, which is itself filled
        // with STOCK.
        stkDiffRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), new Object[] { MessageFormat.format(
                DataModel.getDefault().getCaption("DIFFERENCE_OF"),
                new Object[] { DataModel.getDefault().getCaption("STOCK") }) }));

        modeGroup.add(stkDiffRadio);

        modePanel.add(stkDiffRadio, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        stbRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), new Object[] { DataModel.getDefault()
                .getCaption("STB") }));

        modeGroup.add(stbRadio);

        modePanel.add(stbRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        rlbRadio = new JRadioButton();

        rlbRadio.addItemListener(new ByRlbRadioItemListener());

        rlbRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), new Object[] { DataModel.getDefault()
                .getCaption("RLB") }));

        modeGroup.add(rlbRadio);

        modePanel.add(rlbRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
                        0, 0, 0, 0), 0, 0));

        radioFillerPanel = new JPanel();

        modePanel.add(radioFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        radioFillerPanel.setLayout(new BorderLayout(0, 0));
        
        cmpCmsModeCheckBox = new JCheckBox();
        
        cmpCmsModeCheckBox.setText(resourceBundle.getString("CMP_CMS_MODE"));
        
        // Starts checked; its state is always sent as CMP_CMS_MODE, but it is shown only in
        // stock-difference mode.
        cmpCmsModeCheckBox.setSelected(true);
        
        modePanel.add(cmpCmsModeCheckBox,new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
        		0, 0, 0, 0), 0, 0));

        tranUnitNameField = new JdbTextField();

        tranUnitNameField.setDataSet(optionsDataSet);

        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");

        tranUnitNameField.setEditable(false);

        optionsPanel.add(tranUnitNameField, new GridBagConstraints(5, 6, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclDatePanel = new JPanel();

        fsclDatePanel.setLayout(new BorderLayout());

        optionsPanel.add(fsclDatePanel, new GridBagConstraints(8, 2, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        upperSpacerPanel = new JPanel();

        // A 5-pixel spacer for row 3; it is hidden together with the advanced widgets so that the
        // gap collapses.
        upperSpacerPanel.setPreferredSize(new Dimension(0, 5));

        upperSpacerPanel.setLayout(new BorderLayout());

        optionsPanel.add(upperSpacerPanel, new GridBagConstraints(1, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        fsclDatePicker = new JdbDatePicker();

        optionsPanel.add(fsclDatePicker, new GridBagConstraints(8, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclDatePicker.setDataSet(optionsDataSet);

        fsclDatePicker.setColumnName("FSCL_DATE");

        lowerSpacerPanel = new JPanel();

        lowerSpacerPanel.setPreferredSize(new Dimension(0, 5));

        lowerSpacerPanel.setLayout(new BorderLayout());

        optionsPanel.add(lowerSpacerPanel, new GridBagConstraints(1, 5, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNameLabel = new JLabel();

        tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
                "TRAN_UNIT.TRAN_UNIT_NAME"));

        optionsPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 6, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        listsPanel = new JPanel();

        centerPanel.add(listsPanel);

        GridBagLayout lay2 = new GridBagLayout();

        // Column 0 is a 5-pixel margin. The unselected list sits in column 1, the arrow buttons in
        // column 2 and the selected list in column 3, and the two lists split the spare width
        // evenly.
        lay2.columnWidths = new int[] { 5, 5, 5, 5 };

        listsPanel.setLayout(lay2);

        unselectedPanel = new JPanel();

        unselectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
                new Object[] { DataModel.getDefault().getCaption("VENDEE") }),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        listsPanel.add(unselectedPanel, new GridBagConstraints(1, 0, 1, 1, 0.5,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        buttonPanel = new JPanel();

        GridBagLayout lay3 = new GridBagLayout();

        lay3.columnWidths = new int[] { 5, 0, 5 };

        // Buttons sit in rows 0, 2, 4 and 6, with 5-pixel gaps between them.
        lay3.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };

        buttonPanel.setLayout(lay3);

        listsPanel.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 0.0
                * 0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        selectedPanel = new JPanel();

        selectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("SELECTED_LIST_OF"),
                new Object[] { DataModel.getDefault().getCaption("VENDEE") }),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        listsPanel.add(selectedPanel, new GridBagConstraints(3, 0, 1, 1, 0.5,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        selectedFooterPanel = new JPanel();

        unselectedPanel.setLayout(new BorderLayout());

        unselectedScrollPane = new TableScrollPane();

        unselectedPanel.add(unselectedScrollPane, BorderLayout.CENTER);

        unselectedTable = new JdbTable();

        unselectedTable.setEditable(false);

        unselectedTable.setName("unselectedTable");

        unselectedTable.setDataSet(unselectedDataSet);

        unselectedTable.addMouseListener(new unselectedTableMouseListener());

        unselectedScrollPane.setViewportView(unselectedTable);

        // The preferred size scales with the row height: 14 rows wide and 13 rows tall, so a
        // 16-pixel row gives 224 by 208 pixels.
        unselectedScrollPane.setPreferredSize(new Dimension(unselectedTable.getRowHeight()*14, unselectedTable.getRowHeight()*13));

        unselectedFooterPanel = new JPanel();

        unselectedFooterPanel.setLayout(new BorderLayout());

        unselectedPanel.add(unselectedFooterPanel, BorderLayout.SOUTH);

        unselectedFooterLeftPanel = new JPanel();

        unselectedFooterPanel.add(unselectedFooterLeftPanel);

        unselectedCountPanel = new JPanel();

        unselectedFooterPanel.add(unselectedCountPanel, BorderLayout.EAST);

        unselectedCountCaption = new JLabel();

        unselectedCountCaption.setText(DataModel.getDefault().getLabel(
                "LINE_COUNT"));

        unselectedCountPanel.add(unselectedCountCaption);

        unselectedCountLabel = new JLabel();

        unselectedCountPanel.add(unselectedCountLabel);

        unselectedCountLabel.setText("0");

        selectedPanel.setLayout(new BorderLayout());

        selectedScrollPane = new TableScrollPane();

        selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);

        selectedTable = new JdbTable();

        selectedTable.setName("selectedTable");

        selectedTable.setDataSet(selectedDataSet);

        selectedTable.addMouseListener(new selectedTableMouseListener());

        // Same row-height-based sizing as the unselected list, so both lists start at equal size.
        selectedScrollPane.setPreferredSize(new Dimension(selectedTable.getRowHeight()*14, selectedTable.getRowHeight()*13));

        selectedScrollPane.setViewportView(selectedTable);

        selectedPanel.add(selectedFooterPanel, BorderLayout.SOUTH);

        selectedFooterLeftPanel = new JPanel();

        selectedFooterPanel.setLayout(new BorderLayout());

        selectedFooterPanel.add(selectedFooterLeftPanel);

        selectedCountPanel = new JPanel();

        selectedFooterPanel.add(selectedCountPanel, BorderLayout.EAST);

        selectedCountCaption = new JLabel();

        selectedCountPanel.add(selectedCountCaption);
        
        selectedCountCaption.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));

        selectedCountLabel = new JLabel();

        selectedCountPanel.add(selectedCountLabel);

        selectedCountLabel.setText("0");

        selectOneButton = new JButton();

        buttonPanel.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        selectOneButton.setAction(selectOneAction);

        selectAllButton = new JButton();

        buttonPanel.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        selectAllButton.setAction(selectAllAction);

        deselectOneButton = new JButton();

        buttonPanel.add(deselectOneButton, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        deselectOneButton.setAction(deselectOneAction);

        deselectAllButton = new JButton();

        buttonPanel.add(deselectAllButton, new GridBagConstraints(1, 6, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        deselectAllButton.setAction(deselectAllAction);

        statusPanel = new JPanel();

        statusPanel.setLayout(new BorderLayout());

        getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * Close toolbar action. The icon is loaded only outside design time, so a GUI builder can
     * create the action without the resource.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        /**
         * dispose fires the frame's closed event rather than its closing event, so this path does
         * not go through internalFrameClosing.
         */
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("REFRESH"));
        }

        /**
         * Sets up and starts a worker job. On the worker thread, the job empties both lists and
         * lists vendors with an AND filter: VDR_STATUS equal to "A" and a CMSD_WAREH_ID condition
         * using operator "INN". The hook then loads the result into the unselected list. Vendors
         * that had been moved to the selected list are cleared as well.
         */
        public void actionPerformed(ActionEvent e) {
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    selectedDataSet.empty();

                    unselectedDataSet.empty();

                    ConditionTree filter = new ConditionTree();

                    filter.setRoot(new ConditionJointNode("AND"));

                    ConditionLeafNode vdrStatusCondNode = new ConditionLeafNode(
                            "VDR_STATUS", RecordFieldFormat.STRING, "=");

                    vdrStatusCondNode.setString("A");

                    filter.addChildLast(filter.getRoot(), vdrStatusCondNode);


                    ConditionLeafNode condNode = new ConditionLeafNode(
                            "CMSD_WAREH_ID", RecordFieldFormat.NUMBER, "INN");

                    filter.addChildLast(filter.getRoot(), condNode);


                    HashMap args = new HashMap();

                    args.put("filter", filter);

                    VariantHolder vh = new VariantHolder();

                    // The holder starts with an empty transient record set for the remote list
                    // call to fill.
                    vh.value = new TransientRecordSet();

                    VariantHolder errorInfoHolder = new VariantHolder();

                    Vender vender = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(Vender.class);

                    // A false return carries the server's error text, which is thrown so the
                    // worker stops instead of returning a result.
                    if (!vender.list(args, vh, errorInfoHolder)) {
                        throw new Exception((String) errorInfoHolder.value);
                    }

                    return vh.value;
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object resultObject) {
                    // The hook removes itself first, so a later start that sets no hook of its own
                    // cannot run this load again.
                    wireWorker.setHook(null);

                    DataSetHelper.loadFromRecordSet(unselectedDataSet,
                            (RecordSet) resultObject);

                    // Puts the cursor on the first vendor, so a fresh list opens at its top.
                    unselectedDataSet.first();

                    refreshCounts();
                }
            });

            wireWorker.start();
        }
    }

    private class RunAction extends AbstractAction {
        RunAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/run.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("RUN"));
        }

        /**
         * Checks the options, then settles each selected vendor in turn on the worker thread. The
         * idle check ignores the click while any job is still running, so two runs cannot overlap.
         */
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Dates are required only outside stock-difference mode, matching the modes in which
            // they are sent.
            if (!stkDiffRadio.isSelected()) {
                if (fromDatePicker.getDate() == null) {
                    fromDatePicker.requestFocusInWindow();

                    // Throwing ends the action before any remote call, after focus has moved to
                    // the empty picker.
                    throw new RuntimeException(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            new Object[] { DataModel.getDefault().getCaption(
                                    "FROM_DATE") }));
                }

                if (toDatePicker.getDate() == null) {
                    toDatePicker.requestFocusInWindow();

                    throw new RuntimeException(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            new Object[] { DataModel.getDefault().getCaption(
                                    "TO_DATE") }));
                }
            }

            // A fiscal unit in the options needs a bridge mode as well, just as validateSettleRow
            // requires one for each row.
            if (!optionsDataSet.isNull("FSCL_UNIT_ID")
                    && optionsDataSet.isNull("BRDG_MODE")) {
                bridgeModeCombo.requestFocusInWindow();

                throw new RuntimeException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        new Object[] { DataModel.getDefault().getCaption(
                                "STB.BRDG_MODE") }));
            }

            // Posting commits a pending edit in the selected table, which runs validateSettleRow
            // on it. The loop then reads committed values, and an invalid row stops the run here.
            selectedDataSet.post();

            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    String op = null;

                    // The constructor selects stkDiffRadio and the group keeps one radio selected,
                    // so op names the current mode.
                    if (stkDiffRadio.isSelected()) {
                        op = "STK_DIFF";
                    } else if (rlbRadio.isSelected()) {
                        op = "RLB";
                    } else if (stbRadio.isSelected()) {
                        op = "STB";
                    }

                    VariantHolder result = new VariantHolder();

                    HashMap args = new HashMap();
                    
                    args.put("CMP_CMS_MODE", cmpCmsModeCheckBox.isSelected());

                    // Unit options are sent only in advanced mode. The fiscal unit id and its
                    // bridge mode always travel together as the VDE_ keys.
                    if (advancedModeCheckBox.isSelected()) {
                        if (!optionsDataSet.isNull("FSCL_UNIT_ID")) {
                            args.put("VDE_FSCL_UNIT_ID", optionsDataSet
                                    .getBigDecimal("FSCL_UNIT_ID"));

                            args.put("VDE_BRDG_MODE", optionsDataSet
                                    .getString("BRDG_MODE"));
                        }

                        if (!optionsDataSet.isNull("TRAN_UNIT_ID")) {
                            args.put("TRAN_UNIT_ID", optionsDataSet
                                    .getBigDecimal("TRAN_UNIT_ID"));
                        }
                    }

                    if (!stkDiffRadio.isSelected()) {
                        args.put("FROM_DATE", fromDatePicker.getDate());

                        args.put("TO_DATE", toDatePicker.getDate());
                    }

                    if (!optionsDataSet.isNull("FSCL_DATE")) {
                        // Copies the dataset date into a java.util.Date with the same millisecond
                        // value.
                        args.put("FSCL_DATE", new Date(optionsDataSet
                                .getDate("FSCL_DATE").getTime()));
                    }

                    CommissionedSettle delegate = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(CommissionedSettle.class);

                    // args is shared by every row, so the VDR_ keys are set or removed on each
                    // pass. If vendor A has a delivery unit and vendor B does not, the remove
                    // branch stops B from being sent A's override.
                    selectedDataSet.first();

                    while (selectedDataSet.inBounds()) {
                        // Reports progress for each vendor by its number.
                        wireWorker.stepInto(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_PROCESSING_OBJECT"),
                                new Object[] { selectedDataSet
                                        .getString("VENDER_NUM") }));

                        if (advancedModeCheckBox.isSelected()
                                && !selectedDataSet.isNull("DELIV_FSCL_UNIT_ID")) {
                            args.put("VDR_FSCL_UNIT_ID", selectedDataSet
                                    .getBigDecimal("DELIV_FSCL_UNIT_ID"));

                            args.put("VDR_BRDG_MODE", selectedDataSet
                                    .getString("BRDG_MODE"));
                        } else {
                            args.remove("VDR_FSCL_UNIT_ID");

                            args.remove("VDR_BRDG_MODE");
                        }

                        // A failed settle throws and ends the loop. Later rows are not sent, while
                        // rows before the failure were already submitted.
                        if (!delegate.regularSettle(selectedDataSet
                                .getBigDecimal("VENDER_ID"), op, args, result)) {
                            throw new RemoteException((String) result.value);
                        }

                        selectedDataSet.next();
                    }

                    return null;
                }
            });

            // Runs after a completed settle loop. It clears the selected list, updates the counts
            // and shows the done message.
            class SettleHook implements WireWorker.Hook {
                public void hook(Object resultObject) {
                    wireWorker.setHook(null);

                    selectedDataSet.empty();

                    refreshCounts();

                    JOptionPane.showMessageDialog(CommissionedBatchSettleFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            }

            wireWorker.setHook(new SettleHook());

            wireWorker.start();
        }
    }

    /**
     * Resolves a typed fiscal unit number. Empty text clears the number and also its id and name.
     * Otherwise a cached record from the find dialog is reused when its UNIT_NUM equals the text;
     * if not, the unit is looked up for the session owner with type "VE". The id, number and name
     * are then written, and the cache is reset so the next edit looks the unit up again. For
     * example, picking a unit in the dialog returns its number, and this method finds the cache
     * matching and skips the remote call.
     */
    private class OptionsDataSetFsclUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("FSCL_UNIT_ID");

                dataSet.setAssignedNull("FSCL_UNIT_NAME");
            } else {
                if (fsclUnitRecord == null
                        || !fsclUnitRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    VariantHolder vh = new VariantHolder();

                    vh.value = new TransientRecordSet();

                    VariantHolder errorInfoHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"), value
                                .toString(), "VE", true,
                                CommissionedBatchSettleFrame.this, vh,
                                errorInfoHolder)) {
                            throw new Exception((String) errorInfoHolder.value);
                        }

                        // The first record of the lookup result is used.
                        fsclUnitRecord = ((RecordSet) vh.value).getRecord(0);

                        // The value becomes the number exactly as the lookup returned it.
                        value.setString(fsclUnitRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Any failure turns into data-aware error 1004, which rejects the edited
                        // value.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, tranUnitNumField);
                    }
                }

                dataSet.setBigDecimal("FSCL_UNIT_ID", fsclUnitRecord.getField(
                        "UNIT_ID").getNumber());

                dataSet.setString("FSCL_UNIT_NUM", value.getString());

                dataSet.setString("FSCL_UNIT_NAME", fsclUnitRecord.getField(
                        "UNIT_NAME").getString());

                fsclUnitRecord = null;
            }
        }
    }

    private class OptionsDataSetFsclUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the owner unit dialog with type "VE". The chosen record is cached so that the
         * validate triggered by the returned number skips the remote lookup; cancelling returns
         * null and changes nothing.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CommissionedBatchSettleFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID"), "VE", null, false, true);

            if (rs != null) {
                fsclUnitRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(fsclUnitRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    private class OptionsDataSetTranUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Same resolution as the fiscal unit, but with type "VD". It writes only the id and name
         * back, and the dataset keeps the returned number as the column value.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("TRAN_UNIT_ID");

                dataSet.setAssignedNull("TRAN_UNIT_NAME");
            } else {
                if (tranUnitRecord == null
                        || !tranUnitRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    VariantHolder vh = new VariantHolder();

                    vh.value = new TransientRecordSet();

                    VariantHolder errorInfoHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"), value
                                .toString(), "VD", true,
                                CommissionedBatchSettleFrame.this, vh,
                                errorInfoHolder)) {
                            throw new Exception((String) errorInfoHolder.value);
                        }

                        tranUnitRecord = ((RecordSet) vh.value).getRecord(0);

                        value.setString(tranUnitRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, tranUnitNumField);
                    }
                }

                dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField(
                        "UNIT_ID").getNumber());

                dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField(
                        "UNIT_NAME").getString());

                tranUnitRecord = null;
            }
        }
    }

    private class OptionsDataSetTranUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Transfer-unit find dialog; it works like the fiscal one but with type "VD" and the
         * tranUnitRecord cache.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CommissionedBatchSettleFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID"), "VD", null, false, true);

            if (rs != null) {
                tranUnitRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(tranUnitRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    /**
     * Shows or hides the twelve advanced option widgets and the three per-row override columns
     * according to the checkbox. The post commits any pending row edit first. Detaching and
     * reattaching the dataset makes the table rebuild its columns from the new visibility flags.
     * goToRow then puts the cursor back on the row it was on.
     */
    private class AdvancedModeCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            Component[] components = new Component[] { upperSpacerPanel,
                    fsclUnitNumLabel, fsclUnitNumPanel, fsclUnitNameLabel,
                    fsclUnitNameField, bridgeModeLabel, bridgeModeCombo,
                    lowerSpacerPanel, tranUnitNumLabel, tranUnitNumPanel,
                    tranUnitNameLabel, tranUnitNameField };

            for (Component component : components) {
                component.setVisible(advancedModeCheckBox.isSelected());
            }

            selectedDataSet.getColumn("DELIV_FSCL_UNIT_NUM").setVisible(
                    advancedModeCheckBox.isSelected() ? 1 : 0);

            selectedDataSet.getColumn("DELIV_FSCL_UNIT_NAME").setVisible(
                    advancedModeCheckBox.isSelected() ? 1 : 0);

            selectedDataSet.getColumn("BRDG_MODE_DESC").setVisible(
                    advancedModeCheckBox.isSelected() ? 1 : 0);

            selectedDataSet.post();

            selectedTable.setDataSet(null);

            selectedTable.setDataSet(selectedDataSet);

            if (selectedDataSet.getRow() >= 0) {
                selectedDataSet.goToRow(selectedDataSet.getRow());
            }
        }
    }

    /**
     * Moves the rows chosen in the selected table back to the unselected list; the unselected set
     * has no delivery unit or bridge mode columns, so those values are not carried back.
     */
    private class DelOneAction extends AbstractAction {
        DelOneAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveSelectedRows(selectedTable, unselectedDataSet);
        }
    }

    private class DelAllAction extends AbstractAction {
        DelAllAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveAllRows(selectedTable, unselectedDataSet);
        }
    }

    /**
     * Edit listener for the selected set. Counts are recomputed after each added or deleted row,
     * and each row is checked before it is added or updated.
     */
    private class SelDataSetEditListener extends EditAdapter {
        public void added(DataSet dataSet) {
            refreshCounts();
        }

        public void deleted(DataSet dataSet) {
            refreshCounts();
        }

        public void adding(DataSet dataSet, ReadWriteRow readWriteRow)
                throws Exception {
            validateSettleRow(dataSet, readWriteRow, null);
        }

        public void updating(DataSet dataSet, ReadWriteRow readWriteRow,
                ReadRow readRow) throws Exception {
            validateSettleRow(dataSet, readWriteRow, readRow);
        }
    }

    /**
     * Keeps the counts and buttons current as rows enter or leave the unselected list.
     */
    private class UnselDataSetEditListener extends EditAdapter {
        public void deleted(DataSet dataSet) {
            refreshCounts();
        }

        public void added(DataSet dataSet) {
            refreshCounts();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        /**
         * Runs the permission and code load once. It attaches the worker's progress display to
         * statusPanel along with the centerPanel and toolBar components, then starts the job.
         */
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!firstOpen) {
                return;
            }

            wireWorker.attachDesktop(getTitle(), 3,
                    statusPanel, new Component[] { centerPanel, toolBar });

            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    checkPermission();

                    return fetchBridgeModes();
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object resultObject) {
                    // The hook clears itself and the corrector and resumer, so that a later
                    // refresh or run that fails no longer closes the frame.
                    wireWorker.setHook(null);

                    wireWorker.setCorrector(null);

                    wireWorker.setResumer(null);

                    firstOpen = false;

                    boolean noFire = true;

                    onInitialLoad(resultObject);

                    refreshCounts();

                    // Without settle permission the frame closes right after loading, through the
                    // same closing path as the close button.
                    if (!hasSettlePermission || !noFire) {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                }
            });

            // A failure of the first load closes the frame.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable throwable) {
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            // Resuming the first-load job also closes the frame.
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            wireWorker.start();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // Interrupts a running job before disposing, so its hook no longer updates a closed
            // frame.
            wireWorker.interrupt();

            dispose();
        }

        /**
         * When the toolbar's top-level ancestor is a Window, that window is disposed too, so a
         * frame hosted in its own window closes it as well.
         */
        public void internalFrameClosed(InternalFrameEvent e) {
            Container parent = toolBar.getTopLevelAncestor();

            if (parent instanceof Window) {
                ((Window) parent).dispose();
            }
        }
    }

    /**
     * The mode radios share one handler; a mode switch fires for both the deselected and the
     * selected radio, and both calls give the same result.
     */
    private class ByStkDiffRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            updateDateFieldsState();
        }
    }

    private class ByStbRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            updateDateFieldsState();
        }
    }

    private class ByRlbRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            updateDateFieldsState();
        }
    }

    private class SelDataSetDelivFsclUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Resolves a typed delivery fiscal unit for one selected row against that row's VENDER_ID
         * with type "VD". It shares the empty-text, cache and error handling of the option unit
         * listeners, and writes the id and name back.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID");

                dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME");
            } else {
                if (delivFsclUnitRecord == null
                        || !delivFsclUnitRecord.getField("UNIT_NUM")
                                .getString().equals(value.getString())) {
                    VariantHolder vh = new VariantHolder();

                    vh.value = new TransientRecordSet();

                    VariantHolder errorInfoHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(dataSet
                                .getBigDecimal("VENDER_ID"), value.toString(),
                                "VD", true, CommissionedBatchSettleFrame.this,
                                vh, errorInfoHolder)) {
                            throw new Exception((String) errorInfoHolder.value);
                        }

                        delivFsclUnitRecord = ((RecordSet) vh.value)
                                .getRecord(0);

                        value.setString(delivFsclUnitRecord.getField(
                                "UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, tranUnitNumField);
                    }
                }

                dataSet.setBigDecimal("DELIV_FSCL_UNIT_ID",
                        delivFsclUnitRecord.getField("UNIT_ID").getNumber());

                dataSet.setString("DELIV_FSCL_UNIT_NAME", delivFsclUnitRecord
                        .getField("UNIT_NAME").getString());

                delivFsclUnitRecord = null;
            }
        }
    }

    private class SelDataSetDelivFsclUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Opens the unit dialog for the current row's vendor. The picked record is cached for
            // the validate that follows; cancelling returns null.
            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CommissionedBatchSettleFrame.this, dataSet
                            .getBigDecimal("VENDER_ID"), "VD", null, false,
                    true);

            if (rs != null) {
                delivFsclUnitRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(delivFsclUnitRecord.getField("UNIT_NUM")
                        .getString());

                return value;
            }

            return null;
        }
    }

    /**
     * Moves every unselected vendor into the selected list; each posted row passes through
     * validateSettleRow.
     */
    private class SelectAllAction extends AbstractAction {
        SelectAllAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveAllRows(unselectedTable, selectedDataSet);
        }
    }

    /**
     * Moves the vendors highlighted in the unselected table into the selected list.
     */
    private class SelectOneAction extends AbstractAction {
        SelectOneAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveSelectedRows(unselectedTable, selectedDataSet);
        }
    }

	/**
	 * A double-click moves the highlighted selected rows back. The idle check keeps rows from
	 * moving while a run walks the selected set's cursor.
	 */
	private class selectedTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount() >= 2 && selectedDataSet.getRowCount() > 0 && wireWorker.isIdle()) {
				moveSelectedRows(selectedTable, unselectedDataSet);
			}
			}
	}

	/**
	 * A double-click moves the highlighted unselected rows across, but only when the list has rows
	 * and no job is running.
	 */
	private class unselectedTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount()>=2 && unselectedDataSet.getRowCount() > 0 && wireWorker.isIdle()){
				moveSelectedRows(unselectedTable, selectedDataSet);
			}
			}
	}
}
