package com.jalratro.crosslink.purchase.application.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseApplicationFrame
    extends MasterDetailFrame {
  private JdbTable bxiTable;
  private JButton button4;
  private TableScrollPane tableScrollPane;
  private JPanel bxiPanel;
  private JPanel footerRightPanel;
  private TdDataSet bxiTdDataSet;

  private JLabel statusLabel;


  private boolean bindOwnerOnSat = false;
  private boolean bindOwnerOnFreeBxi = false;
  private boolean freeBxiAllowed = true;
  private String assortedStockUnitUnbinding = null;
  private BigDecimal ownerId = (BigDecimal)
      Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Checks one edited row before it is posted. For a missing field it brings the owning tab to the
   * front and then throws, so the user lands on the field at fault. Checks run in order, and only
   * the first missing field is reported.
   */
  protected void validateDetail(DataSet source, ReadWriteRow detail,
                                ReadRow oldDetail) throws Exception {
    if (source == this.detailDataSet) {
      if (detail.getString("PROD_CODE").length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("PROD_CODE"), this.detailTable);
      }
      else if (detail.isNull("UNIT_PRICE")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("UNIT_PRICE"), this.detailTable);
      }
      else if (detail.isNull("DISC_RATE")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("DISC_RATE"), this.detailTable);
      }
      else if (detail.isNull("QTY")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("QTY"), this.detailTable);
      }
      else {
        // A new row always gets a fresh number even if LINE_NUM was copied in; with MAX_LINE_NUM 7
        // the row becomes line 8.
        if (detail.isNull("LINE_NUM") || source.isEditingNewRow()) {
          detail.setBigDecimal("LINE_NUM",
                               source.getBigDecimal("MAX_LINE_NUM").add(
              BigDecimal.ONE));
        }

        DocChecker.validatePrice(detail, null);
      }
    }
    else if (source == this.bxiTdDataSet) {
      if (detail.getString("PROD_CLS_CODE").length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
          this.detailPane.setSelectedComponent(this.bxiPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("PROD_CLS_CODE"), this.bxiTable);
      }
      else if (detail.isNull("COLOR_ID")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
          this.detailPane.setSelectedComponent(this.bxiPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("COLOR_CODE"), this.bxiTable);
      }
      else if (detail.isNull("UNIT_PRICE")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
          this.detailPane.setSelectedComponent(this.bxiPanel);
        }
        // The error for this field and the next points at detailTable, not bxiTable, although the
        // tab selected is bxiPanel.
        throw new ColumnRequiredException(
            detail.getColumn("UNIT_PRICE"), this.detailTable);
      }
      else if (detail.isNull("DISC_RATE")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
          this.detailPane.setSelectedComponent(this.bxiPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("DISC_RATE"), this.detailTable);
      }
      else if (detail.isNull("BOX")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
          this.detailPane.setSelectedComponent(this.bxiPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("BOX"), this.bxiTable);
      }
      else if (!this.freeBxiAllowed && detail.isNull("SAT_ID")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
          this.detailPane.setSelectedComponent(this.bxiPanel);
        }
        throw new ColumnRequiredException(
            detail.getColumn("SAT_NUM"), this.bxiTable);
      }
      else {
        String egnStr = detail.getString("EGN_STR");
        // Without SAT_ID the string is built from the per-spec QTY columns; with a SAT_ID the
        // stored string is used, with its owner part removed.
        String noOwner = detail.isNull("SAT_ID") ?
            SpecHelper.calculateEigenString(detail, "SPEC_GRP_ID", "QTY") :
            SpecHelper.stripEigenStringOwner(detail.getString("EGN_STR"));
        // An empty string means no quantity was given under any spec, so the row is rejected.
        if (noOwner.length() == 0) {
          if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
            this.detailPane.setSelectedComponent(this.bxiPanel);
          }
          throw new ColumnRequiredException(
              detail.getColumn("EGN_STR"), this.bxiTable);
        }
        // UNIT_QTY takes the summed quantity, QTY$SUM, before checkFreeBxi reads it.
        detail.setBigDecimal("UNIT_QTY",
                             detail.getBigDecimal("QTY$SUM"));
        if (detail.isNull("BLK_SPEC_ID")) {
          BigDecimal egnStrOwnerId = SpecHelper.getEigenStringOwner(egnStr);
          // The existing owner is kept when the unbinding setting is null or "N". With "S" it is
          // kept only when the owner differs from this consumer's OWNER_ID. In every other case
          // the flags below decide whether to bind to OWNER_ID.
          if (egnStrOwnerId != null &&
              (this.assortedStockUnitUnbinding == null ||
               this.assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
               this.assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
               egnStrOwnerId.compareTo(this.ownerId) != 0)) {
            noOwner = SpecHelper.bindEigenStringOwner(noOwner, egnStrOwnerId);
          }
          else {
            if (detail.isNull("SAT_ID")) {
              SpecHelper.checkFreeBxi(detail.getBigDecimal("UNIT_QTY"));
              if (this.bindOwnerOnFreeBxi) {
                noOwner = SpecHelper.bindEigenStringOwner(noOwner, this.ownerId);
              }
            }
            else if (this.bindOwnerOnSat) {
              noOwner = SpecHelper.bindEigenStringOwner(noOwner, this.ownerId);
            }
          }
          // The string is rewritten only when BLK_SPEC_ID is null; otherwise the stored EGN_STR is
          // left as it was.
          detail.setString("EGN_STR", noOwner);
        }
        if (detail.isNull("LINE_NUM")) {
          detail.setBigDecimal("LINE_NUM",
                               source.getBigDecimal("MAX_LINE_NUM").
                               add(new BigDecimal(1)));
        }

        DocChecker.validatePrice(detail, null);
      }
    }
  }

  private String currentPriceColumn = null;

  /**
   * Keeps FNL_PRICE = UNIT_PRICE * DISC_RATE in step with whichever column was edited.
   * currentPriceColumn guards against re-entry, since the sets below fire change events that call
   * this method again. For example, UNIT_PRICE 50 and FNL_PRICE 40 give DISC_RATE 0.8.
   */
  private void recalcPrice(Column column) {
    if (this.currentPriceColumn == null) {
      this.currentPriceColumn = column.getColumnName();
      try {
        DataSet detail = column.getDataSet();
        if (this.currentPriceColumn.equals("UNIT_PRICE") ||
            this.currentPriceColumn.equals("DISC_RATE")) {
          if (detail.isNull("UNIT_PRICE") || detail.isNull("DISC_RATE")) {
            detail.setAssignedNull("FNL_PRICE");
          }
          else {
            // The multiplication is done in double, so the BigDecimal may carry binary rounding
            // digits; for example, 0.1 * 3 becomes 0.30000000000000004.
            detail.setBigDecimal("FNL_PRICE",
                                 new BigDecimal(detail.getBigDecimal(
                "UNIT_PRICE").doubleValue() *
                detail.getBigDecimal("DISC_RATE").doubleValue()));
          }
        }
        else if (detail.isNull("FNL_PRICE")) {
          detail.setAssignedNull("UNIT_PRICE");
          detail.setAssignedNull("DISC_RATE");
        }
        else if (detail.isNull("UNIT_PRICE") ||
                 detail.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          detail.setBigDecimal("UNIT_PRICE",
                               detail.getBigDecimal("FNL_PRICE"));
          detail.setBigDecimal("DISC_RATE",
                               new BigDecimal(1));
        }
        else {
          detail.setBigDecimal("DISC_RATE",
                               new BigDecimal(detail.getBigDecimal(
              "FNL_PRICE").doubleValue() / detail.getBigDecimal(
              "UNIT_PRICE").doubleValue()));
        }
      }
      finally {
        // The guard is cleared even if a set throws, so later edits are not ignored.
        this.currentPriceColumn = null;
      }
    }
  }

  /**
   * Recomputes VAL = FNL_PRICE * QTY and MKV = MK_UNIT_PRICE * QTY, but only the amount whose
   * input changed. A null QTY clears both. For example, QTY 3 and FNL_PRICE 12.5 give VAL 37.5.
   */
  private void recalcAmounts(Column column) {
    DataSet detail = column.getDataSet();
    String columnName = column.getColumnName();
    if (detail.isNull("QTY")) {
      detail.setAssignedNull("VAL");
      detail.setAssignedNull("MKV");
    }
    else {
      if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
        if (detail.isNull("FNL_PRICE")) {
          detail.setAssignedNull("VAL");
        }
        else {
          detail.
              setBigDecimal("VAL",
                            new BigDecimal(detail.getBigDecimal("FNL_PRICE").
                                           doubleValue() * detail.getBigDecimal(
              "QTY").doubleValue()));
        }
      }
      if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
        if (detail.isNull("MK_UNIT_PRICE")) {
          detail.setAssignedNull("MKV");
        }
        else {
          detail.
              setBigDecimal("MKV",
                            new BigDecimal(detail.getBigDecimal("MK_UNIT_PRICE").
                                           doubleValue() * detail.getBigDecimal(
              "QTY").doubleValue()));
        }
      }
    }
  }

  /**
   * Once the master RQD_CTRL changes, the required date kept at the other level is dropped. For
   * "SG" every row in both detail sets loses REQD_DATE; for "PD" the master loses it. Any other
   * value changes nothing.
   */
  private void clearReqdDate(Column column) {
    DataSet master = column.getDataSet();
    if (master.getString("RQD_CTRL").equals("SG")) {
      // Events stay off during the loop so that clearing each row does not set off per-row
      // handling. This moves the detail cursor to past the last row, and the cursor is not put
      // back.
      this.detailDataSet.enableDataSetEvents(false);
      try {
        this.detailDataSet.first();
        while (this.detailDataSet.inBounds()) {
          this.detailDataSet.setAssignedNull("REQD_DATE");
          this.detailDataSet.next();
        }
      }
      finally {
        this.detailDataSet.enableDataSetEvents(true);
      }
      this.bxiTdDataSet.enableDataSetEvents(false);
      try {
        this.bxiTdDataSet.first();
        while (this.bxiTdDataSet.inBounds()) {
          this.bxiTdDataSet.setAssignedNull("REQD_DATE");
          this.bxiTdDataSet.next();
        }
      }
      finally {
        this.bxiTdDataSet.enableDataSetEvents(true);
      }
    }
    else if (master.getString("RQD_CTRL").equals("PD")) {
      master.setAssignedNull("REQD_DATE");
    }
  }

  private JLabel infoLabel;

  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class CheckAction
      extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class UncheckAction
      extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class ReuseAction
      extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reuseAction);
    }
  }

  private class CloseDocAction
      extends AbstractAction {
    CloseDocAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(closeDocAction);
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

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // yes/no option type, question message type; proceed only on "yes"
      if (JOptionPane.
          showConfirmDialog(PurchaseApplicationFrame.this,
                            MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_ABOLISH_OBJECT_PROMPT"), new Object[] {
                            DataModel.getDefault().getCaption("PUA")}),
                            PurchaseApplicationFrame.this.getTitle(),
                            0,
                            3) !=
          0) {
        return;
      }
      runAction(abolishAction);
    }
  }

  /**
   * Runs the server call named after the action class on a background worker, then reloads the
   * affected documents in the hook. With one selected row it acts on the current master row; with
   * several it acts on each selected row in turn.
   */
  private void runAction(final Action action) {
    final int[] selectedRows = this.listTable.getSelectedRows();
    final long originalRow = this.masterDataSet.getInternalRow();
    // Left null when at most one row is selected, so the single-row path is taken; otherwise it
    // holds the internal row id of each selected view row, filled by the worker and read again by
    // the hook.
    final long[] internalRows = selectedRows.length > 1 ?
        new long[selectedRows.length] : null;
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String mn = "";
        if (action instanceof ConfirmAction) {
          mn = "confirm";
        }
        else if (action instanceof RedoAction) {
          mn = "redo";
        }
        else if (action instanceof CheckAction) {
          mn = "check";
        }
        else if (action instanceof UncheckAction) {
          mn = "uncheck";
        }
        else if (action instanceof ReuseAction) {
          mn = "reuse";
        }
        else if (action instanceof CloseDocAction) {
          mn = "close";
        }
        else if (action instanceof SuspendAction) {
          mn = "suspend";
        }
        else if (action instanceof ResumeAction) {
          mn = "resume";
        }
        else if (action instanceof AbolishAction) {
          mn = "abolish";
        }

        // The action class picks the server method by name. An action outside the nine handled
        // classes leaves the name empty, and getMethod then throws NoSuchMethodException.
        Method method = PurchaseApplication.class.getMethod(mn,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
        PurchaseApplication ser = (PurchaseApplication)
                                  new RMIProxy(Consumer.getDefaultConsumer().
            getSession()).newStub(PurchaseApplication.class);
        VariantHolder ret = new VariantHolder();
        VariantHolder eh = new VariantHolder();

        if (internalRows != null) {
          // masterLoading is set and data set events are off while the cursor walks the selected
          // rows, so moving between them runs no row-change handling; both are put back in the
          // finally block.
          boolean ml = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] rets = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // Selected indices are view positions, so they are mapped to internal row ids here;
              // the hook needs those ids to find the same rows after the view may have changed.
              masterDataSet.goToRow(selectedRows[i]);
              internalRows[i] = masterDataSet.getInternalRow();

              // Five result slots are sent, with only the first preset; the server fills the
              // holder and the filled value is kept for this row.
              TransientRecordSet[] sets = new TransientRecordSet[5];
              sets[0] = new TransientRecordSet();
              ret.value = sets;
              if (!((Boolean) method.invoke(ser,
                                            new Object[] {buildKey(), ret, eh}))
                  .booleanValue()) {
                // The first row to fail stops the loop and discards the results already collected
                // for earlier rows; the finally block still brings the cursor back to the original
                // row.
                throw new RemoteException((String) eh.value);
              }

              rets[i] = ret.value;
            }
          }
          finally {
            PurchaseApplicationFrame.this.masterDataSet.goToInternalRow(
                originalRow);
            PurchaseApplicationFrame.this.masterLoading = ml;
            PurchaseApplicationFrame.this.masterDataSet.enableDataSetEvents(true);
          }
          return rets;
        }

        TransientRecordSet[] sets = new TransientRecordSet[5];
        sets[0] = new TransientRecordSet();
        ret.value = sets;
        if (!((Boolean) method.invoke(ser,
                                      new Object[] {buildKey(), ret, eh})).
            booleanValue()) {
          throw new RemoteException((String) eh.value);
        }
        return ret.value;
      }
    });

    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook is cleared at once so that a later start of this worker does not run this
        // reload again.
        worker.setHook(null);

        if (internalRows != null) {
          boolean ml = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              masterDataSet.goToInternalRow(internalRows[i]);

              // Results come back in the same order as internalRows, so element i is loaded into
              // the row the worker used for index i.
              loadEntity( (RecordSet[]) ( (Object[]) result)[i]);
            }
          }
          finally {
            masterDataSet.goToInternalRow(originalRow);
            masterLoading = ml;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          loadEntity( (RecordSet[]) result);
        }
        showStatus();
      }
    });
    this.worker.start();
  }
}
