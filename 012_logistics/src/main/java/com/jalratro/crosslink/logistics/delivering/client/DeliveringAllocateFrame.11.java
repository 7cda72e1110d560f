package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class DeliveringAllocateFrame extends FunctionFrame {
  private JComboBox planComboBox;
  private JMenuItem allocateMenuItem;
  private JPanel panel;
  private JButton deliverClearButton;
  private JCheckBox destinationSpreadCheckBox;
  private JdbTable destinationTable;

  private JdbTable allocTable;

  private JButton actionButton;

  private JCheckBox autoAllocCheckBox;
  private JCheckBox resultGroupCheckBox;
  private JdbTable resultTable;
  private DataSetFilterPanel filterPanel2;

  private JLabel infoLabel;
  private JComboBox typeComboBox;


  private StorageDataSet masterDataSet;
  private StorageDataSet allocDataSet;
  private TdDataSet allocDetailDataSet;
  private StorageDataSet detailDataSet;
  private TdDataSet boxDataSet;

  private StorageDataSet destinationDataSet;
  private TdDataSet destinationGroupDataSet;

  private TdDataSet bxiAllocRcvTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet clsColorDataSet;

  private StorageDataSet boxAllocDataSet;
  private TdDataSet boxAllocDetailDataSet;

  private boolean modified = false;
  private boolean allocateMode = false;
  private boolean updating = false;

  private RecordSet loadedRecords = null;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private String warehNum = null;

  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,    new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,  DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Every client data set is cleared before the fetch. If the plan choice is index 0 or
      // nothing is selected, the frame is left empty and unmodified and no server call is made.
      masterDataSet.empty();
      masterDataSet.reset();
      allocDataSet.empty();
      allocDataSet.reset();
      allocDetailDataSet.empty();
      allocDetailDataSet.reset();
      detailDataSet.empty();
      detailDataSet.reset();
      boxDataSet.empty();
      boxDataSet.reset();
      allocDataSet2.empty();
      allocDataSet2.reset();
      clsColorDataSet.empty();
      clsColorDataSet.reset();
      boxAllocDataSet.empty();
      boxAllocDataSet.reset();
      boxAllocDetailDataSet.empty();
      boxAllocDetailDataSet.reset();

      if (planComboBox.getSelectedIndex() <= 0) {
        modified = false;
        updateControlStates();
        return;
      }
      class FetchWorker
          implements com.jalratro.econnect.client.WireWorker.Worker {
        public FetchWorker() {
        }

        public Object work() throws Throwable {
          Object[] objarr1 = {
              ownerId,
              (String) planComboBox.getSelectedItem()};

          VariantHolder objectHolder2 = new VariantHolder();
          // Seven empty record sets are passed in. The server fills them, and the hook reads them
          // back by position.
          objectHolder2.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet()};

          VariantHolder object3 = new VariantHolder();
          com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan stub1 =
              (com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan)
              (new com.jalratro.econnect.rmi.RMIProxy(com.jalratro.econnect.
              client.Consumer.getDefaultConsumer().getSession())).newStub(com.
              jalratro.crosslink.logistics.delivering.intf.DeliverPlan.class);
          boolean z1 = stub1.get(objarr1, objectHolder2, object3);

          if (z1) {
            return objectHolder2.value;
          }
          else {
            throw new Exception((String) object3.value);
          }
        }
      }
      wireWorker.setWorker(new FetchWorker());

      class FetchHook
          implements com.jalratro.econnect.client.WireWorker.Hook {
        public FetchHook() {
        }

        public void hook(Object resumerResult) {
          // The hook is removed first so that a later use of the shared wireWorker does not run
          // this hook again.
          wireWorker.setHook(null);

          // Slot order follows the holder built in FetchWorker: 0 master, 1 alloc, 2
          // allocDataSet2, 3 box, 4 boxAllocDetail. Slots 5 and 6 are requested but never loaded
          // here. A null slot leaves the matching data set empty, since RefreshAction emptied them
          // all before fetching.
          if (((RecordSet[]) resumerResult)[0] != null) {
            DataSetHelper.loadFromRecordSet(masterDataSet,
                ( (RecordSet[]) resumerResult)[0]);
          }
          if (((RecordSet[]) resumerResult)[1] != null) {
            DataSetHelper.loadFromRecordSet(allocDataSet,
                ( (RecordSet[]) resumerResult)[1]);
          }
          if (((RecordSet[]) resumerResult)[2] != null) {
            DataSetHelper.loadFromRecordSet(allocDataSet2,
                ( (RecordSet[]) resumerResult)[2]);
          }
          if (((RecordSet[]) resumerResult)[3] != null) {
            DataSetHelper.loadFromRecordSet(boxDataSet,
                ( (RecordSet[]) resumerResult)[3]);
          }
          if (((RecordSet[]) resumerResult)[4] != null) {
            DataSetHelper.loadFromRecordSet(boxAllocDetailDataSet,
                ( (RecordSet[]) resumerResult)[4]);
          }

          modified = false;
          allocateMode = false;

          updateControlStates();
          if (allocTable.getDataSet().getRowCount() > 0) {
            allocTable.getDataSet().goToRow(0);
          }
          if (resultTable.getDataSet().getRowCount() > 0) {
            resultTable.getDataSet().goToRow(0);
          }

          /* set warehouse number */
          warehNum = masterDataSet.getString("WAREH_NUM");
        }
      }
      wireWorker.setHook(new FetchHook());
      wireWorker.start();
    }
  }

  private class RemoveAction
      extends AbstractAction {
    public RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (planComboBox.getSelectedIndex() <= 0) {
        return;
      }

      class RemoveWorker
          implements com.jalratro.econnect.client.WireWorker.Worker {
        public RemoveWorker() {
        }

        public Object work() throws Throwable {
          boolean z1 = false;
          // 0 = yes/no options, 3 = question message; case 0 = yes
          switch (JOptionPane.showConfirmDialog(
                  DeliveringAllocateFrame.this,
                  DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
                  DeliveringAllocateFrame.this.getTitle(),
                  0,
                  3)) {
            case 0:
              boolean z3;
              Object[] objarr1 = {
                  ownerId,
                  planComboBox.getSelectedItem().toString()};
              VariantHolder objectHolder2 = new VariantHolder();
              z3 = ((com.jalratro.crosslink.logistics.delivering.intf.
                     DeliverPlan)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                     newStub(com.jalratro.crosslink.logistics.delivering.
                             intf.DeliverPlan.class)).remove(objarr1,objectHolder2);
              // A failed remove throws an exception with no message, so no server text reaches the
              // user.
              if (z3)
            	  z1 = true;
            	else throw new Exception();
              break;
          }
          return new Boolean(z1);
        }
      }
      wireWorker.setWorker(new RemoveWorker());

      class RemoveHook
          implements com.jalratro.econnect.client.WireWorker.Hook {
        public RemoveHook() {
        }

        public void hook(Object resumerResult) {
          wireWorker.setHook(null);

          // The reset flags and the control update sit in a finally block, so they run even if the
          // clear button throws.
          if ( ( (Boolean) resumerResult).booleanValue()) {
            try {
              // clear all
              deliverClearButton.doClick();
            }
            finally {
              // set states
              modified = false;
              updateControlStates();
            }

            // update plan list
            int currentSelection = planComboBox.getSelectedIndex();
            ( (DefaultComboBoxModel) planComboBox.getModel()).removeElementAt( (
                int) currentSelection);
            // After the deleted entry is removed, the selection moves to the same index, capped at
            // the last item. For example, deleting index 3 out of 4 items leaves 3 items, so index
            // 2 is selected. If only the leading entry remains, nothing is selected.
            if (planComboBox.getItemCount() > 1) {
              planComboBox.setSelectedIndex(Math.min(currentSelection, planComboBox.getItemCount() - 1));
            }
          }
        }
      }
      wireWorker.setHook(new RemoveHook());
      wireWorker.start();
    }
  }

  private class ResultClearAction
      extends AbstractAction {
    ResultClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // clear all details
      updating = true;
      try {
        int row = allocTable.getDataSet().getRow();
        // BXI_ENABLED decides whether box counts or piece quantities are zeroed.
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
          for (boxDataSet.first(); boxDataSet.inBounds(); boxDataSet.next()) {
            boxDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
          }
        }
        else {
          for (allocDataSet.first(); allocDataSet.inBounds(); allocDataSet.next()) {
            allocDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
          }
        }
        // Looping over the data set moves its cursor, so the table's earlier row is restored. A
        // negative row means there was no current row.
        if (row >= 0) {
          allocTable.getDataSet().goToRow(row);
        }
        resultTable.getDataSet().deleteAllRows();
        populateDestination();
      }
       finally {
        updating = false;
      }
      modified = true;
      updateControlStates();
    }
  }

  private class ResultDeleteAction
      extends AbstractAction {
    ResultDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      long rows[] = null;
      // Selected view positions are turned into internal row ids before any row is deleted. Each
      // deletion shifts the positions of later rows, but the internal ids stay stable. With one or
      // no rows selected, the current row is deleted.
      if (resultTable.getSelectedRowCount() > 1) {
        int selRows[] = resultTable.getSelectedRows();
        rows = new long[selRows.length];
        for (int i = 0; i < selRows.length; i++) {
          resultTable.getDataSet().goToRow(selRows[i]);
          rows[i] = resultTable.getDataSet().getInternalRow();
        }
      }
      else {
        rows = new long[] {
            resultTable.getDataSet().getInternalRow()};
      }

      for (int i0 = 0, len = rows.length; i0 < len; i0++) {
        long row = rows[i0];
        if (resultTable.getDataSet().getInternalRow() != row) {
          resultTable.getDataSet().goToInternalRow(row);
        }
        resultTable.getDataSet().deleteRow();
      }
    }
  }

  private class ResultShieldItemListener
      implements java.awt.event.ItemListener {
    public void itemStateChanged(ItemEvent e) {
      filterPanel2.setVisible(autoAllocCheckBox.isSelected());
      resultTable.getDataSet().refilter();
    }
  }

  private class ResultSpreadedCheckItemListener
      implements java.awt.event.ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // Pending edits must be posted before the table's data set is swapped. If posting fails,
        // the checkbox is flipped back and the error goes to the registered exception listeners.
        // When no listener is registered, it is rethrown instead.
        resultTable.getDataSet().post();
      }
      catch (DataSetException x) {
        // restore states
        resultGroupCheckBox.setSelected(!resultGroupCheckBox.isSelected());
        // dispatch the exception
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(
              (destinationSpreadCheckBox.isSelected() ?
               bxiAllocRcvTdDataSet : destinationDataSet),
              destinationTable, x));
        }
        else {
          throw x;
        }
        return;
      } // end catch

      updating = true;
      try {
        // When grouping is on, destinationGroupDataSet wraps destinationDataSet and is shown in
        // the table. When it is off, the wrapper is detached and the plain data set is shown. The
        // updating flag is held during the switch.
        if (resultGroupCheckBox.isSelected()) {
          destinationGroupDataSet.setDataSet(destinationDataSet);
          resultTable.setDataSet(destinationGroupDataSet);
        }
        else {
          destinationGroupDataSet.setDataSet(null);
          resultTable.setDataSet(destinationDataSet);
        }
      }
       finally {
        updating = false;
      }
      // This repositions the table onto its current row after the swap, but only when the table
      // has rows.
      if (resultTable.getDataSet().rowCount() > 0) {
        resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
      }
    }
  }

  private class SaveAction
      extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      // post all changes
      allocTable.getDataSet().post();
      masterDataSet.post();
      allocDataSet.post();
      boxDataSet.post();
      allocDataSet2.post();
      boxAllocDetailDataSet.post();

      // save DeltaRecordSet's
      final DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[5];
      for (int i = 0; i < deltaRecordSets.length; i++) {
        deltaRecordSets[i] = new DeltaRecordSet();
      }

      // Delta slots 0 to 4 must keep the same order as the fetch slots and the backfill in
      // SaveHook, because the server result is matched back to data sets by position.
      DataSetHelper.saveToDeltaRecordSet(masterDataSet,
                                         deltaRecordSets[0],
                                         false,
                                         false);
      DataSetHelper.saveToDeltaRecordSet(allocDataSet,
                                         deltaRecordSets[1],
                                         false,
                                         false);
      DataSetHelper.saveToDeltaRecordSet(allocDataSet2,
                                         deltaRecordSets[2],
                                         false,
                                         false);
      DataSetHelper.saveToDeltaRecordSet(boxDataSet,
                                         deltaRecordSets[3],
                                         false,
                                         false);
      DataSetHelper.saveToDeltaRecordSet(boxAllocDetailDataSet, deltaRecordSets[4], false, false);

      // force 'modify' operation if no change to master data set
      if (deltaRecordSets[0].recordCount() == 0) {
        deltaRecordSets[0].setTrace(false);
        Record record = new Record(deltaRecordSets[0].getFormat());

        DataRow row = new DataRow(masterDataSet);
        masterDataSet.getDataRow(row);
        DataSetHelper.saveRowToRecord(row, record);

        // When the master data set has no pending change, a modify entry is appended by hand with
        // the current master row as both the new and the old record, so the server always receives
        // the master row. Tracing is switched off around the append so that it is not itself
        // recorded as a change.
        deltaRecordSets[0].append( (int) masterDataSet.getInternalRow(),
                                  2, record,
                                  (Record) record.clone());
        deltaRecordSets[0].setTrace(true);
      }

      class SaveWorker
          implements com.jalratro.econnect.client.WireWorker.Worker {
        public SaveWorker() {
        }

        public Object work() throws Throwable {
          VariantHolder object1 = new VariantHolder();
          VariantHolder object2 = new VariantHolder();

          VariantHolder object3 = new VariantHolder();
          com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan stub5 = (com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan) (new com.jalratro.econnect.rmi.RMIProxy(com.jalratro.econnect.client.Consumer.getDefaultConsumer().getSession())).newStub(com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan.class);
          // An empty selected item marks a plan that has not been saved yet, so it goes through
          // add with a null key. Any other text is the plan number and goes through modify. When
          // either call fails, the message the server put in object3 becomes the exception text.
          if (planComboBox.getSelectedItem().toString().length() == 0) {
            if (!stub5.add(null, deltaRecordSets, object1, object2, object3))
              throw new Exception((String) object3.value);
          }
          else {
            if (!stub5.modify(new Object[] {ownerId, planComboBox.getSelectedItem().toString()}, deltaRecordSets, object1, object2, object3))
              throw new Exception((String) object3.value);
          }
          return new Object[] {object1.value, object2.value};
        }
      } //SaveWorker

      wireWorker.setWorker(new SaveWorker());

      class SaveHook
          implements com.jalratro.econnect.client.WireWorker.Hook {
        public SaveHook() {
        }

        public void hook(Object resumerResult) {
          wireWorker.setHook(null);
          // The corrector and resumer are cleared along with the hook, so the shared wireWorker
          // starts clean for its next job.
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // The worker returns a pair: element 0 holds the key values from the server, and element
          // 1 holds the delta record sets it returned for backfill.
          Object[] result1 = (Object[]) ( (Object[]) resumerResult)[0];

          DeltaRecordSet[] result2 = (DeltaRecordSet[]) ( (Object[]) resumerResult)[1];

          updating = true;
          try {
            // backfill
            if (result2[0] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(masterDataSet,
                  result2[0]);
            }
            if (result2[1] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocDataSet,
                  result2[1]);
            }
            if (result2[2] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocDataSet2,
                  result2[2]);
            }
            if (result2[3] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(boxDataSet,
                  result2[3]);
            }
            if (result2[4] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(boxAllocDetailDataSet, result2[4]);
            }

            // keys
            masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal) result1[0]);
            masterDataSet.setString("DLP_NUM", (String) result1[1]);
            masterDataSet.post();

            // merge
            masterDataSet.mergeChanges(false);
            allocDataSet.mergeChanges(false);
            allocDataSet2.mergeChanges(false);
            boxDataSet.mergeChanges(false);
            boxAllocDetailDataSet.mergeChanges(false);

            // add to plan list
            if (planComboBox.getSelectedItem().toString().length() == 0) {
              String currentPlanNumber = masterDataSet.getString("DLP_NUM");
              ( (DefaultComboBoxModel) planComboBox.getModel()).addElement(
                  currentPlanNumber);
              planComboBox.setSelectedItem(currentPlanNumber);
            }

          }
           finally {
            updating = false;
          }

          // set state
          modified = false;
          updateControlStates();
        }
      } // end Hook

      wireWorker.setHook(new SaveHook());
      wireWorker.start();
    }
  }
}
