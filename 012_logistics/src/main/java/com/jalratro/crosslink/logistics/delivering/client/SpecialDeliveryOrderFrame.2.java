package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.TableScrollPane;
import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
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
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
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

public class SpecialDeliveryOrderFrame extends MasterDetailFrame {

  private TableScrollPane detailScrollPane;

  private JLabel bxiTtlBoxLabel;

  private JLabel boxValLabel;

  private JdbLabel boxValSumLabel;

  private JPanel bottomPanel;

  private JPanel conditionPanel;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
      "OWNER_ID");

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Only abolishing asks for confirmation. Any answer other than YES, including closing the
      // dialog, cancels the action.
      if (JOptionPane.showConfirmDialog(
          SpecialDeliveryOrderFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
              "SDO")), getTitle(), JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        return;

      runAction(abolishAction);
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(closeAction);
    }
  }

  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reuseAction);
    }
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "DELIV_WAREH_NUM", "RCV_UNIT_CODE", "RCV_WAREH_NUM", "REL_DOC_UNIT_CODE",
        "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {
      @Override
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        // Null means nothing was picked. In that case the condition value is left untouched and
        // false is returned.
        Object object = null;
        if (item.name.equals("DELIV_WAREH_NUM")) {
          RecordSet ds = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
              ownerId, "WH", null, true, true);
          if (ds != null) {
            // A multi-select returns a String array, while a single pick returns a plain String.
            // Callers of the condition value must handle both forms.
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("UNIT_NUM").getString();
            } else
              object = ds.getRecord(0).getField("UNIT_NUM").getString();
          }
        } else if (item.name.equals("RCV_UNIT_CODE")) {
          RecordSet ds = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
              ownerId, null, true, true);
          if (ds != null) {
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("UNIT_CODE")
                    .getString();
            } else
              object = ds.getRecord(0).getField("UNIT_CODE").getString();
          }
        } else if (item.name.equals("RCV_WAREH_NUM")
            || item.name.equals("REL_DOC_UNIT_CODE")) {
          // RCV_WAREH_NUM limits the choice to "WH" units. REL_DOC_UNIT_CODE allows any unit, and
          // both read UNIT_CODE.
          RecordSet ds = SysUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
              item.name.equals("RCV_WAREH_NUM") ? "WH" : null, null, true, true);
          if (ds != null) {
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("UNIT_CODE")
                    .getString();
            } else
              object = ds.getRecord(0).getField("UNIT_CODE").getString();
          }
        } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          RecordSet ds = SysOwnerPersonnelSelectDialog.select(
              SpecialDeliveryOrderFrame.this, ownerId, "US", null, true, true);
          if (ds != null) {
            if (ds.recordCount() > 1) {
              object = new String[ds.recordCount()];
              for (int i = 0; i < ds.recordCount(); ++i)
                ((String[]) object)[i] = ds.getRecord(i).getField("PRSNL_NUM")
                    .getString();
            } else
              object = ds.getRecord(0).getField("PRSNL_NUM").getString();

          }
        }
        if (object != null)
          value.value = object;

        return (object != null);
      }
    });
  }

  @SuppressWarnings("rawtypes")
  private void runAction(final Action action) {
    // Row indexes are read on the calling thread before the worker starts; the worker and hook
    // rely on this snapshot, not on the selection at the time they run.
    final int[] rows = listTable.getSelectedRows();
    // The focused master row is remembered so that both the worker and the hook can return to it
    // after walking the other selected rows.
    final long masterRow = masterDataSet.getInternalRow();
    // Stays null for a single selection, and that null is what the worker and hook test to pick
    // the single-row path. When several rows are selected, it is filled during the worker loop
    // with stable internal row ids, which the hook then uses to find the same records again.
    final long[] internalRows = rows.length > 1 ? new long[rows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      @SuppressWarnings("unchecked")
      public Object work() throws Throwable {
        // Each action subclass maps to a SpecialDeliveryOrder method of the same lower-case name.
        // An action type not listed here leaves the name empty, and getMethod then throws
        // NoSuchMethodException.
        String name = "";
        if (action instanceof ConfirmAction)
          name = "confirm";
        else if (action instanceof RedoAction)
          name = "redo";
        else if (action instanceof CheckAction)
          name = "check";
        else if (action instanceof UncheckAction)
          name = "uncheck";
        else if (action instanceof SuspendAction)
          name = "suspend";
        else if (action instanceof ResumeAction)
          name = "resume";
        else if (action instanceof AbolishAction)
          name = "abolish";
        else if (action instanceof CloseAction)
          name = "close";
        else if (action instanceof ReuseAction)
          name = "reuse";
        // Every service operation shares the signature (key, data holder, message holder) and
        // returns a Boolean. A false result means the message holder carries the error text.
        Method method = SpecialDeliveryOrder.class.getMethod(name, Object.class,
            VariantHolder.class, VariantHolder.class);
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder dataHolder = new VariantHolder();
        SpecialDeliveryOrder obj = (SpecialDeliveryOrder) new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(SpecialDeliveryOrder.class);
        if (internalRows != null) {
          // While the selected rows are walked, masterLoading is set and data set events are off.
          // This keeps each goToRow from firing the normal master-change handling.
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          // One slot per selected row, in selection order. The hook reads them back with the same
          // index as internalRows.
          Object[] recordSetArray = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // Moving to the row first is what lets buildKey() produce the key of that row rather
              // than of the focused one.
              masterDataSet.goToRow(rows[i]);
              internalRows[i] = masterDataSet.getInternalRow();
              // A fresh three-slot array is made for each row, with only slot 0 set, so no row's
              // reply can overwrite an earlier row's entry already stored in recordSetArray.
              dataHolder.value = new TransientRecordSet[3];
              ((TransientRecordSet[]) dataHolder.value)[0] = new TransientRecordSet();

              // The first failed row ends the loop with a RemoteException. Rows processed before
              // it have already been changed on the server, but their results are thrown away and
              // never reach the hook.
              if ((Boolean) method.invoke(obj, buildKey(), dataHolder, messageHolder))
                recordSetArray[i] = dataHolder.value;
              else
                throw new RemoteException((String) messageHolder.value);
            }
          } finally {
            // Done in finally so that the focus, the loading flag and events are put back even
            // when a row fails.
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
          return recordSetArray;
        } else {
          dataHolder.value = new TransientRecordSet[3];
          ((TransientRecordSet[]) dataHolder.value)[0] = new TransientRecordSet();

          if ((Boolean) method.invoke(obj, buildKey(), dataHolder, messageHolder))
            return dataHolder.value;
          else
            throw new RemoteException((String) messageHolder.value);
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself so that a later run of the shared worker does not reuse this
        // closure with stale rows.
        worker.setHook(null);
        if (internalRows != null) {
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              // Internal row ids are used here instead of the table indexes, so each result lands
              // on the record it was fetched for.
              masterDataSet.goToInternalRow(internalRows[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity((RecordSet[]) result);
        // Status is refreshed once, after every row has been reloaded.
        showStatus();
      }
    });
    worker.start();
  }

}
