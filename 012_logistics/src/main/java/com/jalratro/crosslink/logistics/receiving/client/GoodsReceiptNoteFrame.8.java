package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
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
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {
  private JdbTextField headerTextField;
  private JPanel panel;
  private JCheckBox checkBox;
  
  private StorageDataSet auxDataSet;
  // Column currently being recalculated by updatePrices; guards against re-entry.
  private String priceEditColumn = null;
  private String bxiStockLimit;
  private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Any answer other than 0 cancels the abolish.
      if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
          MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel
              .getDefault().getCaption("GRN")), getTitle(),
          0, 3) != 0) {
        return;
      }

      runAction(abolishAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class ReceiveAction extends AbstractAction {
    ReceiveAction() {
      super(DataModel.getDefault().getCaption("RECEIVE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(receiveAction);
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

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class ReverseStoreAction extends AbstractAction {
    ReverseStoreAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), DataModel.getDefault().getCaption("STORE")),
          null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reverseStoreAction);
    }
  }

  private class ReverseAcceptAction extends AbstractAction {
    ReverseAcceptAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), DataModel.getDefault().getCaption("TAKE_OVER")),
          null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reverseAcceptAction);
    }
  }

  private class ReverseReceiveAction extends AbstractAction {
    ReverseReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), DataModel.getDefault().getCaption("RECEIVE")),
          null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reverseReceiveAction);
    }
  }

  private class StopStoreAction extends AbstractAction {
    StopStoreAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "STOP_ACTION"), DataModel.getDefault().getCaption("STORE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
          resourceBundle.getString("MSG_GRN_STOP_STORE"), title,
          0, 3) != 0) {
        return;
      }

      runAction(stopStoreAction);
    }
  }

  private class StopAcceptAction extends AbstractAction {
    StopAcceptAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "STOP_ACTION"), DataModel.getDefault().getCaption("TAKE_OVER")),
          null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
          resourceBundle.getString("MSG_GRN_STOP_TAKE_OVER"), title,
          0, 3) != 0) {
        return;
      }

      runAction(stopAcceptAction);
    }
  }

  // Calls the server method matching the action on every selected note
  // (or on the current one) and reloads the returned entities.
  private void runAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    // Remembered so every multi-row pass can return to the row the user was on, even if a call
    // fails.
    final long savedRow = masterDataSet.getInternalRow();
    // Only allocated for a multi-row selection; with one or no selected row the action runs on the
    // current master row alone.
    final long[] rowIds = selectedRows.length > 1 ? new long[selectedRows.length]
        : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String m = "";

        if (action instanceof ConfirmAction) {
          m = "confirm";
        } else if (action instanceof RedoAction) {
          m = "redo";
        } else if (action instanceof SuspendAction) {
          m = "suspend";
        } else if (action instanceof ResumeAction) {
          m = "resume";
        } else if (action instanceof AbolishAction) {
          m = "abolish";
        } else if (action instanceof StopAcceptAction) {
          m = "stopTakeOver";
        } else if (action instanceof ReverseAcceptAction) {
          m = "reverseTakeOver";
        } else if (action instanceof ReceiveAction) {
          m = "receive";
        } else if (action instanceof ReverseReceiveAction) {
          m = "reverseReceive";
        } else if (action instanceof StopStoreAction) {
          m = "stopStore";
        } else if (action instanceof ReverseStoreAction) {
          m = "reverseStore";
        }

        // The action class picks a server method by name, and the interface must expose that name
        // with exactly (Object key, VariantHolder content, VariantHolder error). An action with no
        // match leaves m empty and the lookup throws.
        Method method = GoodsReceiptNote.class.getMethod(m,
            new Class[] { Object.class, VariantHolder.class,
                VariantHolder.class });
        VariantHolder error = new VariantHolder();
        VariantHolder content = new VariantHolder();

        GoodsReceiptNote grn = (GoodsReceiptNote) new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(GoodsReceiptNote.class);

        if (rowIds != null) {
          // Row navigation below must not trigger the frame's normal load-on-move behaviour, so
          // loading is flagged and dataset events are off until the finally block puts both back.
          boolean saved = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          Object[] set = new Object[rowIds.length];

          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToRow(selectedRows[i]);
              // Internal row ids are kept so the hook can revisit the same records later, in the
              // same order as the results in set.
              rowIds[i] = masterDataSet.getInternalRow();

              // Only the row that was current when the action started asks for detail sets (slots
              // 1 and 4) from these four methods. Other rows request just the header, which keeps
              // the batch call light.
              if ((m.equals("receive") || m.equals("reverseReceive")
                  || m.equals("confirm") || m.equals("redo"))
                  && rowIds[i] == savedRow) {
                content.value = new TransientRecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet(),
                    null, null,
                    new TransientRecordSet() };
              } else {
                content.value = new TransientRecordSet[] {
                    new TransientRecordSet(), null, null, null, null };
              }

              // Each server method returns false and leaves a message in error on failure. The
              // first failing note stops the batch, and notes already processed are not rolled
              // back here.
              if (!((Boolean) method.invoke(grn, new Object[] {
                  buildKey(), content, error })).booleanValue())
                throw new RemoteException((String) error.value);

              set[i] = content.value;
            }

            // One result array per selected row. Returning here skips the single-row call below.
            return set;
          } finally {
            masterDataSet.goToInternalRow(savedRow);
            masterLoading = saved;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          if (m.equals("receive") || m.equals("reverseReceive")
              || m.equals("confirm") || m.equals("redo")) {
            content.value = new TransientRecordSet[] {
                new TransientRecordSet(), new TransientRecordSet(), null,
                null, new TransientRecordSet() };
          } else {
            content.value = new TransientRecordSet[] {
                new TransientRecordSet(), null, null, null, null };
          }
        }

        // Single-row path: the key comes from the current master row.
        if (!((Boolean) method.invoke(grn, new Object[] { buildKey(), content,
            error })).booleanValue())
          throw new RemoteException((String) error.value);

        return content.value;
      }
    });

    worker.setHook(new WireWorker.Hook() {
      public void hook(Object object) {
        // Cleared at once so a later worker run does not replay this reload.
        worker.setHook(null);

        if (rowIds != null) {
          boolean saved = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              // object[i] belongs to rowIds[i] because both were filled in the same loop order.
              loadEntity((RecordSet[]) ((Object[]) object)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(savedRow);
            masterLoading = saved;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity((RecordSet[]) object);

        showStatus();
      }
    });

    worker.start();
  }

  /**
   * Keeps FNL_PRICE = UNIT_PRICE x DISC_RATE in step from whichever side was edited. With cost
   * enabled it also keeps UNIT_COST = APP_PRICE + FNL_PRICE, where a null part counts as absent.
   */
  private void updatePrices(Column column) {
    // Setting a price column fires a change event that comes back here, and this guard stops that
    // loop.
    if (priceEditColumn != null)
      return;

    priceEditColumn = column.getColumnName();

    try {
      DataSet ds = column.getDataSet();
      if (priceEditColumn.equals("UNIT_PRICE")
          || priceEditColumn.equals("DISC_RATE")
          || priceEditColumn.equals("APP_PRICE")) {
        // Example: 12.50 x 0.85 gives 10.6250, rounded half-up to scale 4.
        if (!ds.isNull("UNIT_PRICE") && !ds.isNull("DISC_RATE"))
          ds.setBigDecimal("FNL_PRICE", ds.getBigDecimal("UNIT_PRICE").multiply(
              ds.getBigDecimal("DISC_RATE")).setScale(4, BigDecimal.ROUND_HALF_UP));
        else
          ds.setAssignedNull("FNL_PRICE");
        if (grnControl.costEnabled) {
          if (!ds.isNull("APP_PRICE")) {
            if (!ds.isNull("FNL_PRICE"))
              ds.setBigDecimal("UNIT_COST", ds.getBigDecimal("APP_PRICE").add(
                  ds.getBigDecimal("FNL_PRICE")));
            else
              ds.setBigDecimal("UNIT_COST", ds.getBigDecimal("APP_PRICE"));
          } else if (!ds.isNull("FNL_PRICE"))
            ds.setBigDecimal("UNIT_COST", ds.getBigDecimal("FNL_PRICE"));
          else
            ds.setAssignedNull("UNIT_COST");
        }
      } else {
        // FNL_PRICE was edited, so the discount is derived backwards: 10.625 / 12.50 gives
        // DISC_RATE 0.8500.
        if (ds.isNull("FNL_PRICE")){
          ds.setAssignedNull("UNIT_PRICE");
          ds.setAssignedNull("DISC_RATE");
        }else if ((!ds.isNull("UNIT_PRICE")) && (ds.getBigDecimal("UNIT_PRICE").doubleValue()!= 0.0))
          ds.setBigDecimal("DISC_RATE", ds.getBigDecimal("FNL_PRICE").divide(
              ds.getBigDecimal("UNIT_PRICE"), 4, BigDecimal.ROUND_HALF_UP));
        else {
          // With no usable unit price (null or zero), the final price becomes the unit price at
          // full rate 1.
          ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
          ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
      }
    } finally {
      priceEditColumn = null;
    }
  }

  /**
   * Recomputes line amounts from quantity and prices after an edit. Values are computed in double
   * and then wrapped in BigDecimal.
   */
  private void updateAmounts(Column column) {
    // Re-entry guard, because the setters below fire column changes again.
    if (changedColumn != null)
      return;

    DataSet ds = column.getDataSet();

    // Without a quantity no amount can exist, so all four are cleared. This happens before the
    // guard is set.
    if (ds.isNull("QTY")) {
      ds.setAssignedNull("VAL");
      ds.setAssignedNull("TAX");
      ds.setAssignedNull("MKV");
      ds.setAssignedNull("COST");

      return;
    }

    try {
      changedColumn = column.getColumnName();

      if (changedColumn.equals("QTY") || changedColumn.equals("FNL_PRICE")) {
        // VAL = FNL_PRICE x QTY, for example 10.625 x 4 = 42.5.
        if (ds.isNull("FNL_PRICE"))
          ds.setAssignedNull("VAL");
        else
          ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal(
              "FNL_PRICE").doubleValue()
              * ds.getBigDecimal("QTY").doubleValue()));
      }

      if (changedColumn.equals("QTY") || changedColumn.equals("TAX_RATE")
          || changedColumn.equals("FNL_PRICE")) {
        // VAL is treated as tax-inclusive, so TAX = VAL / (1 + rate) x rate. For example, 113 /
        // 1.13 x 0.13 = 13.
        if (!ds.isNull("TAX_RATE") && !ds.isNull("FNL_PRICE"))
          ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL")
              .doubleValue()
              / (1 + ds.getBigDecimal("TAX_RATE").doubleValue())
              * ds.getBigDecimal("TAX_RATE").doubleValue()));
        else
          ds.setAssignedNull("TAX");
      }

      // Inverse of the above: TAX_RATE = TAX / (VAL - TAX). For example, 13 / (113 - 13) = 0.13.
      if (changedColumn.equals("TAX"))
        ds.setBigDecimal("TAX_RATE", new BigDecimal(ds.getBigDecimal("TAX")
            .doubleValue()
            / ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX"))
                .doubleValue()));

      // MKV = MK_UNIT_PRICE x QTY, and it is null when there is no market unit price.
      if (changedColumn.equals("QTY")
          || changedColumn.equals("MK_UNIT_PRICE")) {
        if (ds.isNull("MK_UNIT_PRICE"))
          ds.setAssignedNull("MKV");
        else
          ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal(
              "MK_UNIT_PRICE").doubleValue()
              * ds.getBigDecimal("QTY").doubleValue()));
      }

      // Cost amounts are kept only when cost tracking is enabled. COST = UNIT_COST x QTY.
      if (grnControl.costEnabled && (changedColumn.equals("QTY") || changedColumn.equals("UNIT_COST"))) {
        if (ds.isNull("UNIT_COST"))
          ds.setAssignedNull("COST");
        else
          ds.setBigDecimal("COST", new BigDecimal(ds.getBigDecimal("UNIT_COST").doubleValue()
              * ds.getBigDecimal("QTY").doubleValue()));
      }
    } finally {
      changedColumn = null;
    }
  }

}
