package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Receipt-note frame: master-detail editing plus box, auxiliary and UID data sets, with panels
 * that suggest products and show stock for the current warehouse scope.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {
  private TdDataSet boxDataSet2;
  private JdbTextField headerTextField;
  private JPanel panel;
  private JCheckBox spreadCheckBox;
  private JLabel statusLabel;
  private JMenuItem menuItem;

  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private BoxInputPanel boxInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox checkBox;
  private JCheckBox detailAssisInfoCheckBox;

  private StorageDataSet boxDataSet;
  private StorageDataSet auxDataSet;
  private StorageDataSet uidDataSet;
  private TdDataSet boxHeaderDataSet;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;
  private RecordSet detailRecordSet = null;
  private RecordSet appCostRecords = null;
  private Record pendingRecord = null;
  private boolean splEnabled = false;
  private String bxiStockLimit;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");
  private AbolishAction abolishAction = new AbolishAction();
  private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
  private BigDecimal defaultId = Global.UNKNOWN_ID;

  /**
   * Only runs while the detail assist-info box is checked. With spreading on, stock is asked per
   * class, color and edition from the box header; otherwise per product of the current detail row.
   */
  private void sendPssInfoEvent() {
    if (detailAssisInfoCheckBox.isSelected()) {
      java.util.HashMap param = new java.util.HashMap();
      if (spreadCheckBox.isSelected()) {
        param.put("PROD_CLS_ID", boxHeaderDataSet.getBigDecimal("PROD_CLS_ID"));
        param.put("COLOR_ID", boxHeaderDataSet.getBigDecimal("COLOR_ID"));
        param.put("EDITION", boxHeaderDataSet.getString("EDITION"));
      }
      else {
        param.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(param);
    }
  }

  /**
   * Keeps the unit scope of the info and input panels in step with the delivering unit. defaultId
   * records the unit last added, so a change swaps that unit's company and warehouses for the new
   * one's.
   */
  private void updateUnitScope() {
    BigDecimal sourceUnitId = Global.UNKNOWN_ID; // Default

    if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
      sourceUnitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
    }
    // Rebuilds when the scope is still empty or the delivering unit differs from defaultId;
    // otherwise scope is left alone and only the warehouse is pushed below.
    if ( (pssInfoPanel.getUnitScope().recordCount() <= 0) ||
        (defaultId.compareTo(sourceUnitId) != 0)) {
      // An empty scope gets the owner's company and warehouses once. After that, only the previous
      // source unit is removed, so the owner's entries stay.
      if (pssInfoPanel.getUnitScope().recordCount() == 0) {
        pssInfoPanel.addCompany(ownerId);
        pssInfoPanel.addWarehouses(ownerId);
      }
      else {
        pssInfoPanel.removeWarehouses(defaultId);
        pssInfoPanel.removeCompany(defaultId);
      }
      // UNKNOWN_ID means no delivering unit, so nothing is added for it; defaultId still becomes
      // UNKNOWN_ID, and a later real unit is then added without removing anything.
      if (sourceUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
        pssInfoPanel.addCompany(sourceUnitId);
        pssInfoPanel.addWarehouses(sourceUnitId);
      }
      pssInfoPanel.refreshUnitScope();
      // Both input panels share the info panel's scope object, so they must be refreshed after it
      // changes.
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();

      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();

      defaultId = sourceUnitId;
    }
    // The warehouse is read only when a row exists: either the data set has rows or a new row is
    // being edited.
    if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("WAREH_ID")) {
      pssInfoPanel
          .setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
    }
  }

  /**
   * Returns true when nothing needs clearing or the user agreed; then all four detail-level data
   * sets are emptied together so none keeps lines from the old header value. Returns false and
   * changes nothing if the user declines.
   */
  private boolean confirmClearDetails(String s) {
    if (detailDataSet.getRowCount() > 0 || boxDataSet2.getRowCount() > 0 ||
        boxDataSet.getRowCount() > 0 || uidDataSet.getRowCount() > 0) {
      // The option-type and message-type arguments are passed as raw numbers; only a result of 0
      // counts as agreement.
      if (JOptionPane.showConfirmDialog(this,
                                        MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), s), getTitle(),
                                        0,
                                        3) != 0) {
        return false;
      }

      detailDataSet.deleteAllRows();
      boxDataSet2.deleteAllRows();
      boxDataSet.deleteAllRows();
      uidDataSet.deleteAllRows();
    }

    return true;
  }
  /**
   * Cached lookups belong to the row just left, so they are dropped on every navigation.
   */
  protected void afterNavigate() {
    super.afterNavigate();
    appCostRecords = null;
    detailRecordSet = null;
    pendingRecord = null;
    splEnabled = false;
    // The scope is refreshed only while one of the panels is shown, to avoid remote lookups for
    // hidden panels.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      updateUnitScope();
    }
  }

  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"),
            null);
    }

    /**
     * The action only runs after the user confirms the prompt.
     */
    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                                        MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("GRN")),
                                        GoodsReceiptNoteFrame.this.getTitle(),
                                        0,
                                        3) !=
          0) {
        return;
      }

      runAction(abolishAction);
    }
  }

  private class AcceptAction
      extends AbstractAction {
    AcceptAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "FINISH_ACTION"), DataModel.getDefault().getCaption(
              "TAKE_OVER")),
            null);
    }

    /**
     * Takes over every selected list row, or only the current row when at most one is selected
     * (rowIds stays null). Rows that have differences are validated first and shown in a dialog
     * before a second pass takes them over.
     */
    public void actionPerformed(ActionEvent e) {
      final int[] rows = listTable.getSelectedRows();
      // The current row's internal id is kept so every pass can return to it after visiting other
      // rows.
      final long masterRow = masterDataSet.getInternalRow();
      final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder completedHolder = new VariantHolder();
          VariantHolder resultHolder1 = new VariantHolder();
          VariantHolder resultHolder2 = new VariantHolder();
          VariantHolder canPassHolder = new VariantHolder();
          VariantHolder msgHolder = new VariantHolder();
          GoodsReceiptNote grn = (GoodsReceiptNote) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(
              GoodsReceiptNote.class);

          // masterLoading and disabled data-set events keep navigation across rows from firing the
          // frame's usual row-change handling; both are restored in finally even if a remote call
          // throws.
          boolean masterLoadingPrev = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          int length = rowIds == null ? 1 : rowIds.length;
          Object[] entities1 = new Object[length];
          Boolean[] completed1 = new Boolean[length];
          Boolean[] canPass1 = new Boolean[length];

          try {
            for (int i = 0; i < length; i++) {
              if (rowIds != null) {
                masterDataSet.goToRow(rows[i]);
                // Internal row ids are recorded here because the later hook and pass move by
                // internal id, not by the list position in rows.
                rowIds[i] = masterDataSet.getInternalRow();
              }

              resultHolder2.value = new TransientRecordSet[] {
                  new TransientRecordSet(), new TransientRecordSet(),
                  new TransientRecordSet()};

              if (!grn.validateTakeOver(buildKey(), completedHolder,
                                        canPassHolder, resultHolder2,
                                        msgHolder)) {
                throw new RemoteException( (String) msgHolder.value);
              }

              // A completed result means the note has differences to review: its three record sets
              // are kept for the dialog and nothing is taken over yet. Otherwise takeOver runs at
              // once and its five record sets are kept for reloading.
              if ( ( (Boolean) completedHolder.value).booleanValue()) {
                completed1[i] = true;
                canPass1[i] = (Boolean) canPassHolder.value;
                entities1[i] = resultHolder2.value;
              }
              else {
                resultHolder1.value = new TransientRecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet()};

                if (!grn.takeOver(buildKey(), resultHolder1, msgHolder)) {
                  throw new RemoteException( (String) msgHolder.value);
                }

                completed1[i] = false;
                canPass1[i] = true;
                entities1[i] = resultHolder1.value;
              }
            }
          }
          finally {
            if (rowIds != null) {
              masterDataSet.goToInternalRow(masterRow);
            }
            masterLoading = masterLoadingPrev;
            masterDataSet.enableDataSetEvents(true);
          }

          return new Object[] {completed1, canPass1, entities1};
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook clears itself so a later use of the shared worker does not run it again.
          worker.setHook(null);

          Boolean[] completed = (Boolean[]) ( (Object[]) result)[0];
          Boolean[] canPass = (Boolean[]) ( (Object[]) result)[1];
          Object[] entities = (Object[]) ( (Object[]) result)[2];
          boolean needProcessAll = false;
          boolean masterLoadingPrev = masterLoading;

          masterLoading = true;

          // With a single row there is no navigation, so events stay on and the reloaded row
          // refreshes the view directly.
          if (rowIds != null) {
            masterDataSet.enableDataSetEvents(false);
          }

          try {
            for (int i = 0; i < (rowIds == null ? 1 : rowIds.length); i++) {
              if (rowIds != null) {
                masterDataSet.goToInternalRow(rowIds[i]);
              }
              // Rows taken over in the first pass are reloaded now; rows with differences wait for
              // the dialog.
              if (!completed[i]) {
                loadEntity(entities[i]);
              }
              else {
                needProcessAll = true;
              }
            }
          }
          finally {
            if (rowIds != null) {
              masterDataSet.goToInternalRow(masterRow);
            }

            masterLoading = masterLoadingPrev;

            if (rowIds != null) {
              masterDataSet.enableDataSetEvents(true);
            }
          }

          showStatus();

          if (needProcessAll) {
            // Deferred so the dialog appears after this hook and the status update have finished.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                boolean needPass = false;
                for (int i = 0; i < entities.length; i++) {
                  if (completed[i]) {
                    RecordSet[] entity = (RecordSet[]) entities[i];
                    HashMap param = new HashMap();
                    param.put("BXI_ENABLED",
                              masterDataSet.getString("BXI_ENABLED"));
                    param.put("BOX_SCHD", masterDataSet.getString("BOX_SCHD"));
                    param.put("ACPT_REQD", masterDataSet.getString("ACPT_REQD"));
                    param.put("BOX_REQD", masterDataSet.getString("BOX_REQD"));
                    param.put("CAN_PASS", BoolStr.getString(canPass[i]));
                    // The dialog returns whether to go ahead with this row; the CAN_PASS value
                    // from the server is handed in, and needPass becomes true if any row may go
                    // ahead.
                    canPass[i] = TakeOverDiffenceDialog.show(
                        GoodsReceiptNoteFrame.this, param,
                        new RecordSet[] {entity[0], entity[1], entity[2]});
                    needPass = needPass ? true : canPass[i].booleanValue();
                  }
                }
                if (!needPass) {
                  return;
                }
                worker.setWorker(new WireWorker.Worker() {
                  public Object work() throws Throwable {
                    VariantHolder msgHolder = new VariantHolder();
                    VariantHolder resultHolder = new VariantHolder();
                    GoodsReceiptNote grn = (GoodsReceiptNote) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(
                        GoodsReceiptNote.class);
                    boolean masterLoadingPrev = masterLoading;
                    masterLoading = true;
                    if (rowIds != null) {
                      masterDataSet.enableDataSetEvents(false);
                    }
                    Object[] entities1 = new Object[entities.length];
                    try {
                      for (int i = 0; i < entities.length; i++) {
                        if (completed[i] && canPass[i] == true) {
                          if (rowIds != null) {
                            masterDataSet.goToInternalRow(rowIds[i]);
                          }
                          // Only the row that was current at the start asks for the four detail
                          // record sets; for other rows those slots are null, so only the header
                          // comes back.
                          resultHolder.value = new TransientRecordSet[] {
                              new TransientRecordSet(),
                              masterDataSet.getInternalRow() == masterRow ?
                              new TransientRecordSet() : null,
                              masterDataSet.getInternalRow() == masterRow ?
                              new TransientRecordSet() : null,
                              masterDataSet.getInternalRow() == masterRow ?
                              new TransientRecordSet() : null,
                              masterDataSet.getInternalRow() == masterRow ?
                              new TransientRecordSet() : null};

                          if (!grn.takeOver(buildKey(), resultHolder, msgHolder)) {
                            throw new Exception( (String) msgHolder.value);
                          }
                          entities1[i] = resultHolder.value;
                        }
                      }
                    }
                    finally {
                      // Unlike the other blocks, this goes back to masterRow even for a single
                      // row; that row was never left then, so the effect is the same.
                      masterDataSet.goToInternalRow(masterRow);
                      masterLoading = masterLoadingPrev;
                      if (rowIds != null) {
                        masterDataSet.enableDataSetEvents(true);
                      }
                    }
                    return entities1;
                  }
                });
                worker.setHook(new WireWorker.Hook() {
                  public void hook(Object result) {
                    worker.setHook(null);
                    Object[] entities1 = (Object[]) result;
                    boolean masterLoadingPrev = masterLoading;
                    masterLoading = true;
                    if (rowIds != null) {
                      masterDataSet.enableDataSetEvents(false);
                    }
                    try {
                      for (int i = 0; i < entities1.length; i++) {
                        // Null entries are rows that were not taken over in this pass.
                        if (entities1[i] != null) {
                          if (rowIds != null) {
                            masterDataSet.goToInternalRow(rowIds[i]);
                          }
                          loadEntity( (RecordSet[]) entities1[i]);
                        }
                      }
                    }
                    finally {
                      if (rowIds != null) {
                        masterDataSet.goToInternalRow(masterRow);
                      }
                      masterLoading = masterLoadingPrev;
                      if (rowIds != null) {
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

  private class BoxAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      boxInputPanel.setVisible(checkBox.isSelected());
    }
  }

  private class BoxClearAction
      extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),
            null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      boxDataSet.deleteAllRows();
    }
  }

  /**
   * Validates a box code. An empty code nulls the column and every field filled from the box, and
   * drops the cached box. Any other code is fetched, checked and copied into the row.
   */
  private class BoxDataSetBoxCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("EGN_STR");
        dataSet.setAssignedNull("BOX");
        boxRecord = null;
        boxRecordSet = null;
      }
      else {
        try {
          Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().
                                       getSession()).newStub(
              Box.class);
          VariantHolder entityHolder = new VariantHolder();
          entityHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), null};
          VariantHolder msgHolder = new VariantHolder();

          if (!box.get(newValue.getString(), entityHolder, msgHolder)) {
            throw new RemoteException( (String) msgHolder.value);
          }

          boxRecord = ( (RecordSet[]) entityHolder.value)[0].getRecord(0);

          // An ineffective box is rejected before any row fields change.
          if (!BoolStr.getBoolean(boxRecord.getField("EFFECTIVE").toString())) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                DataModel.getDefault().getCaption("BOX"),
                newValue.getString()));
          }

          // An assorted-box note accepts only assorted boxes; other notes take either kind.
          if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")) &&
              !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").getString())) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                DataModel.getDefault().getCaption("BOX"),
                newValue.getString(),
                DataModel.getDefault().getCaption("ASSORTED_BOX")
                ));
          }

          boxRecordSet = ( (RecordSet[]) entityHolder.value)[1];

          dataSet.setString("BXI_ENABLED",
                            boxRecord.getField("BXI_ENABLED").getString());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                boxRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setBigDecimal("COLOR_ID",
                                boxRecord.getField("COLOR_ID").getNumber());
          dataSet.setString("EDITION",
                            boxRecord.getField("EDITION").getString());
          // SAT_ID is written only when the box has one, so a previous value in the row stays.
          if(!boxRecord.getField("SAT_ID").isNull()){
            dataSet.setBigDecimal("SAT_ID",
                            boxRecord.getField("SAT_ID").getNumber());
          }

          dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
          // A scanned box always counts as one box.
          dataSet.setBigDecimal("BOX", BigDecimal.ONE);
        }
        finally {
          // boxRecord is kept only for assorted boxes. It is cleared if the row's BXI_ENABLED is
          // not true, including when a check above threw before the row was set, so BXI_ENABLED is
          // then whatever the row already held.
          if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
            boxRecord = null;
          }
        }
      }
    }
  }
}
