/*
 * Lets the user pick shops from a server-supplied list, give each a date range and a settle value,
 * and have the server run a deferred settlement for each picked shop in turn. Two client data sets
 * back the two tables: the left one is filled from the server's shop list, and the right one
 * receives copies of the rows moved across, stamped with the dates from the pickers. On first open
 * the frame loads the unit hierarchy into the combo box and then triggers a refresh of the left
 * list. The run action checks every right-hand row, calls the server once per shop, then moves all
 * rows back. One shared VisibleWireWorker carries every server call, and each caller installs its
 * worker and callbacks before starting it, so `updateButtonStates` is called whenever rows are
 * added to or removed from either list.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.counter.intf.ShopDeferredSettle;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUnitPaDialog;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame holding two shop lists and the toolbar actions that fill, move and settle them.
 */
public class ShopDeferredSettleFrame extends FunctionFrame {

    private JPanel optionFillerPanel;
    private JPanel southPanel;
    private JPanel moveButtonPanel;
    private JButton moveAllLeftButton;
    private JButton moveLeftButton;
    private JButton moveAllRightButton;
    private JButton moveRightButton;
    /**
     * Right-hand "selected" list: each row carries SHOP_ID, SHOP_CODE and SHOP_NAME plus
     * FROM_DATE, TO_DATE and SETTLE_VAL, which RunAction sends to the server row by row.
     */
    private StorageDataSet selectedDataSet;
    private JdbTable selectedTable;
    private TableScrollPane selectedScrollPane;
    private JLabel selectedCountLabel;
    private JLabel selectedLineCountLabel;
    private JPanel selectedFooterPanel;
    private JPanel selectedPanel;
    /**
     * Left-hand "selectable" list: it is replaced wholesale by each refresh and holds SHOP_ID,
     * SHOP_CODE, SHOP_NAME and a hidden FSCL_DATE.
     */
    private StorageDataSet unselectedDataSet;
    private TableScrollPane unselectedScrollPane;
    private JPanel unselectedPanel;
    private JdbTable unselectedTable;
    private JLabel unselectedCountLabel;
    private JLabel unselectedLineCountLabel;
    private JPanel unselectedFooterPanel;
    private JPanel listsPanel;
    private JPanel optionPanel;
    private JComboBox unitHierComboBox;
    private JLabel unitHierLabel;
    private JDatePicker toDatePicker;
    private JLabel toDateLabel;
    private JDatePicker fromDatePicker;
    private JLabel fromDateLabel;
    private JPanel centerPanel;
    private JButton runButton;
    private JButton refreshButton;
    private JButton closeButton;
    private JToolBar toolBar;

    /**
     * Shared by the opening load, refresh and run; each one swaps in its own worker and hook, so
     * only one of them can be pending at a time.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    protected ConditionTree filterTree = new ConditionTree();
    /**
     * Cleared only by the opening hook once the hierarchy load succeeds, so later
     * `internalFrameOpened` events skip the setup.
     */
    private boolean firstOpen = true;
    private boolean updateSuspended = false;

    protected boolean canView = true, canInsert = true, canModify = true,
            canDelete = true;

    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ShopDeferredSettleFrame.class.getPackage().getName()
                    + ".Res");

    //----------------------------------------------------------------------
    // Actions
    //----------------------------------------------------------------------
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();

    private RunAction runAction = new RunAction();
    private MoveLeftAction moveLeftAction = new MoveLeftAction();
    private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
    private MoveRightAction moveRightAction = new MoveRightAction();
    private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

    /**
     * Builds the components and then packs, so the final size comes from the preferred sizes set
     * in `buildLayout` rather than from the 600x500 bounds. Any exception from `buildLayout` is
     * only printed, which leaves the frame partly built.
     */
    public ShopDeferredSettleFrame() {
        super();

        this.setBounds(0, 0, 600, 500);

        try {
            this.buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Selects every row of the source table and hands off to `moveSelectedRows`; MoveAllLeftAction
     * uses it to empty the right list.
     */
    private void moveAllRows(JdbTable table, DataSet dataSet) {
        table.selectAll();
        moveSelectedRows(table, dataSet);
    }

    /**
     * Copies the selected rows of `table`'s data set into `dataSet`, then deletes them from the
     * source. Deletion waits for a second pass because removing a row shifts the positions of
     * later rows. For example, with rows 1 and 3 selected, deleting row 1 first would put the old
     * row 3 at position 2. Internal row pointers do not shift when rows are deleted, which is why
     * they are collected first. A table with no selection returns at once.
     */
    private void moveSelectedRows(JdbTable table, DataSet dataSet) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0)
            return;
        DataSet sourceDataSet = table.getDataSet();
        int[] selectedRows = table.getSelectedRows();
        DataRow sourceDataRow = new DataRow(sourceDataSet);
        DataRow targetDataRow = new DataRow(dataSet);
        long[] rowPointers = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            // Each copy is posted before the next row, so the target's edit listener fires
            // `updateButtonStates` once per row moved.
            sourceDataSet.getDataRow(selectedRows[i], sourceDataRow);
            sourceDataRow.copyTo(targetDataRow);
            dataSet.addRow(targetDataRow);
            dataSet.post();
            sourceDataSet.goToRow(selectedRows[i]);
            rowPointers[i] = sourceDataSet.getInternalRow();
        }
        for (int i = 0; i < rowPointers.length; i++) {
            sourceDataSet.goToInternalRow(rowPointers[i]);
            sourceDataSet.deleteRow();
        }
    }

    /**
     * Defines the columns of both data sets, wires their edit listeners, and lays out the toolbar,
     * the options bar, the two tables with the move buttons between them, and an empty south
     * panel.
     */
    private void buildLayout() throws Exception {
        selectedDataSet = new StorageDataSet();
        unselectedDataSet = new StorageDataSet();

        // Columns take their type and caption metadata from data-model names. SHOP_ID is hidden,
        // but RunAction still reads it as the key sent to the server.
        Column colShopId = new Column();
        colShopId.setModel("SHOP.SHOP_ID");
        colShopId.setVisible(0);
        Column colShopCode = new Column();
        colShopCode.setModel("SHOP.SHOP_CODE");
        colShopCode.setEditable(false);
        Column colShopName = new Column();
        colShopName.setModel("SHOP.SHOP_NAME");
        colShopName.setEditable(false);
        // Both date columns borrow the model of SHOP.OPEN_DATE for their date type, then are
        // renamed FROM_DATE and TO_DATE. These are the names read and written everywhere else in
        // this class.
        Column colFromDate = new Column();
        colFromDate.setModel("SHOP.OPEN_DATE");
        colFromDate.setColumnName("FROM_DATE");
        colFromDate.setCaption(DataModel.getDefault().getCaption("FROM_DATE"));
        Column colToDate = new Column();
        colToDate.setModel("SHOP.OPEN_DATE");
        colToDate.setColumnName("TO_DATE");
        colToDate.setCaption(DataModel.getDefault().getCaption("TO_DATE"));
        // The settle amount uses the model of RLB_DTL.VAL and is left editable, so the user types
        // it into the right-hand table. RunAction rejects a null or zero amount.
        Column colSettleVal = new Column();
        colSettleVal.setModel("RLB_DTL.VAL");
        colSettleVal.setColumnName("SETTLE_VAL");

        // Only the selected set is opened here. The unselected set gets its data later, from
        // `DataSetHelper.loadFromRecordSet` in the refresh hook.
        selectedDataSet.setColumns(new Column[] { colShopId, colShopCode,
                colShopName, colFromDate, colToDate, colSettleVal });
        selectedDataSet.open();
        // Insert and delete stay off outside the move actions, which switch them on only for the
        // duration of a move. As a result, rows enter or leave a list only through those actions.
        selectedDataSet.setEnableInsert(false);
        selectedDataSet.setEnableDelete(false);
        selectedDataSet.addEditListener(new SelShopDataSetEditListener());

        // The left list cannot be edited; only membership changes, through the move actions.
        unselectedDataSet.setEditable(false);
        unselectedDataSet.setEnableInsert(false);
        unselectedDataSet.setEnableDelete(false);
        unselectedDataSet.addEditListener(new UnselShopDataSetEditListener());

        Column privilegeId = new Column();
        privilegeId.setModel("SHOP.SHOP_ID");
        privilegeId.setVisible(0);
        Column privilegeCode = new Column();
        privilegeCode.setModel("SHOP.SHOP_CODE");
        Column privilegeName = new Column();
        privilegeName.setModel("SHOP.SHOP_NAME");
        Column fscl = new Column();
        fscl.setVisible(0);
        fscl.setModel("SHOP.FSCL_DATE");

        unselectedDataSet.setColumns(new Column[] { privilegeId, privilegeCode,
                privilegeName, fscl });

        setTitle(resourceBundle.getString("SHOP_DEFERRED_SETTLE"));

        addInternalFrameListener(new ThisInternalFrameListener());

        // frame settings
        setIconifiable(true);
        setClosable(true);
        // The frame does not close itself: the close button, like CloseAction, raises
        // INTERNAL_FRAME_CLOSING, which ThisInternalFrameListener handles by interrupting the
        // worker and disposing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(true);
        setMaximizable(true);

        // content pane
        getContentPane().setLayout(new BorderLayout());

        // toolBar
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);

        // closeButton
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Clearing the text after `setAction` leaves toolbar buttons icon-only, with the action's
        // caption kept as the tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);

        toolBar.addSeparator();

        // refreshButton
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);

        toolBar.addSeparator();

        // runButton
        runButton = new JButton();
        runButton.setAction(runAction);
        runButton.setText("");
        toolBar.add(runButton);

        // centerPanel
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        // optionPanel
        optionPanel = new JPanel();
        optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // Columns 0, 3 and 6 are 5-pixel gaps between the label/control pairs at columns 1-2, 4-5
        // and 7-8. Column 9 holds a filler panel with weightx 1.0, which absorbs extra width and
        // keeps the controls packed to the left.
        GridBagLayout gbLayout = new GridBagLayout();
        gbLayout.rowHeights = new int[] { 0, 5 };
        gbLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        optionPanel.setLayout(gbLayout);
        centerPanel.add(optionPanel, BorderLayout.NORTH);

        // unitHierLabel
        unitHierLabel = new JLabel();
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        optionPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // unitHierComboBox
        unitHierComboBox = new JComboBox();
        unitHierComboBox.addItemListener(new UnitHierComboItemListener());
        // A prototype of twelve 'A' characters fixes the combo's width, however long the hierarchy
        // names loaded later turn out to be.
        unitHierComboBox.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 12));
        optionPanel.add(unitHierComboBox, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // fromDateLabel
        fromDateLabel = new JLabel();
        fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
        optionPanel.add(fromDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // fromDatePicker
        fromDatePicker = new JDatePicker();
        optionPanel.add(fromDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // toDateLabel
        toDateLabel = new JLabel();
        toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
        optionPanel.add(toDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // toDatePicker
        toDatePicker = new JDatePicker();
        optionPanel.add(toDatePicker, new GridBagConstraints(8, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // optionFillerPanel
        optionFillerPanel = new JPanel();
        optionPanel.add(optionFillerPanel, new GridBagConstraints(9, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // listsPanel
        listsPanel = new JPanel();
        GridBagLayout gbLayout2 = new GridBagLayout();
        listsPanel.setLayout(gbLayout2);
        centerPanel.add(listsPanel, BorderLayout.CENTER);

        // unselectedPanel
        unselectedPanel = new JPanel();
        unselectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
                DataModel.getDefault().getCaption("SHOP")),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        unselectedPanel.setLayout(new BorderLayout());
        // The left list and the right list each get weightx 0.5 and the button column 0. Extra
        // width is therefore split evenly between the two tables.
        listsPanel.add(unselectedPanel, new GridBagConstraints(0, 0, 1, 1, 0.5,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // unselectedScrollPane
        unselectedScrollPane = new TableScrollPane();
        unselectedPanel.add(unselectedScrollPane, BorderLayout.CENTER);

        // unselectedTable
        unselectedTable = new JdbTable();
        unselectedTable.setName("unselectedTable");
        // Double-clicking a row in the left table moves it right, through
        // SelPrivTableMouseListener.
        unselectedTable.addMouseListener(new SelPrivTableMouseListener());
        unselectedTable.setDataSet(unselectedDataSet);
        // Preferred size is measured in row heights: 8 rows wide by 12 tall here, and 8 by 10 for
        // the right table. This is what `pack` in the constructor sizes the frame from.
        unselectedScrollPane.setPreferredSize(new Dimension(unselectedTable
                .getRowHeight() * 8, unselectedTable.getRowHeight() * 12));
        unselectedScrollPane.setViewportView(unselectedTable);

        // unselectedFooterPanel
        unselectedFooterPanel = new JPanel();
        FlowLayout unselectedFooterLayout = new FlowLayout();
        unselectedFooterLayout.setAlignment(FlowLayout.RIGHT);
        unselectedFooterPanel.setLayout(unselectedFooterLayout);
        unselectedPanel.add(unselectedFooterPanel, BorderLayout.SOUTH);

        // unselectedLineCountLabel
        unselectedLineCountLabel = new JLabel();
        unselectedLineCountLabel.setText(DataModel.getDefault().getLabel(
                "LINE_COUNT"));
        unselectedFooterPanel.add(unselectedLineCountLabel);

        // unselectedCountLabel
        unselectedCountLabel = new JLabel();
        // Count labels start at "0" and are rewritten by `updateButtonStates` after every move or
        // reload.
        unselectedCountLabel.setText("0");
        unselectedFooterPanel.add(unselectedCountLabel);

        // moveButtonPanel
        moveButtonPanel = new JPanel();
        GridBagLayout gbLayout1 = new GridBagLayout();
        // Buttons sit in rows 0, 2, 4 and 6, with 5-pixel spacer rows between them. Top to bottom
        // they read ">", ">>", "<", "<<".
        gbLayout1.columnWidths = new int[] { 5, 0, 5 };
        gbLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        moveButtonPanel.setLayout(gbLayout1);
        listsPanel.add(moveButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // moveLeftButton
        moveLeftButton = new JButton();
        moveLeftButton.setAction(moveLeftAction);
        moveButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // moveAllLeftButton
        moveAllLeftButton = new JButton();
        moveAllLeftButton.setAction(moveAllLeftAction);
        moveButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 6, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // moveRightButton
        moveRightButton = new JButton();
        moveRightButton.setAction(moveRightAction);
        moveButtonPanel.add(moveRightButton, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // moveAllRightButton
        moveAllRightButton = new JButton();
        moveAllRightButton.setAction(moveAllRightAction);
        moveButtonPanel.add(moveAllRightButton, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // selectedPanel
        selectedPanel = new JPanel();
        selectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("SELECTED_LIST_OF"),
                DataModel.getDefault().getCaption("SHOP")),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        selectedPanel.setLayout(new BorderLayout());
        listsPanel.add(selectedPanel, new GridBagConstraints(2, 0, 1, 1, 0.5,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // selectedScrollPane
        selectedScrollPane = new TableScrollPane();
        selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);

        // selectedTable
        selectedTable = new JdbTable();
        selectedTable.setName("selectedTable");
        // Double-clicking a row in the right table moves it back left, through
        // UnselPrivTableMouseListener.
        selectedTable.addMouseListener(new UnselPrivTableMouseListener());
        selectedScrollPane.setPreferredSize(new Dimension(selectedTable
                .getRowHeight() * 8, selectedTable.getRowHeight() * 10));
        selectedTable.setDataSet(selectedDataSet);
        selectedScrollPane.setViewportView(selectedTable);

        // selectedFooterPanel
        selectedFooterPanel = new JPanel();
        FlowLayout selectedFooterLayout = new FlowLayout();
        selectedFooterLayout.setAlignment(FlowLayout.RIGHT);
        selectedFooterPanel.setLayout(selectedFooterLayout);
        selectedPanel.add(selectedFooterPanel, BorderLayout.SOUTH);

        // selectedLineCountLabel
        selectedLineCountLabel = new JLabel();
        selectedLineCountLabel.setText(DataModel.getDefault().getLabel(
                "LINE_COUNT"));
        selectedFooterPanel.add(selectedLineCountLabel);

        // selectedCountLabel
        selectedCountLabel = new JLabel();
        selectedCountLabel.setText("0");
        selectedFooterPanel.add(selectedCountLabel);

        // southPanel
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        // Stays empty here and is handed to `wireWorker.attachDesktop` when the frame first opens.
        getContentPane().add(southPanel, BorderLayout.SOUTH);

    }

    /**
     * Fills the combo from the first record set returned by `fetchUnitHierarchy`, using
     * UNIT_HIER_ID as code and UNIT_HIER_NAME as value. A leading entry with an empty code stands
     * for "no hierarchy", which makes refresh call `shop.list` instead of `listSubordinate`.
     */
    private void fillUnitHierarchy(Object object) {
        RecordSet[] recordSets = (RecordSet[]) object;
        Vector vector = new Vector();
        vector.add(new CodeValue("", ""));
        for (int i = 0; i < recordSets[0].recordCount(); i++) {
            vector.add(new CodeValue(recordSets[0].getRecord(i).getField(
                    "UNIT_HIER_ID").getString(), recordSets[0].getRecord(i)
                    .getField("UNIT_HIER_NAME").getString()));
        }

        unitHierComboBox.setModel(new DefaultComboBoxModel(vector));
        // Leaves nothing selected, so `getSelectedItem` returns null and the first refresh lists
        // shops without a hierarchy filter.
        unitHierComboBox.setSelectedIndex(-1);

        // both dates default to yesterday
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        // Both pickers start one calendar day back. Today's date with DATE minus 1 rolls across
        // month and year boundaries correctly, for example from the 1st of a month to the last day
        // of the previous month.
        toDatePicker.setDate(calendar.getTime());
        fromDatePicker.setDate(calendar.getTime());
    }

    /**
     * Wrapped in a one-element array so the opening hook can cast the result back to `RecordSet[]`
     * in `fillUnitHierarchy`.
     */
    private Object fetchUnitHierarchy() throws Exception {
        RecordSet[] recordSets = new RecordSet[1];
        recordSets[0] = SysUnitHierarchyHelper.getJoinedRecordSet();
        return recordSets;
    }

    /**
     * Used by ">>": selects all rows of the left table and moves them right, stamping the current
     * picker dates on each row.
     */
    private void moveAllRowsWithDates(JdbTable table, DataSet dataSet) {
        table.selectAll();
        moveSelectedRowsWithDates(table, dataSet);
    }

    /**
     * Same two-pass copy-then-delete as `moveSelectedRows`, except that each new row gets
     * FROM_DATE and TO_DATE from the pickers before it is posted. The dates are read at move time,
     * so changing the pickers later does not alter rows already moved; the user edits those in the
     * table instead.
     */
    private void moveSelectedRowsWithDates(JdbTable table, DataSet dataSet) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0)
            return;
        DataSet sourceDataSet = table.getDataSet();
        int[] selectedRows = table.getSelectedRows();
        DataRow sourceDataRow = new DataRow(sourceDataSet);
        DataRow targetDataRow = new DataRow(dataSet);
        long[] rowPointers = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            sourceDataSet.getDataRow(selectedRows[i], sourceDataRow);
            sourceDataRow.copyTo(targetDataRow);
            dataSet.addRow(targetDataRow);
            dataSet.setDate("FROM_DATE", fromDatePicker.getDate().getTime());
            dataSet.setDate("TO_DATE", toDatePicker.getDate().getTime());
            dataSet.post();
            sourceDataSet.goToRow(selectedRows[i]);
            rowPointers[i] = sourceDataSet.getInternalRow();
        }
        for (int i = 0; i < rowPointers.length; i++) {
            sourceDataSet.goToInternalRow(rowPointers[i]);
            sourceDataSet.deleteRow();
        }
    }

    /**
     * Recomputes enablement and the two row counts from the current data sets. It runs after each
     * single row is added or deleted, and after each reload.
     */
    private void updateButtonStates() {
        if (updateSuspended)
            return;

        // Refresh is allowed only while the right list is empty, because refresh empties that list
        // and would discard entered settle values. Run needs at least one row to settle.
        refreshAction.setEnabled(selectedDataSet.getRowCount() == 0);
        runAction.setEnabled(selectedDataSet.getRowCount() > 0);

        // ">" and ">>" need rows on the left. "<" and "<<" need rows on the right.
        if (unselectedDataSet.getRowCount() == 0
                || !unselectedDataSet.isOpen()) {
            moveRightButton.setEnabled(false);
            moveAllRightButton.setEnabled(false);
        } else {
            moveRightButton.setEnabled(true);
            moveAllRightButton.setEnabled(true);
        }

        if (selectedDataSet.getRowCount() == 0 || !selectedDataSet.isOpen()) {
            moveAllLeftButton.setEnabled(false);
            moveLeftButton.setEnabled(false);
        } else {
            moveAllLeftButton.setEnabled(true);
            moveLeftButton.setEnabled(true);
        }

        selectedCountLabel.setText(Integer.toString(selectedDataSet
                .getRowCount()));
        unselectedCountLabel.setText(Integer.toString(unselectedDataSet
                .getRowCount()));
    }

    //----------------------------------------------------------------------
    // Inner Classes
    //----------------------------------------------------------------------
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Goes through the same closing path as the frame's own close button, so the pending
            // worker is interrupted before dispose.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * "<<": returns every right-hand row to the left list. Unlike the other move actions it does
     * not check the event source, because RunAction's hook invokes it by `doClick` after a
     * successful run.
     */
    private class MoveAllLeftAction extends AbstractAction {
        MoveAllLeftAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent ae) {
            // Insert on the target and delete on the source are enabled only around the move. The
            // `finally` switches them off again even if the move throws.
            try {
                unselectedDataSet.setEnableInsert(true);
                selectedDataSet.setEnableDelete(true);

                moveAllRows(selectedTable, unselectedDataSet);
            } finally {
                unselectedDataSet.setEnableInsert(false);
                selectedDataSet.setEnableDelete(false);
            }
        }
    }

    private class MoveAllRightAction extends AbstractAction {
        MoveAllRightAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent ae) {
            // Acts only when fired by its own button. A programmatic `doClick` on that button also
            // passes this check.
            if (!ae.getSource().equals(moveAllRightButton))
                return;
            try {
                selectedDataSet.setEnableInsert(true);
                unselectedDataSet.setEnableDelete(true);

                moveAllRowsWithDates(unselectedTable, selectedDataSet);
            } finally {
                selectedDataSet.setEnableInsert(false);
                unselectedDataSet.setEnableDelete(false);
            }
        }
    }

    private class MoveLeftAction extends AbstractAction {
        MoveLeftAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent ae) {
            // A double-click in the right table reaches this action through
            // `moveLeftButton.doClick`, which makes the button the source and so passes this
            // check.
            if (!ae.getSource().equals(moveLeftButton))
                return;
            try {
                unselectedDataSet.setEnableInsert(true);
                selectedDataSet.setEnableDelete(true);

                moveSelectedRows(selectedTable, unselectedDataSet);
            } finally {
                unselectedDataSet.setEnableInsert(false);
                selectedDataSet.setEnableDelete(false);
            }
        }
    }

    private class MoveRightAction extends AbstractAction {
        MoveRightAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent ae) {
            // A double-click in the left table arrives through `moveRightButton.doClick` and
            // passes this check the same way.
            if (!ae.getSource().equals(moveRightButton))
                return;
            try {
                selectedDataSet.setEnableInsert(true);
                unselectedDataSet.setEnableDelete(true);

                moveSelectedRowsWithDates(unselectedTable, selectedDataSet);
            } finally {
                selectedDataSet.setEnableInsert(false);
                unselectedDataSet.setEnableDelete(false);
            }
        }
    }

    /**
     * Toolbar refresh: clears both lists and reloads the left one from the server, filtered by the
     * chosen unit hierarchy. It is also triggered programmatically after the first open and on
     * every combo selection.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent ae) {
            // Both lists are emptied before the server call. Any shops already moved right are
            // dropped; they do not return to the left.
            selectedDataSet.empty();
            selectedDataSet.reset();
            unselectedDataSet.empty();
            unselectedDataSet.reset();

            // Builds the server query handed to wireWorker, which later passes its return value to
            // RefreshHook.
            class RefreshWorker implements WireWorker.Worker {
                public Object work() throws Throwable {
                    VariantHolder total = new VariantHolder();
                    VariantHolder okCancel = new VariantHolder();

                    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession());
                    Shop shop = proxy.newStub(Shop.class);

                    total.value = new TransientRecordSet();

                    // Without a combo selection, or with the leading empty entry, the code stays
                    // "" and the plain list call is used below.
                    String unitHier = "";
                    if (unitHierComboBox.getSelectedItem() != null) {
                        unitHier = ((CodeValue) unitHierComboBox
                                .getSelectedItem()).code.toString();
                    }

                    // This local tree shadows the `filterTree` field. It is an AND root with a
                    // single leaf requiring CT_DEP = "F", passed to the server under the "bound"
                    // key.
                    ConditionTree filterTree = new ConditionTree();
                    filterTree.setRoot(new ConditionJointNode("AND"));

                    ConditionLeafNode conditionTree1leaf1 = new ConditionLeafNode(
                            "CT_DEP", RecordFieldFormat.STRING, "=");
                    conditionTree1leaf1.setString("F");
                    filterTree.addChildFirst(filterTree.getRoot(),
                            conditionTree1leaf1);

                    HashMap boundOptions = new HashMap();
                    boundOptions.put("bound", filterTree);

                    // The server reports success as a boolean. On false, `okCancel.value` holds
                    // the message, which is rethrown as an exception so wireWorker does not reach
                    // the hook.
                    if (unitHier.length() != 0) {
                        if (!shop.listSubordinate(unitHier, boundOptions, total,
                                okCancel)) {
                            throw new Exception((String) okCancel.value);
                        }
                    } else {
                        if (!shop.list(boundOptions, total, okCancel)) {
                            throw new Exception((String) okCancel.value);
                        }
                    }

                    return total.value;
                }
            }

            wireWorker.setWorker(new RefreshWorker());

            class RefreshHook implements WireWorker.Hook {
                /**
                 * Clears every callback slot first, so the opening load's corrector and resumer
                 * cannot fire on a later run. It then loads the returned record set into the left
                 * list.
                 */
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    DataSetHelper.loadFromRecordSet(unselectedDataSet,
                            (RecordSet) result);

                    // Called explicitly because the reload does not pass through the move code,
                    // and the row counts must reflect the new data.
                    updateButtonStates();
                }
            }

            wireWorker.setHook(new RefreshHook());

            wireWorker.start();
        }
    }

    /**
     * Toolbar run: checks every right-hand row, then settles the shops one by one on the server.
     * If all calls succeed, it moves them all back to the left.
     */
    private class RunAction extends AbstractAction {
        RunAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);

            if (!Beans.isDesignTime()) {
                // The run icon is looked up through SysUnitPaDialog's class loader rather than
                // this class's.
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                SysUnitPaDialog.class
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/run.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RUN"));
        }

        public void actionPerformed(ActionEvent ae) {
            // Checks every row before any server call, stopping at the first missing field by
            // throwing ColumnRequiredException on the event thread. A SETTLE_VAL of 0.00 counts as
            // missing: `compareTo` ignores scale, so 0.00 compared with ZERO gives 0, where
            // `equals` would treat them as different.
            selectedDataSet.first();
            while (selectedDataSet.inBounds()) {
                if (selectedDataSet.isNull("FROM_DATE")) {
                    throw new ColumnRequiredException(
                            selectedDataSet.getColumn("FROM_DATE"));
                }
                if (selectedDataSet.isNull("TO_DATE")) {
                    throw new ColumnRequiredException(
                            selectedDataSet.getColumn("TO_DATE"));
                }
                if (selectedDataSet.isNull("SETTLE_VAL")
                        || (selectedDataSet.getBigDecimal("SETTLE_VAL")
                                .compareTo(BigDecimal.ZERO) == 0)) {
                    throw new ColumnRequiredException(
                            selectedDataSet.getColumn("SETTLE_VAL"));
                }
                selectedDataSet.next();
            }

            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder okCancel = new VariantHolder();

                    DeltaRecordSet deltaRS = new DeltaRecordSet();
                    DataSetHelper.saveToDeltaRecordSet(selectedDataSet,
                            deltaRS, false, false);

                    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession());
                    ShopDeferredSettle shopDeferredSettle = proxy
                            .newStub(ShopDeferredSettle.class);

                    // One `settle` call per row, in table order, with `stepInto` showing the
                    // current shop's name. The first false return aborts the loop with the
                    // server's message, and shops already processed stay settled.
                    for (int i = 0; i < selectedDataSet.rowCount(); i++) {
                        selectedDataSet.goToRow(i);
                        wireWorker
                                .stepInto(MessageFormat.format(
                                        resourceBundle.getString("MSG_SETTLING"),
                                        selectedDataSet.getString("SHOP_NAME")));
                        if (!shopDeferredSettle.settle(
                                selectedDataSet.getBigDecimal("SHOP_ID"),
                                new Date(selectedDataSet.getDate("FROM_DATE")
                                        .getTime()), new Date(selectedDataSet
                                        .getDate("TO_DATE").getTime()),
                                selectedDataSet.getBigDecimal("SETTLE_VAL"),
                                okCancel)) {
                            throw new Exception((String) okCancel.value);
                        }
                    }
                    return null;
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);

                    // Marks the row edits as merged, then reports completion. It clicks "<<",
                    // which moves every settled shop back to the left list and so re-enables
                    // refresh.
                    selectedDataSet.mergeChanges(false);
                    JOptionPane.showMessageDialog(ShopDeferredSettleFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    moveAllLeftButton.doClick();
                }
            });

            // A run is started only when the shared worker is idle; otherwise the click is
            // dropped.
            if (!wireWorker.isIdle()) {
                return;
            }

            wireWorker.start();
        }
    }

    /**
     * Attached to the left table: a double-click acts like ">" when that button is enabled.
     */
    private class SelPrivTableMouseListener extends MouseAdapter {
        SelPrivTableMouseListener() {
            super();
        }

        public void mouseClicked(MouseEvent me) {
            if (me.getClickCount() < 2)
                return;

            if (moveRightButton.isEnabled())
                moveRightButton.doClick();
        }
    }

    /**
     * Attached to the selected set: each row added or deleted refreshes button states and counts.
     */
    private class SelShopDataSetEditListener extends EditAdapter {
        SelShopDataSetEditListener() {
            super();
        }

        public void deleted(DataSet dataSet) {
            updateButtonStates();
        }

        public void added(DataSet dataSet) {
            updateButtonStates();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        ThisInternalFrameListener() {
            super();
        }

        /**
         * Once this internal frame has closed, its top-level window is disposed as well, if there
         * is one.
         */
        public void internalFrameClosed(InternalFrameEvent e) {
            Container owner = toolBar.getTopLevelAncestor();
            if (owner instanceof Window) {
                ((Window) owner).dispose();
            }
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // Stops any pending server call before disposing, so no hook runs against a closed
            // frame.
            wireWorker.interrupt();
            dispose();
        }

        /**
         * Runs only on the first open: it attaches the worker's progress display to the south
         * panel and loads the unit hierarchy. All three callbacks clear the slots before acting,
         * so they fire at most once.
         */
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!firstOpen)
                return;

            wireWorker.attachDesktop(getTitle(), 3,
                    southPanel, new Component[] { toolBar, centerPanel });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    // `firstOpen` is cleared only here, when the load has returned.
                    firstOpen = false;
                    boolean proceedable = true;

                    try {
                        fillUnitHierarchy(result);
                    } catch (Exception ex) {
                        proceedable = false;
                        JOptionPane.showMessageDialog(
                                ShopDeferredSettleFrame.this,
                                ExceptionFormat.format(ex), getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }

                    // Refresh is queued with `invokeLater`, so it starts after this hook has
                    // returned and cleared its slots. Refresh then installs its own worker and
                    // hook on the same wireWorker. If the view flag is off or the combo could not
                    // be filled, the frame closes instead.
                    if (canView && proceedable) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                refreshAction
                                        .actionPerformed(new ActionEvent(
                                                refreshAction,
                                                0,
                                                (String) refreshAction
                                                        .getValue(Action.ACTION_COMMAND_KEY)));
                            }
                        });
                    } else {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                }
            });
            // A failure while loading the hierarchy closes the frame, since the filter options
            // would be unusable.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // The resumer path also ends in closing the frame.
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchUnitHierarchy();
                }
            });

            wireWorker.start();
        }
    }

    /**
     * Reacts only to SELECTED. When a selection changes, the combo also fires DESELECTED for the
     * old item, and ignoring it avoids a second reload.
     */
    private class UnitHierComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent ie) {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                        (String) refreshAction
                                .getValue(Action.ACTION_COMMAND_KEY)));
            }
        }
    }

    /**
     * Attached to the right table: a double-click acts like "<" when that button is enabled.
     */
    private class UnselPrivTableMouseListener extends MouseAdapter {
        UnselPrivTableMouseListener() {
            super();
        }

        public void mouseClicked(MouseEvent me) {
            if (me.getClickCount() < 2)
                return;

            if (moveLeftButton.isEnabled())
                moveLeftButton.doClick();
        }
    }

    /**
     * Attached to the unselected set: each row added or deleted refreshes button states and
     * counts.
     */
    private class UnselShopDataSetEditListener extends EditAdapter {
        UnselShopDataSetEditListener() {
            super();
        }

        public void deleted(DataSet dataSet) {
            updateButtonStates();
        }

        public void added(DataSet dataSet) {
            updateButtonStates();
        }
    }
}
