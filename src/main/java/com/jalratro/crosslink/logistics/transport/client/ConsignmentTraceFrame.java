/*
 * Shows a read-only list of consignment records that can be regrouped by the CSB, GDN or BOX
 * document type, and opens the CSB document for a chosen row. On first open, a background worker
 * runs prepareData and then checkPrivileges. Its hook then either closes the frame when viewing is
 * denied, or calls prepared, which loads the code datasets, fills the grouping combo and applies
 * the grouping. applyGroupBy switches which of the GDN_NUM and BOX_CODE columns is visible and
 * which filter schema is used. listEntity sends the selected group code and the filter to the
 * remote ConsignmentTrace list. canView and the single-row selection together gate both the detail
 * button and double-click opening.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.transport.intf.ConsignmentTrace;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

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
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ConsignmentTraceFrame extends SingleDataSetFrame {
    private JButton detailButton;
    /**
     * Code and description pairs from the CSB_PROG code set, used as the lookup source for the
     * progress description pick list.
     */
    private StorageDataSet progressDataSet;
    /**
     * Filled from the BOOLEAN code set in prepared.
     */
    private StorageDataSet booleanDataSet;
    private JLabel groupModeLabel;
    private JComboBox groupByCombo;
    private JPanel fillerPanel;

    /**
     * Day span used to preset the document date filter. A missing, non-numeric or non-positive
     * value leaves the filter untouched, as does the -1 default.
     */
    private int defaultDays = -1;

    /**
     * True until the first background load finishes, so the opened handler starts that load only
     * once.
     */
    private boolean initPending = true;
    /**
     * Runs the one-time load of code sets and privileges, and is attached to the frame's progress
     * panel when the frame opens.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Result of the privilege check. It starts true; when false, the frame closes after loading
     * and the detail action stays disabled.
     */
    private boolean canView = true;

    /**
     * Shared by the detail button and the double-click handler, so its enabled state gates both.
     */
    private ShowDetailAction showDetailAction = new ShowDetailAction();

    /**
     * Sizes the frame, builds the columns and controls, then packs. A layout failure is only
     * printed, which leaves the frame partly built.
     */
    public ConsignmentTraceFrame() {
        this.setBounds(0, 0, 800, 600);
        try {
            buildLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Runs on the background worker. It fetches the BOOLEAN, CSB_PROG and DOC_TYPE code sets into
     * a three-slot array whose slot order prepared relies on.
     */
    protected Object prepareData() throws Exception {
        Object[] ret = new Object[3];

        ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        ret[1] = SysCodeHelper.getRecordSet("CSB_PROG");
        ret[2] = SysCodeHelper.getRecordSet("DOC_TYPE");

        // Default days
        try {
            // Any failure to read or parse the parameter is swallowed, so defaultDays keeps -1 and
            // no date range is preset.
            defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        }
        catch (Exception e) {
        }

        return ret;
    }

    /**
     * Takes the array from prepareData, loads the first two code sets into their datasets, and
     * builds the grouping choices from the third.
     */
    protected void prepared(Object holder) {
        Object[] ret = (Object[])holder;

        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet)ret[0]);
        DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet)ret[1]);

        // Prepare GROUP_BY list
        Vector list = new Vector();
        // Keeps only the CSB, GDN and BOX document types, in the order DOC_TYPE returns them, each
        // as a code and description pair.
        for (int i = 0; i < ((RecordSet)ret[2]).recordCount(); i++) {
            String code = ((RecordSet)ret[2]).getRecord(i).getField("CODE").getString();
            if (code.equals("CSB") || code.equals("GDN") || code.equals("BOX"))
                list.add(new CodeValue(code, ((RecordSet)ret[2]).getRecord(i).getField("DESCRIPTION").getString()));
        }
        groupByCombo.setModel(new DefaultComboBoxModel(list));
        // Needs at least two kept codes, since JComboBox rejects an out-of-range index. Which code
        // starts selected depends on the record order.
        groupByCombo.setSelectedIndex(1);

        // Applies the starting grouping to the columns and filter schema; the selection change
        // above can also reach applyGroupBy through the item listener.
        applyGroupBy();
    }

    /**
     * Checks the CONSIGNMENT_TRACE privilege with Global.UNKNOWN_ID. Only the boolean result is
     * kept, and the message is discarded.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder messageHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "CONSIGNMENT_TRACE", Global.UNKNOWN_ID, messageHolder);
    }

    /**
     * Extends the base status refresh so detail is enabled only with view rights and exactly one
     * selected row; zero rows or several rows disable it.
     */
    protected void showStatus() {
        super.showStatus();

        int[] selectedRows = listTable.getSelectedRows();
        showDetailAction.setEnabled(canView && selectedRows.length == 1);
    }

    /**
     * Presets an inclusive date range of defaultDays days ending today, setting each bound only if
     * the filter has that column. For example, defaultDays 7 on the 10th gives the 4th through the
     * 10th.
     */
    protected void initializeFilter(DataSet filter) {
        // A defaultDays of zero or less, including the -1 default, leaves the filter as it is.
        if (defaultDays > 0) {
            Calendar cal = Calendar.getInstance();
            String colName = "DOC_DATE#TO_DATE";
            if (filter.hasColumn(colName) != null)
                filter.setDate(colName, new Date(cal.getTimeInMillis()));
            colName = "DOC_DATE#FROM_DATE";
            if (filter.hasColumn(colName) != null) {
                // TO_DATE has already been taken from the unshifted calendar, so this backward
                // shift must stay after it; subtracting defaultDays - 1 keeps today inside the
                // count.
                cal.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
                filter.setDate(colName, new Date(cal.getTimeInMillis()));
            }
        }
    }

    /**
     * Calls the remote ConsignmentTrace list with the OWNER_ID unit from the consumer environment,
     * a GROUP_BY parameter holding the selected group code, and the given filter. It returns
     * whatever record set the holder holds afterwards.
     */
    protected Object listEntity(Object filter) throws Exception {
        BigDecimal unitId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        // Throws a NullPointerException if nothing is selected, as happens before prepared has
        // filled the combo.
        String groupBy = ((CodeValue)groupByCombo.getSelectedItem()).code.toString();
        HashMap params = new HashMap();
        params.put("GROUP_BY", groupBy);

        VariantHolder recordSetHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();
        // Seeds the holder with an empty TransientRecordSet before the remote call.
        recordSetHolder.value = new TransientRecordSet();

        // A false result becomes a RemoteException carrying the message the call put in the
        // holder.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ConsignmentTrace.class)
                .list(unitId, params, filter, recordSetHolder, messageHolder))
            throw new RemoteException((String)messageHolder.value);

        return recordSetHolder.value;
    }

    /**
     * Detaches and empties the list, then uses the selected group code to choose the filter schema
     * and which of GDN_NUM and BOX_CODE to show. It then reattaches the dataset and refreshes the
     * status. Any code other than GDN or BOX falls back to the CSB schema with both columns
     * hidden.
     */
    private void applyGroupBy() {
        listTable.setDataSet(null);
        // Rows listed under the previous grouping are dropped, so the user has to list again under
        // the new schema.
        dataSet.empty();

        String groupBy = ((CodeValue)groupByCombo.getSelectedItem()).code.toString();

        String schema;

        if (groupBy.equals("GDN")) {
            schema = "GDN";

            dataSet.getColumn("GDN_NUM").setVisible(1);
            dataSet.getColumn("BOX_CODE").setVisible(0);
        }
        else
        if (groupBy.equals("BOX")) {
            schema = "BOX";

            dataSet.getColumn("GDN_NUM").setVisible(0);
            dataSet.getColumn("BOX_CODE").setVisible(1);
        }
        else {
            schema = "CSB";

            dataSet.getColumn("GDN_NUM").setVisible(0);
            dataSet.getColumn("BOX_CODE").setVisible(0);
        }

        listTable.setDataSet(dataSet);
        // Moves to the dataset's current row again once the table is reattached.
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
        listPane.resetToPreferredSizes();

        // The filter panel schema is named after the group code, so the filter fields follow the
        // grouping.
        dataSetFilterPanel.setSchema(schema);

        showStatus();
    }

    /**
     * Defines 21 read-only columns bound to data-model fields, hides the editing buttons and adds
     * the detail button. It also lays out the grouping label, the combo and a filler in the filter
     * mode panel.
     */
    private void buildLayout() throws Exception {
        booleanDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();

        // Key and code columns such as UNIT_ID, the warehouse, unit and forwarder ids, and
        // PROGRESS start hidden. GDN_NUM and BOX_CODE start hidden and are later switched by
        // applyGroupBy.
        Column colMda = new Column();
        colMda.setModel("CSB.CSB_NUM");
        Column colMda1 = new Column();
        colMda1.setModel("CSB.DOC_DATE");
        Column colMda2 = new Column();
        colMda2.setVisible(0);
        colMda2.setModel("CSB_GDN.GDN_NUM");
        Column colMda3 = new Column();
        colMda3.setVisible(0);
        colMda3.setModel("STB_BOX.BOX_CODE");
        Column colMda4 = new Column();
        colMda4.setModel("CSB.UNIT_ID");
        colMda4.setVisible(0);
        Column colMda5 = new Column();
        colMda5.setModel("SYS_UNIT.UNIT_CODE");
        Column colMda6 = new Column();
        colMda6.setModel("SYS_UNIT.UNIT_NAME");
        Column colMda7 = new Column();
        colMda7.setVisible(0);
        colMda7.setModel("DCS.DELIV_WAREH_ID");
        Column colMda8 = new Column();
        colMda8.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        colMda8.setVisible(0);
        Column colMda9 = new Column();
        colMda9.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        colMda9.setVisible(0);
        Column colMda10 = new Column();
        colMda10.setModel("CSB.RCV_UNIT_ID");
        colMda10.setVisible(0);
        Column colMda11 = new Column();
        colMda11.setModel("RCV_UNIT.RCV_UNIT_CODE");
        Column colMda12 = new Column();
        colMda12.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column colMda13 = new Column();
        colMda13.setVisible(0);
        colMda13.setModel("CSB.RCV_WAREH_ID");
        Column colMda14 = new Column();
        colMda14.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column colMda15 = new Column();
        colMda15.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column colMda16 = new Column();
        colMda16.setVisible(0);
        colMda16.setModel("CSB.FWDR_ID");
        Column colMda17 = new Column();
        colMda17.setModel("FORWARDER.FWDR_CODE");
        Column colMda18 = new Column();
        colMda18.setModel("FORWARDER.FWDR_NAME");
        Column colMda19 = new Column();
        colMda19.setModel("CSB.PROGRESS");
        colMda19.setVisible(0);
        Column colMda20 = new Column();
        colMda20.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        // Looks up the PROGRESS code in the CODE column of progressDataSet and shows its
        // DESCRIPTION, so it has values only after prepared has loaded that dataset.
        colMda20.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));

        // The array order sets the display order: unit, consignment number and date, GDN and box,
        // delivering warehouse, receiving unit and warehouse, forwarder, and progress.
        dataSet.setColumns(new Column[] {colMda4, colMda5, colMda6, colMda, colMda1, colMda2, colMda3, colMda7, colMda8,
                colMda9, colMda10, colMda11, colMda12, colMda13, colMda14, colMda15, colMda16, colMda17, colMda18,
                colMda19, colMda20});
        dataSet.setEditable(false);

        setTitle(DataModel.getDefault().getCaption("CONSIGNMENT_TRACE"));

        addInternalFrameListener(new ThisInternalFrameListener());

        // Sizes the list from the row height, about 35 rows wide by 16 rows tall.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 16));
        listTable.addMouseListener(new ListTableMouseListener());
        listTable.setEditable(false);
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Also hides the toolbar item just after the cancel button, which relies on such an item
        // being there.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);

        detailButton = new JButton();
        detailButton.setAction(showDetailAction);
        // Clears the caption the action supplies, so the button shows only the icon.
        detailButton.setText("");
        mainToolBar.add(detailButton);

        GridBagLayout gbl = new GridBagLayout();
        // Columns and rows of 5 act as spacing around the label and combo cells. The filler, with
        // weighty 1.0, takes up the spare height.
        gbl.columnWidths = new int[] {5, 0, 0, 5};
        gbl.rowHeights = new int[] {0, 5, 0, 5};
        filterModePanel.setLayout(gbl);

        groupModeLabel = new JLabel();
        filterModePanel.add(groupModeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        groupModeLabel.setText(DataModel.getDefault().getLabel("GROUP_MODE"));

        groupByCombo = new JComboBox();
        // An eight-character prototype fixes the combo's width, whatever the item text.
        groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        groupByCombo.addItemListener(new GroupByComboItemListener());
        filterModePanel.add(groupByCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fillerPanel = new JPanel();
        fillerPanel.setLayout(new BorderLayout());
        filterModePanel.add(fillerPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Handles the frame lifecycle: one background load on first open, interrupting the worker on
     * closing, and disposing a hosting window once closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent evt) {
            if (!initPending)
                return;
            wireWorker.attachDesktop(
                    getTitle(),
                    3,
                    progressPanel,
                    new Component[] {mainToolBar, filterPanel});
            // prepareData runs before checkPrivileges, so the code sets are fetched even for a
            // user who is later denied viewing.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object ret = prepareData();
                    checkPrivileges();
                    return ret;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // Clearing the hook and initPending makes this run once, and later opens skip
                    // the load.
                    wireWorker.setHook(null);
                    initPending = false;

                    // Without view rights, prepared is skipped and the frame sends itself the
                    // closing event, which interrupts the worker and disposes the frame.
                    if (!canView) {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                        return;
                    }

                    prepared(result);
                }
            });
            wireWorker.start();
        }

        /**
         * Interrupts any load still running before disposing.
         */
        public void internalFrameClosing(InternalFrameEvent evt) {
            wireWorker.interrupt();
            dispose();
        }

        /**
         * If the toolbar's top-level ancestor is a Window, it is disposed as well.
         */
        public void internalFrameClosed(InternalFrameEvent evt) {
            Container parent = mainToolBar.getTopLevelAncestor();
            if (parent instanceof Window) ((Window)parent).dispose();
        }
    }

    /**
     * Opens the consignment under the current row on a double click, but only while the detail
     * action is enabled and the row has a non-blank CSB_NUM.
     */
    private class ListTableMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            if (!showDetailAction.isEnabled())
                return;

            if (evt.getClickCount() >= 2)
                if (dataSet.getRowCount() > 0 && dataSet.getString("CSB_NUM").trim().length() > 0)
                    DocHelper.showByKey(Workbench.singleTask ? ConsignmentTraceFrame.this : Workbench.workArea, "CSB", new Object[] {dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("CSB_NUM")});
        }
    }

    /**
     * Reacts only to SELECTED events and ignores the DESELECTED event that comes with each switch,
     * so applyGroupBy runs once per change.
     */
    private class GroupByComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent evt) {
            if (evt.getStateChange() != ItemEvent.SELECTED)
                return;

            applyGroupBy();
        }
    }

    /**
     * Detail action with a localized caption and tooltip; the icon is loaded only outside design
     * time.
     */
    private class ShowDetailAction extends AbstractAction {
        ShowDetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("DETAIL"));
        }

        public void actionPerformed(ActionEvent evt) {
            // An empty list does nothing. Otherwise the current row's UNIT_ID and CSB_NUM open the
            // CSB document, with no blank-number check like the one in the double-click path.
            if (dataSet.isEmpty())
                return;

            DocHelper.showByKey(Workbench.singleTask ? ConsignmentTraceFrame.this : Workbench.workArea, "CSB", new Object[] {dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("CSB_NUM")});
        }
    }
}
