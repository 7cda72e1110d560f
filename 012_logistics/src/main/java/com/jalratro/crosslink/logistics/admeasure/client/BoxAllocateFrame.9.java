package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("serial")
public class BoxAllocateFrame extends FunctionFrame {

  private JSplitPane splitPane;

  private JButton saveButton;

  private JButton actionButton;

  private JdbTable vendeeTable;

  private JPanel mainPanel;

  private TableScrollPane tableScrollPane;

  private JdbTable stockTable;

  private JPanel bottomPanel;

  private String allocateMode = "";

  private JComboBox shopNumCombo;
  private JCheckBox allocateCheckBox;
  private StorageDataSet vendeeDataSet;
  private StorageDataSet shopDataSet;
  private StorageDataSet stockDataSet;
  private StorageDataSet adpBoxDataSet;
  private StorageDataSet slcTypeDataSet;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private boolean changed = false;
  private boolean hasPermission = false;
  private boolean firstOpen = true;
  private Record vendeeRecord = null;
  private boolean suppressEvents = false;
  private boolean allocating = false;
  private boolean slcMode;
  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");
  private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

  private SaveAction saveAction = new SaveAction();
  private StockSelectAction stockSelectAction = new StockSelectAction();
  private StockSelectAllAction stockSelectAllAction = new StockSelectAllAction();

  private String unitType;

  private static enum DataSetType {

    ADP_VDE,
    ADP_SHOP,
    ADP_DTL,
    ADP_TD_DTL,
    ADP_BXI,
    ADP_DTL_ALLOC,
    ADP_BXI_ALLOC,
    DTL_ALLOC,
    DTL_TD_ALLOC,
    BXI_ALLOC,
    ADP_BOX

  }

  private class VendeeNewAction extends AbstractAction {

    public VendeeNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription",
              DataModel.getDefault().getCaption("NEW_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen()) {
        return;
      }

      validateInput();

      try {
        vendeeDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Data set errors go to the registered global listeners when there are any, and are thrown
        // otherwise, so they are never silently lost.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
                  new ExceptionEvent(vendeeDataSet, vendeeTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class VendeeDeleteAction extends AbstractAction {

    public VendeeDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(
                getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue("ShortDescription",
              DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen()) {
        return;
      }

      // Nothing is deleted when the set is empty, unless the current row is a new row still being
      // edited.
      if (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()) {
        return;
      }

      // The combo is rebuilt from the remaining vendee rows, with each item pairing a VENDEE_NUM
      // and VENDEE_NAME. An empty set leaves an empty combo.
      vendeeDataSet.deleteRow();
      shopNumCombo.removeAllItems();
      RecordSet order = new RecordSet();
      DataSetHelper.saveToRecordSet(vendeeDataSet, order, true, null);

      Vector vec = new Vector();

      for (int i = 0; i < order.recordCount(); i++) {
        vec.add(new CodeValue(order.getRecord(i).getField("VENDEE_NUM")
                .getString(), order.getRecord(i).getField("VENDEE_NAME")
                .getString()));
      }
      shopNumCombo.setModel(new DefaultComboBoxModel(vec));
    }
  }

  private class VendeeClearAction extends AbstractAction {

    public VendeeClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(
                getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription",
              DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen()) {
        return;
      }

      if (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()) {
        return;
      }

      try {
        // Mass deletes fire row events, so events are suppressed until both sets are cleared. The
        // finally block restores handling before loadData, and the frame is then marked changed
        // even if a delete failed.
        suppressEvents = true;
        // Box allocations are cleared before the vendees they belong to, so no allocation is left
        // pointing at a vendee that is already gone.
        adpBoxDataSet.deleteAllRows();
        vendeeDataSet.deleteAllRows();
        shopNumCombo.removeAllItems();
      } finally {
        suppressEvents = false;

        changed = true;

        loadData();
      }
    }
  }

  private class VendeeBatchAction extends AbstractAction {

    public VendeeBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(
                getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue("ShortDescription",
              DataModel.getDefault().getCaption("NEW_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen()) {
        return;
      }

      validateInput();

      try {
        int vendeeMaxLimit = 0;
        // In the two vendee modes the selection dialog gets the "BOX_ALLOCATE" argument. In every
        // other mode it gets null.
        if (allocateMode.equals("VENDEE")
                || allocateMode.equals("VENDEE AND WAREHOUSE")) {
          vendeeMaxLimit = 1;
        }
        RecordSet shop = SysOwnerUnitSelectDialog.select(
                BoxAllocateFrame.this, ownerId, "VE", null, true, true,
                ((vendeeMaxLimit == 1) ? "BOX_ALLOCATE" : null));
        if (shop != null) {

          // A blank new row that has no VENDEE_ID yet is dropped rather than posted, so picking
          // from the dialog does not leave an empty vendee behind. Any other pending edit is
          // posted first.
          if (vendeeDataSet.isEditingNewRow()
                  && vendeeDataSet.isNull("VENDEE_ID")) {
            vendeeDataSet.cancel();
          } else {
            vendeeDataSet.post();
          }
          // Each selected unit becomes its own vendee row, and only VENDEE_NUM is set here.
          // vendeeRecord ends up holding the last unit chosen.
          for (int i = 0; i < shop.recordCount(); i++) {
            vendeeRecord = shop.getRecord(i);
            vendeeDataSet.insertRow(false);
            vendeeDataSet.setString("VENDEE_NUM", vendeeRecord.getField(
                    "UNIT_NUM").getString());
            vendeeDataSet.post();
          }
        }
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
                  new ExceptionEvent(vendeeDataSet, vendeeTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class StockSelectAllAction extends AbstractAction {

    public StockSelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(
                getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/selectAll.png")));
      }
      putValue("ShortDescription",
              DataModel.getDefault().getCaption("SELECT_ALL"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The table selection serves only as a gate. The loop below moves every stock row, not just
      // the selected ones.
      if (stockTable.getSelectedRows().length == 0) {
        return;
      }
      try {
        // While this flag is set, a whole-list move is in progress, which lets data set listeners
        // tell these inserts apart from user edits.
        allocating = true;
        DataRow pk = createKeyRow(DataSetType.ADP_BOX);
        int rowCount = stockDataSet.rowCount();
        for (int i = 0; i < rowCount; i++) {
          stockDataSet.goToRow(i);
          pk.setString("BOX_CODE", stockDataSet.getString("BOX_CODE"));
          // locate with option 32 is used as a duplicate guard: a stock box whose BOX_CODE already
          // has a row in adpBoxDataSet is skipped, so selecting the same box twice never adds a
          // second allocation row.
          if (!adpBoxDataSet.locate(pk, 32)) {
            adpBoxDataSet.insertRow(false);
            // In slc mode the receiving unit comes from the current vendee row through copyTo.
            // Otherwise it comes from the current shop row, so a shop row must be current before
            // this runs.
            if (slcMode) {
              vendeeDataSet.copyTo(adpBoxDataSet);
            } else {
              adpBoxDataSet.setBigDecimal("RCV_UNIT_ID", shopDataSet
                      .getBigDecimal("SHOP_ID"));
              adpBoxDataSet.setString("RCV_UNIT_NUM", shopDataSet
                      .getString("SHOP_NUM"));
              adpBoxDataSet.setString("RCV_UNIT_NAME", shopDataSet
                      .getString("SHOP_NAME"));
            }
            adpBoxDataSet.setString("BOX_CODE", pk.getString("BOX_CODE"));
          }
        }
        // Deletion on stockDataSet is enabled only around this bulk removal and switched off
        // again, so boxes can leave the stock list only by being moved into an allocation. If
        // deleteAllRows throws, the flag stays on, though the finally block still reloads.
        stockDataSet.setEnableDelete(true);
        stockDataSet.deleteAllRows();
        stockDataSet.setEnableDelete(false);
      } finally {
        allocating = false;
        changed = true;
        loadData();
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameClosed(InternalFrameEvent evt) {
      Iterator iterator = toolBarParents.keySet().iterator();

      while (iterator.hasNext()) {
        JToolBar toolBar;

        // A toolbar whose parent differs from the one recorded in toolBarParents has been floated
        // into its own window. That window is disposed so it does not outlive the frame.
        if ((toolBar = (JToolBar) iterator.next()).getParent() != toolBarParents
                .get(toolBar)) {
          Container container;

          if ((container = toolBar.getTopLevelAncestor()) instanceof Window) {
            ((Window) container).dispose();
          }
        }
      }
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent evt) {
      // Closing events are also fired programmatically from the worker callbacks. An event with no
      // source is ignored.
      if (evt.getSource() == null) {
        return;
      }
      if (changed) {
        switch (JOptionPane.showConfirmDialog(BoxAllocateFrame.this,
                                              DataModel.getDefault().getSentence(
                                                      "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                              BoxAllocateFrame.this.getTitle(),
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE)) {
          case JOptionPane.YES_OPTION:
            // The YES branch only runs the save and does not dispose here, so the frame stays open
            // unless saving closes it.
            saveAction.actionPerformed(new ActionEvent(saveAction,
                                                       0,
                                                       (String) saveAction.
                                                       getValue("ActionCommandKey")));

            break;
          case JOptionPane.NO_OPTION:
            wireWorker.interrupt();

            dispose();

            break;
          case JOptionPane.CANCEL_OPTION:
            break;
          // Any other result, such as the dialog being dismissed, is treated like NO: work is
          // stopped and changes are discarded.
          default:
            wireWorker.interrupt();

            dispose();

            break;
        }
      } else {
        wireWorker.interrupt();
        dispose();
      }
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent evt) {
      // Parameters and permission are loaded once. Later open events do nothing.
      if (!firstOpen) {
        return;
      }

      wireWorker.attachDesktop(BoxAllocateFrame.this.getTitle(), 3, bottomPanel,
                               new Component[]{splitPane});
      // Runs off the event thread: it loads parameters first, then checks permission, and the
      // parameters become the result passed to the hook.
      wireWorker.setWorker(new WireWorker.Worker() {

        @Override
        public Object work() throws Throwable {
          Object result = loadParameters();
          checkUserPermission();

          return result;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {

        @Override
        public void hook(Object result) {
          // Callbacks are cleared on every exit path so that later uses of the shared wireWorker
          // do not fire this startup logic again.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          firstOpen = false;

          boolean fault = false;

          try {
            initializeFrame((HashMap<String, Object>) result);
          } catch (Exception ex) {
            fault = true;

            JOptionPane.showMessageDialog(BoxAllocateFrame.this,
                                          ExceptionFormat.format(ex),
                                          BoxAllocateFrame.this.getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
          }

          // Data is loaded only when permission was granted and initialization succeeded.
          // Otherwise the frame closes itself through the normal closing path.
          if (hasPermission && !fault) {
            rebuildIndexes();
            loadData();
          } else {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {

        @Override
        public void correct(Throwable ex) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // A failed or cancelled startup closes the frame. Since changed is still false at that
          // point, it closes without a save prompt.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {

        @Override
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      wireWorker.start();
    }
  }

}
