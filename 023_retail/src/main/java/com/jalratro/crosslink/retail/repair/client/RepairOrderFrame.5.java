package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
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
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;

public class RepairOrderFrame extends MasterDetailFrame {

    private class AdmitAction extends AbstractAction {

        AdmitAction() {
            super(DataModel.getDefault().getCaption("ADMIT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(admitAction, null, "ADMIT", false);
        }
    }

    private class RepairAction extends AbstractAction {

        RepairAction() {
            super(DataModel.getDefault().getCaption("REPAIR"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // When the repair dialog is cancelled nothing is sent. When it is accepted, the
            // dialog's filled params travel under REPAIR_DATA.
            HashMap<String, Object> params = new HashMap<String, Object>();
            if (!RepairOrderRepairDialog.execute(RepairOrderFrame.this, params))
                return;
            executeAction(repairAction, params, null, false);
        }
    }

    private class RecheckAction extends AbstractAction {

        RecheckAction() {
            super(DataModel.getDefault().getCaption("RECHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(recheckAction, null, "RECHECK", false);
        }
    }

    private class ReclaimAction extends AbstractAction {

        ReclaimAction() {
            super(DataModel.getDefault().getCaption("RECLAIM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(reclaimAction, null, "RECLAIM", false);
        }
    }

    private class ReplaceAction extends AbstractAction {

        ReplaceAction() {
            super(DataModel.getDefault().getCaption("REPLACE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(replaceAction, null, "REPLACE", false);
        }
    }

    private class ReturnAction extends AbstractAction {

        ReturnAction() {
            super(DataModel.getDefault().getCaption("RETURN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(returnAction, null, "RETURN", false);
        }
    }

    private class TransferInAction extends AbstractAction {

        TransferInAction() {
            super(DataModel.getDefault().getCaption("TRANSFER_IN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(transferInAction, null, "TRANSFER_IN", false);
        }
    }

    private class PostAction extends AbstractAction {

        PostAction() {
            super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Posting always includes all four parts, unlike the settle actions, which take their
            // include flags from firstSettleFlags and finalSettleFlags.
            params.put("DS_INCLD", "T");
            params.put("RT_INCLD", "T");
            params.put("FEE_INCLD", "T");
            params.put("MON_INCLD", "T");
            executeAction(postAction, params, null, false);
        }
    }

    private class FirstSettleAction extends AbstractAction {

        FirstSettleAction() {
            super(DataModel.getDefault().getCaption("FIRST_SETTLE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The four flag entries, in order, set DS_INCLD, RT_INCLD, FEE_INCLD and MON_INCLD.
            // The arrays must therefore hold at least four elements.
            params.put("DS_INCLD", BoolStr.getString(firstSettleFlags[0]));
            params.put("RT_INCLD", BoolStr.getString(firstSettleFlags[1]));
            params.put("FEE_INCLD", BoolStr.getString(firstSettleFlags[2]));
            params.put("MON_INCLD", BoolStr.getString(firstSettleFlags[3]));
            params.put("IS_FIRST_SETTLE", "T");
            executeAction(firstSettleAction, params, null, false);
        }
    }

    private class FinalSettleAction extends AbstractAction {

        FinalSettleAction() {
            super(DataModel.getDefault().getCaption("FINAL_SETTLE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("DS_INCLD", BoolStr.getString(finalSettleFlags[0]));
            params.put("RT_INCLD", BoolStr.getString(finalSettleFlags[1]));
            params.put("FEE_INCLD", BoolStr.getString(finalSettleFlags[2]));
            params.put("MON_INCLD", BoolStr.getString(finalSettleFlags[3]));
            params.put("IS_FINAL_SETTLE", "T");
            executeAction(finalSettleAction, params, null, false);
        }
    }

    private DeregisterAction deregisterAction = new DeregisterAction();

    private JLabel sourceLabel;
    private JLabel hintLabel;
    private JLabel noteLabel;

    private JdbTextField operatorField;

    private StorageDataSet dataSet;

    // Runs the given repair operation on the selected orders, asking for confirmation first when a caption is given.
    private void executeAction(final Action a,
            final HashMap<String, Object> params, String caption, boolean rev) {
        final int[] rows = listTable.getSelectedRows();
        final long oldIntId = masterDataSet.getInternalRow();
        // Internal ids are gathered only when more than one row is selected. A single selection
        // works on the current master row directly, and that choice decides the result shape later
        // on.
        final long[] intIds = rows.length > 1 ? new long[rows.length] : null;
        final String[] rpoNums = rows.length > 0 ? new String[rows.length]
                : null;

        if (intIds != null) {
            // Events are off and masterLoading is raised while the cursor walks the selection, so
            // moving between rows does not fire the frame's row-change handling for each one.
            masterDataSet.enableDataSetEvents(false);
            boolean oldMasterLoading = masterLoading;

            masterLoading = true;

            try {
                for (int i = 0; i < intIds.length; i++) {
                    masterDataSet.goToRow(rows[i]);

                    intIds[i] = masterDataSet.getInternalRow();

                    // This jumps straight back to the internal id just read, so the RPO_NUM comes
                    // from that exact row.
                    masterDataSet.goToInternalRow(intIds[i]);

                    rpoNums[i] = masterDataSet.getString("RPO_NUM");
                }
            } finally {
                // The finally block always puts the cursor back on the row that was current and
                // restores the saved flags, even if reading a row fails.
                masterDataSet.goToInternalRow(oldIntId);

                masterLoading = oldMasterLoading;

                masterDataSet.enableDataSetEvents(true);
            }
        } else if (rpoNums != null)
            rpoNums[0] = masterDataSet.getString("RPO_NUM");

        String rpoNums2 = "";

        // A line separator starts the list and is inserted before every tenth number, so 23 orders
        // read as three lines of 10, 10 and 3 numbers joined by ", ".
        for (int i = 0; i < rpoNums.length; i++)
            rpoNums2 += (i % 10 == 0 ? System.getProperty("line.separator") : ", ") + rpoNums[i];
        // Only actions that supply a caption ask for confirmation. Actions that pass null go
        // straight to the server call, because they either collect parameters in their own dialog
        // or fill fixed flags.
        if (caption != null)
            if (JOptionPane.showConfirmDialog(this, MessageFormat.format(
                    DataModel.getDefault().getSentence(
                            rev ? "MSG_DOC_REVERSE_ACTION_PROMPT"
                                    : "MSG_DOC_ACTION_PROMPT"),
                    DataModel.getDefault().getCaption(caption),
                    DataModel.getDefault().getCaption("RPO"), rpoNums2),
                    getTitle(), 0, 3) != 0)
                return;

        worker.setWorker(new WireWorker.Worker() {

            public Object work() throws Throwable {
                VariantHolder log = new VariantHolder();
                VariantHolder recordsHolder = new VariantHolder();
                HashMap<String, Object> processMap = new HashMap<String, Object>();
                RepairOrder object = (RepairOrder) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(RepairOrder.class);
                // The warehouse is read from the current master row before the loop moves the
                // cursor. Every order in a batch is therefore sent with the current row's
                // warehouse.
                BigDecimal warehId = masterDataSet.getBigDecimal("OP_WAREH_ID");
                String repOp = "";
                String isRev = "F";
                String dataKey = "";

                // Each action maps to an operation code and a reverse flag. Several actions share
                // a code and differ only in IS_REV. An action that matches no branch is sent with
                // an empty code.
                if (a instanceof AdmitAction) {
                    repOp = "AM";
                    isRev = "F";
                } else if (a instanceof UnadmitAction) {
                    repOp = "AM";
                    isRev = "T";
                } else if (a instanceof SuggestAction) {
                    repOp = "SG";
                    isRev = "F";
                    dataKey = "JUDGE_DATA";
                } else if (a instanceof UnsuggestAction) {
                    repOp = "AM";
                    isRev = "T";
                } else if (a instanceof JudgeAction) {
                    repOp = "JD";
                    isRev = "F";
                    dataKey = "JUDGE_DATA";
                } else if (a instanceof UnjudgeAction) {
                    repOp = "JD";
                    isRev = "T";
                    dataKey = "JUDGE_DATA";
                } else if (a instanceof AgreeAction) {
                    repOp = "AG";
                    isRev = "F";
                    dataKey = "JUDGE_DATA";
                } else if (a instanceof UnagreeAction) {
                    repOp = "AG";
                    isRev = "T";
                    dataKey = "JUDGE_DATA";
                } else if (a instanceof RepairAction) {
                    repOp = "RP";
                    isRev = "F";
                    dataKey = "REPAIR_DATA";
                } else if (a instanceof UnrepairAction) {
                    repOp = "RP";
                    isRev = "T";
                    dataKey = "REPAIR_DATA";
                } else if (a instanceof RecheckAction) {
                    repOp = "RH";
                    isRev = "F";
                } else if (a instanceof UnrecheckAction) {
                    repOp = "RH";
                    isRev = "T";
                } else if (a instanceof ReclaimAction) {
                    repOp = "RC";
                    isRev = "F";
                } else if (a instanceof UnreclaimAction) {
                    repOp = "RC";
                    isRev = "T";
                } else if (a instanceof ReissueAction) {
                    repOp = "RI";
                    isRev = "F";
                    dataKey = "REISSUE_DATA";
                } else if (a instanceof UnreissueAction) {
                    repOp = "RI";
                    isRev = "T";
                    dataKey = "REISSUE_DATA";
                } else if (a instanceof ReplaceAction) {
                    repOp = "RL";
                    isRev = "F";
                } else if (a instanceof UnreplaceAction) {
                    repOp = "RL";
                    isRev = "T";
                } else if (a instanceof ReturnAction) {
                    repOp = "RT";
                    isRev = "F";
                } else if (a instanceof UnreturnAction) {
                    repOp = "RT";
                    isRev = "T";
                } else if (a instanceof TransferInAction) {
                    // Transfer-in is the only operation that uses the CPD_WAREH_ID column instead
                    // of OP_WAREH_ID.
                    warehId = masterDataSet.getBigDecimal("CPD_WAREH_ID");
                    repOp = "TI";
                    isRev = "F";
                } else if (a instanceof UntransferInAction) {
                    repOp = "TI";
                    isRev = "T";
                } else if (a instanceof TransferOutAction) {
                    repOp = "TO";
                    isRev = "F";
                    dataKey = "TRANSFER_OUT_DATA";
                } else if (a instanceof UntransferOutAction) {
                    repOp = "TO";
                    isRev = "T";
                } else if (a instanceof DataMatntaindAction) {
                    repOp = "DM";
                    isRev = "F";
                    dataKey = "DATA_MAINTAIN_DATA";
                } else if (a instanceof PostAction) {
                    repOp = "PS";
                    isRev = "F";
                    dataKey = "POST_DATA";
                } else if (a instanceof UnpostAction) {
                    repOp = "PS";
                    isRev = "T";
                    dataKey = "POST_DATA";
                } else if (a instanceof FirstSettleAction) {
                    repOp = "PS";
                    isRev = "F";
                    dataKey = "POST_DATA";
                } else if (a instanceof UnfirstSettleAction) {
                    repOp = "PS";
                    isRev = "T";
                    dataKey = "POST_DATA";
                } else if (a instanceof FinalSettleAction) {
                    repOp = "PS";
                    isRev = "F";
                    dataKey = "POST_DATA";
                } else if (a instanceof UnfinalSettleAction) {
                    repOp = "PS";
                    isRev = "T";
                    dataKey = "POST_DATA";
                }

                processMap.put("WAREH_ID", warehId);
                processMap.put("REP_OP", repOp);
                processMap.put("IS_REV", isRev);
                // Params are attached only under an operation's data key. For actions without a
                // key, any params passed in are not sent.
                if (dataKey.length() > 0)
                    processMap.put(dataKey, params);

                if (intIds != null) {
                    boolean oldMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] output = new Object[intIds.length];

                    try {
                        for (int i = 0; i < intIds.length; i++) {
                            // The cursor is moved inside the worker too, and intIds is refreshed
                            // from the current view position before each call.
                            masterDataSet.goToRow(rows[i]);

                            intIds[i] = masterDataSet.getInternalRow();
                            // A fresh holder of four empty record sets is given to every call, so
                            // one order's results never carry over into the next.
                            recordsHolder.value = new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    new TransientRecordSet() };
                            // A false result aborts the rest of the batch. Orders already
                            // processed stay processed on the server, but their results are not
                            // loaded into the grid.
                            if (!object.process(rpoNums[i], processMap,
                                    recordsHolder, log))
                                throw new RemoteException((String) log.value);
                            // Each entry of output is the four-record-set array filled for the
                            // matching selected row, so index i of output lines up with rows[i]
                            // and intIds[i].
                            output[i] = recordsHolder.value;
                        }

                        return output;
                    } finally {
                        // The original row and flags are restored whether the batch finishes or
                        // stops on the first failure.
                        masterDataSet.goToInternalRow(oldIntId);

                        masterLoading = oldMasterLoading;

                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    recordsHolder.value = new TransientRecordSet[] {
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet() };
                    if (!object.process(rpoNums[0], processMap,
                            recordsHolder, log))
                        throw new RemoteException((String) log.value);

                    return recordsHolder.value;
                }
            }
        });
        worker.setHook(new WireWorker.Hook() {

            public void hook(Object output) {
                // The hook clears itself first, so a later worker run does not reuse this batch's
                // reload logic.
                worker.setHook(null);

                // Multi-row results arrive as an Object[] with one RecordSet[] per order, while a
                // single order arrives as a bare RecordSet[]. The cast must follow the same intIds
                // test the worker used.
                if (intIds != null) {
                    boolean oldMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < intIds.length; i++) {
                            // Each result is loaded into the row captured by its internal id
                            // rather than by view position, so the reload lands on the order that
                            // was processed.
                            masterDataSet.goToInternalRow(intIds[i]);
                            loadEntity((RecordSet[]) ((Object[]) output)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(oldIntId);

                        masterLoading = oldMasterLoading;

                        masterDataSet.enableDataSetEvents(true);
                    }
                } else
                    loadEntity((RecordSet[]) output);

                // The status display is refreshed once, after all returned orders are loaded.
                showStatus();
            }
        });
        worker.start();
    }

}
