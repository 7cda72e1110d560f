package com.jalratro.crosslink.logistics.moving.client;

import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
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
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoodsMovingApplicationFrame extends MasterDetailFrame {
    
    private JPanel assisInputPanel;
    private JPanel conditionPanel;
    private JPanel detailPanel;

    private JCheckBox assisInputCheckBox;
    private BoxInputPanel boxInputPanel;

    /**
     * This field is never read or written here.
     */
    private Record currentRecord = null;

    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent ae) {

          // 0 = yes/no option, 3 = question message; 0 = yes
          if (JOptionPane.showConfirmDialog(GoodsMovingApplicationFrame.this,
                  MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                  new Object[] {DataModel.getDefault().
                  getCaption("GMA")}),
                  getTitle(),
                  0, 3) !=
            0) {
            return;
          }
            invokeAction(abolishAction);
        }
    }
    
    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            invokeAction(checkAction);
        }
    }

    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            invokeAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            invokeAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            invokeAction(resumeAction);
        }
    }

    private class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            invokeAction(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            invokeAction(uncheckAction);
        }
    }
    
    protected void prepareConditions() {
        // Binds a picker to the warehouse, operator and checker conditions. Each picker lists only
        // the units or personnel of the current OWNER_ID.
        ConditionItemsHelper.bindPicker(conditionItems, 
                                        new String[] {"WAREH_NUM", 
                                                      "OPR_NUM", 
                                                      "CHKR_NUM"}, 
                         new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem, 
                                VariantHolder<Object> value) {
                RecordSet returnValue = null;
                Object v = null;
                if (conditionItem.name.equals("WAREH_NUM")) {
                    if ((returnValue = 
                         SysOwnerUnitSelectDialog.select(GoodsMovingApplicationFrame.this, 
                                    (BigDecimal)(Consumer.getDefaultConsumer().
                                     getEnv("OWNER_ID")), "WH", null, true, 
                                    true)) != null) {
                        // If several entries are chosen, the condition value is an array of
                        // numbers. A single choice is stored as a plain String.
                        if (returnValue.recordCount() > 1) {
                            v = new String[returnValue.recordCount()];
                            for (int i = 0; i < returnValue.recordCount(); i++) {
                                ((String[])v)[i] = returnValue.getRecord(i).getField("UNIT_NUM").getString();
                            }
                        } 
                        else {
                            v = returnValue.getRecord(0).getField("UNIT_NUM").
                                getString();
                        }
                    }
                }
                else if (conditionItem.name.equals("OPR_NUM") || 
                         conditionItem.name.equals("CHKR_NUM")) {
                    if ((returnValue = 
                         SysOwnerPersonnelSelectDialog.select(GoodsMovingApplicationFrame.this, 
                                             (BigDecimal)(Consumer.
                                getDefaultConsumer().getEnv("OWNER_ID")), "US", 
                                null, true, true)) != null) {
                        if (returnValue.recordCount() > 1) {
                            v = new String[returnValue.recordCount()];
                            for (int i = 0; i < returnValue.recordCount(); i++) {
                                ((String[])v)[i] = returnValue.getRecord(i).getField("PRSNL_NUM").getString();
                            }
                        } else {
                            v = returnValue.getRecord(0)
                                .getField("PRSNL_NUM")
                                .getString();
                        }
                    }
                }

                // A cancelled dialog leaves value untouched and returns false, so the condition
                // keeps its previous value.
                if (v != null) {
                    value.value = v;
                }

                return v != null;
            }
        });

    }

    /**
     * Runs the server operation that matches the action on every selected master row, or on the
     * current row only. Each returned entity is then reloaded into the master data set.
     */
    private void invokeAction(final Action action) {
        final int[] selectedRows = listTable.getSelectedRows();
        // The cursor position is saved as an internal row id, so both the worker and the hook can
        // put the user back on the row they started from.
        final long savedRow = masterDataSet.getInternalRow();
        // Only a multi-row selection gets an id array. With zero or one selected row this stays
        // null and the single-record branch acts on the current master row.
        final long[] internalRows = selectedRows.length > 1 ?
                                    new long[selectedRows.length] : null;

            worker.setWorker(new WireWorker.Worker() {
                           public Object work() throws Throwable {
                               String name = "";
                               if (action instanceof ConfirmAction) {
                                   name = "confirm";
                               }
                               else if (action instanceof RedoAction) {
                                   name = "redo";
                               }
                               else if (action instanceof CheckAction) {
                                   name = "check";
                               }
                               else if (action instanceof UncheckAction) {
                                   name = "uncheck";
                               }
                               else if (action instanceof SuspendAction) {
                                   name = "suspend";
                               }
                               else if (action instanceof ResumeAction) {
                                   name = "resume";
                               }
                               else if (action instanceof AbolishAction) {
                                   name = "abolish";
                               }

                               // The server operation is found by name. Each name must match a
                               // GoodsMovingApplication method taking (Object, VariantHolder,
                               // VariantHolder). An action class not listed above leaves name
                               // empty, and getMethod then throws NoSuchMethodException.
                               Method method = GoodsMovingApplication.class.
                                                                 getMethod(name, 
                                       new Class[] {Object.class, 
                                                    VariantHolder.class, 
                                                    VariantHolder.class});

                               VariantHolder message = new VariantHolder();
                               VariantHolder recordSets = new VariantHolder();
                               GoodsMovingApplication gma = (GoodsMovingApplication)
                                       new RMIProxy(Consumer.getDefaultConsumer().
                                                      getSession()).
                                           newStub(GoodsMovingApplication.class);

                               if (internalRows != null) {

                                    // masterLoading is set and dataset events are off while the
                                    // cursor moves, so that stepping through rows doesn't fire the
                                    // frame's row-change handling. The old flag is saved so it can
                                    // be restored rather than forced to false.
                                    boolean saveLoading = masterLoading;
                                    masterLoading = true;
                                   masterDataSet.enableDataSetEvents(false);

                                   Object[] workerResult = new Object[internalRows.
                                           length];

                                   try {
                                       for (int i = 0; i < internalRows.length;
                                            ++i) {
                                           // The loop walks selectedRows by view index but records
                                           // the internal row id. The hook later goes back by
                                           // internal id, because view positions can change once
                                           // entities are reloaded.
                                           masterDataSet.goToRow(selectedRows[i]);
                                           internalRows[i] = masterDataSet.
                                                   getInternalRow();
                                           // A fresh four-slot array goes into the holder for each
                                           // row, so one row's server result can't show up in the
                                           // next row's entry of workerResult.
                                           TransientRecordSet[] sets = new TransientRecordSet[4];
                                           sets[0] = new TransientRecordSet();
                                           recordSets.value = sets;

                                           // buildKey() is called after goToRow, so it reads the
                                           // key of the row the cursor is now on.
                                           if (!((Boolean)method.invoke(gma,
                                                   new Object[] {buildKey(),
                                                    recordSets, message}))
                                               .
                                               booleanValue()) {
                                               // The first false reply stops the loop, and the
                                               // server's message becomes the exception text that
                                               // the worker reports.
                                               throw new RemoteException((String)
                                                       message.value);
                                           }

                                           workerResult[i] = recordSets.value;
                                       }
                                   } finally {
                                       // The cursor, masterLoading and dataset events are restored
                                       // even when a row fails. If a row fails, the rows before it
                                       // have already been processed on the server but are never
                                       // reloaded here, because the exception skips the return.
                                       masterDataSet.goToInternalRow(savedRow);
                                       masterLoading = saveLoading;
                                       masterDataSet.enableDataSetEvents(true);
                                   }

                                   return workerResult;
                               }
                               else {
                                   TransientRecordSet[] sets = new TransientRecordSet[4];
                                   sets[0] = new TransientRecordSet();
                                   recordSets.value = sets;

                                   if (!((Boolean)method.invoke(gma,
                                           new Object[] {buildKey(),
                                            recordSets, message})).
                                       booleanValue()) {
                                       throw new RemoteException((String)
                                               message.value);
                                   }

                                   return recordSets.value;
                               }
                           }
                       });

          worker.setHook(new WireWorker.Hook() {
                         public void hook(Object result) {
                             // The hook clears itself first, so it runs only once for this start
                             // and isn't reused by a later action on the same worker.
                             worker.setHook(null);

                             if (internalRows != null) {
                                 boolean saveLoading = masterLoading;
                                 masterLoading = true;
                                 masterDataSet.enableDataSetEvents(false);

                                 try {
                                     for (int i = 0; i < internalRows.length;
                                          ++i) {
                                         // Each result is loaded into the row it came from:
                                         // result[i] belongs to internalRows[i].
                                         masterDataSet.goToInternalRow(
                                                 internalRows[i]);
                                         loadEntity( (RecordSet[])
                                                 ( (Object[]) result)[i]);
                                     }
                                 } finally {
                                     masterDataSet.goToInternalRow(savedRow);
                                     masterLoading = saveLoading;
                                     masterDataSet.enableDataSetEvents(true);
                                 }
                             }
                             else {
                                 loadEntity( (RecordSet[]) result);
                             }

                             // The status line is refreshed after the master rows have been
                             // reloaded.
                             showStatus();
            }
        });


          worker.start();
    }
    
}
