package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbTextField;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingNote;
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
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsMovingNoteFrame extends MasterDetailFrame {

  private JLabel codeLabel;

  private JPanel contentPanel;

  private JPanel cardButtonsPanel;

  private JLabel subEntityCodeLabel;

  private JdbTextField codeTextField;

  private JPanel headerWestPanel;

  /**
   * Each action class only forwards to runAction; its type picks the server method.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class ReverseExecuteAction extends AbstractAction {
    ReverseExecuteAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
          DataModel.getDefault().getCaption("RUN")), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reverseExecuteAction);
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

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Abolish selected objects?
      if (JOptionPane.showConfirmDialog(GoodsMovingNoteFrame.this, MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("GMN")), GoodsMovingNoteFrame.this.getTitle(),
          0, 3) != 0)
        return;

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

  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(executeAction);
    }
  }

  // Invokes the server operation matching the action on every selected row, then reloads them.
  private void runAction(final Action action) {
    final int[] rows = listTable.getSelectedRows();
    final long row = masterDataSet.getInternalRow();
    final long[] rows2 = rows.length > 1 ? new long[rows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";

        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof ExecuteAction) {
          methodName = "execute";
        } else if (action instanceof ReverseExecuteAction) {
          methodName = "reverseExecute";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }

        // The server method is looked up by name, so each name above must match a GoodsMovingNote
        // method taking (Object, VariantHolder, VariantHolder) and returning Boolean, or getMethod
        // throws.
        Method operation =
            GoodsMovingNote.class.getMethod(methodName, new Class[] { Object.class,
                VariantHolder.class, VariantHolder.class });
        VariantHolder eoiHolder = new VariantHolder();
        VariantHolder manyHolder = new VariantHolder();

        GoodsMovingNote goodsMovingNote =
            (GoodsMovingNote) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(GoodsMovingNote.class);

        // Several selected rows are processed in one background call; with a single row the
        // current master row is used directly and rows2 stays null.
        if (rows2 != null) {
          boolean saveState = masterLoading;

          // While masterLoading is set and data set events are off, moving the cursor to each
          // selected row does not trigger the usual row-change handling.
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          Object[] manys = new Object[rows2.length];

          try {
            for (int i = 0; i < rows2.length; i++) {
              masterDataSet.goToRow(rows[i]);
              // Internal rows are recorded because the hook later returns to each row by internal
              // row rather than by view index.
              rows2[i] = masterDataSet.getInternalRow();
              // A fresh four-slot result array with a new record set in the first slot is prepared
              // before every call, so one row's result never reuses another's.
              manyHolder.value = new TransientRecordSet[4];
              ((TransientRecordSet[]) manyHolder.value)[0] = new TransientRecordSet();

              if (!((Boolean) operation.invoke(goodsMovingNote, new Object[] { buildKey(),
                  manyHolder, eoiHolder }))) {
                // A false return aborts the whole batch with the server message from eoiHolder;
                // rows already processed are not reloaded because the hook is not reached.
                throw new RemoteException((String) eoiHolder.value);
              }

              manys[i] = manyHolder.value;
            }

            return manys;
          } finally {
            // The cursor, loading flag and events are restored even when a call fails, leaving the
            // frame on the row that was current before the action.
            masterDataSet.goToInternalRow(row);
            masterLoading = saveState;
            masterDataSet.enableDataSetEvents(true);
          }
        }

        manyHolder.value = new TransientRecordSet[4];
        ((TransientRecordSet[]) manyHolder.value)[0] = new TransientRecordSet();

        if (!((Boolean) operation.invoke(goodsMovingNote, new Object[] { buildKey(), manyHolder,
            eoiHolder }))) {
          throw new RemoteException((String) eoiHolder.value);
        }

        return manyHolder.value;
      }
    });

    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself so it runs only for this action and not for later uses of the
        // shared worker.
        worker.setHook(null);

        if (rows2 != null) {
          boolean saveState = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < rows2.length; i++) {
              masterDataSet.goToInternalRow(rows2[i]);
              // Results line up by index with rows2, so result i belongs to the i-th selected row.
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(row);
            masterLoading = saveState;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) result);
        }

        // The status is refreshed once after all reloads finish.
        showStatus();
      }
    });

    worker.start();
  }

  public void register(String unitCode) {
      this.show(null, true);
  }

}
