package com.jalratro.crosslink.manufacture.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Client frame for rework orders. Seven inner actions share one runAction path that maps the
 * action class to a server method of the same name.
 */
public class ManufactureReworkOrderFrame extends MasterDetailFrame {
    private MroTypeControl mroTypeControl = new MroTypeControl();
    private Record currentRecord = null;
    private boolean bindOwnerOnSat = false;
    private boolean bindOwnerOnFree = false;

    private boolean enabledFlag = true;

    private JPanel centerPanel;
    private JMenuItem menuItem;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JdbTable bxiTable;
    private JPanel bxiPanel;
    private JLabel delivLabel;
    private JdbComboBox bxiEnabledCombo;
    private JdbTextField delivWarehNumField;
    private JdbComboBox mroTypeCombo;
    private JdbTextField mfoNumField;
    private StorageDataSet colorDataSet;
    private StorageDataSet auxDataSet2;
    private TdDataSet bxiTdDataSet;
    private TdDataSet detailTdDataSet;
    private JdbTextField wsNumField;
    private JdbTextField dmdUnitNumField;
    private JdbTextField dmdWarehNumField;
    private JLabel bxiTtlValLabel;

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            // The abolish operation runs only when the user picks the first option in the
            // confirmation dialog. Any other choice or closing the dialog cancels it.
            if (JOptionPane.showConfirmDialog(ManufactureReworkOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("MRO")),
                    getTitle(),
                    0, 3) != 0) {
                return;
            }

            runAction(abolishAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            runAction(checkAction);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            runAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            runAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            runAction(resumeAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            runAction(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            runAction(uncheckAction);
        }
    }

    protected void detailBatch() {
        RecordSet rs = null;

        // A dialog returning null means nothing was picked and the detail set is left untouched.
        if ((rs = ProductSelectDialog.select(this, null, true, false)) != null) {
            // A new row with no product yet is discarded rather than posted, so a blank line does
            // not fail validation before the batch insert.
            if (detailDataSet.isEditingNewRow() &&
                    detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }

            for (int i = 0; i < rs.recordCount(); i++) {
                currentRecord = rs.getRecord(i);

                // Each chosen product becomes a new detail row with QTY 1. The price is filled
                // only when the table shows detailTdDataSet.
                detailDataSet.insertRow(false);

                detailDataSet.setString("PROD_CODE",
                        currentRecord.getField("PROD_CODE").getString());

                if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                        fillUnitPrice(detailDataSet);
                    } catch (Exception ex) {
                        // A pricing failure is rethrown as DataSetException so it stops the loop
                        // like other dataset errors. Rows posted before it stay.
                        throw new DataSetException(ex.getMessage());
                    }
                }

                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    protected void prepareReport() {
        VariantHolder msgHolder = new VariantHolder();

        // A failed print registration aborts report preparation with the message returned in
        // msgHolder.
        if (!DocPrintHelper.register("MRO",
                masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("MRO_NUM"),
                msgHolder)) {
            throw new RuntimeException((String) msgHolder.value);
        }
    }

    protected Object buildReportDataSource(String rptObjCode) {

        // The report property detailIndex is 1-based. For example, "1" selects
        // detailDataSets.get(0). A missing or non-numeric value throws.
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("MRO",
                rptObjCode, "detailIndex")) - 1);
    }

    protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        // Required columns are checked in a fixed order, and the first gap throws. Which
        // conditional fields are required comes from the flags in mroTypeControl.
        if (row.getString("MRO_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MRO_TYPE"),
                    mroTypeCombo);
        } else if (mroTypeControl.mfoRequired &&
                row.getString("MFO_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MFO_NUM"),
                    mfoNumField);
        } else if (row.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                    bxiEnabledCombo);
        } else if (mroTypeControl.delivWarehRequired &&
                row.getString("DELIV_WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
                    delivWarehNumField);
        } else if (mroTypeControl.wsRequired &&
                row.getString("WS_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("WS_NUM"),
                    wsNumField);
        } else if (mroTypeControl.dmdUnitRequired &&
                row.getString("DMD_UNIT_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DMD_UNIT_NUM"),
                    dmdUnitNumField);
        } else if (mroTypeControl.dmdWarehRequired &&
                row.getString("DMD_WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DMD_WAREH_NUM"),
                    dmdWarehNumField);
        }
    }

    protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        if (ds == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                // Before raising a required-column error, the detail tab is brought forward so the
                // focused table is visible.
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                        detailTable);
            }

            if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        detailTable);
            }

            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("QTY"),
                        detailTable);
            }

            // New rows always get a fresh line number, one more than MAX_LINE_NUM. Existing rows
            // keep theirs unless it is null.
            if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                        ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            DocChecker.validatePrice(row, null);
        } else if (ds == bxiTdDataSet) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
                detailPane.setSelectedComponent(bxiPanel);
            }

            if (row.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn(
                        "PROD_CLS_CODE"), bxiTable);
            } else if (row.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                        bxiTable);
            }

            if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        bxiTable);
            }

            if (row.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn("BOX"),
                        bxiTable);
            }

            // When enabledFlag is false, every box item row must be tied to an SAT_ID, which is
            // reported through the SAT_NUM column.
            if (!enabledFlag && row.isNull("SAT_ID")) {
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
                        bxiTable);
            }

            // Rows without SAT_ID build their eigen string from the spec group and QTY columns.
            // Rows with SAT_ID reuse the stored EGN_STR with its owner part stripped, so the owner
            // can be bound again below.
            String eigenString = row.isNull("SAT_ID") ?
                    SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
                    SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));

            if (eigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                        bxiTable);
            }

            if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                        ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            // UNIT_QTY takes the summed quantity column QTY$SUM, and checkFreeBxi below runs on
            // that total.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
            row.setString("EGN_STR", eigenString);

            // Owner binding applies only to rows without BLK_SPEC_ID. Free rows (no SAT_ID) are
            // bound when bindOwnerOnFree is set, and SAT rows when bindOwnerOnSat is set. OWNER_ID
            // comes from the consumer environment.
            if (row.isNull("BLK_SPEC_ID")) {
                if (row.isNull("SAT_ID")) {
                    SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

                    if (bindOwnerOnFree) {
                        eigenString = SpecHelper.bindEigenStringOwner(eigenString,
                                (BigDecimal) Consumer.getDefaultConsumer()
                                .getEnv("OWNER_ID"));
                    }
                } else if (bindOwnerOnSat) {
                    eigenString = SpecHelper.bindEigenStringOwner(eigenString,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_ID"));
                }

                row.setString("EGN_STR", eigenString);
            }

            // This repeats the line-number assignment above. Once the first pass has set LINE_NUM
            // on an existing row, it is no longer null here.
            if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                        ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            DocChecker.validatePrice(row, null);
        }
    }

    @Override
    protected void afterNavigate() {
        super.afterNavigate();

        // The warehouse scope is refreshed only when one of the panels that uses it is shown.
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            refreshWarehouseScope();
        }
    }

    // Invokes the server operation matching the action on every selected order.
    private void runAction(final Action action) {
        // Row keys are collected only for a multi-row selection. A null rowKeys marks the
        // single-order path in both the worker and the hook.
        final int[] selectedRows = listTable.getSelectedRows();
        // The current position is saved so that both the worker and the hook can restore the
        // cursor after walking the selection.
        final long internalRowBefore = masterDataSet.getInternalRow();
        final long[] rowKeys = selectedRows.length > 1 ?
                new long[selectedRows.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String methodName = "";

                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof CheckAction) {
                    methodName = "check";
                } else if (action instanceof UncheckAction) {
                    methodName = "uncheck";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                }

                // Every mapped server method must have the signature (Object, VariantHolder,
                // VariantHolder) and return Boolean. An action type with no mapping leaves
                // methodName empty, and getMethod then fails.
                Method method = ManufactureReworkOrder.class.getMethod(methodName,
                        new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
                ManufactureReworkOrder dbStub = (ManufactureReworkOrder) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(ManufactureReworkOrder.class);

                VariantHolder msgHolder = new VariantHolder();
                VariantHolder holder = new VariantHolder();

                // While looping, masterLoading is raised and dataset events are off, so that
                // moving between rows does not fire navigation handlers. Both are restored in
                // finally, even on failure.
                if (rowKeys != null) {
                    boolean loadingBefore = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] holders = new Object[rowKeys.length];

                    try {
                        for (int i = 0; i < rowKeys.length; ++i) {
                            // Selected view rows are turned into internal row keys here, so the
                            // hook can find the same records later even if the view order changes.
                            masterDataSet.goToRow(selectedRows[i]);
                            rowKeys[i] = masterDataSet.getInternalRow();

                            // The holder is reset before each call with a three-slot array whose
                            // first slot is pre-created. The server fills it, and the array is
                            // then stored per row.
                            holder.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) holder.value)[0] = new TransientRecordSet();

                            // A false result aborts the whole batch with the server message.
                            // Orders already processed are not reloaded, because the hook runs
                            // only on success.
                            if (!((Boolean) method.invoke(dbStub,
                                    new Object[] {buildKey(), holder, msgHolder})).booleanValue()) {
                                throw new RemoteException((String) msgHolder.value);
                            }

                            holders[i] = holder.value;
                        }

                        return holders;
                    } finally {
                        masterDataSet.goToInternalRow(internalRowBefore);

                        masterLoading = loadingBefore;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    holder.value = new TransientRecordSet[3];
                    ((TransientRecordSet[]) holder.value)[0] = new TransientRecordSet();

                    if (!((Boolean) method.invoke(dbStub, new Object[] {buildKey(), holder, msgHolder})).booleanValue()) {
                        throw new RemoteException((String) msgHolder.value);
                    }

                    return holder.value;
                }
            }
        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object workerResult) {
                // The hook clears itself first so that a later worker run does not reuse this
                // selection's reload logic.
                worker.setHook(null);

                if (rowKeys != null) {
                    boolean loadingBefore = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowKeys.length; ++i) {
                            // Each result is loaded into the row it came from, by the internal key
                            // captured in the worker. workerResult[i] matches rowKeys[i].
                            masterDataSet.goToInternalRow(rowKeys[i]);
                            loadEntity((RecordSet[]) ((Object[]) workerResult)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(internalRowBefore);

                        masterLoading = loadingBefore;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet[]) workerResult);
                }

                showStatus();
            }
        });
        worker.start();
    }
}
