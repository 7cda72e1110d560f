package com.jalratro.crosslink.retail.repair.client;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.retail.counter.client.RetailBillFrame;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

public class RepairOrderFrame extends MasterDetailFrame {

    private RedoAction redoAction = new RedoAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private RegisterAction registerAction = new RegisterAction();

    private SettleAction settleAction = new SettleAction();

    private UnsettleAction unsettleAction = new UnsettleAction();

    private UnadmitAction unadmitAction = new UnadmitAction();

    private SuggestAction suggestAction = new SuggestAction();

    private UnsuggestAction unsuggestAction = new UnsuggestAction();

    private UnjudgeAction unjudgeAction = new UnjudgeAction();

    private UnagreeAction unagreeAction = new UnagreeAction();

    private RepairAction repairAction = new RepairAction();

    private UnrepairAction unrepairAction = new UnrepairAction();

    private RecheckAction recheckAction = new RecheckAction();

    private UnrecheckAction unrecheckAction = new UnrecheckAction();

    private ReclaimAction reclaimAction = new ReclaimAction();

    private UnreclaimAction unreclaimAction = new UnreclaimAction();

    private ReissueAction reissueAction = new ReissueAction();

    private UnreissueAction unreissueAction = new UnreissueAction();

    private ReplaceAction replaceAction = new ReplaceAction();

    private UnreplaceAction unreplaceAction = new UnreplaceAction();

    private ReturnAction returnAction = new ReturnAction();

    private UnreturnAction unreturnAction = new UnreturnAction();

    private TransferInAction transferInAction = new TransferInAction();

    private UntransferInAction untransferInAction = new UntransferInAction();

    private TransferOutAction transferOutAction = new TransferOutAction();

    private UntransferOutAction untransferOutAction = new UntransferOutAction();

    private PostAction postAction = new PostAction();

    private UnpostAction unpostAction = new UnpostAction();

    private UnfirstSettleAction unfirstSettleAction = new UnfirstSettleAction();

    private UnfinalSettleAction unfinalSettleAction = new UnfinalSettleAction();

    private JLabel statusLabel;

    private JLabel noteLabel;

    // DS / RT / FEE / MON inclusion flags used when reversing a settlement
    private boolean[] firstSettleFlags = new boolean[4];

    /**
     * Same index layout as firstSettleFlags, read when the final settlement is reversed.
     */
    private boolean[] finalSettleFlags = new boolean[4];

    private class RegisterAction extends AbstractAction {
        RegisterAction() {
            super(DataModel.getDefault().getCaption(
                    "REGISTER"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            invokeAction(registerAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption(
                    "SUSPEND"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            invokeAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption(
                    "RESUME"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            invokeAction(resumeAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption(
                    "REDO"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            invokeAction(redoAction);
        }
    }

    private class SettleAction extends AbstractAction {
        SettleAction() {
            super(DataModel.getDefault().getCaption(
                    "FINALIZE"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            invokeAction(settleAction);
        }
    }

    private class UnadmitAction extends AbstractAction {
        UnadmitAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("ADMIT")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            // The last two arguments are the confirmation key and whether this is a reverse
            // action; the other reverse actions follow the same pattern.
            executeAction(unadmitAction, null, "ADMIT", true);
        }
    }

    private class UnsettleAction extends AbstractAction {
        UnsettleAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("FINALIZE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            invokeAction(unsettleAction);
        }
    }

    private class SuggestAction extends AbstractAction {
        SuggestAction() {
            super(DataModel.getDefault().getCaption(
                    "SUGGEST"));
        }


        public void actionPerformed(ActionEvent ae) {
            // The current master row's repair kind, trouble details and product are handed to the
            // judge dialog, which may add to this map before it is sent with the action.
            HashMap<String, Object> params = new HashMap();
            params.put("REP_KIND", masterDataSet.getString("REP_KIND"));
            params.put("TRBL_KIND", masterDataSet.getString("TRBL_KIND"));
            params.put("TRBL_TYPE", masterDataSet.getString("TRBL_TYPE"));
            params.put("TRBL_NAME", masterDataSet.getString("TRBL_NAME"));

            params.put("REP_PROD_ID", masterDataSet.getBigDecimal("REP_PROD_ID"));
            params.put("PROD_CODE", masterDataSet.getString("PROD_CODE"));
            // A false result means the dialog was cancelled and nothing is sent.
            if (!RepairOrderJudgeDialog.execute(RepairOrderFrame.this,
                params)) {
                return;
            }
            executeAction(suggestAction, params, null, false);
        }
    }

    private class UnsuggestAction extends AbstractAction {
        UnsuggestAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("SUGGEST")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unsuggestAction, null, "SUGGEST", true);
        }
    }

    private class UnjudgeAction extends AbstractAction {
        UnjudgeAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("JUDGE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            // An empty map, rather than null, is passed here, unlike most reverse actions.
            HashMap<String,Object> params=new HashMap<String, Object>();

            executeAction(unjudgeAction, params, "JUDGE", true);
        }
    }

    private class UnagreeAction extends AbstractAction {
        UnagreeAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("AGREE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unagreeAction,new HashMap<String,Object>(), "AGREE", true);
        }
    }


    private class RepairAction extends AbstractAction {
        RepairAction() {
            super(DataModel.getDefault().getCaption(
                    "REPAIR"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            HashMap<String, Object> params=new HashMap<String, Object>();

            // The repair dialog fills params; the action runs only when it returns true.
            if (!RepairOrderRepairDialog.execute(RepairOrderFrame.this,params)) {
                return;
            }

            executeAction(repairAction, params, null, false);
        }
    }

    private class UnrepairAction extends AbstractAction {
        UnrepairAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("REPAIR")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unrepairAction, null, "REPAIR", true);
        }
    }

    private class ReclaimAction extends AbstractAction {
        ReclaimAction() {
            super(DataModel.getDefault().getCaption(
                    "RECLAIM"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(reclaimAction, null, "RECLAIM", false);
        }
    }

    private class UnreclaimAction extends AbstractAction {
        UnreclaimAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("RECLAIM")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unreclaimAction, null, "RECLAIM", true);
        }
    }

    private class ReplaceAction extends AbstractAction {
        ReplaceAction() {
            super(DataModel.getDefault().getCaption(
                    "REPLACE"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(replaceAction, null, "REPLACE", false);
        }
    }

    private class UnreplaceAction extends AbstractAction {
        UnreplaceAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("REPLACE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unreplaceAction, null, "REPLACE", true);
        }
    }

    private class ReissueAction extends AbstractAction {
        ReissueAction() {
            super(DataModel.getDefault().getCaption(
                    "REISSUE"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            HashMap<String, Object> params=new HashMap<String, Object>();
            int[] rows=listTable.getSelectedRows();
            long internalRow=masterDataSet.getInternalRow();
            // The loop below leaves rplProdId holding the replacement product shared by every
            // selected row and warehId holding the operating warehouse of the last selected row;
            // that warehouse alone decides whether unique IDs are adopted.
            BigDecimal rplProdId=null,warehId=null;
            boolean canBacth=true;
            String uidAdopted="";

            // Row navigation below must not fire data set events or master loading logic, so both
            // are suppressed before the cursor moves; the finally block restores them and the
            // original row.
            masterLoading=true;
            masterDataSet.enableDataSetEvents(false);

            VariantHolder resultHolder=new VariantHolder();
            resultHolder.value=new TransientRecordSet();
            VariantHolder msgHolder=new VariantHolder();
            Warehouse warehouse=(Warehouse)new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession()).
                                newStub(Warehouse.class);
            if(rows!=null){
                masterDataSet.enableDataSetEvents(false);
                // The previous masterLoading value is kept so the finally block restores it as it
                // stood on entry to this block, not a fixed false.
                boolean oldLoading=masterLoading;
                masterLoading=true;
                try {
                    // all selected orders must share the same replacement product
                    for(int i=0;i<rows.length;i++){
                        masterDataSet.goToRow(rows[i]);
                        warehId=masterDataSet.getBigDecimal("OP_WAREH_ID");
                        if(rplProdId!=null){
                            // compareTo is used instead of equals so BigDecimal values with
                            // different scales, such as 5 and 5.0, still count as the same
                            // product.
                            canBacth=masterDataSet.getBigDecimal(
                                "RPL_PROD_ID").compareTo(rplProdId)==0;
                        }
                        // A mismatch ends the handler with no action run; the finally block still
                        // returns the cursor to the starting row and re-enables events.
                        if(!canBacth){
                            return;
                        }
                        rplProdId = masterDataSet.getBigDecimal("RPL_PROD_ID");
                    }

                    // The warehouse record is keyed by warehouse ID and the session's OWNER_ID; a
                    // false return carries its reason in msgHolder and is raised as a
                    // RemoteException.
                    if(!warehouse.get(new Object[]{warehId, Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, resultHolder, msgHolder)){
                        throw new RemoteException((String)msgHolder.value);
                    }
                    // Only the first returned record is read, so the lookup is expected to yield
                    // exactly one warehouse row.
                    uidAdopted=((RecordSet)resultHolder.value).getRecord(0).getField("UID_ADOPTED").getString();
                    // When the warehouse adopts unique IDs, the reissue dialog collects the
                    // details, and cancelling it aborts the reissue.
                    if(BoolStr.getBoolean(uidAdopted)){
                        params.put("RPL_PROD_ID",rplProdId);
                        if(!RepairOrderReissueDialog.execute(RepairOrderFrame.this,params)){
                            return;
                        }
                    }
                }
                catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                finally{
                    masterDataSet.goToInternalRow(internalRow);
                    masterLoading=oldLoading;
                    masterDataSet.enableDataSetEvents(true);
                }
            }
            // With unique IDs the dialog has already confirmed, so no confirmation key is passed;
            // otherwise "REISSUE" is passed as the key.
            executeAction(reissueAction,params, (BoolStr.getBoolean(uidAdopted)?null:"REISSUE"), false);
        }
    }

    private class UnreissueAction extends AbstractAction {
        UnreissueAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("REISSUE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unreissueAction, null, "REISSUE", true);
        }
    }

    private class ReturnAction extends AbstractAction {
        ReturnAction() {
            super(DataModel.getDefault().getCaption(
                    "RETURN"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(returnAction, null, "RETURN", false);
        }
    }

    private class UnreturnAction extends AbstractAction {
        UnreturnAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("RETURN")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unreturnAction, null, "RETURN", true);
        }
    }

    private class UnrecheckAction extends AbstractAction {
        UnrecheckAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("RECHECK")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(unrecheckAction, null, "RECHECK", true);
        }
    }

    private class RecheckAction extends AbstractAction {
        RecheckAction() {
            super(DataModel.getDefault().getCaption(
                    "RECHECK"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(recheckAction, null, "RECHECK", false);
        }
    }

    private class TransferInAction extends AbstractAction {
        TransferInAction() {
            super(DataModel.getDefault().getCaption(
                    "TRANSFER_IN"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(transferInAction, null,
                          "TRANSFER_IN", false);
        }
    }

    private class UntransferInAction extends AbstractAction {
        UntransferInAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_IN")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(untransferInAction, null,
                          "TRANSFER_IN", true);
        }
    }

    private class TransferOutAction extends AbstractAction {
        TransferOutAction() {
            super(DataModel.getDefault().getCaption(
                    "TRANSFER_OUT"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            HashMap<String, Object> params = new HashMap();
            // The map key "UNITHIERID" differs from the column name "UNIT_HIER_ID"; the dialog
            // reads the value under the map key.
            params.put("UNITHIERID",
                       masterDataSet.getString("UNIT_HIER_ID"));
            if (!RepairOrderTransferOutDialog.execute(RepairOrderFrame.this,
                params)) {
                return;
            }
            executeAction(transferOutAction, params, null, false);
        }
    }

    private class UntransferOutAction extends AbstractAction {
        UntransferOutAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_OUT")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            executeAction(untransferOutAction, null,
                          "TRANSFER_OUT", true);
        }
    }

    private class PostAction extends AbstractAction {
        PostAction() {
            super(DataModel.getDefault().getCaption(
                    "POST_ACCOUNT"), null);
        }


        public void actionPerformed(ActionEvent ae) {
            // Posting always includes all four parts, set to "T" each time, unlike the settlement
            // reversals, which take them from the flag arrays.
            HashMap<String, Object> params = new HashMap();
            params.put("DS_INCLD", "T");
            params.put("RT_INCLD", "T");
            params.put("FEE_INCLD", "T");
            params.put("MON_INCLD", "T");

            executeAction(postAction, params,
                          null, false);
        }
    }

    private class UnpostAction extends AbstractAction {
        UnpostAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")), null);
        }

        public void actionPerformed(ActionEvent ae) {
            HashMap<String, Object> params = new HashMap();
            params.put("DS_INCLD", "T");
            params.put("RT_INCLD", "T");
            params.put("FEE_INCLD", "T");
            params.put("MON_INCLD", "T");
            executeAction(unpostAction, params, null, true);
        }
    }

    private class UnfirstSettleAction extends AbstractAction {
        UnfirstSettleAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("FIRST_SETTLE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            // Each flag is turned into a boolean string through BoolStr, so the flag array
            // controls which parts are reversed.
            HashMap<String, Object> params = new HashMap();
            params.put("DS_INCLD",
                       BoolStr.getString(firstSettleFlags[0]));
            params.put("RT_INCLD",
                       BoolStr.getString(firstSettleFlags[1]));
            params.put("FEE_INCLD",
                       BoolStr.getString(firstSettleFlags[2]));
            params.put("MON_INCLD",
                       BoolStr.getString(firstSettleFlags[3]));
            // This marker tells the reverse call it is undoing the first settlement rather than
            // the final one.
            params.put("IS_FIRST_SETTLE", "T");
            executeAction(unfirstSettleAction, params, null, true);
        }
    }

    private class UnfinalSettleAction extends AbstractAction {
        UnfinalSettleAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("FINAL_SETTLE")), null);
        }


        public void actionPerformed(ActionEvent ae) {
            HashMap<String, Object> params = new HashMap();
            params.put("DS_INCLD",
                       BoolStr.getString(finalSettleFlags[0]));
            params.put("RT_INCLD",
                       BoolStr.getString(finalSettleFlags[1]));
            params.put("FEE_INCLD",
                       BoolStr.getString(finalSettleFlags[2]));
            params.put("MON_INCLD",
                       BoolStr.getString(finalSettleFlags[3]));
            // This marker tells the reverse call it is undoing the final settlement.
            params.put("IS_FINAL_SETTLE", "T");
            executeAction(unfinalSettleAction, params, null, true);
        }
    }

    /**
     * A double click opens the linked retail bill, keyed by return warehouse and bill number.
     */
    private class RlbNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() >= 2) {
                // An empty bill number means no bill is linked, so nothing is opened.
                if (!masterDataSet.getString("RLB_NUM").equals("")) {
                    new RetailBillFrame().showByKey(RepairOrderFrame.this,
                                              new Object[] {
                                              masterDataSet.getBigDecimal(
                            "RT_WAREH_ID"),
                                              masterDataSet.getString(
                            "RLB_NUM")});
                }
            }
        }
    }


    /**
     * Same as the RLB_NUM listener, but it opens the settlement retail bill from STL_RLB_NUM.
     */
    private class StlRlbNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() >= 2) {
                if (!masterDataSet.getString("STL_RLB_NUM").equals("")) {
                    new RetailBillFrame().showByKey(RepairOrderFrame.this,
                                              new Object[] {
                                              masterDataSet.getBigDecimal(
                            "RT_WAREH_ID"),
                                              masterDataSet.getString(
                            "STL_RLB_NUM")});
                }
            }
        }
    }
}
