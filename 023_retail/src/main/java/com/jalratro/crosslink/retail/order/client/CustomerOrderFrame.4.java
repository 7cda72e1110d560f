package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbTextArea;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;

public class CustomerOrderFrame
        extends MasterDetailFrame {

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

	
	private JLabel statusLabel;
    private JLabel feeLabel;
    private JdbTextArea addressArea;
    private JLabel amountLabel;
    private JLabel countLabel;
    private StorageDataSet attr2DataSet;
	
    private class AbolishAction
            extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault()
                    .getCaption("ABOLISH"), null);
        }

        /**
         * Asks for confirmation first. Option type 0 gives yes/no buttons and 3 is the question
         * message type; anything other than the first button (0) cancels the abolish.
         */
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(CustomerOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                            .getDefault().getCaption("CUO")),
                    CustomerOrderFrame.this.getTitle(), 0,
                    3) != 0) {
                return;
            }

            CustomerOrderFrame.this.runAction(abolishAction);
        }
    }

    private class CloseAction
            extends AbstractAction {

        CloseAction() {
            super(DataModel.getDefault()
                    .getCaption("CLOSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(closeAction);
        }
    }

    private class ConfirmAction
            extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(confirmAction);
        }
    }

    private class DisableAutoAdmAction
            extends AbstractAction {

        DisableAutoAdmAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "DISABLE_FUNCTION"), DataModel.getDefault().getCaption(
                            "CUO.AUTO_ADM")), null);
            
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(disableAutoAdmAction);
        }
    }

    private class EnableAutoAdmAction
            extends AbstractAction {

        EnableAutoAdmAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "ENABLE_FUNCTION"), DataModel.getDefault().getCaption(
                            "CUO.AUTO_ADM")), null);
        
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(enableAutoAdmAction);
        }
    }

    private class RedoAction
            extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault()
                    .getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(redoAction);
        }
    }

    private class ResumeAction
            extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault()
                    .getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(resumeAction);
        }
    }

    private class ReuseAction
            extends AbstractAction {

        ReuseAction() {
            super(DataModel.getDefault()
                    .getCaption("REUSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(reuseAction);
        }
    }

    private class SubmitAction
            extends AbstractAction {

        SubmitAction() {
            super(DataModel.getDefault()
                    .getCaption("SUBMIT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(submitAction);
        }
    }

    private class SuspendAction
            extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault()
                    .getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(suspendAction);
        }
    }

    // Runs the remote CustomerOrder operation matching the action on the
    // selected rows and reloads them with the returned records.
    private void runAction(final Action action) {
        final int[] selectedRows = this.listTable.getSelectedRows();
        // Internal row of the current record, restored in both finally blocks so the user's cursor
        // ends where it started even if a remote call fails partway.
        final long savedRow = this.masterDataSet.getInternalRow();
        final long[] rowKeys;

        // Only a multi-row selection gets a key array; a single selection leaves rowKeys null, and
        // both the worker and the hook branch on that null to choose the single-call or per-row
        // path.
        if (selectedRows.length > 1) {
            rowKeys = new long[selectedRows.length];
        } else {
            rowKeys = null;
        }

        // The remote work runs in the worker; the hook below runs afterwards with its return
        // value, an Object[] of per-row results for a multi-row selection or a single record-set
        // array otherwise.
        this.worker.setWorker(new WireWorker.Worker() {

            public Object work()
                    throws Throwable {
                String methodName = "";

                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof SubmitAction) {
                    methodName = "submit";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                } else if (action instanceof CloseAction) {
                    methodName = "close";
                } else if (action instanceof ReuseAction) {
                    methodName = "reuse";
                } else if (action instanceof EnableAutoAdmAction) {
                    methodName = "enableAutoAdmeasure";    	
                } else if (action instanceof DisableAutoAdmAction) {
                    methodName = "disableAutoAdmeasure";
                }

                // The action's class picks a method name on CustomerOrder, and every such method
                // must take (Object key, VariantHolder result, VariantHolder error) and return
                // Boolean. An action outside the chain leaves the name empty, so getMethod throws
                // NoSuchMethodException.
                Method method = CustomerOrder.class.getMethod(methodName,
                        new Class[] {Object.class, VariantHolder.class,
                                VariantHolder.class});
                VariantHolder errorHolder = new VariantHolder();
                VariantHolder resultHolder = new VariantHolder();
                CustomerOrder orderStub = (CustomerOrder) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(CustomerOrder.class);

                if (rowKeys != null) {
                    Object[] results;
                    // Saves masterLoading and mutes dataset events while the cursor walks the
                    // selected rows, so the moves do not fire master-change handling; the finally
                    // block puts both back.
                    boolean masterLoading = CustomerOrderFrame.this.masterLoading;
                    CustomerOrderFrame.this.masterLoading = true;
                    CustomerOrderFrame.this.masterDataSet
                            .enableDataSetEvents(false);
                    results = new Object[rowKeys.length];

                    try {
                        for (int i = 0; i < rowKeys.length;
                                i++) {
                            // Each selected view row is visited so buildKey() reads that record,
                            // and its internal row is kept for the hook. View positions can change
                            // once the data reloads, but internal rows stay fixed.
                            CustomerOrderFrame.this.masterDataSet
                                    .goToRow(selectedRows[i]);
                            rowKeys[i] = CustomerOrderFrame.this.masterDataSet
                                    .getInternalRow();

                            // A fresh five-slot array with only slot 0 filled is handed to each
                            // call, so one row's returned records never carry over into the next
                            // row's result.
                            TransientRecordSet[] sets = new TransientRecordSet[5];
                            sets[0] = new TransientRecordSet();
                            resultHolder.value = sets;

                            // A false return stops the loop at the first failing row and raises
                            // the server's message. Rows already processed have changed on the
                            // server, but none of them is reloaded, because the hook only runs on
                            // success.
                            if (!((Boolean) method.invoke(orderStub,
                                    new Object[] {
                                            CustomerOrderFrame.this.buildKey(),
                                            resultHolder, errorHolder}))
                                    .booleanValue()) {
                                throw new RemoteException(
                                        (String) errorHolder.value);
                            }

                            // results[i] lines up with rowKeys[i] and selectedRows[i]; the hook
                            // depends on this shared order to put each result back into the right
                            // record.
                            results[i] = resultHolder.value;
                        }
                    } finally {
                        CustomerOrderFrame.this.masterDataSet
                                .goToInternalRow(savedRow);
                        CustomerOrderFrame.this.masterLoading = masterLoading;
                        CustomerOrderFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }

                    return results;
                } else {
                    TransientRecordSet[] sets = new TransientRecordSet[5];
                    sets[0] = new TransientRecordSet();
                    resultHolder.value = sets;

                    if (!((Boolean) method.invoke(orderStub, new Object[] {
                            CustomerOrderFrame.this.buildKey(), resultHolder,
                            errorHolder}))
                            .booleanValue()) {
                        throw new RemoteException((String) errorHolder.value);
                    }

                    return resultHolder.value;
                }
            }
        });

        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // Clears itself first so a later worker run started from this frame does not
                // invoke this reload hook again.
                CustomerOrderFrame.this.worker.setHook(null);

                if (rowKeys != null) {
                    boolean masterLoading = CustomerOrderFrame.this.masterLoading;
                    CustomerOrderFrame.this.masterLoading = true;
                    CustomerOrderFrame.this.masterDataSet
                            .enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowKeys.length;
                                i++) {
                            // Goes back by internal row rather than by selection index, and loads
                            // each returned entity into the record it was produced for, with the
                            // same event muting as during the calls.
                            CustomerOrderFrame.this.masterDataSet
                                    .goToInternalRow(rowKeys[i]);
                            CustomerOrderFrame.this.loadEntity(
                                    ((RecordSet[]) ((Object[]) result)[i])
                                    );
                        }
                    } finally {
                        CustomerOrderFrame.this.masterDataSet
                                .goToInternalRow(savedRow);
                        CustomerOrderFrame.this.masterLoading = masterLoading;
                        CustomerOrderFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }
                } else {
                    CustomerOrderFrame.this.loadEntity(((RecordSet[]) result));
                }

                // Refreshes the status display once, after all rows are reloaded and the cursor is
                // back on the saved row.
                CustomerOrderFrame.this.showStatus();
            }
        });

        this.worker.start();
    }
    
    
    
   
    protected void prepareConditions() {
        // Attaches one picker to the listed condition items. Personnel items take PRSNL_NUM, shop
        // takes UNIT_NUM, and customer and card take their own number fields.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
            "SHOP_NUM", "CUST_NUM", "CARD_NUM", "OPR_NUM", "SMTR_NUM",
            "CLSR_NUM"}, new ConditionValuePickable() {
                public boolean pick(ConditionItem item,
                        VariantHolder<Object> result) {
                    // Returns false without touching the result when the dialog is cancelled (null
                    // record set), so the condition keeps its old value.
                    String itemName = item.name;
                    RecordSet populatedSysOwnerUnits;
                    RecordSet populatedSysOwnerPersonnels;
                    Object pickedValue = null;

                    // The operator, submitter and closer conditions all pick from the same owner
                    // personnel list of kind "US".
                    if (itemName.equals("OPR_NUM") ||
                            itemName.equals("SMTR_NUM") ||
                            itemName.equals("CLSR_NUM")) {
                        populatedSysOwnerPersonnels = SysOwnerPersonnelSelectDialog.
                                select(CustomerOrderFrame.this, ownerId,
                                "US", null, true, false);

                        if (populatedSysOwnerPersonnels != null) {
                            // Several picked records give a String[] of numbers. Otherwise record
                            // 0 is read, which assumes a non-null set from the dialog has at least
                            // one record.
                            if (populatedSysOwnerPersonnels.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerPersonnels.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerPersonnels.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerPersonnels.
                                            getRecord(i).getField("PRSNL_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerPersonnels.getRecord(0).getField(
                                        "PRSNL_NUM").getString();
                            }
                        }
                    }

                    else if (itemName.equals("SHOP_NUM")) {
                        // Shops are picked as owner units of kind "SH", under the
                        // CUSTOMER_ORDER_ADD key passed to the dialog.
                        populatedSysOwnerUnits = SysOwnerUnitSelectDialog.select(CustomerOrderFrame.this,
                                ownerId, "SH", null, true, true,
                                "CUSTOMER_ORDER_ADD");

                        if (populatedSysOwnerUnits != null) {
                            if (populatedSysOwnerUnits.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerUnits.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerUnits.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerUnits.
                                            getRecord(i).getField("UNIT_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerUnits.getRecord(0).getField(
                                        "UNIT_NUM").getString();
                            }
                        }
                    }else if (itemName.equals("CUST_NUM")) {
                    	// The unit variable is reused here to hold the customer selection; the
                    	// field read is CUST_NUM.
                    	populatedSysOwnerUnits = CustomerSelectDialog.select(CustomerOrderFrame.this,
                                null, true, false);

                        if (populatedSysOwnerUnits != null) {
                            if (populatedSysOwnerUnits.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerUnits.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerUnits.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerUnits.
                                            getRecord(i).getField("CUST_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerUnits.getRecord(0).getField(
                                        "CUST_NUM").getString();
                            }
                        }
                    }else if (itemName.equals("CARD_NUM")) {
                    	// The unit variable is reused again for the card selection, read by
                    	// CARD_NUM.
                    	populatedSysOwnerUnits = CardSelectDialog.select(CustomerOrderFrame.this,
                                null, false, false);

                        if (populatedSysOwnerUnits != null) {
                            if (populatedSysOwnerUnits.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerUnits.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerUnits.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerUnits.
                                            getRecord(i).getField("CARD_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerUnits.getRecord(0).getField(
                                        "CARD_NUM").getString();
                            }
                        }
                    }
                    // A single value is stored as a String and several as a String[], so consumers
                    // of the condition must accept either form.
                    if (pickedValue != null) {
                        result.value = pickedValue;
                    }

                    return pickedValue != null;
                }
            }
                                                              );
    }
    
   
}
