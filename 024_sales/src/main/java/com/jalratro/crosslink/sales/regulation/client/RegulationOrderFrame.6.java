package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.sales.regulation.intf.RegulationOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationOrderFrame extends MasterDetailFrame {
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The confirm dialog uses option type 0 and message type 3, and only a return of 0
            // goes on to abolish. Any other answer, including closing the dialog, cancels.
            if (JOptionPane.showConfirmDialog(RegulationOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("RGO")),
                    RegulationOrderFrame.this.getTitle(),
                    0,
                    3) != 0) {
                return;
            }

            RegulationOrderFrame.this.runAction(abolishAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(checkAction);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(resumeAction);
        }
    }

    private class ReverseTransitAction extends AbstractAction {
        ReverseTransitAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("TRANSIT")),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(reverseTransitAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RegulationOrderFrame.this.runAction(uncheckAction);
        }
    }

    private JPanel basicInfoPanel;

    private JPanel detailPanel2;

    private JPanel buttonPanel;

    private TableScrollPane tableScrollPane;

    private JLabel statusLabel;

    private boolean clearingDetail = false;

    private String currentColumnName = null;

    private TdDataSet bxiDataSet;

    private RedoAction redoAction = new RedoAction();

    private void runAction(final Action action) {
        // Selected rows and current row
        final int[] selectedRows = listTable.getSelectedRows();
        final long currentRow = masterDataSet.getInternalRow();
        // Row keys are kept only for a multi-row selection. A null array marks the single-row path
        // in both the worker and the hook, so the two branches must agree.
        final long[] rowKeys = selectedRows.length > 1 ?
                new long[selectedRows.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            /*
             * (non-Javadoc)
             * @see com.jalratro.econnect.client.WireWorker.Worker#work()
             */
            public Object work() throws Throwable {
                // Lookup method
                String methodName = "";

                // The action class picks the RegulationOrder method name. Every name must exist
                // with the signature (Object, VariantHolder, VariantHolder), or getMethod throws
                // NoSuchMethodException. An action not listed here leaves the name empty, and the
                // lookup fails the same way.
                if (action instanceof ConfirmAction)
                    methodName = "confirm";
                else if (action instanceof RedoAction)
                    methodName = "redo";
                else if (action instanceof CheckAction)
                    methodName = "check";
                else if (action instanceof UncheckAction)
                    methodName = "uncheck";
                else if (action instanceof ReverseTransitAction)
                    methodName = "reverseTransit";
                else if (action instanceof SuspendAction)
                    methodName = "suspend";
                else if (action instanceof ResumeAction)
                    methodName = "resume";
                else if (action instanceof AbolishAction)
                    methodName = "abolish";

                Method method = RegulationOrder.class.getMethod(methodName,
                        new Class[] { Object.class,
                                VariantHolder.class,
                                VariantHolder.class });

                // Call method
                VariantHolder errorHolder = new VariantHolder();
                VariantHolder entityHolder = new VariantHolder();

                RegulationOrder regulationOrder =
                    (RegulationOrder)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                            RegulationOrder.class);

                // Each selected row is visited in turn so buildKey() reads that row's key. Dataset
                // events are off and masterLoading is set, so moving the cursor does not fire the
                // frame's row-change handling.
                if (rowKeys != null) {
                    // To-Multiple-Selected
                    boolean oldMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] results = new Object[rowKeys.length];

                    try {
                        // The first failing call throws and ends the loop. Rows already processed
                        // on the server then get no reload in the hook, because the hook receives
                        // no results array.
                        for (int i = 0; i < rowKeys.length; ++i) {
                            // Go to the selected row
                            masterDataSet.goToRow(selectedRows[i]);

                            // Save a copy of master's internal row key
                            rowKeys[i] = masterDataSet.getInternalRow();

                            // Get Master row
                            TransientRecordSet[] recordSets = new TransientRecordSet[3];
                            // Only the first of the three record-set slots is filled before the
                            // call. The remote method fills the holder, and its value becomes this
                            // row's result.
                            recordSets[0] = new TransientRecordSet();
                            entityHolder.value = recordSets;

                            if (!((Boolean)method.invoke(regulationOrder, new Object[] {
                                    buildKey(),
                                    entityHolder,
                                    errorHolder })).booleanValue()) {
                                // A false return means the server refused the operation, and
                                // errorHolder carries its message. Throwing ends the worker run
                                // with that message as a RemoteException.
                                throw new RemoteException((String)errorHolder.value);
                            }

                            results[i] = entityHolder.value;
                        }
                    } finally {
                        // Restore master's current row
                        masterDataSet.goToInternalRow(currentRow);

                        masterLoading = oldMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    return results;
                } else {
                    TransientRecordSet[] recordSets = new TransientRecordSet[3];
                    recordSets[0] = new TransientRecordSet();
                    entityHolder.value = recordSets;

                    if (!((Boolean)method.invoke(regulationOrder, new Object[] {
                            buildKey(),
                            entityHolder,
                            errorHolder })).booleanValue()) {
                        throw new RemoteException((String)errorHolder.value);
                    }

                    return entityHolder.value;
                }
            }
        });

        worker.setHook(new WireWorker.Hook() {
            /*
             * (non-Javadoc)
             * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
             */
            public void hook(Object result) {
                // The hook is cleared first so a later run of this worker, started for another
                // action, does not reuse this row-restoring callback.
                worker.setHook(null);

                if (rowKeys != null) {
                    // Restore to-Multiple-Selected rows
                    boolean oldMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowKeys.length; ++i) {
                            masterDataSet.goToInternalRow(rowKeys[i]);
                            // Results line up with rowKeys by index: result i belongs to internal
                            // row rowKeys[i].
                            loadEntity((RecordSet[])((Object[])result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(currentRow);
                        masterLoading = oldMasterLoading;

                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // Load row
                    loadEntity((RecordSet[])result);
                }

                showStatus();
            }
        });

        worker.start();
    }

    private boolean confirmClearDetail(String columnName) {
        // With both detail sets already empty there is nothing to lose, so the change is accepted
        // without asking.
        if (detailDataSet.getRowCount() <= 0 && bxiDataSet.getRowCount() <= 0) {
            return true;
        }

        if (JOptionPane.showConfirmDialog(this,
                MessageFormat.format(DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                        columnName),
                getTitle(),
                0,
                3) != 0) {
            return false;
        }

        try {
            // clearingDetail is set while rows are deleted so that handlers reacting to row
            // deletion can tell this bulk clear from a user deletion. The finally block resets it
            // even if a deletion throws.
            clearingDetail = true;
            detailDataSet.deleteAllRows();
            bxiDataSet.deleteAllRows();
        } finally {
            clearingDetail = false;
        }

        return true;
    }

    private void recalculateAmounts(Column column) {
        // Reentering(by Keys) ?
        if (currentColumnName != null) {
            return;
        }

        DataSet masterDataSet = column.getDataSet();

        // Empty QTY ?
        if (masterDataSet.isNull("QTY")) {
            masterDataSet.setAssignedNull("PU_VAL");
            masterDataSet.setAssignedNull("PU_TAX");
            masterDataSet.setAssignedNull("PU_MKV");
            masterDataSet.setAssignedNull("SL_VAL");
            masterDataSet.setAssignedNull("SL_TAX");
            masterDataSet.setAssignedNull("SL_MKV");

            return;
        }

        try {
            currentColumnName = column.getColumnName();

            if (currentColumnName.equals("QTY") ||
                    currentColumnName.equals("PU_FNL_PRICE")) {

                // Value is price times quantity, computed in double. For example, price 12.50 and
                // QTY 4 give PU_VAL 50.
                if (masterDataSet.isNull("PU_FNL_PRICE"))
                    masterDataSet.setAssignedNull("PU_VAL");
                else
                    masterDataSet.setBigDecimal("PU_VAL",
                        new BigDecimal(masterDataSet.getBigDecimal("PU_FNL_PRICE").doubleValue() *
                                masterDataSet.getBigDecimal("QTY").doubleValue()));
            }

            if ((currentColumnName.equals("QTY") ||
                        currentColumnName.equals("PU_TAX_RATE") ||
                        currentColumnName.equals("PU_FNL_PRICE"))) {

                // Tax is taken out of a tax-inclusive value: VAL / (1 + rate) * rate. For example,
                // PU_VAL 113 at rate 0.13 gives 113 / 1.13 * 0.13 = 13. This step reads PU_VAL, so
                // it has to run after the value step above.
                if (masterDataSet.isNull("PU_TAX_RATE") ||
                        masterDataSet.isNull("PU_FNL_PRICE"))
                    masterDataSet.setAssignedNull("PU_TAX");
                else
                    masterDataSet.setBigDecimal("PU_TAX",
                        new BigDecimal(masterDataSet.getBigDecimal("PU_VAL").
                                doubleValue() / (1.0d + masterDataSet.getBigDecimal("PU_TAX_RATE").
                                    doubleValue()) *
                                        masterDataSet.getBigDecimal("PU_TAX_RATE").
                                            doubleValue()));
            }

            // This step is the reverse of the tax step: when the tax itself is edited, the rate is
            // back-solved as TAX / (VAL - TAX). For example, 13 / (113 - 13) = 0.13. It runs only
            // for a direct edit of the tax column.
            if (currentColumnName.equals("PU_TAX")) {
                masterDataSet.setBigDecimal("PU_TAX_RATE",
                        new BigDecimal(masterDataSet.getBigDecimal("PU_TAX").doubleValue() /
                                masterDataSet.getBigDecimal("PU_VAL").
                                    subtract(masterDataSet.getBigDecimal("PU_TAX")).doubleValue()));
            }

            // Market value is the market unit price times quantity. A null unit price nulls the
            // market value.
            if (currentColumnName.equals("QTY") ||
                    currentColumnName.equals("PU_MK_UNIT_PRICE")) {

                if (masterDataSet.isNull("PU_MK_UNIT_PRICE"))
                    masterDataSet.setAssignedNull("PU_MKV");
                else
                    masterDataSet.setBigDecimal("PU_MKV",
                        new BigDecimal(masterDataSet.getBigDecimal("PU_MK_UNIT_PRICE").doubleValue() *
                                masterDataSet.getBigDecimal("QTY").doubleValue()));
            }

            if (currentColumnName.equals("QTY") ||
                    currentColumnName.equals("SL_FNL_PRICE")) {

                if (masterDataSet.isNull("SL_FNL_PRICE"))
                    masterDataSet.setAssignedNull("SL_VAL");
                else
                    masterDataSet.setBigDecimal("SL_VAL",
                        new BigDecimal(masterDataSet.getBigDecimal("SL_FNL_PRICE").doubleValue() *
                                masterDataSet.getBigDecimal("QTY").doubleValue()));
            }

            if ((currentColumnName.equals("QTY") ||
                    currentColumnName.equals("SL_TAX_RATE") ||
                    currentColumnName.equals("SL_FNL_PRICE"))) {

                // The sales side uses the same inclusive-tax formula and the same order as the
                // purchase side: SL_VAL is set before SL_TAX reads it.
                if (masterDataSet.isNull("SL_TAX_RATE") ||
                        masterDataSet.isNull("SL_FNL_PRICE"))
                    masterDataSet.setAssignedNull("SL_TAX");
                else
                    masterDataSet.setBigDecimal("SL_TAX",
                        new BigDecimal(masterDataSet.getBigDecimal("SL_VAL").doubleValue() /
                                (1.0d + masterDataSet.getBigDecimal("SL_TAX_RATE").doubleValue()) *
                                masterDataSet.getBigDecimal("SL_TAX_RATE").doubleValue()));
            }

            if (currentColumnName.equals("SL_TAX")) {
                masterDataSet.setBigDecimal("SL_TAX_RATE",
                        new BigDecimal(masterDataSet.getBigDecimal("SL_TAX").doubleValue() /
                                masterDataSet.getBigDecimal("SL_VAL").subtract(
                                        masterDataSet.getBigDecimal("SL_TAX")).doubleValue()));
            }

            if (currentColumnName.equals("QTY") ||
                    currentColumnName.equals("SL_MK_UNIT_PRICE")) {

                if (masterDataSet.isNull("SL_MK_UNIT_PRICE"))
                    masterDataSet.setAssignedNull("SL_MKV");
                else
                    masterDataSet.setBigDecimal("SL_MKV",
                        new BigDecimal(masterDataSet.getBigDecimal("SL_MK_UNIT_PRICE").doubleValue() *
                                masterDataSet.getBigDecimal("QTY").doubleValue()));
            }
        } finally {
            // The guard is cleared in finally so that an exception during recalculation does not
            // block all later recalculations.
            currentColumnName = null;
        }
    }
}
