package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 入库分配应用桌面
 */
public class ReceivingAllocateFrame extends FunctionFrame {
  private JToolBar mainToolBar;
  private JButton allocateButton;
  private JButton cancelButton;
  private JComboBox comboBox2;
  private JSplitPane mainSplitPane;
  private JLabel infoLabel;
  private JPanel contentPanel;
  private JToolBar detailToolBar;
  private JButton button7;
  private JdbTable receiveTable;
  private CardLayout cardLayout;
  private JToolBar destinationToolBar;
  private JButton destinationButton;
  private JCheckBox allocateCheckBox;
  private JdbTable destinationTable;
  private JToolBar filterToolBar;
  private JCheckBox filterCheckBox;
  private JCheckBox checkBox11;
  private JdbTable allocTable;
  private DataSetFilterPanel filterPanel;
  private StorageDataSet masterDataSet;
  private StorageDataSet rcpDtlDataSet;
  private TdDataSet allocTdDataSet;
  private StorageDataSet allocQtyDataSet;
  private TdDataSet allocBoxTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet allocView;
  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet2;
  private boolean firstOpen = true;
  private boolean allocatePermitted = false;
  private boolean dirty = false;
  private boolean suppressEvents = false;
  private VisibleWireWorker worker = new VisibleWireWorker();
  private final BigDecimal ownerId = (BigDecimal) Consumer
      .getDefaultConsumer().getEnv("OWNER_ID");
  private String lastKey = null;
  private SaveAction saveAction = new SaveAction();
  private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();

  private class RemoveAction extends AbstractAction {

    public RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/delete.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Index 0 is left out, so there must be a saved plan selected; with no such selection
      // nothing is deleted.
      if (comboBox2.getSelectedIndex() <= 0) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {

        @SuppressWarnings({"synthetic-access"})
        public Object work() throws Throwable {
          boolean result = false;

          // The confirmation is shown from the worker; declining leaves the result false, so the
          // hook does nothing.
          switch (JOptionPane.showConfirmDialog(
              ReceivingAllocateFrame.this, DataModel.getDefault().getSentence(
                  "MSG_DELETE_PROMPT"), getTitle(),
              javax.swing.JOptionPane.YES_NO_OPTION,
              javax.swing.JOptionPane.QUESTION_MESSAGE)) {
          case javax.swing.JOptionPane.YES_OPTION:
            Object[] locator = new Object[] {ownerId,
                comboBox2.getSelectedItem().toString()};
            VariantHolder errorHolder = new VariantHolder();
            ReceivePlan stub = (ReceivePlan) (new RMIProxy(Consumer
                .getDefaultConsumer().getSession()))
                .newStub(ReceivePlan.class);
            result = stub.remove(locator, errorHolder);

            // A failed remove is turned into an exception so the hook only runs after a successful
            // delete.
            if (!result) {
              throw new Exception();
            }
            break;
          default:
            break;
          }
          return result;
        }
      });

      worker.setHook(new WireWorker.Hook() {

        @SuppressWarnings({"synthetic-access"})
        public void hook(Object result) {
          worker.setHook(null);

          if ((Boolean) result) {
            try {
              // The clear is run before the entry is removed, and the finally block resets the
              // dirty flag even if the clear throws, so the frame never asks to save a plan that
              // no longer exists.
              button7.doClick();
            } finally {
              dirty = false;
              updateControls();
            }
            int index = comboBox2.getSelectedIndex();
            ((DefaultComboBoxModel) comboBox2.getModel())
                .removeElementAt(index);
            // When only one entry is left, no selection is forced.
            if (comboBox2.getItemCount() > 1) {
              // Stay on the same position, or on the last entry when the last one was removed.
              comboBox2.setSelectedIndex(Math.min(index, comboBox2.getItemCount() - 1));
            }
          }
        }
      });
      worker.start();
    }
  }

  private class ResultClearAction extends AbstractAction {

    ResultClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Zeroing many rows would fire a change event per row; events are suppressed and the
      // allocations are reloaded once at the end.
      suppressEvents = true;
      try {
        int row = receiveTable.getDataSet().getRow();
        // Box-enabled plans keep their allocation in ALLOC_BOX on the allocation set; other plans
        // keep it in ALLOC_QTY on the receipt lines.
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
          allocTdDataSet.first();
          while (allocTdDataSet.inBounds()) {
            allocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            allocTdDataSet.next();
          }
        } else {
          rcpDtlDataSet.first();
          while (rcpDtlDataSet.inBounds()) {
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
            rcpDtlDataSet.next();
          }
        }
        // The loops move the cursor, so the receipt row that was current before is restored; row
        // is negative when the set is empty.
        if (row >= 0) {
          receiveTable.getDataSet().goToRow(row);
        }
        allocTable.getDataSet().deleteAllRows();
        reloadAllocations();
      } finally {
        suppressEvents = false;
      }
      dirty = true;
      updateControls();
    }
  }

  private class ResultDeleteAction extends AbstractAction {

    ResultDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {

      // Selected view positions are turned into internal row ids before any delete, because each
      // delete shifts the view positions of the rows after it.
      if (allocTable.getSelectedRowCount() > 1) {
        int[] am = allocTable.getSelectedRows();
        long[] dm = new long[am.length];
        for (int i = 0; i < am.length; i++) {
          allocTable.getDataSet().goToRow(am[i]);
          dm[i] = allocTable.getDataSet().getInternalRow();
        }
        for (long k : dm) {
          if (allocTable.getDataSet().getInternalRow() != k) {
            allocTable.getDataSet().goToInternalRow(k);
          }
          allocTable.getDataSet().deleteRow();
        }
      } else {
        // m is read from the current row, so the move below never happens and the current row is
        // deleted.
        long m = allocTable.getDataSet().getInternalRow();
        if (allocTable.getDataSet().getInternalRow() != m) {
          allocTable.getDataSet().goToInternalRow(m);
        }
        allocTable.getDataSet().deleteRow();
      }
    }
  }

  private class ResultShieldItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      filterPanel.setVisible(filterCheckBox.isSelected());
      allocTable.getDataSet().refilter();
    }
  }

  private class ResultSpreadedCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      try {
        // The pending edit is posted before the allocation view is swapped. If the post fails, the
        // checkbox is set back and the error is reported against the destination table, or
        // rethrown when no listener is registered.
        allocTable.getDataSet().post();
      } catch (DataSetException ex) {
        checkBox11.setSelected(!checkBox11.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(allocateCheckBox.isSelected() ? allocBoxTdDataSet : allocQtyDataSet, destinationTable, ex));
        } else {
          throw ex;
        }
        return;
      }

      suppressEvents = true;
      try {
        // When checked, the allocation rows are shown through allocView; when unchecked, the view
        // is detached and the table is bound straight to allocDataSet2.
        if (checkBox11.isSelected()) {
          allocView.setDataSet(allocDataSet2);
          allocTable.setDataSet(allocView);
        } else {
          allocView.setDataSet(null);
          allocTable.setDataSet(allocDataSet2);
        }
      } finally {
        suppressEvents = false;
      }

      // Going back to the current row refreshes the cursor on the newly bound data set; this is
      // skipped when it has no rows.
      if (allocTable.getDataSet().rowCount() > 0) {
        allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());
      }
    }
  }

  private class SaveAction extends AbstractAction {

    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Every data set is posted first so that rows still being edited are included when the
      // deltas are built.
      receiveTable.getDataSet().post();
      masterDataSet.post();
      rcpDtlDataSet.post();
      allocTdDataSet.post();
      allocDataSet2.post();
      allocTdDataSet2.post();

      // Five deltas in a fixed order: master, receipt lines, allocDataSet2, allocTdDataSet,
      // allocTdDataSet2. The server call and the backfill in the hook both index by this order, so
      // all three must change together.
      final DeltaRecordSet[] dsm = new DeltaRecordSet[5];
      for (int i = 0; i < dsm.length; i++) {
        dsm[i] = new DeltaRecordSet();
      }
      DataSetHelper.saveToDeltaRecordSet(masterDataSet, dsm[0], false, false);
      DataSetHelper.saveToDeltaRecordSet(rcpDtlDataSet, dsm[1], false, false);
      DataSetHelper.saveToDeltaRecordSet(allocDataSet2, dsm[2], false, false);
      DataSetHelper.saveToDeltaRecordSet(allocTdDataSet, dsm[3], false, false);
      DataSetHelper.saveToDeltaRecordSet(allocTdDataSet2, dsm[4], false, false);

      // Always send the master row, even when it has no changes of its own.
      if (dsm[0].recordCount() == 0) {
        Record r;

        dsm[0].setTrace(false);
        r = new Record(dsm[0].getFormat());

        DataRow dr = new DataRow(masterDataSet);
        masterDataSet.getDataRow(dr);
        DataSetHelper.saveRowToRecord(dr, r);

        // The unchanged master row is appended with tracing off, using the same record as both the
        // old and the new value, so the server still receives the locator row for the plan.
        dsm[0].append((int) masterDataSet.getInternalRow(), 2,
            r, (Record) r.clone());
        dsm[0].setTrace(true);
      }
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          VariantHolder newKeyHolder = new VariantHolder();
          VariantHolder deltaHolder = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();

          ReceivePlan stub = (ReceivePlan) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(ReceivePlan.class);

          // An empty selected entry marks a plan that has not been saved yet, so it is added; any
          // other entry is the receipt number of an existing plan and is modified by owner and
          // number.
          if (comboBox2.getSelectedItem().toString().length() == 0) {
            if (!stub.add(null, dsm, newKeyHolder, deltaHolder,
                errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
          } else if (!stub.modify(new Object[] {ownerId,
              comboBox2.getSelectedItem().toString()}, dsm, newKeyHolder,
              deltaHolder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }

          return new Object[] {newKeyHolder.value, deltaHolder.value};
        }
      });
      worker.setHook(new WireWorker.Hook() {

        @SuppressWarnings({"synthetic-access"})
        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          ReceivingAllocateFrame.this.worker.setResumer(null);

          // The worker returns {new key, deltas}; the key array carries UNIT_ID at index 0 and
          // RCP_NUM at index 1, which are written back into the master row below.
          Object[] rt = (Object[]) ((Object[]) result)[0];
          DeltaRecordSet[] dsm = (DeltaRecordSet[]) ((Object[]) result)[1];

          // Events are suppressed while server values are backfilled and changes merged, so
          // listeners do not treat these writes as user edits that would set the frame dirty
          // again.
          suppressEvents = true;
          try {
            if (dsm[0] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, dsm[0]);
            }
            if (dsm[1] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(rcpDtlDataSet, dsm[1]);
            }
            if (dsm[2] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocDataSet2, dsm[2]);
            }
            if (dsm[3] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocTdDataSet, dsm[3]);
            }
            if (dsm[4] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocTdDataSet2, dsm[4]);
            }
            masterDataSet.setBigDecimal("UNIT_ID",
                (BigDecimal) rt[0]);
            masterDataSet.setString("RCP_NUM",
                (String) rt[1]);
            masterDataSet.post();

            // Merging after the backfill clears change tracking, so the next save sends only edits
            // made after this one.
            masterDataSet.mergeChanges(false);
            rcpDtlDataSet.mergeChanges(false);
            allocDataSet2.mergeChanges(false);
            allocTdDataSet.mergeChanges(false);
            allocTdDataSet2.mergeChanges(false);

            // After the first save of a new plan, its new receipt number is added to the selector
            // and selected, so later saves go through modify instead of add.
            if (comboBox2.getSelectedItem().toString().length() == 0) {
              String item = masterDataSet.getString("RCP_NUM");
              ((DefaultComboBoxModel) comboBox2.getModel()).addElement(item);
              comboBox2.setSelectedItem(item);
            }
          } finally {
            suppressEvents = false;
          }
          dirty = false;
          updateControls();
        }
      });
      worker.start();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // The initial load runs only once, because later open events can occur for the same frame.
      if (!firstOpen) {
        return;
      }
      worker.attachDesktop(getTitle(), 3, contentPanel,
          new Component[] {mainToolBar, mainSplitPane});
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          // The data is fetched and the detail loaded on the worker; loadResult applies the result
          // on the hook.
          Object result = fetchInitialData();
          loadDetailData();
          return result;
        }
      });
      worker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          firstOpen = false;
          boolean loaded = true;
          try {
            loadResult(result);
          } catch (Exception ex) {
            ex.printStackTrace();
            loaded = false;
            JOptionPane.showMessageDialog(ReceivingAllocateFrame.this,
                ExceptionFormat.format(ex), getTitle(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
          }
          // When the user may not allocate, or loading failed, the frame raises event 25550
          // instead of enabling the controls. The corrector and resumer raise the same event when
          // the worker fails or is resumed.
          if (allocatePermitted && loaded) {
            updateControls();
            return;
          }
          fireInternalFrameEvent(25550);
        }
      });
      worker.setCorrector(new WireWorker.Corrector() {

        public void correct(Throwable ex) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(25550);
        }
      });
      worker.setResumer(new WireWorker.Resumer() {

        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(25550);
        }
      });
      worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Closing events with no source are ignored.
      if (e.getSource() == null) {
        return;
      }
      // With unsaved changes, Yes starts a save and keeps the frame open; No or closing the dialog
      // stops the worker and disposes the frame; Cancel keeps it open.
      if (dirty) {
        switch (JOptionPane.showConfirmDialog(ReceivingAllocateFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            getTitle(), javax.swing.JOptionPane.YES_NO_CANCEL_OPTION,
            javax.swing.JOptionPane.QUESTION_MESSAGE)) {
        case javax.swing.JOptionPane.YES_OPTION:
          saveAction.actionPerformed(new ActionEvent(saveAction, 0,
              (String) saveAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
          break;
        case javax.swing.JOptionPane.NO_OPTION:
          worker.interrupt();
          dispose();
          break;
        case javax.swing.JOptionPane.CANCEL_OPTION:
          break;
        default:
          worker.interrupt();
          dispose();
          break;
        }
      } else {
        worker.interrupt();
        dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // Dispose the windows of toolbars that were dragged out of the frame.
      JToolBar[] bars = {mainToolBar, detailToolBar, destinationToolBar,
          filterToolBar};
      for (JToolBar bar : bars) {
        // A toolbar that was dragged out of the frame sits in its own window, and that window is
        // not disposed together with this frame.
        Container topLevelAncestor = bar.getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }
    }
  }
}
