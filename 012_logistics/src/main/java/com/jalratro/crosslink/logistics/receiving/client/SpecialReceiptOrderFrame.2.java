package com.jalratro.crosslink.logistics.receiving.client;

import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SpecialReceiptOrderFrame extends MasterDetailFrame {
  private JLabel infoLabel;
  private JLabel colorLabel;
  private JCheckBox assisInputCheck;
  private JPanel buttonPanel;
  private JPanel conditionPanel;
  private JLabel amountLabel;
  /**
   * The owner is read once, when the frame is built, and scopes every unit and personnel picker.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {
                                    "RCV_WAREH_NUM",
                                    "DELIV_WAREH_NUM", "DELIV_UNIT_CODE",
                                    "OPR_NUM",
                                    "CHKR_NUM"
    }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item,
                          VariantHolder<Object> value) {
        Object v;
        RecordSet rs;
        v = null;
        // Receiving warehouses and delivering units share one picker. Only the warehouse case
        // limits the dialog to "WH" units and returns UNIT_NUM; the delivering unit returns
        // UNIT_CODE.
        if (item.name.equals("RCV_WAREH_NUM") || item.name.equals("DELIV_UNIT_CODE")) {
          if ( (rs = SysOwnerUnitSelectDialog.select(
            SpecialReceiptOrderFrame.this, ownerId,
            item.name.equals("RCV_WAREH_NUM") ? "WH" : null, null, true, true)) !=
              null) {
            // A multi-selection yields a String array and a single selection yields a plain
            // String, so the condition must accept either form. This assumes a non-null result set
            // has at least one record.
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[])
                 v)[i] = item.name.equals("RCV_WAREH_NUM") ?
                    rs.getRecord(i).getField("UNIT_NUM").getString() :
                    rs.getRecord(i).getField("UNIT_CODE").getString();
              }
            }
            else {
              v = item.name.equals("RCV_WAREH_NUM") ?
                  rs.getRecord(0).getField("UNIT_NUM").getString() :
                  rs.getRecord(0).getField("UNIT_CODE").getString();
            }
          }
        }
        else if (item.name.equals("DELIV_WAREH_NUM")) {
          if ( (rs = SysOwnerUnitSelectDialog.select(
            SpecialReceiptOrderFrame.this, ownerId, "WH", null, true, true)) !=
              null) {
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[])
                 v)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
              }
            }
            else {
              v = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          if ( (rs = SysOwnerPersonnelSelectDialog.select(
            SpecialReceiptOrderFrame.this, ownerId,
            "US", null, true, true)) != null) {
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[])
                 v)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
              }
            }
            else {
              v = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // A cancelled dialog leaves v null, and returning false keeps the condition's existing
        // value.
        if (v != null) {
          value.value = v;
          return true;
        }
        return false;
      }
    });
  }

  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  redoAction);
    }
  }

  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  confirmAction);
    }
  }

  private class CheckAction
      extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  checkAction);
    }
  }

  private class UncheckAction
      extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  uncheckAction);
    }
  }

  private class SuspendAction
      extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  suspendAction);
    }
  }

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  resumeAction);
    }
  }

  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    /**
     * Abolish is the only action that asks first. Dialog option 0 is taken as Yes, and any other
     * answer, including closing the dialog, cancels.
     */
    public void actionPerformed(ActionEvent e) {
      // Check:Continue if confirmed
      if (JOptionPane.showConfirmDialog(SpecialReceiptOrderFrame.this,
                                        MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("SRO")}),
                                        getTitle(),
                                        0,
                                        3) !=
          0) {
        return;
      }

      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  abolishAction);
    }
  }

  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  closeAction);
    }
  }

  private class ReuseAction
      extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      SpecialReceiptOrderFrame.this.performAction(SpecialReceiptOrderFrame.this.
                                                  reuseAction);
    }
  }

  /**
   * Runs a status action on the current row, or on every selected row when more than one is
   * selected. The remote call runs in the worker and the results are loaded back in the hook.
   */
  private void performAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    final long internalRow = masterDataSet.getInternalRow();
    // This is allocated only for multi-row selections, and its non-null value is what picks the
    // batch path in both the worker and the hook. The worker fills it with internal row ids, so
    // the hook can find the same records even if view positions shift.
    final long[] selectedInternalRows = selectedRows.length > 1 ?
        new long[selectedRows.length] : null;

    // Work
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String m;
        Method method;
        SpecialReceiptOrder sro;
        TransientRecordSet[] entity;
        VariantHolder<TransientRecordSet[]> entityHolder;
        VariantHolder<String> resultHolder = new VariantHolder<String> ();

        if (action instanceof ConfirmAction) {
          m = "confirm";
        }
        else if (action instanceof RedoAction) {
          m = "redo";
        }
        else if (action instanceof CheckAction) {
          m = "check";
        }
        else if (action instanceof UncheckAction) {
          m = "uncheck";
        }
        else if (action instanceof SuspendAction) {
          m = "suspend";
        }
        else if (action instanceof ResumeAction) {
          m = "resume";
        }
        else if (action instanceof AbolishAction) {
          m = "abolish";
        }
        else if (action instanceof CloseAction) {
          m = "close";
        }
        else if (action instanceof ReuseAction) {
          m = "reuse";
        }
        else {
          m = "";
        }

        // Every server-side action must take exactly (Object key, VariantHolder entity,
        // VariantHolder result) and return a Boolean. An unmatched action leaves m empty, so
        // getMethod fails with NoSuchMethodException.
        method = SpecialReceiptOrder.class.getMethod(m,
            new Class[] {
            Object.class,
            VariantHolder.class, VariantHolder.class});

        entityHolder = new VariantHolder<TransientRecordSet[]> ();
        sro = (SpecialReceiptOrder)
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).
            newStub(SpecialReceiptOrder.class);

        if (selectedInternalRows != null) {
          // Row navigation below would otherwise fire master-change events and reload details for
          // each row. Setting masterLoading and disabling events suppresses that, and the finally
          // block restores both along with the original row.
          boolean ml = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] results = new Object[selectedInternalRows.length];

          try {
            for (int i = 0; i < selectedInternalRows.length; i++) {
              // buildKey reads the current master row, so the data set must be positioned on each
              // selected row before the call.
              masterDataSet.goToRow(selectedRows[i]);
              selectedInternalRows[i] = masterDataSet.getInternalRow();
              // Each call gets a fresh three-slot entity with only the first slot pre-created. The
              // server fills it in, and the holder's value is what gets loaded.
              entity = new TransientRecordSet[3];
              entity[0] = new TransientRecordSet();
              entityHolder.value = entity;
              if ( ( (Boolean) method.invoke(sro, new Object[] {buildKey(), entityHolder,
                                      resultHolder})).booleanValue()) {
                results[i] = entityHolder.value;
              }
              else {
                // The first failure aborts the whole batch. Earlier rows may already have been
                // changed on the server, but no results reach the hook, so their local display is
                // not refreshed.
                throw new RemoteException(resultHolder.value);
              }
            }
          }
          finally {
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = ml;
            masterDataSet.enableDataSetEvents(true);
          }

          return results;
        }
        else {
          entity = new TransientRecordSet[3];
          entity[0] = new TransientRecordSet();
          entityHolder.value = entity;
          if ( ( (Boolean) method.invoke(sro, new Object[] {buildKey(), entityHolder,
                                  resultHolder})).booleanValue()) {
            return entityHolder.value;
          }
          else {
            throw new RemoteException(resultHolder.value);
          }
        }
      }
    });

    // Hook
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself so it runs only for this action's result and is not reused by a
        // later worker start.
        worker.setHook(null);

        if (selectedInternalRows != null) {
          boolean ml = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < selectedInternalRows.length; i++) {
              // This goes by internal row id rather than view position, pairing result i with the
              // row it was fetched for.
              masterDataSet.goToInternalRow(selectedInternalRows[i]);
              loadEntity( ( (RecordSet[]) ( (Object[])
                                           result)[i]));
            }
          }
          finally {
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = ml;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          loadEntity( (RecordSet[]) result);
        }

        // Display
        showStatus();
      }
    });

    worker.start();
  }
}
