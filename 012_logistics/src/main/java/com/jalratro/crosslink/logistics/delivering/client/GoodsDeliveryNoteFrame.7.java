package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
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

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
  private JdbTextArea textArea;

  private JdbTextField textField;

  private JLabel primaryLabel;

  private JLabel secondaryLabel;

  private JLabel tertiaryLabel;

  private String pendingValue = null;

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      // Each action's caption comes from DataModel; runAction identifies the action by its class,
      // not by its caption.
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

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Option type 0 with message type 3 asks yes/no, and only a result of 0 (yes) runs the
      // action.
      if (JOptionPane.showConfirmDialog(
            GoodsDeliveryNoteFrame.this,
            MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("GDN")), //$NON-NLS-1$
            GoodsDeliveryNoteFrame.this.getTitle(),
            0,
            3) == 0) {
        runAction(abolishAction);
      }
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

  private class StopFetchAction extends AbstractAction {
    StopFetchAction() {
      super(MessageFormat.format(
              DataModel.getDefault().getCaption("STOP_ACTION"),
              DataModel.getDefault().getCaption("FETCH")),
              null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(
            GoodsDeliveryNoteFrame.this,
            resourceBundle.getString("MSG_GDN_STOP_FETCH"), //$NON-NLS-1$
            GoodsDeliveryNoteFrame.this.title,
            0,
            3) == 0) {
        runAction(stopFetchAction);
      }
    }
  }

  private class ReverseFetchAction extends AbstractAction {
    ReverseFetchAction() {
      super(MessageFormat.format(
              DataModel.getDefault().getCaption("REVERSE_ACTION"),
              DataModel.getDefault().getCaption("FETCH")),
              null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(
            GoodsDeliveryNoteFrame.this,
            MessageFormat.format(
              resourceBundle.getString("MSG_ACTION_OBJECT_PROMPT"), //$NON-NLS-1$
              MessageFormat.format(
                DataModel.getDefault().getCaption("REVERSE_ACTION"),
                DataModel.getDefault().getCaption("FETCH")),
              DataModel.getDefault().getCaption("GDN")),
            GoodsDeliveryNoteFrame.this.getTitle(),
            0,
            3) == 0) {
        runAction(reverseFetchAction);
      }
    }
  }

  private class DeliverAction extends AbstractAction {
    DeliverAction() {
      super(DataModel.getDefault().getCaption("DELIVER"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(deliverAction);
    }
  }

  private class ReverseDeliverAction extends AbstractAction {
    ReverseDeliverAction() {
      super(MessageFormat.format(
              DataModel.getDefault().getCaption("REVERSE_ACTION"),
              DataModel.getDefault().getCaption("DELIVER")),
              null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reverseDeliverAction);
    }
  }

  // Name of the column being recalculated; guards against re-entrant recalculation.
  private String recalcColumn = null;

  /**
   * Recomputes the derived money columns after an edit to one column. VAL = FNL_PRICE * QTY, TAX =
   * VAL / (1 + TAX_RATE) * TAX_RATE (the tax share of a tax-inclusive value), MKV = MK_UNIT_PRICE
   * * QTY. For example, QTY 10 at FNL_PRICE 11.7 gives VAL 117, and with TAX_RATE 0.17 it gives
   * TAX 17.
   */
  private void recalculateAmounts(Column column) {
    // Setting VAL, TAX and the other columns here can raise further change events; this guard
    // stops those nested calls from running.
    if (recalcColumn != null) {
      return;
    }

    DataSet parent = column.getDataSet();

    // With no quantity, every derived amount is cleared. This happens before recalcColumn is set,
    // so these clears are not guarded.
    if (parent.isNull("QTY")) { //$NON-NLS-1$
      parent.setAssignedNull("VAL"); //$NON-NLS-1$
      parent.setAssignedNull("TAX"); //$NON-NLS-1$
      parent.setAssignedNull("MKV"); //$NON-NLS-1$
      return;
    }

    try {
      recalcColumn = column.getColumnName();

      if (recalcColumn.equals("QTY") || recalcColumn.equals("FNL_PRICE")) { //$NON-NLS-1$ //$NON-NLS-2$
        if (parent.isNull("FNL_PRICE")) { //$NON-NLS-1$
          parent.setAssignedNull("VAL"); //$NON-NLS-1$
        } else {
          // The product is computed in double, so the BigDecimal holds binary rounding error and
          // not an exact decimal product.
          parent.setBigDecimal("VAL", new BigDecimal(parent.getBigDecimal( //$NON-NLS-1$
                "FNL_PRICE").doubleValue() //$NON-NLS-1$
                * parent.getBigDecimal("QTY").doubleValue())); //$NON-NLS-1$
        }
      }

      if (recalcColumn.equals("QTY") //$NON-NLS-1$
          || recalcColumn.equals("TAX_RATE") //$NON-NLS-1$
          || recalcColumn.equals("FNL_PRICE")) { //$NON-NLS-1$
        // VAL was already updated above when QTY or FNL_PRICE changed, so TAX reads the new value.
        if (parent.isNull("TAX_RATE") || parent.isNull("FNL_PRICE") //$NON-NLS-1$ //$NON-NLS-2$
            || parent.isNull("VAL")) { //$NON-NLS-1$
          parent.setAssignedNull("TAX"); //$NON-NLS-1$
        } else {
          parent.setBigDecimal(
              "TAX", new BigDecimal( //$NON-NLS-1$
                  parent.getBigDecimal("VAL").doubleValue() //$NON-NLS-1$
                  / (1.0 + parent.getBigDecimal("TAX_RATE") //$NON-NLS-1$
                        .doubleValue())
                  * parent.getBigDecimal("TAX_RATE").doubleValue())); //$NON-NLS-1$
        }
      }

      // An edited TAX is turned back into a rate: TAX / (VAL - TAX). For example, 17 / (117 - 17)
      // = 0.17. TAX_RATE is not listed as a trigger in this branch, so TAX is not recomputed from
      // the new rate.
      if (recalcColumn.equals("TAX")) { //$NON-NLS-1$
        parent.setBigDecimal(
            "TAX_RATE", new BigDecimal(parent.getBigDecimal("TAX") //$NON-NLS-1$ //$NON-NLS-2$
                  .doubleValue() / parent.getBigDecimal("VAL") //$NON-NLS-1$
                  .subtract(parent.getBigDecimal("TAX")) //$NON-NLS-1$
                  .doubleValue()));
      }

      if (recalcColumn.equals("QTY") //$NON-NLS-1$
       || recalcColumn.equals("MK_UNIT_PRICE")) { //$NON-NLS-1$
        if (parent.isNull("MK_UNIT_PRICE")) { //$NON-NLS-1$
          parent.setAssignedNull("MKV"); //$NON-NLS-1$
        } else {
          parent.setBigDecimal("MKV", new BigDecimal(parent.getBigDecimal( //$NON-NLS-1$
                "MK_UNIT_PRICE").doubleValue() //$NON-NLS-1$
                * parent.getBigDecimal("QTY").doubleValue())); //$NON-NLS-1$
        }
      }
    } finally {
      recalcColumn = null;
    }
  }

  private void runAction(final Action action) {
    // Captured before the worker runs so the background loop and the hook see the same selection
    // and can restore the starting row.
    final int[] selectedRows = listTable.getSelectedRows();
    final long originalRow = masterDataSet.getInternalRow();
    // Multi-row mode only when more than one row is selected; with zero or one row the single-row
    // branch acts on the current master row.
    final long[] rowKeys = selectedRows.length > 1 ? new long[selectedRows.length] : null;

    worker.setWorker(
      new WireWorker.Worker() {
        public Object work() throws java.lang.Throwable {
          // If the action matches none of the types below, the name stays empty and getMethod
          // throws NoSuchMethodException.
          String methodName = ""; //$NON-NLS-1$

          if (action instanceof ConfirmAction) {
            methodName = "confirm"; //$NON-NLS-1$
          } else
          if (action instanceof RedoAction) {
            methodName = "redo"; //$NON-NLS-1$
          } else
          if (action instanceof SuspendAction) {
            methodName = "suspend"; //$NON-NLS-1$
          } else
          if (action instanceof ResumeAction) {
            methodName = "resume"; //$NON-NLS-1$
          } else
          if (action instanceof AbolishAction) {
            methodName = "abolish"; //$NON-NLS-1$
          } else
          if (action instanceof StopFetchAction) {
            methodName = "stopFetch"; //$NON-NLS-1$
          } else
          if (action instanceof ReverseFetchAction) {
            methodName = "reverseFetch"; //$NON-NLS-1$
          } else
          if (action instanceof DeliverAction) {
            methodName = "deliver"; //$NON-NLS-1$
          } else
          if (action instanceof ReverseDeliverAction) {
            methodName = "reverseDeliver"; //$NON-NLS-1$
          }

          // Every remote operation shares the signature (Object key, VariantHolder result,
          // VariantHolder error) and returns a Boolean success flag.
          Method method = GoodsDeliveryNote.class.getMethod(
                    methodName,
                    new Class<?>[] { Object.class, VariantHolder.class,
                      VariantHolder.class });
          VariantHolder errorMessage = new VariantHolder();
          VariantHolder result = new VariantHolder();

          GoodsDeliveryNote goodsDeliveryNote = (GoodsDeliveryNote)
            new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(GoodsDeliveryNote.class);

          // Each selected row is visited so buildKey() picks up that row's key; rowKeys records
          // the internal row ids so the hook can find the same rows again by id rather than by
          // view position.
          if (rowKeys != null) {
            boolean masterLoading2 = masterLoading;

            // Events are disabled and masterLoading is set while the cursor moves across rows, so
            // navigation does not trigger detail reloads; the previous masterLoading value is
            // restored, not just cleared.
            masterDataSet.enableDataSetEvents(false);
            masterLoading = true;

            Object[] results = new Object[rowKeys.length];

            try {
              for (int i = 0; i < rowKeys.length; ++i) {
                masterDataSet.goToRow(selectedRows[i]);
                rowKeys[i] = masterDataSet.getInternalRow();

                // For deliver, reverseDeliver, confirm and redo, only the row that was current
                // before the run asks for slots 1 and 4 as well as slot 0; other rows request slot
                // 0 only.
                if ((methodName.equals("deliver") //$NON-NLS-1$
                    || methodName.equals("reverseDeliver") //$NON-NLS-1$
                    || methodName.equals("confirm") //$NON-NLS-1$
                    || methodName.equals("redo")) //$NON-NLS-1$
                    && rowKeys[i] == originalRow) {
                  result.value = new TransientRecordSet[] {new TransientRecordSet(),
                      new TransientRecordSet(), null, null,
                      new TransientRecordSet()};
                } else {
                  result.value = new TransientRecordSet[] {new TransientRecordSet(),
                      null, null, null, null};
                }

                // The first failing row throws and stops the loop, so rows after it are not
                // processed while rows before it have already been sent; the finally block still
                // returns to the original row.
                if (!((Boolean) method.invoke(
                        goodsDeliveryNote,
                        new Object[] {buildKey(), result, errorMessage}))
                      .booleanValue()) {
                  // The message returned by the remote call becomes the text of the exception.
                  throw new RemoteException((String) errorMessage.value);
                }

                results[i] = result.value;
              }
            } finally {
              // Always returns to the starting row and re-enables events, even when a remote call
              // fails part way through.
              masterDataSet.goToInternalRow(originalRow);
              masterLoading = masterLoading2;
              masterDataSet.enableDataSetEvents(true);
            }

            return results;
          } else {
            // Single-row mode uses the same slot layout as the current row in multi-row mode.
            if (methodName.equals("deliver") //$NON-NLS-1$
                || methodName.equals("reverseDeliver") //$NON-NLS-1$
                || methodName.equals("confirm") //$NON-NLS-1$
                || methodName.equals("redo")) { //$NON-NLS-1$
              result.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                  null, null, new TransientRecordSet()};
            } else {
              result.value = new TransientRecordSet[] {new TransientRecordSet(), null, null, null, null};
            }

            if (!((Boolean) method.invoke(
                    goodsDeliveryNote,
                    new Object[] {buildKey(), result, errorMessage})).booleanValue()) {
              throw new RemoteException((String) errorMessage.value);
            }

            return result.value;
          }
        }
      });
    worker.setHook(
      new WireWorker.Hook() {
        public void hook(Object deliveryNoteVO) {
          // The hook clears itself so the shared worker does not replay it on a later run.
          worker.setHook(null);

          // In multi-row mode the result is an Object[] holding one RecordSet[] per row, in
          // selection order, and each result is loaded into the row it came from.
          if (rowKeys != null) {
            boolean masterLoading2 = masterLoading;

            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);

            try {
              for (int i = 0; i < rowKeys.length; ++i) {
                masterDataSet.goToInternalRow(rowKeys[i]);
                loadEntity(((RecordSet[]) ((Object[]) deliveryNoteVO)[i]));
              }
            } finally {
              masterDataSet.goToInternalRow(originalRow);
              masterLoading = masterLoading2;
              masterDataSet.enableDataSetEvents(true);
            }
          } else {
            loadEntity((RecordSet[]) deliveryNoteVO);
          }

          showStatus();
        }
      });

    worker.start();
  }

}
