/*
 * Lists delivery-difference events in a table the user can only view, and lets them confirm
 * ("process") or reverse events on the server for the current row or for a multi-row selection.
 * prepareData fetches three code lists and prepared loads them into lookup data sets, which fill
 * the description columns built in initComponents; prepared also reads a default day count that
 * initializeFilter turns into a date range. showRowStatus turns the two toolbar actions on or off
 * from the PROGRESS codes of the selected rows. Each action records the selection as internal row
 * ids, makes the remote calls through the inherited worker, then reloads every affected row in the
 * worker's hook. prepareConditions attaches selection dialogs to four filter fields.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.monitor.intf.DdfEvent;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * This is the frame class DdfEventFrame for DELIV_DIFF_EVT Entity
 *
 */
@SuppressWarnings("serial")
public class DdfEventFrame extends SingleDataSetFrame {

    //~ Inner Classes ----------------------------------------------------------

    private class GdnNumMouseListener extends MouseAdapter {
        /**
         * Opens the goods document of the clicked event on a double click, keyed by the session's
         * OWNER_ID and the row's GDN_NUM rather than by UNIT_ID.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // A click count of 2 or more counts, so a triple click also opens the document.
            if (e.getClickCount() >= 2) {
                // The row count check comes first because reading GDN_NUM from an empty data set
                // has no current row; a GDN_NUM that is blank after trimming opens nothing.
                if ((dataSet.getRowCount() > 0)
                    && (dataSet.getString("GDN_NUM").trim().length() > 0)) {
                    DocHelper.showByKey(DdfEventFrame.this, "GDN",
                                        new Object[] {(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                                      dataSet.getString("GDN_NUM")});
                }
            }
        }
    }

    /**
     * Toolbar action that confirms the selected events with the settlement method and remarks
     * chosen in DdfEventProcessDialog. Its enabled state is set by showRowStatus.
     */
    private class ProcessAction extends AbstractAction {
        ProcessAction() {
            super(DataModel.getDefault().getCaption("PROCESS"), null);

            // The icon is loaded only at run time, so a GUI designer can build the action without
            // the image resource.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                         new ImageIcon(getClass()
                                         .getClassLoader()
                                         .getResource("com/jalratro/workbench/resources/buttons/process.png")));
            }

            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("PROCESS"));
        }

        /**
         * Works in three stages: the dialog, capturing the selection, then the remote work through
         * the shared worker. The same param map goes with every row's confirm call.
         */
        public void actionPerformed(ActionEvent ev) {
            final HashMap param = new HashMap();

            // The current row's settlement method and remarks go into the map before the dialog
            // opens, and the map is handed to the dialog.
            param.put("DDF_STL_MTHD", dataSet.getString("DDF_STL_MTHD"));
            param.put("REMARKS", dataSet.getString("REMARKS"));

            // When the dialog returns false, nothing is sent, and events that were switched off
            // below are switched back on in the final else branch.
            boolean confirm = DdfEventProcessDialog.process(DdfEventFrame.this,
                                                            param);

            // Table selection indexes are turned into internal row ids because the worker and the
            // hook move the cursor later, and an id still finds the same record then. With one row
            // selected (or none), internalRows stays null and the single-row branches use the
            // current row.
            final int[] rows = listTable.getSelectedRows();
            final long[] internalRows = (rows.length > 1)
                                        ? new long[rows.length] : null;

            if (internalRows != null) {
                // Data set events stay off from here until the worker's cleaner runs, or until the
                // cancel branch runs if the dialog is declined, so stepping over the rows fires
                // none of them.
                dataSet.enableDataSetEvents(false);

                // The earlier loading value is saved and restored in finally, so an exception from
                // goToRow cannot leave the flag raised.
                boolean savedLoading = loading;

                loading = true;

                try {
                    for (int i = 0; i < internalRows.length; i++) {
                        dataSet.goToRow(rows[i]);
                        internalRows[i] = dataSet.getInternalRow();
                    }
                } finally {
                    loading = savedLoading;
                }
            }

            if (confirm) {
                // The worker body returns a single record set for one row, or an Object[] of
                // record sets whose index i matches internalRows[i] for a multi-row selection; the
                // hook relies on that shape.
                worker.setWorker(new WireWorker.Worker() {
                            public Object work() throws Throwable {
                                final VariantHolder vh = new VariantHolder();
                                final VariantHolder msg = new VariantHolder();

                                vh.value = new TransientRecordSet();

                                // A stub for the DdfEvent service is created over the default
                                // consumer's session on each run rather than kept in a field.
                                final DdfEvent ddfEvent = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                                              .newStub(DdfEvent.class);

                                // Rows are confirmed one at a time in selection order. The first
                                // failure throws with the server's message and stops the loop, so
                                // later rows are not sent, while rows already confirmed stay
                                // confirmed on the server.
                                if (internalRows != null) {
                                    boolean savedLoading = loading;

                                    loading = true;

                                    final Object[] remoteResults = new Object[internalRows.length];

                                    try {
                                        for (int i = 0; i < internalRows.length;
                                                 i++) {
                                            // The key is read after moving to the saved internal
                                            // row, so it is always the captured record even if the
                                            // table order changed in the meantime.
                                            dataSet.goToInternalRow(internalRows[i]);

                                            final Object[] key = new Object[] {
                                                                     dataSet.getBigDecimal("UNIT_ID"),
                                                                     dataSet.getString("GDN_NUM")
                                                                 };

                                            // Each call gets a fresh record set, so the entry
                                            // stored in remoteResults for one row is not
                                            // overwritten by the next call.
                                            vh.value = new TransientRecordSet();

                                            boolean result = ddfEvent.confirm(key,
                                                                              param,
                                                                              vh,
                                                                              msg);

                                            // A false result puts the reason text in msg; it
                                            // becomes the exception message.
                                            if (!result) {
                                                throw new Exception((String) msg.value);
                                            }

                                            remoteResults[i] = vh.value;
                                        }

                                        return remoteResults;
                                    } finally {
                                        loading = savedLoading;
                                    }
                                } else {
                                    // Single-row path: the key is taken from whatever row is
                                    // current, in the same UNIT_ID, GDN_NUM order as keyColumns.
                                    vh.value = new TransientRecordSet();

                                    boolean result = ddfEvent.confirm(new Object[] {
                                                                          dataSet.getBigDecimal("UNIT_ID"),
                                                                          dataSet.getString("GDN_NUM")
                                                                      }, param,
                                                                      vh, msg);

                                    if (!result) {
                                        throw new Exception((String) msg.value);
                                    }
                                }

                                return vh.value;
                            }
                        });
                // The hook receives what work() returned and writes the server's updated records
                // back into the table.
                worker.setHook(new WireWorker.Hook() {
                            public void hook(Object obj) {
                                // The hook clears itself first, so a later run of the shared
                                // worker that sets no hook does not run this one again.
                                worker.setHook(null);

                                if (internalRows != null) {
                                    boolean savedLoading = loading;

                                    loading = true;

                                    try {
                                        // Example: a selection of internal rows {r5, r9} gives an
                                        // array {rs5, rs9}; rs5 is loaded into r5 and rs9 into r9,
                                        // then the cursor returns to r5, the first selected row.
                                        Object[] remoteResults = (Object[]) obj;

                                        for (int i = 0; i < internalRows.length;
                                                 i++) {
                                            dataSet.goToInternalRow(internalRows[i]);
                                            loadEntity((RecordSet) remoteResults[i]);
                                        }

                                        dataSet.goToInternalRow(internalRows[0]);
                                    } finally {
                                        loading = savedLoading;
                                    }
                                } else {
                                    loadEntity((RecordSet) obj);
                                }

                                // The reloaded rows come from the server, so the frame is marked
                                // unmodified and the status display (and with it the action
                                // states) is refreshed.
                                setModified(false);
                                showStatus();
                            }
                        });
                // The cleaner switches events back on only when the multi-row path switched them
                // off.
                worker.setCleaner(new WireWorker.Cleaner() {
                            public void clean() {
                                if (internalRows != null) {
                                    dataSet.enableDataSetEvents(true);
                                }
                            }
                        });
                worker.start();
            } else if (internalRows != null) {
                dataSet.enableDataSetEvents(true);
            }
        }
    }

    /**
     * Toolbar action that reverses confirmed events through DdfEvent.redo. It has the same
     * selection, worker, hook and cleaner structure as ProcessAction, but opens no dialog and
     * sends no parameters.
     */
    private class UnProcessAction extends AbstractAction {
        UnProcessAction() {
            // The caption is the REVERSE_ACTION pattern formatted with the PROCESS caption as its
            // argument; the tooltip below uses the same text.
            super(MessageFormat.format(DataModel.getDefault()
                                                .getCaption("REVERSE_ACTION"),
                                       DataModel.getDefault().getCaption("PROCESS")),
                  null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                         new ImageIcon(getClass()
                                         .getClassLoader()
                                         .getResource("com/jalratro/workbench/resources/buttons/unprocess.png")));
            }

            putValue(SHORT_DESCRIPTION,
                     MessageFormat.format(DataModel.getDefault()
                                                   .getCaption("REVERSE_ACTION"),
                                          DataModel.getDefault().getCaption("PROCESS")));
        }

        public void actionPerformed(ActionEvent ev) {
            // The selection is captured and events are switched off here just as in ProcessAction.
            // With no dialog to decline, the cleaner is the only place that turns events back on.
            final int[] rows = listTable.getSelectedRows();
            final long[] internalRows = (rows.length > 1)
                                        ? new long[rows.length] : null;

            if (internalRows != null) {
                dataSet.enableDataSetEvents(false);

                boolean savedLoading = loading;

                loading = true;

                try {
                    for (int i = 0; i < internalRows.length; i++) {
                        dataSet.goToRow(rows[i]);
                        internalRows[i] = dataSet.getInternalRow();
                    }
                } finally {
                    loading = savedLoading;
                }
            }

            worker.setWorker(new WireWorker.Worker() {
                        public Object work() throws Throwable {
                            final VariantHolder vh = new VariantHolder();
                            final VariantHolder msg = new VariantHolder();

                            vh.value = new TransientRecordSet();

                            final DdfEvent ddfEvent = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                                                  .newStub(DdfEvent.class);

                            if (internalRows != null) {
                                boolean savedLoading = loading;

                                loading = true;

                                final Object[] remoteResults = new Object[internalRows.length];

                                try {
                                    for (int i = 0; i < internalRows.length;
                                             i++) {
                                        dataSet.goToInternalRow(internalRows[i]);

                                        final Object[] key = new Object[] {
                                                                 dataSet.getBigDecimal("UNIT_ID"),
                                                                 dataSet.getString("GDN_NUM")
                                                             };

                                        vh.value = new TransientRecordSet();

                                        // Only the key and the two holders go to redo. A false
                                        // result aborts the remaining rows with the server's
                                        // message.
                                        boolean result = ddfEvent.redo(key,
                                                                       vh, msg);

                                        if (!result) {
                                            throw new Exception((String) msg.value);
                                        }

                                        remoteResults[i] = vh.value;
                                    }

                                    return remoteResults;
                                } finally {
                                    loading = savedLoading;
                                }
                            } else {
                                vh.value = new TransientRecordSet();

                                boolean result = ddfEvent.redo(new Object[] {
                                                                   dataSet.getBigDecimal("UNIT_ID"),
                                                                   dataSet.getString("GDN_NUM")
                                                               }, vh, msg);

                                if (!result) {
                                    throw new Exception((String) msg.value);
                                }
                            }

                            return vh.value;
                        }
                    });
            // Same write-back as ProcessAction's hook: each record set goes into its captured row,
            // and the cursor ends on the first selected row.
            worker.setHook(new WireWorker.Hook() {
                        public void hook(Object obj) {
                            worker.setHook(null);

                            if (internalRows != null) {
                                boolean savedLoading = loading;

                                loading = true;

                                try {
                                    Object[] remoteResults = (Object[]) obj;

                                    for (int i = 0; i < internalRows.length;
                                             i++) {
                                        dataSet.goToInternalRow(internalRows[i]);
                                        loadEntity((RecordSet) remoteResults[i]);
                                    }

                                    dataSet.goToInternalRow(internalRows[0]);
                                } finally {
                                    loading = savedLoading;
                                }
                            } else {
                                loadEntity((RecordSet) obj);
                            }

                            setModified(false);
                            showStatus();
                        }
                    });
            worker.setCleaner(new WireWorker.Cleaner() {
                        public void clean() {
                            if (internalRows != null) {
                                dataSet.enableDataSetEvents(true);
                            }
                        }
                    });
            worker.start();
        }
    }

    //~ Instance fields --------------------------------------------------------

    private ProcessAction          processAction = new ProcessAction();
    /**
     * Lookup data sets behind the three description pick lists; they are created in initComponents
     * and filled in prepared.
     */
    private StorageDataSet         deliveryModes;
    private StorageDataSet         progressCodes;
    private StorageDataSet         settlementMethods;
    private UnProcessAction        unProcessAction = new UnProcessAction();
    /**
     * A value of -1 means no default date range. It stays -1 if the system parameter is missing or
     * cannot be parsed, and then initializeFilter does nothing.
     */
    private int                    defaultDays = -1;
    private JButton                processButton;
    private JButton                unProcessButton;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new DdfEventFrame object.
     */
    public DdfEventFrame() {
        // pack() below resizes the frame to its preferred size, so these bounds mostly fix the
        // position.
        setBounds(0, 0, 730, 660);

        try {
            // A failure while building components is only printed; the frame is still packed and
            // returned.
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    //~ Methods ----------------------------------------------------------------

    protected Object prepareData() throws Exception {
        // The entity class and key columns are set here; the actions build their remote keys in
        // the same UNIT_ID, GDN_NUM order.
        entityClass = DdfEvent.class;

        keyColumns = new String[] {"UNIT_ID", "GDN_NUM"};

        // The order of these three record sets is a contract with prepared, which reads them back
        // by index 0, 1 and 2.
        return new RecordSet[] {
            SysCodeHelper.getRecordSet("DELIV_MODE"),
            SysCodeHelper.getRecordSet("DDF_STL_MTHD"),
            SysCodeHelper.getRecordSet("DDF_EVT_PROG")
        };
    }
    
    /**
     * Runs with the Object[] from prepareData: it fills the delivery mode, settlement method and
     * progress lookup data sets that the pick-list columns read, then loads the filter's day
     * count.
     */
    protected void prepared(Object obj) throws Exception {
        final Object[] results = (Object[])obj;

        DataSetHelper.loadFromRecordSet(deliveryModes,
                                        (RecordSet) results[0]);
        DataSetHelper.loadFromRecordSet(settlementMethods,
                                        (RecordSet) results[1]);
        DataSetHelper.loadFromRecordSet(progressCodes,
                                        (RecordSet) results[2]);
        
        try {
        	// The parameter text is parsed as an integer; any failure, including a missing
        	// parameter, leaves defaultDays at -1.
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception ex) {
        	// Do nothing
        }
    }

    /**
     * Decides whether the process and reverse actions are available. Process needs every
     * considered row to have PROGRESS "PG"; reverse needs every one to have "CN".
     */
    @Override
    protected void showRowStatus() {
        String progress = dataSet.getString("PROGRESS");
        boolean unprocessable;
        boolean processable;

        // With more than one row selected, each selected row is visited. For example, a selection
        // with PROGRESS values PG and CN leaves both flags false, so both actions end up disabled.
        if (listTable.getSelectedRowCount() > 1) {
            boolean savedLoading = loading;

            loading = true;
            dataSet.enableDataSetEvents(false);

            // The current row is remembered and restored in finally, so visiting the selection
            // does not move the cursor the user sees.
            int currentRow = dataSet.getRow();

            try {
                processable = true;
                unprocessable = true;

                for (int i : listTable.getSelectedRows()) {
                    dataSet.goToRow(i);

                    String rowProgress = dataSet.getString("PROGRESS");

                    // Once a flag turns false it stays false for the rest of the loop, which makes
                    // the result an "all rows" test.
                    processable = processable && rowProgress.equals("PG");
                    unprocessable = unprocessable && rowProgress.equals("CN");
                }
            } finally {
                dataSet.goToRow(currentRow);
                dataSet.enableDataSetEvents(true);
                loading = savedLoading;
            }
        } else {
            processable = progress.equals("PG");
            unprocessable = progress.equals("CN");
            dataSet.goToRow(dataSet.getRow());
        }

        // After the paired calls, each action's final state is the second value: process is
        // enabled exactly when processable is true, and reverse exactly when unprocessable is
        // true.
        processAction.setEnabled(!processable);
        processAction.setEnabled(processable);
        unProcessAction.setEnabled(!unprocessable);
        unProcessAction.setEnabled(unprocessable);
    }

    /**
     * Builds the data set columns, the title and the tool bar of the frame.
     */
    private void initComponents() throws Exception {
        // The lookup data sets are created before the pick-list descriptors below refer to them;
        // they stay empty until prepared loads them.
        deliveryModes = new StorageDataSet();
        settlementMethods = new StorageDataSet();
        progressCodes = new StorageDataSet();
        
        //dataSet
        Column uNIT_ID = new Column();
        // Visibility 0 hides the id and code columns from the table while they remain in the data
        // set for keys and pick-list matching.
        uNIT_ID.setVisible(0);
        uNIT_ID.setModel("GDN.UNIT_ID");
        Column gDN_NUM = new Column();
        gDN_NUM.setModel("GDN.GDN_NUM");
        Column dOC_DATE = new Column();
        dOC_DATE.setModel("STB.DOC_DATE");
        Column wAREH_ID = new Column();
        wAREH_ID.setVisible(0);
        wAREH_ID.setModel("WAREH.WAREH_ID");
        Column wAREH_NUM = new Column();
        wAREH_NUM.setModel("WAREH.WAREH_NUM");
        Column wAREH_NAME = new Column();
        wAREH_NAME.setModel("WAREH.WAREH_NAME");
        Column dELIV_MODE = new Column();
        dELIV_MODE.setVisible(0);
        dELIV_MODE.setModel("GDN.DELIV_MODE");
        Column dELIV_MODE_DESC = new Column();
        // The pick list matches the lookup's CODE to this row's DELIV_MODE and shows the lookup's
        // DESCRIPTION in this column. The settlement method and progress columns below work the
        // same way.
        dELIV_MODE_DESC.setPickList(new PickListDescriptor(deliveryModes,
                                                           new String[] {"CODE"},
                                                           new String[] {"DESCRIPTION"},
                                                           new String[] {"DELIV_MODE"},
                                                           "DESCRIPTION", true));
        dELIV_MODE_DESC.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
        Column rCV_UNIT_ID = new Column();
        rCV_UNIT_ID.setVisible(0);
        rCV_UNIT_ID.setModel("GDN.RCV_UNIT_ID");
        Column rCV_UNIT_NUM = new Column();
        rCV_UNIT_NUM.setModel("RCV_UNIT.RCV_UNIT_NUM");
        Column rCV_UNIT_NAME = new Column();
        rCV_UNIT_NAME.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column rCV_WAREH_ID = new Column();
        rCV_WAREH_ID.setVisible(0);
        rCV_WAREH_ID.setModel("GDN.RCV_WAREH_ID");
        Column rCV_WAREH_NUM = new Column();
        rCV_WAREH_NUM.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column rCV_WAREH_NAME = new Column();
        rCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column tTL_EXPD_QTY = new Column();
        tTL_EXPD_QTY.setModel("STB.TTL_EXPD_QTY");
        Column tTL_QTY = new Column();
        tTL_QTY.setModel("STB.TTL_QTY");
        Column dDF_STL_MTHD = new Column();
        dDF_STL_MTHD.setVisible(0);
        dDF_STL_MTHD.setModel("DELIV_DIFF_EVT.DDF_STL_MTHD");
        Column dDF_STL_MTHD_DESC = new Column();
        dDF_STL_MTHD_DESC.setPickList(new PickListDescriptor(settlementMethods,
                                                           new String[] {"CODE"},
                                                           new String[] {"DESCRIPTION"},
                                                           new String[] {"DDF_STL_MTHD"},
                                                           "DESCRIPTION", true));
        dDF_STL_MTHD_DESC.setModel("SYS_CODE_DESC.DDF_STL_MTHD_DESC");
        Column pROGRESS = new Column();
        pROGRESS.setVisible(0);
        pROGRESS.setModel("DELIV_DIFF_EVT.PROGRESS");
        Column pROGRESS_DESC = new Column();
        pROGRESS_DESC.setPickList(new PickListDescriptor(progressCodes,
                                                           new String[] {"CODE"},
                                                           new String[] {"DESCRIPTION"},
                                                           new String[] {"PROGRESS"},
                                                           "DESCRIPTION", true));
        pROGRESS_DESC.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        Column hDLR_ID = new Column();
        hDLR_ID.setVisible(0);
        hDLR_ID.setModel("DELIV_DIFF_EVT.HDLR_ID");
        Column hDLR_NUM = new Column();
        hDLR_NUM.setModel("HDLR.HDLR_NUM");
        Column hDLR_NAME = new Column();
        hDLR_NAME.setModel("HDLR.HDLR_NAME");
        Column hDL_TIME = new Column();
        hDL_TIME.setModel("DELIV_DIFF_EVT.HDL_TIME");
        Column rEMARKS = new Column();
        rEMARKS.setModel("DELIV_DIFF_EVT.REMARKS");

        // The column order here is the table's display order; hidden columns take no visible slot.
        dataSet.setColumns(new Column[] {uNIT_ID, gDN_NUM, dOC_DATE,
                                    wAREH_ID, wAREH_NUM, wAREH_NAME,
                                    dELIV_MODE, dELIV_MODE_DESC,
                                    rCV_UNIT_ID, rCV_UNIT_NUM, rCV_UNIT_NAME,
                                    rCV_WAREH_ID, rCV_WAREH_NUM, rCV_WAREH_NAME,
                                    tTL_EXPD_QTY, tTL_QTY,
                                    dDF_STL_MTHD, dDF_STL_MTHD_DESC,
                                    pROGRESS, pROGRESS_DESC,
                                    hDLR_ID, hDLR_NUM, hDLR_NAME, hDL_TIME,
                                    rEMARKS});

        //Frame
        setTitle(DataModel.getDefault()
                          .getCaption("DELIV_DIFF_EVT"));

        // The preferred size is given in row heights, 35 wide by 15 high, so it scales with the
        // table's font.
        listTablePane.setPreferredSize(new Dimension(listTable
                .getRowHeight()
                * 35,
                listTable.getRowHeight() * 15));
        
        listTable.addMouseListener(new GdnNumMouseListener());
        
        processButton = new JButton();
        processButton.setAction(processAction);
        // The button text is cleared after setAction, which copies the action's name into it, so
        // only the icon and tooltip show.
        processButton.setText("");
        mainToolBar.add(processButton);
        
        unProcessButton = new JButton();
        unProcessButton.setAction(unProcessAction);
        unProcessButton.setText("");
        mainToolBar.add(unProcessButton);
        
        // The standard editing buttons are hidden and the can flags cleared, because events change
        // only through the two actions.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        
        canInsert = false;
        canDelete = false;
        canModify = false;

        // Hide the separators that follow the hidden buttons
        mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) + 1).setVisible(false);
        // The separator lookup depends on a separator sitting right after each of the hidden
        // buttons in the toolbar.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
    }
    
    /**
     * Only the view right is checked against DDF_EVENT_VIEW; the insert, modify and delete rights
     * are always false whatever the user's privileges.
     */
    protected void checkPrivileges() throws Exception {
        final VariantHolder mod = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "DDF_EVENT_VIEW", Global.UNKNOWN_ID, mod);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }
    
	/**
	 * Pre-fills the document date range so that it covers defaultDays calendar days ending today;
	 * each bound is set only if the filter has that column.
	 */
	protected void initializeFilter(DataSet filter) {
		if (this.defaultDays > 0) {
			final Calendar now = Calendar.getInstance();
			String columnName;

			// The upper bound is set first, while the calendar still holds the current moment.
			columnName = "DOC_DATE#TO_DATE";

			if (filter.hasColumn(columnName) != null) {
				filter.setDate(columnName, new Date(now.getTimeInMillis()));
			}

			columnName = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(columnName) != null) {
				// The calendar moves back defaultDays - 1 days so today counts as one of them. For
				// example, defaultDays 7 on the 10th gives a range from the 4th to the 10th. This
				// works whether or not the TO_DATE column exists.
				now.add(Calendar.DAY_OF_MONTH, -(this.defaultDays - 1));
				filter.setDate(columnName, new Date(now.getTimeInMillis()));
			}
		}
	}
	
    /**
     * Attaches one shared picker to the warehouse, receiving unit, receiving warehouse and handler
     * conditions; it fills the condition value from a selection dialog.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                                        new String[] {
                                            "WAREH_NUM", "RCV_UNIT_NUM",
                                            "RCV_WAREH_NUM", "HDLR_NUM"
                                        },
                                        new ConditionValuePickable() {
                // Returns true and sets vh only when the dialog returned a selection; on cancel,
                // vh keeps its earlier value and false is returned.
                public boolean pick(ConditionItem ci,
                                    VariantHolder<Object> vh) {
                    Object value = null;

                    if (ci.name.equals("WAREH_NUM")
                            || ci.name.equals("RCV_UNIT_NUM")) {
                        RecordSet keys;

                        // The same unit dialog serves both names; only WAREH_NUM limits the choice
                        // to units of type "WH", and RCV_UNIT_NUM passes null.
                        if ((keys = SysOwnerUnitSelectDialog.select(DdfEventFrame.this,
                                                                    (BigDecimal) Consumer.getDefaultConsumer()
                                                                                         .getEnv("OWNER_ID"),
                                                                    ci.name.equals("WAREH_NUM")
                                                                    ? "WH" : null,
                                                                    null,
                                                                    true,
                                                                    true)) != null) {
                            // Several picked units become a String[] of their UNIT_NUM values, in
                            // the order the dialog returned them; one pick becomes a single
                            // String.
                            if (keys.recordCount() > 1) {
                                value = new String[keys.recordCount()];

                                for (int i = 0; i < keys.recordCount(); i++) {
                                    ((String[]) value)[i] = keys.getRecord(i)
                                                                  .getField("UNIT_NUM")
                                                                  .getString();
                                }
                            } else {
                                value = keys.getRecord(0)
                                            .getField("UNIT_NUM")
                                            .getString();
                            }
                        }
                    } else if (ci.name.equals("RCV_WAREH_NUM")) {
                        RecordSet keys;

                        // The receiving warehouse picker always limits the unit dialog to type
                        // "WH".
                        if ((keys = SysOwnerUnitSelectDialog.select(DdfEventFrame.this,
                                                                    (BigDecimal) Consumer.getDefaultConsumer()
                                                                                         .getEnv("OWNER_ID"),
                                                                    "WH",
                                                                    null,
                                                                    true,
                                                                    true)) != null) {
                            if (keys.recordCount() > 1) {
                                value = new String[keys.recordCount()];

                                for (int i = 0; i < keys.recordCount(); i++) {
                                    ((String[]) value)[i] = keys.getRecord(i)
                                                                  .getField("UNIT_NUM")
                                                                  .getString();
                                }
                            } else {
                                value = keys.getRecord(0)
                                            .getField("UNIT_NUM")
                                            .getString();
                            }
                        }
                    } else if (ci.name.equals("HDLR_NUM")) {
                        RecordSet keys;

                        // Handlers are picked from personnel of type "EM", and their PRSNL_NUM
                        // values are collected the same way as the unit numbers.
                        if ((keys = SysOwnerPersonnelSelectDialog.select(DdfEventFrame.this,
                                (BigDecimal) Consumer.getDefaultConsumer()
                                .getEnv("OWNER_ID"),
                                "EM",
                                null,
                                true,
                                true)) != null) {
                            if (keys.recordCount() > 1) {
                                value = new String[keys.recordCount()];

                                for (int i = 0; i < keys.recordCount(); i++) {
                                    ((String[]) value)[i] = keys.getRecord(i)
                                            .getField("PRSNL_NUM")
                                            .getString();
                                }
                            } else {
                                value = keys.getRecord(0)
                                        .getField("PRSNL_NUM")
                                        .getString();
                            }
                        }
                    }

                    // vh is written only when something was picked, so a cancelled dialog leaves
                    // the current condition value unchanged.
                    if (value != null) {
                        vh.value = value;
                    }

                    return value != null;
                }
            });
    }
}
