package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.purchase.regulation.intf.RegulationOutgoApplication;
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
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {
    private JPanel basicInfoPanel;
    private JPanel buttonPanel;
    private JPanel buttonPanel2;
    private JdbLabel boxSumLabel;
    private JdbButton actionButton;
    private StorageDataSet colorDataSet;
    private TdDataSet bxiDetailDataSet;
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(checkAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(uncheckAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(resumeAction);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Only abolishing asks for confirmation; any answer other than the first option
            // cancels.
            if (JOptionPane.showConfirmDialog(
                    RegulationOutgoApplicationFrame.this,
                    MessageFormat.format(
                            DataModel
                                    .getDefault()
                                    .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("RIA")),
                    RegulationOutgoApplicationFrame.this.getTitle(),
                    0, 3) != 0) {
                return;
            }
            runWorkerAction(abolishAction);
        }
    }

    // Calls the remote operation matching the action for every selected row in the background,
    // then reloads the returned entities.
    private void runWorkerAction(final Action action) {
        // The selection is captured before the worker starts, so later clicks in the table do not
        // change which rows are processed.
        final int[] selectedRows = listTable.getSelectedRows();
        final long masterRow = masterDataSet.getInternalRow();
        // Null means a single-row run; only a multi-row selection needs the internal row ids,
        // which stay valid for the hook even if view row indexes shift.
        final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String s = "";

                // The action class picks a remote method name; each name must exist on
                // RegulationOutgoApplication with the signature (Object, VariantHolder,
                // VariantHolder), or getMethod throws NoSuchMethodException.
                if (action instanceof ConfirmAction) {
                    s = "confirm";
                } else if (action instanceof RedoAction) {
                    s = "redo";
                } else if (action instanceof CheckAction) {
                    s = "check";
                } else if (action instanceof UncheckAction) {
                    s = "uncheck";
                } else if (action instanceof SuspendAction) {
                    s = "suspend";
                } else if (action instanceof ResumeAction) {
                    s = "resume";
                } else if (action instanceof AbolishAction) {
                    s = "abolish";
                }

                Method m = RegulationOutgoApplication.class.getMethod(s,
                        Object.class, VariantHolder.class, VariantHolder.class);
                VariantHolder functionMsg = new VariantHolder();
                VariantHolder bunches = new VariantHolder();
                RegulationOutgoApplication stub = (RegulationOutgoApplication) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(RegulationOutgoApplication.class);

                if (selectedInternalRows != null) {
                    // masterLoading is set and dataset events are switched off while the cursor
                    // walks the selection, so moving between rows does not fire the frame's normal
                    // row-change handling.
                    boolean originalMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] result = new Object[selectedInternalRows.length];

                    try {
                        for (int i = 0; i < selectedInternalRows.length; ++i) {
                            // buildKey reads the current master row, so the cursor must be on the
                            // row before the call.
                            masterDataSet.goToRow(selectedRows[i]);
                            selectedInternalRows[i] = masterDataSet
                                    .getInternalRow();

                            // A fresh three-slot array is sent for each row, with only the first
                            // slot filled, so results from one row never leak into the next.
                            bunches.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) bunches.value)[0] = new TransientRecordSet();

                            // A false return aborts the whole batch with the server message; rows
                            // already processed stay processed on the server, but none of their
                            // results are returned for reloading.
                            if (!((Boolean) m.invoke(stub, buildKey(), bunches,
                                    functionMsg)).booleanValue()) {
                                throw new RemoteException(
                                        (String) functionMsg.value);
                            }

                            // result[i] lines up with selectedInternalRows[i], which the hook
                            // relies on when reloading.
                            result[i] = bunches.value;
                        }
                    } finally {
                        // The original row is restored and events re-enabled even when a call
                        // fails, so the frame is not left with events off.
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = originalMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    return result;
                } else {
                    bunches.value = new TransientRecordSet[3];
                    ((TransientRecordSet[]) bunches.value)[0] = new TransientRecordSet();

                    if (!((Boolean) m.invoke(stub, buildKey(), bunches,
                            functionMsg)).booleanValue()) {
                        throw new RemoteException((String) functionMsg.value);
                    }
                }

                return bunches.value;
            }
        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook clears itself so a later worker run does not reuse it.
                worker.setHook(null);

                if (selectedInternalRows != null) {
                    boolean originalMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < selectedInternalRows.length; ++i) {
                            // Each returned entity is loaded into the row it came from, found by
                            // internal row id.
                            masterDataSet.goToInternalRow(selectedInternalRows[i]);

                            loadEntity((RecordSet[]) ((Object[]) result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = originalMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet[]) result);
                }

                // Status is refreshed once after all rows are reloaded.
                showStatus();
            }
        });

        worker.start();
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(redoAction);
        }
    }

    /**
     * Returns true when there are no details or the user agrees to clear them; returns false and
     * leaves both detail sets untouched when the user declines.
     */
    private boolean clearDetailsIfChanged(String string) {
        if (detailDataSet.getRowCount() <= 0
                && bxiDetailDataSet.getRowCount() <= 0)
            return true;

        if (JOptionPane.showConfirmDialog(
                this,
                MessageFormat
                        .format(
                                DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                                string),
                getTitle(), 0,
                3) != 0) {
            return false;
        }

        // Both detail sets are cleared together so neither keeps rows tied to the old property
        // value.
        detailDataSet.deleteAllRows();
        bxiDetailDataSet.deleteAllRows();

        return true;
    }
}
