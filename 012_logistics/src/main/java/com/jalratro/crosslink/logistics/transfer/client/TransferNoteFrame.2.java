package com.jalratro.crosslink.logistics.transfer.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferNoteFrame extends MasterDetailFrame {
  private JCheckBox bxiCheck;
  private PssInfoPanel pssInfoPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel panel;
  private JPanel cardPanel;
  private JdbTable bxiTable;
  private JLabel statusLabel;
  private JdbTextField delivDistField;
  private JLabel boxValLabel;
  private PropertyListPanel propertyListPanel;
  private TdDataSet bxiDataSet;
  private TdDataSet batchDataSet;

  private Record productRecord = null;
  private Record bxiRecord = null;
  private RecordSet attrRecords = new RecordSet();

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The abolish action asks for confirmation first. Any choice other than the first option
      // cancels it.
      if (JOptionPane.showConfirmDialog(
          TransferNoteFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("TFN")),
          TransferNoteFrame.this.getTitle(),
          0,
          3) != 0) {
        return;
      }

      runAction(abolishAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
          DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(completeReceiveAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
          DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(restartReceiveAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  public TransferNoteFrame() {
    // These are the starting size values before pack(). The final size comes from the layout.
    this.setBounds(0, 0, 0x320, 0x294);

    try {
      this.buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();

    this.propertyListPanel.propertiesPerRow = 2;
    this.propertyListPanel.addPropertyChangeListener(
        "propertyValue",
        new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent e) {
            TransferNoteFrame.this.setModified(true);
          }
        });

    // Master edits are routed to a listener defined with the frame.
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());

    this.productInputPanel.quantityLoader =
        new ProductInputPanel.DefaultQuantityLoader(this.detailDataSet, null, null);
    this.productInputPanel.listener =
        new ProductInputListener() {
          @Override
          public void input(RecordSet records) {
            // Input is dropped without a message when the detail table is read-only.
            if (!TransferNoteFrame.this.detailTable.isEditable()) return;

            // Any cell edit still in progress is committed first. Otherwise it could overwrite the
            // quantity set below, or block the locate.
            if (TransferNoteFrame.this.detailTable.isEditing())
              TransferNoteFrame.this.detailTable.getCellEditor().stopCellEditing();

            TransferNoteFrame.this.detailTable.getDataSet().post();

            // Lookup key for detail rows: a product code is treated as unique within the note.
            DataRow dataRow = new DataRow(TransferNoteFrame.this.detailDataSet, "PROD_CODE");

            boolean addup = TransferNoteFrame.this.productInputPanel.isAccumulative();
            boolean overwrite = TransferNoteFrame.this.productInputPanel.isOverwrite();
            for (int ii = 0; ii < records.recordCount(); ii++) {
              TransferNoteFrame.this.productRecord = records.getRecord(ii);

              String prodCode =
                  TransferNoteFrame.this
                      .productRecord
                      .getField("PROD_CODE")
                      .getString();
              BigDecimal qty =
                  TransferNoteFrame.this
                      .productRecord
                      .getField("QTY")
                      .getNumber();

              boolean isExist = false;

              dataRow.setString("PROD_CODE", prodCode);

              // When a product is already present, the accumulative mode adds the new quantity to
              // the old one and the overwrite mode replaces it. If neither mode is set, the whole
              // batch stops with an error at that record, and records placed before it stay
              // placed.
              if (TransferNoteFrame.this.detailDataSet.locate(dataRow, 32)) {
                 if (!addup && !overwrite) {
                  throw new DataSetException(
                      MessageFormat.format(
                          DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                          prodCode));
                }

                isExist = true;
                TransferNoteFrame.this.detailDataSet.editRow();
                TransferNoteFrame.this.detailDataSet.setBigDecimal("QTY", addup ? TransferNoteFrame.this.detailDataSet.getBigDecimal("QTY").add(qty) : qty);

                TransferNoteFrame.this.detailDataSet.post();

                // productRecord is cleared so later hooks do not price an existing row again from
                // this record.
                TransferNoteFrame.this.productRecord = null;
                TransferNoteFrame.this.detailDataSet.goToRow(TransferNoteFrame.this.detailDataSet.getRow());
              }

              if (!isExist) {
                BigDecimal[] batchPrice = null;

                // New rows copy prices from the current batch row, but only if the batch table is
                // the one being shown and the product belongs to the same product class. This
                // saves a separate price lookup.
                if (TransferNoteFrame.this.detailTable.getDataSet() == TransferNoteFrame.this.batchDataSet
                    && TransferNoteFrame.this
                        .batchDataSet
                        .getBigDecimal("PROD_CLS_ID")
                        .equals(TransferNoteFrame.this.productRecord.getField("PROD_CLS_ID").getNumber())) {
                  batchPrice =
                      new BigDecimal[] {
                        TransferNoteFrame.this.batchDataSet.getBigDecimal("UNIT_PRICE"),
                        TransferNoteFrame.this.batchDataSet.getBigDecimal("DISC_RATE"),
                        TransferNoteFrame.this.batchDataSet.getBigDecimal("FNL_PRICE"),
                        TransferNoteFrame.this.batchDataSet.getBigDecimal("TAX_RATE"),
                        TransferNoteFrame.this.batchDataSet.getBigDecimal("MK_UNIT_PRICE")
                      };
                }

                TransferNoteFrame.this.detailDataSet.insertRow(false);
                // productRecord is set again here because the branch above may have set it to
                // null. loadPrice and insert hooks read it.
                TransferNoteFrame.this.productRecord = records.getRecord(ii);
                TransferNoteFrame.this.detailDataSet.setString("PROD_CODE", prodCode);

                if (batchPrice != null) {
                  TransferNoteFrame.this.detailDataSet.setBigDecimal("UNIT_PRICE", batchPrice[0]);
                  TransferNoteFrame.this.detailDataSet.setBigDecimal("DISC_RATE", batchPrice[1]);
                  TransferNoteFrame.this.detailDataSet.setBigDecimal("FNL_PRICE", batchPrice[2]);
                  TransferNoteFrame.this.detailDataSet.setBigDecimal("TAX_RATE", batchPrice[3]);
                  TransferNoteFrame.this.detailDataSet.setBigDecimal("MK_UNIT_PRICE", batchPrice[4]);
                } else if (TransferNoteFrame.this.detailTable.getDataSet()
                    == TransferNoteFrame.this.batchDataSet) {
                  try {
                    TransferNoteFrame.this.productRecord = records.getRecord(ii);
                    // Prices are loaded from the server only when the batch view is active and the
                    // class did not match. In other views, pricing is left to other logic.
                    TransferNoteFrame.this.loadPrice(TransferNoteFrame.this.detailDataSet);
                  } catch (Exception e) {
                    throw new DataSetException(e.getMessage());
                  }
                }

                // The quantity is set last, after all the price fields, so any dependent amounts
                // are calculated with prices already in place.
                TransferNoteFrame.this.detailDataSet.setBigDecimal("QTY", qty);
              }
            }
          }
        };

    this.productBxiInputPanel.quantityLoader =
        new ProductBxiInputPanel.DefaultQuantityLoader(
            this.bxiDataSet, null, null, null, null, null);
    this.productBxiInputPanel.listener =
        new ProductBxiInputListener() {
          @Override
          public void input(RecordSet records) {
            // This is the box-input counterpart of the handler above. Rows are keyed by class,
            // color, edition and eigen string, and BOX plays the role of QTY.
            if (!TransferNoteFrame.this.bxiTable.isEditable()) return;

            TransferNoteFrame.this.bxiDataSet.post();

            DataRow dataRow =
                new DataRow(
                    TransferNoteFrame.this.bxiDataSet,
                    new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

            boolean addup = TransferNoteFrame.this.productBxiInputPanel.isAccumulative();
            boolean overwrite = TransferNoteFrame.this.productBxiInputPanel.isOverwrite();
            for (int ii = 0; ii < records.recordCount(); ii++) {
              TransferNoteFrame.this.bxiRecord = records.getRecord(ii);

              String prodCls =
                  TransferNoteFrame.this.bxiRecord.getField("PROD_CLS_CODE").getString();
              BigDecimal colorId = TransferNoteFrame.this.bxiRecord.getField("COLOR_ID").getNumber();
              String color = TransferNoteFrame.this.bxiRecord.getField("COLOR_CODE").getString();
              String edition = TransferNoteFrame.this.bxiRecord.getField("EDITION").getString();
              String eigen = TransferNoteFrame.this.bxiRecord.getField("EGN_STR").getString();
              String satNum = TransferNoteFrame.this.bxiRecord.getField("SAT_NUM").getString();
              String blkSpecNum = TransferNoteFrame.this.bxiRecord.getField("BLK_SPEC_NUM").getString();
              BigDecimal qty = TransferNoteFrame.this.bxiRecord.getField("BOX").getNumber();

              boolean isExist = false;

              dataRow.setString("PROD_CLS_CODE", prodCls);
              dataRow.setBigDecimal("COLOR_ID", colorId);
              dataRow.setString("EDITION", edition);
              dataRow.setString("EGN_STR", eigen);

              // The same duplicate rules as for products apply: add, replace, or stop the batch.
              if (TransferNoteFrame.this.bxiDataSet.locate(dataRow, 32)) {
                if (!addup && !overwrite) {
                  throw new DataSetException(
                      MessageFormat.format(
                          DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption("BXI"),
                          prodCls + color + edition + eigen));
                }

                isExist = true;
                TransferNoteFrame.this.bxiDataSet.editRow();
                TransferNoteFrame.this.bxiDataSet.setBigDecimal("BOX", addup ? TransferNoteFrame.this.bxiDataSet.getBigDecimal("BOX").add(qty) : qty);

                TransferNoteFrame.this.bxiDataSet.post();

                TransferNoteFrame.this.bxiDataSet.goToRow(TransferNoteFrame.this.bxiDataSet.getRow());
              }

              if (!isExist) {
                TransferNoteFrame.this.bxiDataSet.insertRow(false);
                TransferNoteFrame.this.bxiRecord = records.getRecord(ii);
                TransferNoteFrame.this.bxiDataSet.setString("PROD_CLS_CODE", prodCls);

                TransferNoteFrame.this.bxiRecord = records.getRecord(ii);
                TransferNoteFrame.this.bxiDataSet.setString("PROD_CLS_CODE", prodCls);
                TransferNoteFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                TransferNoteFrame.this.bxiDataSet.setString("EDITION", edition);
                TransferNoteFrame.this.bxiDataSet.setString("EGN_STR", eigen);

                // The size spec is taken from the first one that is given: SAT_NUM, then
                // BLK_SPEC_NUM. If neither is given, per-size QTY is filled in from the eigen
                // string.
                if(satNum.length() > 0)
                  TransferNoteFrame.this.bxiDataSet.setString("SAT_NUM", satNum);
                else if(blkSpecNum.length() > 0)
                  TransferNoteFrame.this.bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                else
                  SpecHelper.fillInEigenString(eigen, TransferNoteFrame.this.bxiDataSet, "QTY", true);

                TransferNoteFrame.this.bxiDataSet.setBigDecimal("BOX", qty);
                // Each new box row is posted at once, so the next locate in this batch can find
                // it.
                TransferNoteFrame.this.bxiDataSet.post();
              }
            }
          }
        };
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    updateStockParams();
    // The warehouse scope is synchronized only while a panel that uses it is visible.
    if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
      syncWarehouseScope();
  }

  /**
   * After a cancel, the attribute panel is reloaded from attrRecords only if it was edited. A
   * failure to reload is ignored, so the cancel still finishes.
   */
  @Override
  protected void afterCancel() {
    super.afterCancel();
    updateStockParams();
    try {
      if (this.propertyListPanel.isModified())
        this.propertyListPanel.load(this.attrRecords);
    } catch (Exception ex) {
    }
    if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
      syncWarehouseScope();
  }

  /**
   * The listed conditions open owner-scoped pickers. Picking several entries gives a String[],
   * picking one gives a String.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(
        this.conditionItems,
        new String[] {
          "FSCL_UNIT_CODE",
          "DELIV_FSCL_UNIT_CODE",
          "RCV_FSCL_UNIT_CODE",
          "DELIV_WAREH_NUM",
          "RCV_WAREH_NUM",
          "OPR_NUM",
          "CHKR_NUM"
        },
        new ConditionValuePickable() {
          @Override
          public boolean pick(ConditionItem conditionItem, VariantHolder<Object> var) {
            Object value = null;

            if (conditionItem.name.equals("FSCL_UNIT_CODE")
                || conditionItem.name.equals("DELIV_FSCL_UNIT_CODE")
                || conditionItem.name.equals("RCV_FSCL_UNIT_CODE")) {
              RecordSet records =
                  SysOwnerUnitSelectDialog.select(
                      TransferNoteFrame.this,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                      null,
                      true,
                      true);

              if (records != null) {
                if (records.recordCount() > 1) {
                  value = new String[records.recordCount()];
                  for (int i = 0; i < records.recordCount(); i++) {
                    ((String[]) value)[i] = records.getRecord(i).getField("UNIT_CODE").getString();
                  }
                } else {
                  // Any count other than more than one is read as a single entry. An empty
                  // non-null result would fail on getRecord(0).
                  value = records.getRecord(0).getField("UNIT_CODE").getString();
                }
              }
            } else if (conditionItem.name.equals("DELIV_WAREH_NUM")
                || conditionItem.name.equals("RCV_WAREH_NUM")) {
              RecordSet records =
                  SysOwnerUnitSelectDialog.select(
                      TransferNoteFrame.this,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                      "WH",
                      null,
                      true,
                      true,
                      "TRANSFER_NOTE_VIEW");

              if (records != null) {
                if (records.recordCount() > 1) {
                  value = new String[records.recordCount()];
                  for (int i = 0; i < records.recordCount(); i++) {
                    ((String[]) value)[i] = records.getRecord(i).getField("UNIT_NUM").getString();
                  }
                } else {
                  value = records.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            } else if (conditionItem.name.equals("OPR_NUM")
                || conditionItem.name.equals("CHKR_NUM")) {
              RecordSet records =
                  SysOwnerPersonnelSelectDialog.select(
                      TransferNoteFrame.this,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                      "US",
                      null,
                      true,
                      true);

              if (records != null) {
                if (records.recordCount() > 1) {
                  value = new String[records.recordCount()];
                  for (int i = 0; i < records.recordCount(); i++) {
                    ((String[]) value)[i] =
                        records.getRecord(i).getField("PRSNL_NUM").getString();
                  }
                } else {
                  value = records.getRecord(0).getField("PRSNL_NUM").getString();
                }
              }
            }

            // Returning false leaves the condition value unchanged, for example when the dialog
            // was cancelled.
            if (value != null) var.value = value;

            return (value != null);
          }
        });
  }

  /**
   * Runs one state transition on the server through a background worker. When more than one list
   * row is selected, it applies the transition to each selected note in turn and then reloads each
   * of them. With zero or one selected row, it works on the current master row alone.
   */
  private void runAction(final Action action) {
    final int[] rows = this.listTable.getSelectedRows();
    // The current row is saved by its internal id, not its visible index, so it can be restored
    // after the loop has moved the cursor.
    final long row0 = this.masterDataSet.getInternalRow();
    // Array slots are allocated only when several rows are selected. A null value here is how both
    // the worker and the hook choose the single-row path.
    final long[] rows0 = rows.length > 1 ? new long[rows.length] : null;

    this.worker.setWorker(
        new WireWorker.Worker() {
          @Override
          public Object work() throws Throwable {
            // The remote TransferNote method is chosen by the kind of action.
            String procedure = "";

            if (action instanceof ConfirmAction) procedure = "confirm";
            else if (action instanceof RedoAction) procedure = "redo";
            else if (action instanceof CheckAction) procedure = "check";
            else if (action instanceof UncheckAction) procedure = "uncheck";
            else if (action instanceof SuspendAction) procedure = "suspend";
            else if (action instanceof ResumeAction) procedure = "resume";
            else if (action instanceof AbolishAction) procedure = "abolish";
            else if (action instanceof CompleteReceiveAction) procedure = "completeReceive";
            else if (action instanceof RestartReceiveAction) procedure = "restartReceive";

            // Every transition is looked up by name with the fixed signature (key, result holder,
            // message holder). An action type that is not listed above leaves the procedure empty,
            // and getMethod then throws.
            Method method =
                TransferNote.class.getMethod(
                    procedure, new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
            VariantHolder message = new VariantHolder();
            VariantHolder result = new VariantHolder();
            TransferNote transferNote = (TransferNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(TransferNote.class);

            // While several rows are processed, events are turned off and masterLoading is raised,
            // so moving the cursor does not fire navigation handlers for each row.
            if (rows0 != null) {
              boolean wasLoading = TransferNoteFrame.this.masterLoading;

              TransferNoteFrame.this.masterLoading = true;
              TransferNoteFrame.this.masterDataSet.enableDataSetEvents(false);
              try {
                RecordSet[] result0;
                Object[] results = new Object[rows0.length];

                for (int ii = 0; ii < rows0.length; ii++) {
                  // Selection indices are turned into internal row ids here, while the cursor is
                  // on each row. The hook later revisits the same notes through those ids.
                  TransferNoteFrame.this.masterDataSet.goToRow(rows[ii]);
                  rows0[ii] = TransferNoteFrame.this.masterDataSet.getInternalRow();
                  // A new holder is given for each call. The server fills slot 0 and may fill the
                  // other two, and each result array is kept separately in results.
                  result0 = new RecordSet[3];
                  result0[0] = new TransientRecordSet();
                  result.value = result0;

                  if (!((Boolean) method.invoke(
                      transferNote,
                      TransferNoteFrame.this.buildKey(),
                      result,
                      message)).booleanValue()) {
                    // The first refused note stops the loop. Notes before it have already changed
                    // on the server, but none of the results reach the hook, because the worker
                    // throws before it returns.
                    throw new RemoteException((String) message.value);
                  } else {
                    results[ii] = result.value;
                  }
                }

                return results;
              } finally {
                TransferNoteFrame.this.masterDataSet.goToInternalRow(row0);
                TransferNoteFrame.this.masterLoading = wasLoading;
                TransferNoteFrame.this.masterDataSet.enableDataSetEvents(true);
              }
            } else {
              RecordSet[] result0 = new RecordSet[3];
              result0[0] = new TransientRecordSet();
              result.value = result0;
              if (!((Boolean) method.invoke(
                  transferNote,
                  TransferNoteFrame.this.buildKey(),
                  result,
                  message)).booleanValue()) {
                throw new RemoteException((String) message.value);
              } else {
                return result.value;
              }
            }
          }
        });

    this.worker.setHook(
        new WireWorker.Hook() {
          @Override
          public void hook(Object value) {
            // The hook clears itself first, so a later worker run does not reuse this row-specific
            // callback.
            TransferNoteFrame.this.worker.setHook(null);

            if (rows0 != null) {
              boolean wasLoading = TransferNoteFrame.this.masterLoading;

              TransferNoteFrame.this.masterLoading = true;
              TransferNoteFrame.this.masterDataSet.enableDataSetEvents(false);
              try {
                for (int ii = 0; ii < rows0.length; ii++) {
                  TransferNoteFrame.this.masterDataSet.goToInternalRow(rows0[ii]);
                  // The value is one RecordSet[] per selected row, in selection order. It lines up
                  // with rows0 because both were filled in the same loop.
                  TransferNoteFrame.this.loadEntity(((RecordSet[]) ((Object[]) value)[ii]));
                }
              } finally {
                TransferNoteFrame.this.masterDataSet.goToInternalRow(row0);
                TransferNoteFrame.this.masterLoading = wasLoading;
                TransferNoteFrame.this.masterDataSet.enableDataSetEvents(true);
              }
            } else {
              TransferNoteFrame.this.loadEntity(((RecordSet[]) value));
            }

            // The status display is refreshed once, after every entity has been reloaded.
            TransferNoteFrame.this.showStatus();
          }
        });

    this.worker.start();
  }

  /**
   * Returns true when the note has no detail rows or box rows, or when the user agrees to clear
   * them. On agreement, both detail sets are emptied. Returns false if the user declines, and
   * nothing is changed.
   */
  private boolean confirmClearDetails(String reason) {
    if (this.detailDataSet.getRowCount() <= 0 && this.bxiDataSet.getRowCount() <= 0) return true;

    if (JOptionPane.showConfirmDialog(
            this,
            MessageFormat.format(
                DataModel.getDefault()
                    .getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                reason),
            this.getTitle(),
            0,
            3)
        != 0) return false;

    this.detailDataSet.deleteAllRows();
    this.bxiDataSet.deleteAllRows();

    return true;
  }
}
