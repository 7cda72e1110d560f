package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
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
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class PurchaseIntentFrame
    extends MasterDetailFrame {

  private boolean bindOwnerFlag = false;
  private boolean bindFreeFlag = false;
  private boolean freeProductBxiEnabled = true;
  /**
   * "N" keeps any existing owner. "S" rebinds only when the owner is our own. Any other non-null
   * value always rebinds.
   */
  private String assortedStockUnitUnbinding = null;
  /**
   * The current consumer's OWNER_ID. Owner binding below compares with it and binds to it.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");

  private JLabel statusLabel;
  private JMenuItem confMenuItem;
  private JButton batchButton;

  private Record currentRecord = null;

  private String pricingColumn = null;
  private String amountColumn = null;

  /**
   * Checks required columns on a detail row or a carton row before it is posted. Each failure
   * first switches to the tab holding the table, so the column named in the exception is visible
   * to the user.
   */
  protected void validateDetail(final DataSet dataSet, final ReadWriteRow row,
                                ReadRow oldRow) throws Exception {
    if (dataSet == detailDataSet) {
      // 校验产品编码
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                          detailTable);
      }

      // 校验单价
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                                          detailTable);
      }

      // 校验折扣率
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                                          detailTable);
      }

      // 校验申购数量
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
      }

      // 校验税率
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
                                          detailTable);
      }

      // 用户没有指定行号,则系统自动产生
      if (row.isNull("LINE_NUM")) {
        // A new line number is one past the highest number kept in MAX_LINE_NUM, for example 7
        // gives 8.
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").
                          add(new BigDecimal(1)));
      }

      // 用户没有指定行序号,则系统自动产生
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM",
                          dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
            ONE));
      }

      // 价格检查
      DocChecker.validatePrice(row, null);
    }

    if (dataSet == bxiDataSet) {
      // 校验产品类编码
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                                          auxTable);
      }

      // 校验颜色编码
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                                          auxTable);
      }

      // 校验单价
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                                          detailTable);
      }

      // 校验折扣率
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                                          detailTable);
      }

      // 校验正箱数
      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX"), auxTable);
      }

      // 校验税率
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX_RATE"), auxTable);
      }

      // 不允许自由箱规时,必须指定来源
      if (!freeProductBxiEnabled &&
          row.isNull("SAT_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"), auxTable);
      }

      // 原有特征串
      String eigenString = row.getString("EGN_STR");

      String tablePart;
      // Free entry builds the eigen string from the spec group and quantities. A row with a source
      // keeps its stored string with the owner part stripped. An empty result in either case means
      // no spec was given.
      if (row.isNull("SAT_ID")) {
        tablePart = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID",
            "QTY");

        if (tablePart.length() == 0) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                            auxTable);
        }
      }
      else {
        tablePart = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));

        if (tablePart.length() == 0) {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                            auxTable);
        }
      }

      // 单位数量 = 数量合计
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

      String detailPart;
      // Owner handling applies only when the row is not moved by batch spec.
      if (row.isNull("BLK_SPEC_ID")) { // 仅当不是按批号异动时才需要处理
        // 处理货主栏位
        BigDecimal ownerId = SpecHelper.getEigenStringOwner(eigenString);

        // The owner from the old eigen string is dropped and decided again when there is none. It
        // is also decided again when the unbinding setting is set and not "N", and the setting is
        // either not "S" or the old owner is our own OWNER_ID. Otherwise the old owner is kept and
        // bound again below.
        if (ownerId == null ||
            (assortedStockUnitUnbinding != null &&
             !assortedStockUnitUnbinding.equalsIgnoreCase("N") &&
             (!assortedStockUnitUnbinding.equalsIgnoreCase("S") ||
              ownerId.compareTo(this.ownerId) == 0))) {

          // 货主栏位无或不需要保留,依业务来源对应规则判断
          if (row.isNull("SAT_ID")) { // 自由录入, 可能需要绑定为自己的货

            // 检查自由箱规的数量
            SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

            if (bindFreeFlag) {
              tablePart = SpecHelper.bindEigenStringOwner(tablePart,
                  this.ownerId);
            }
          }
          else { // 有来源时, 依标志绑定为自己的货
            if (bindOwnerFlag) {
              tablePart = SpecHelper.bindEigenStringOwner(tablePart,
                  this.ownerId);
            }
          }
          row.setString("EGN_STR", tablePart);
        }
        else {
          // 货主栏位不空且需保留,按原特征串中的货主绑定
          detailPart = SpecHelper.bindEigenStringOwner(tablePart, ownerId);
          row.setString("EGN_STR", detailPart);
        }
      }

      // 价格检查
      DocChecker.validatePrice(row, null);
    }
  }

  /**
   * Recalculates the price trio on one detail row after one of UNIT_PRICE, DISC_RATE or FNL_PRICE
   * changes. pricingColumn works as a re-entry guard. While it is set, the column writes below can
   * fire change events that call back into this method, and those calls return at once instead of
   * recalculating in a loop.
   */
  private void recalcPrice(Column aChangedColumn) {
    if (this.pricingColumn != null) {
      return;
    }

    pricingColumn = aChangedColumn.getColumnName();

    try {
      DataSet aDataSet = aChangedColumn.getDataSet();

      if (this.pricingColumn.equals("UNIT_PRICE") ||
          this.pricingColumn.equals("DISC_RATE")) {

        if (aDataSet.isNull("UNIT_PRICE") ||
            aDataSet.isNull("DISC_RATE")) {
          aDataSet.setAssignedNull("FNL_PRICE");
        }
        else {
          // Final price is list price times discount rate, for example 100 × 0.8 = 80.
          aDataSet.setBigDecimal(
              "FNL_PRICE",
              new BigDecimal(aDataSet.getBigDecimal("UNIT_PRICE").
                             doubleValue() *
                             aDataSet.getBigDecimal("DISC_RATE").
                             doubleValue()));
        }
      }

      if (this.pricingColumn.equals("FNL_PRICE")) {

        if (aDataSet.isNull("FNL_PRICE")) {
          aDataSet.setAssignedNull("UNIT_PRICE");
          aDataSet.setAssignedNull("DISC_RATE");
        }
        else if (aDataSet.isNull("UNIT_PRICE") ||
                 aDataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          // With no usable list price, the final price becomes the list price at a rate of 1, so
          // that 80 gives UNIT_PRICE 80 and DISC_RATE 1.
          aDataSet.setBigDecimal("UNIT_PRICE",
                                 aDataSet.getBigDecimal("FNL_PRICE"));
          aDataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
        else {
          // The discount rate is derived back from the final price, for example 80 / 100 = 0.8.
          // The zero check above keeps this from dividing by zero.
          aDataSet.setBigDecimal(
              "DISC_RATE",
              new BigDecimal(aDataSet.getBigDecimal("FNL_PRICE").
                             doubleValue() /
                             aDataSet.getBigDecimal("UNIT_PRICE").
                             doubleValue()));
        }
      }
    }
    finally {
      // Clear the guard even when a write throws, or every later price edit would be ignored.
      this.pricingColumn = null;
    }
  }

  /**
   * Recalculates VAL, TAX and MKV from quantity, final price, tax rate and market price, with the
   * same re-entry guard as recalcPrice.
   */
  private void recalcAmounts(Column aChangedColumn) {
    if (this.amountColumn != null) {
      return;
    }

    DataSet aDataSet = aChangedColumn.getDataSet();

    // With no quantity, all three amounts are cleared. This return comes before the guard is set,
    // so the cleared columns may call back into this method.
    if (aDataSet.isNull("QTY")) {
      aDataSet.setAssignedNull("VAL");
      aDataSet.setAssignedNull("TAX");
      aDataSet.setAssignedNull("MKV");
      return;
    }

    try {
      this.amountColumn = aChangedColumn.getColumnName();

      if (this.amountColumn.equals("QTY") ||
          this.amountColumn.equals("FNL_PRICE")) {

        if (aDataSet.isNull("FNL_PRICE")) {
          aDataSet.setAssignedNull("VAL");
        }
        else {
          // 金额
          aDataSet.setBigDecimal(
              "VAL",
              new BigDecimal(aDataSet.getBigDecimal("FNL_PRICE").
                             doubleValue() *
                             aDataSet.getBigDecimal("QTY").doubleValue()));
        }
      }

      if (this.amountColumn.equals("QTY") ||
          this.amountColumn.equals("TAX_RATE") ||
          this.amountColumn.equals("FNL_PRICE")) {

        if (aDataSet.isNull("TAX_RATE") ||
            aDataSet.isNull("FNL_PRICE")) {
          aDataSet.setAssignedNull("TAX");
        }
        else {
          // 税
          aDataSet.setBigDecimal(
              "TAX",
              new BigDecimal(aDataSet.getBigDecimal(
                  "VAL").doubleValue() /
                             (1.0d +
                              aDataSet.getBigDecimal("TAX_RATE").doubleValue()) *
                             aDataSet.getBigDecimal("TAX_RATE").
                             doubleValue())
              );
        }
      }

      if (this.amountColumn.equals("TAX")) {

        // Editing TAX directly derives the rate from the net amount, for example 13 / (113 − 13) =
        // 0.13.
        aDataSet.setBigDecimal(
            "TAX_RATE",
            new BigDecimal(aDataSet.getBigDecimal("TAX").doubleValue() /
                           (aDataSet.getBigDecimal("VAL").subtract(
            aDataSet.getBigDecimal("TAX")).
             doubleValue()))
            );
      }

      // This test uses the changed column's own name, which here is the same as amountColumn.
      if (aChangedColumn.getColumnName().equals("QTY") ||
          aChangedColumn.getColumnName().equals("MK_UNIT_PRICE")) {

        if (aDataSet.isNull("MK_UNIT_PRICE")) {
          aDataSet.setAssignedNull("MKV");
        }
        else {
          // 市场金额
          aDataSet.setBigDecimal("MKV",
                                 new BigDecimal(aDataSet.getBigDecimal(
              "MK_UNIT_PRICE").doubleValue() *
                                                aDataSet.getBigDecimal(
              "QTY").doubleValue()));
        }
      }
    }
    finally {
      this.amountColumn = null;
    }
  }

  // 依要求交货日期的控制方式清空相应的要求交货日期
  private void clearReqdDate(Column aChangedColumn) {
    DataSet changedDataSet = aChangedColumn.getDataSet();

    if (changedDataSet.getString("RQD_CTRL").equals("SG")) {
      detailDataSet.enableDataSetEvents(false);
      try {
        for (detailDataSet.first(); detailDataSet.inBounds();
             detailDataSet.next()) {
          detailDataSet.setAssignedNull("REQD_DATE");
        }
      }
      finally {
        detailDataSet.enableDataSetEvents(true);
      }

      bxiDataSet.enableDataSetEvents(false);
      try {
        for (bxiDataSet.first(); bxiDataSet.inBounds();
             bxiDataSet.next()) {
          bxiDataSet.setAssignedNull("REQD_DATE");
        }
      }
      finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
    else if (changedDataSet.getString("RQD_CTRL").equals("PD")) {
      changedDataSet.setAssignedNull("REQD_DATE");
    }
  }

  /**
   * Runs one server operation on the selected master rows. rowIds is non-null only when more than
   * one row is selected; with one row, only the current row is sent.
   */
  private void runAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    final long masterRow = masterDataSet.getInternalRow();
    final long[] rowIds = selectedRows.length > 1
        ? new long[selectedRows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        // The server method is chosen by the class of the action. Every target must take the
        // signature (Object key, VariantHolder result, VariantHolder error).
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        }
        else if (action instanceof RedoAction) {
          methodName = "redo";
        }
        else if (action instanceof CheckAction) {
          methodName = "check";
        }
        else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        }
        else if (action instanceof SuspendAction) {
          methodName = "suspend";
        }
        else if (action instanceof ResumeAction) {
          methodName = "resume";
        }
        else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }

        Method method = PurchaseIntent.class.getMethod(methodName,
            new Class[] {Object.class, VariantHolder.class,
            VariantHolder.class});

        PurchaseIntent intent = (PurchaseIntent) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(PurchaseIntent.class);
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();

        // While looping, masterLoading is set and events are off so that moving to each selected
        // row does not trigger normal row loading. The starting row and both flags are restored in
        // finally.
        if (rowIds != null) {
          boolean state = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] result = new Object[rowIds.length];
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToRow(selectedRows[i]);
              // Internal row ids are kept so the hook can return to the same rows to load the
              // results.
              rowIds[i] = masterDataSet.getInternalRow();
              // Slot 0 of the result holder must be an empty TransientRecordSet for the server to
              // fill.
              resultHolder.value = new RecordSet[] {
                  new TransientRecordSet(), null, null};
              // A false return stops the loop at that row and raises the server's message. Rows
              // after it are not sent.
              if (!((Boolean) method.invoke(intent, new Object[] {buildKey(),
                                 resultHolder, errorHolder})).booleanValue()) {
                throw new RemoteException( (String) errorHolder.value);
              }
              result[i] = resultHolder.value;
            }
          }
          finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = state;
            masterDataSet.enableDataSetEvents(true);
          }
          return result;
        }

        resultHolder.value = new RecordSet[] {new TransientRecordSet(), null,
            null};
        if (!((Boolean) method.invoke(intent,
                                      new Object[] {buildKey(), resultHolder,
                                      errorHolder})).booleanValue()) {
          throw new RemoteException( (String) errorHolder.value);
        }
        return resultHolder.value;
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // Detach the hook first so it runs only for this one operation.
        worker.setHook(null);

        if (rowIds != null) {
          boolean state = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              // Results are loaded in the same order as rowIds, one RecordSet[] per row.
              loadEntity( (RecordSet[]) ( (Object[]) result)[i]);
            }
          }
          finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = state;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          loadEntity( (RecordSet[]) result);
        }
        showStatus();
      }
    });
    worker.start();
  }

  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    /**
     * Abolishing asks for confirmation first, and any answer other than Yes cancels it.
     */
    public void actionPerformed(ActionEvent e) {
      // 要求用户确认
      if (JOptionPane.showConfirmDialog(PurchaseIntentFrame.this,
                                        MessageFormat.format(DataModel.
          getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("PUI")}),
                                        PurchaseIntentFrame.this.getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) !=
          JOptionPane.YES_OPTION) {
        return;
      }

      runAction(abolishAction);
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

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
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

  private class UncheckAction
      extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private TdDataSet bxiDataSet;
  private JPanel bxiPanel;
  private JdbTable auxTable;
  private TableScrollPane bxiTableScrollPane;
}
