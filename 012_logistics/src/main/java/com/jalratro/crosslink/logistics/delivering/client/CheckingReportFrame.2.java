package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.delivering.intf.CheckingReport;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CheckingReportFrame extends MasterDetailFrame {

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");
    private JdbTextField rckrNumField;
    private JPanel contentPanel;
    private JPanel buttonPanel;
    private JLabel statusLabel;

    private StorageDataSet logDataSet;
    private StorageDataSet tempDataSet;

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private void runAction(final Action action) {
        final int[] selectedRows = listTable.getSelectedRows();
        final long savedRow = masterDataSet.getInternalRow();
        // Internal row ids are collected only when several rows are selected, because visible row
        // positions can shift while each row is reloaded; a single selection uses the current row
        // and its result directly.
        final long[] rowIds =
                selectedRows.length > 1 ? new long[selectedRows.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // The remote CheckingReport method is chosen by the action's type
                String name = "";
                if (action instanceof ConfirmAction) {
                    name = "confirm";
                } else if (action instanceof RedoAction) {
                    name = "redo";
                } else if (action instanceof SuspendAction) {
                    name = "suspend";
                } else if (action instanceof ResumeAction) {
                    name = "resume";
                }
                // All four remote operations share the signature (key, record sets holder, error
                // message) and return a Boolean success flag.
                Method method = CheckingReport.class.getMethod(name,
                        new Class[] {Object.class, VariantHolder.class, VariantHolder.class});

                VariantHolder errMsg = new VariantHolder();
                VariantHolder recordSetsHolder = new VariantHolder();

                CheckingReport report =
                        (CheckingReport) new RMIProxy(Consumer.getDefaultConsumer().
                                                      getSession()).
                        newStub(CheckingReport.class);
                // With several rows selected, each row is made current in turn so buildKey() reads
                // that row's key, and the calls stop at the first failure.
                if (rowIds != null) {
                    // Events are off and masterLoading is set while the cursor moves, so row
                    // changes here do not trigger the frame's usual master-row reactions.
                    boolean savedMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        Object[] result = new Object[rowIds.length];
                        for (int i = 0; i < rowIds.length; i++) {
                            masterDataSet.goToRow(selectedRows[i]);
                            rowIds[i] = masterDataSet.getInternalRow();
                            // A fresh five-slot array is sent for every call, with only the first
                            // slot filled, so one row's returned record sets never carry over into
                            // the next.
                            TransientRecordSet[] recordSets = new TransientRecordSet[5];
                            recordSets[0] = new TransientRecordSet();
                            recordSetsHolder.value = recordSets;
                            // A false result is turned into a RemoteException carrying the
                            // server's message, which aborts the remaining rows and skips the
                            // hook.
                            if (!((Boolean) method.invoke(report,
                                    new Object[] {buildKey(), recordSetsHolder,errMsg}))
                                    .booleanValue()) {
                                throw new com.jalratro.econnect.session.
                                        RemoteException((String) errMsg.value);
                            }
                            // The result array is indexed like rowIds, so the hook can pair each
                            // returned record set with the row it came from.
                            result[i] = recordSetsHolder.value;
                        }
                        return result;
                    } finally {
                        // The original row is restored even when a call fails, so the user's
                        // selection is kept.
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = savedMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    TransientRecordSet[] recordSets = new TransientRecordSet[5];
                    recordSets[0] = new TransientRecordSet();
                    recordSetsHolder.value = recordSets;

                    if (!((Boolean) method.invoke(report,
                            new Object[] {buildKey(), recordSetsHolder,errMsg}))
                            .booleanValue()) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errMsg.value);
                    }
                    return recordSetsHolder.value;
                }
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object obj) {
                // The hook clears itself so a later worker run on this shared worker does not
                // reapply these results.
                worker.setHook(null);
                if (rowIds != null) {
                    boolean savedMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            // Rows are found again by internal id rather than by selected position
                            // before each result is loaded into its own row.
                            masterDataSet.goToInternalRow(rowIds[i]);
                            loadEntity(((RecordSet[]) ((Object[]) obj)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = savedMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) obj));
                }
                // The status is refreshed once after all rows are reloaded, not once per row.
                showStatus();
            }
        });
        worker.start();
    }

    protected void prepareConditions() {
        // Both operator and checker conditions open the same personnel picker; only the personnel
        // type passed differs.
        ConditionItemsHelper.bindPicker(conditionItems,
                                        new String[] {"OPR_NUM", "RCKR_NUM"},
                                        new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object result = null;
                if (item.name.equals("OPR_NUM") ||
                    item.name.equals("RCKR_NUM")) {
                    RecordSet personnelSet = SysOwnerPersonnelSelectDialog.
                                             select(CheckingReportFrame.this,
                            ownerId,
                            item.name.
                            equals("OPR_NUM") ? "US" :  "EM",
                            null,
                            true, true);
                    if (personnelSet != null) {
                        // A multi-row selection yields an array of PRSNL_NUM values, while a
                        // single row yields a plain string, so the condition takes either a list
                        // or a single value.
                        if (personnelSet.recordCount() > 1) {
                            result = new String[personnelSet.recordCount()];
                            for (int i = 0; i < personnelSet.recordCount(); i++) {
                                ((String[]) result)[i] =
                                        personnelSet.getRecord(i).getField(
                                        "PRSNL_NUM").getString();
                            }
                        } else {
                            result = personnelSet.getRecord(0).getField(
                                    "PRSNL_NUM").getString();
                        }
                    }
                }
                // When the dialog is cancelled and returns null, the holder keeps its previous
                // value and false is returned, so the condition stays unchanged.
                if (result != null) {
                    holder.value = result;
                }

                return (result != null);
            }
        });
    }

}
