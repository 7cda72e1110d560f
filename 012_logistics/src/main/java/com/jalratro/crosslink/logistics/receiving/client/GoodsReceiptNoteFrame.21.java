package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GoodsReceiptNoteFrame
  extends MasterDetailFrame {

  private JdbTextField uidTextField;
  private JPanel uidPanel;
  private JLabel uidLabel;
  private JMenuItem menuItem;
  private JdbTable uidTable;
  private JPanel boxTabPanel;
  private StorageDataSet auxDataSet;
  private StorageDataSet uidDataSet;

  private boolean boxFilling = false;

  private String bxiStockLimit;

  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GoodsReceiptNoteFrame.class.getPackage().getName() + ".Res");

  private SuspendAction suspendAction = new SuspendAction();
  private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
  private StopAcceptAction stopAcceptAction = new StopAcceptAction();
  private StopStoreAction stopStoreAction = new StopStoreAction();

  private BigDecimal lastId = Global.UNKNOWN_ID;

  private class StopAcceptAction
      extends AbstractAction {
    StopAcceptAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "STOP_ACTION"), DataModel.getDefault().getCaption("TAKE_OVER")), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                                        resourceBundle.getString(
          "MSG_GRN_STOP_TAKE_OVER"), title, 0, 3) == 0) {
        runAction(stopAcceptAction);
      }
    }
  }

  private class StopStoreAction
      extends AbstractAction {
    StopStoreAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "STOP_ACTION"), DataModel.getDefault().getCaption("STORE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                                        resourceBundle.getString(
          "MSG_GRN_STOP_STORE"), title, 0, 3) == 0) {
        runAction(stopStoreAction);
      }
    }
  }

  private class StoreAction
      extends AbstractAction {
    StoreAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "FINISH_ACTION"), DataModel.getDefault().getCaption("STORE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      final int[] sRows = listTable.getSelectedRows();
      final long mInternalRow = masterDataSet.getInternalRow();
      // Only set when more than one row is selected; a null array means only the current master
      // row is stored and no cursor moves are made.
      final long[] internalRows = sRows.length > 1 ? new long[sRows.length] : null;
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder diagnosticsVh = new VariantHolder();
          VariantHolder storeRsVh = new VariantHolder();
          VariantHolder differenceRsVh = new VariantHolder();
          VariantHolder hasDifferenceVh = new VariantHolder();
          VariantHolder canPassVh = new VariantHolder();
          GoodsReceiptNote session = (GoodsReceiptNote) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).
              newStub(GoodsReceiptNote.class);
          boolean oldLoading = masterLoading;
          masterLoading = true;
          // Events stay off while the cursor is moved across selected rows so each goToRow does
          // not reload details or refresh the frame.
          masterDataSet.enableDataSetEvents(false);
          int count = internalRows == null ? 1 : internalRows.length;
          Object[] results = new Object[count];
          Boolean[] differenceFlags = new Boolean[count];
          Boolean[] passFlags = new Boolean[count];
          try {
            for (int i = 0; i < count; i++) {
              if (internalRows != null) {
                masterDataSet.goToRow(sRows[i]);
                // Internal row ids are kept because visible row positions may shift once stored
                // entities are reloaded; later passes move by these ids.
                internalRows[i] = masterDataSet.getInternalRow();
              }
              // The three record sets are filled in place by validateStore with the put-away
              // difference data shown later in the dialog.
              differenceRsVh.value = new TransientRecordSet[] {
                  new TransientRecordSet(), new TransientRecordSet(),
                  new TransientRecordSet()};
              if (!session.validateStore(buildKey(), hasDifferenceVh, canPassVh,
                                         differenceRsVh, diagnosticsVh)) {
                // One failing note aborts the whole batch; notes already stored in earlier
                // iterations stay stored, but their results are not loaded.
                throw new RemoteException( (String) (diagnosticsVh.value));
              }
              // Notes with put-away differences are stored only after confirmation
              if ( (Boolean) hasDifferenceVh.value) {
                differenceFlags[i] = true;
                passFlags[i] = (Boolean) canPassVh.value;
                results[i] = differenceRsVh.value;
              }
              else {
                // Five record sets receive the stored note so loadEntity can refresh the row
                // without another round trip.
                storeRsVh.value = new TransientRecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet()};
                if (!session.store(buildKey(), storeRsVh, diagnosticsVh)) {
                  throw new RemoteException( (String) (diagnosticsVh.value));
                }
                differenceFlags[i] = false;
                passFlags[i] = true;
                results[i] = storeRsVh.value;
              }
            }
          }
          finally {
            if (internalRows != null) {
              masterDataSet.goToInternalRow(mInternalRow);
            }
            masterLoading = oldLoading;
            masterDataSet.enableDataSetEvents(true);
          }
          // The three arrays stay parallel by index: for each note, whether it had differences,
          // whether it may pass, and its record sets.
          return new Object[] {differenceFlags, passFlags, results};
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object workResult) {
          worker.setHook(null);
          final Boolean[] differenceFlags = (Boolean[]) ( (Object[]) workResult)[0];
          final Boolean[] passFlags = (Boolean[]) ( (Object[]) workResult)[1];
          final Object[] results = (Object[]) ( (Object[]) workResult)[2];
          // Notes stored without differences are reloaded at once; notes with differences wait for
          // the dialog pass below.
          boolean hasDifference = false;
          boolean oldLoading = masterLoading;
          masterLoading = true;
          if (internalRows != null) {
            masterDataSet.enableDataSetEvents(false);
          }
          try {
            for (int i = 0; i < results.length; i++) {
              if (internalRows != null) {
                masterDataSet.goToInternalRow(internalRows[i]);
              }
              if (!differenceFlags[i]) {
                loadEntity(results[i]);
              }
              else {
                hasDifference = true;
              }
            }
          }
          finally {
            if (internalRows != null) {
              masterDataSet.goToInternalRow(mInternalRow);
            }
            masterLoading = oldLoading;
            if (internalRows != null) {
              masterDataSet.enableDataSetEvents(true);
            }
          }
          showStatus();
          if (hasDifference) {
            // The difference dialogs are deferred until after this hook returns, so the refreshed
            // rows and status are shown before any modal dialog opens.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                boolean confirmed = false;
                for (int i = 0; i < results.length; i++) {
                  if (differenceFlags[i]) {
                    RecordSet[] rsa = {
                        ( (RecordSet[]) results[i])[0],
                        ( (RecordSet[]) results[i])[1],
                        ( (RecordSet[]) results[i])[2]};
                    HashMap params = new HashMap();
                    // The dialog reads the box flags from the current master row; with several
                    // selected rows this is still the originally current row, not the row whose
                    // differences are shown.
                    params.put("BXI_ENABLED", masterDataSet.getString("BXI_ENABLED"));
                    params.put("BOX_SCHD", masterDataSet.getString("BOX_SCHD"));
                    params.put("BOX_REQD", masterDataSet.getString("BOX_REQD"));
                    // passFlags is overwritten with the user's answer, so it now marks the notes
                    // to store in the second pass.
                    params.put("CAN_PASS", BoolStr.getString(passFlags[i]));
                    passFlags[i] = PutAwayDifferenceDialog.show(
                        GoodsReceiptNoteFrame.this, params, rsa);
                    confirmed = confirmed || passFlags[i];
                  }
                }
                // If every dialog was declined, no second store call is made.
                if (!confirmed) {
                  return;
                }
                worker.setWorker(new WireWorker.Worker() {
                  public Object work() throws Throwable {
                    VariantHolder diagnosticsVh = new VariantHolder();
                    VariantHolder storeRsVh = new VariantHolder();
                    GoodsReceiptNote session = (GoodsReceiptNote) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).
                        newStub(GoodsReceiptNote.class);
                    boolean oldLoading = masterLoading;
                    masterLoading = true;
                    if (internalRows != null) {
                      masterDataSet.enableDataSetEvents(false);
                    }
                    // Entries stay null for notes that were already stored or declined, and the
                    // hook below skips those.
                    Object[] storeResults = new Object[results.length];
                    try {
                      for (int i = 0; i < results.length; i++) {
                        // Only notes that had differences and were confirmed in their dialog are
                        // stored here.
                        if (differenceFlags[i] && passFlags[i]) {
                          if (internalRows != null) {
                            masterDataSet.goToInternalRow(internalRows[i]);
                          }
                          // Details are fetched only for the row being displayed
                          storeRsVh.value = new TransientRecordSet[] {
                              new TransientRecordSet(),
                              masterDataSet.getInternalRow() == mInternalRow ?
                              new TransientRecordSet() : null,
                              masterDataSet.getInternalRow() == mInternalRow ?
                              new TransientRecordSet() : null,
                              masterDataSet.getInternalRow() == mInternalRow ?
                              new TransientRecordSet() : null,
                              masterDataSet.getInternalRow() == mInternalRow ?
                              new TransientRecordSet() : null};
                          if (!session.store(buildKey(), storeRsVh, diagnosticsVh)) {
                            throw new Exception( (String) (diagnosticsVh.value));
                          }
                          storeResults[i] = storeRsVh.value;
                        }
                      }
                      return storeResults;
                    }
                    finally {
                      // Unlike the other passes, the cursor is always returned to the original row
                      // here, even for a single selection.
                      masterDataSet.goToInternalRow(mInternalRow);
                      masterLoading = oldLoading;
                      if (internalRows != null) {
                        masterDataSet.enableDataSetEvents(true);
                      }
                    }
                  }
                });
                worker.setHook(new WireWorker.Hook() {
                  public void hook(Object workResult) {
                    worker.setHook(null);
                    Object[] storeResults = (Object[]) workResult;
                    boolean oldLoading = masterLoading;
                    masterLoading = true;
                    if (internalRows != null) {
                      masterDataSet.enableDataSetEvents(false);
                    }
                    try {
                      for (int i = 0; i < storeResults.length; i++) {
                        if (storeResults[i] != null) {
                          if (internalRows != null) {
                            masterDataSet.goToInternalRow(internalRows[i]);
                          }
                          loadEntity( (RecordSet[]) storeResults[i]);
                        }
                      }
                    }
                    finally {
                      if (internalRows != null) {
                        masterDataSet.goToInternalRow(mInternalRow);
                      }
                      masterLoading = oldLoading;
                      if (internalRows != null) {
                        masterDataSet.enableDataSetEvents(true);
                      }
                    }
                    showStatus();
                  }
                });
                worker.start();
              }
            });
          }
        }
      });
      worker.start();
    }
  }

  private class SuspendAction
      extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ThisDetailPaneChangeListener
      implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      // Box UIDs are fetched lazily, only when the box tab is opened on a read-only note that has
      // details but no UIDs loaded yet, and only if no other remote work is running.
      if (detailPane.getSelectedComponent() == boxTabPanel &&
          !masterDataSet.isEmpty() &&
          !(canModify && canModifyRow()) &&
          uidDataSet.getRowCount() == 0 && detailDataSet.getRowCount() > 0 &&
          worker.
          isIdle()) {
        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            VariantHolder rsArrayVh = new VariantHolder();
            // Only slot 4 gets a record set, so the server call returns just the UID list and not
            // the full note.
            TransientRecordSet[] rsa = new TransientRecordSet[5];
            rsa[4] = new TransientRecordSet();
            rsArrayVh.value = rsa;
            VariantHolder diagnosticsVh = new VariantHolder();
            GoodsReceiptNote session = (GoodsReceiptNote) new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).
                newStub(GoodsReceiptNote.class);
            if (session.get(buildKey(), rsArrayVh, diagnosticsVh)) {
              return ( (TransientRecordSet[]) rsArrayVh.value)[4];
            }
            else {
              throw new Exception( (String) (diagnosticsVh.value));
            }
          }
        });
        worker.setHook(new WireWorker.Hook() {
          public void hook(Object workResult) {
            worker.setHook(null);
            RecordSet rs = (RecordSet) workResult;
            // The set is emptied before loading so a repeated fetch does not duplicate rows.
            uidDataSet.empty();
            DataSetHelper.loadFromRecordSet(uidDataSet, rs);
            showDetailStatus();
          }
        });
        worker.start();
      }
    }
  }

  private class UIDClearAction
      extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {

      uidDataSet.deleteAllRows();
    }
  }

  private class UIDDeleteAction
      extends AbstractAction {
    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {

      // Internal row ids are collected first because deleting a row shifts the visible positions
      // of the remaining selected rows.
      if (uidTable.getSelectedRowCount() > 1) {
        int[] rows = uidTable.getSelectedRows();
        long[] rws = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          uidDataSet.goToRow(rows[i]);
          rws[i] = uidDataSet.getInternalRow();
        }
        for (long rw : rws) {
          uidDataSet.goToInternalRow(rw);
          uidDataSet.deleteRow();
        }
      }
      else {
        // With zero or one selected row this deletes the current row of uidDataSet.
        uidDataSet.deleteRow();
      }
    }
  }

  /**
   * Keeps detail quantities in step with the box UID list: each deleted UID takes one unit off the
   * matching product's detail line.
   */
  private class UidDataSetEditListener
      extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      // Skipped while UIDs are loaded from the server or while a box update is already running, so
      // loading a note or nested edits do not change quantities.
      if (!boxFilling && !(Boolean) detailLoadings.get(uidDataSet)) {
        // The previous flag value is restored in finally, so the guard still holds when deletions
        // nest.
        boolean oldFilling = boxFilling;
        try {
          boxFilling = true;
          DataRow row = new DataRow(detailDataSet, "PROD_ID");
          row.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
          // Matches on PROD_ID only. If no detail row matches, the UID is deleted without changing
          // any quantity.
          if (detailDataSet.locate(row, 0x20)) {
            detailDataSet.setBigDecimal("QTY",
                                        detailDataSet.getBigDecimal("QTY").
                                        subtract(BigDecimal.ONE));
            // The expected quantity is reduced only when the note has a source document number.
            // For example, with QTY 3 and EXPD_QTY 3, one deletion leaves 2 and 2.
            if (masterDataSet.getString("SRC_DOC_NUM").length() > 0) {
              detailDataSet.setBigDecimal("EXPD_QTY",
                                          detailDataSet.getBigDecimal("EXPD_QTY").
                                          subtract(BigDecimal.ONE));
            }
            // The detail line is removed only when both its expected and actual quantities have
            // reached zero.
            if (detailDataSet.getBigDecimal("EXPD_QTY").
                compareTo(BigDecimal.ZERO) == 0 &&
                detailDataSet.getBigDecimal("QTY").
                compareTo(BigDecimal.ZERO) == 0) {
              detailDataSet.deleteRow();
            }
          }
        }
        finally {
          boxFilling = oldFilling;
        }
      }
    }
  }
}
