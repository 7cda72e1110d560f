package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesContractFrame extends MasterDetailFrame {
  private JLabel infoLabel;
  private JdbTextField contractNoField;
  private JCheckBox autoRefreshCheckBox;
  private JdbComboBox slcTypeCombo;
  private JdbTextField codeField;

  private StorageDataSet blkDetailDataSet;
  private TdDataSet productDataSet;
  private TdDataSet bxiDataSet;

  private String currentKey = null;
  private RecordSet detailRecords;
  private RecordSet bxiDetailRecords;
  private String priceColumn = null;
  private String amountColumn = null;
  private String cachedSrcDocNum = null;
  private boolean ignoreMissingPrice = false;
  private BigDecimal defaultTaxRate;
  private BigDecimal cachedVendeeId = null;
  private BigDecimal cachedPartyId = null;
  private BigDecimal cachedWarehId = null;
  private String cachedPscType = null;
  private String cachedSalesType = null;
  private BigDecimal cachedProdClsId = null;
  private PriceValue salesPrice = null;
  private BigDecimal rtnaRate = null;
  private PriceValue retailPrice = null;
  private String baseSlcNum;

  private JPanel contentPanel;

  // Fills the price columns of the current row, from the base contract if there is one,
  // otherwise from the pricing services (results are cached per key).
  private void loadPricing(DataSet detailDataSet) throws Exception {
    if (!masterDataSet.isNull("BASE_SLC_NUM")) {
      // The base contract records are reloaded only when none are cached or the base contract
      // number has changed. loadContractRecords is expected to set baseSlcNum and both record
      // sets.
      if (detailRecords == null || !baseSlcNum.equals(masterDataSet.getString("BASE_SLC_NUM"))) {
        loadContractRecords();
      }

      if (detailRecords != null) {
        Record tmpRec = null;

        // The block dataset matches by product class against the block records. Other detail
        // datasets match by product against the product records.
        if (detailDataSet == blkDetailDataSet) {
          int i = bxiDetailRecords.locate(0, "PROD_CLS_ID", detailDataSet.getBigDecimal("PROD_CLS_ID"), 0);
          if (i >= 0) {
            tmpRec = bxiDetailRecords.getRecord(i);
          }
        } else {
          int i = detailRecords.locate(0, "PROD_ID", detailDataSet.getBigDecimal("PROD_ID"), 0);
          if (i >= 0) {
            tmpRec = detailRecords.getRecord(i);
          }
        }

        // A row found in the base contract supplies all six price columns and skips the pricing
        // services. A row that is not found falls through to the normal lookup.
        if (tmpRec != null) {
          detailDataSet.setBigDecimal("RTNA_RATE", tmpRec.getField("RTNA_RATE").getNumber());
          detailDataSet.setBigDecimal("UNIT_PRICE", tmpRec.getField("UNIT_PRICE").getNumber());
          detailDataSet.setBigDecimal("DISC_RATE", tmpRec.getField("DISC_RATE").getNumber());
          detailDataSet.setBigDecimal("FNL_PRICE", tmpRec.getField("FNL_PRICE").getNumber());
          detailDataSet.setBigDecimal("TAX_RATE", tmpRec.getField("TAX_RATE").getNumber());
          detailDataSet.setBigDecimal("MK_UNIT_PRICE", tmpRec.getField("MK_UNIT_PRICE").getNumber());
          return;
        }
      }
    }

    BigDecimal tmpVendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
    String tmpSalesType = BoolStr.getBoolean(masterDataSet.getString("IS_CMS")) ? "CM" : (BoolStr.getBoolean(masterDataSet.getString("IS_SPOT")) ? "SP" : "FT");
    String tmpPscType = masterDataSet.getString("PSC_TYPE");
    BigDecimal tmpProdClsId = detailDataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder retMessageHolder = new VariantHolder();

    // A blank PSC type is reported as a missing SLC_TYPE, with focus on the type combo. It is
    // checked before the cache comparisons, which call equals on it.
    if (tmpPscType == null || tmpPscType.trim().length() == 0) {
      throw new ColumnRequiredException(masterDataSet.
                                        getColumn("SLC_TYPE"),
                                        slcTypeCombo);
    }

    // The sales price depends on vendee, sales type, PSC type and product class, so any change
    // there, or no price yet, forces a new service call. The return rate below ignores sales type,
    // and the retail price depends on party, warehouse and class, so each lookup has its own key
    // test.
    if (!tmpVendeeId.equals(cachedVendeeId) || !tmpSalesType.equals(cachedSalesType) || !tmpPscType.equals(cachedPscType) || !tmpProdClsId.equals(cachedProdClsId) || salesPrice == null) {
      SalesPrice sp = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

      VariantHolder retPriceHolder = new VariantHolder();
      retPriceHolder.value = new PriceValue();

      if (!sp.get(null, tmpVendeeId, tmpSalesType, tmpPscType, tmpProdClsId, retPriceHolder, retMessageHolder)) {
        // When missing prices are tolerated, the row gets a zero price with a neutral discount of
        // 1 and the default tax rate. This lets entry continue without a failure.
        if (! ignoreMissingPrice) {
          throw new Exception((String) retMessageHolder.value);
        } else {
          ( (PriceValue) retPriceHolder.value).prodClsId = tmpProdClsId;
          ( (PriceValue) retPriceHolder.value).unitPrice = BigDecimal.ZERO;
          ( (PriceValue) retPriceHolder.value).discountRate = BigDecimal.ONE;
          ( (PriceValue) retPriceHolder.value).finalPrice = BigDecimal.ZERO;
          ( (PriceValue) retPriceHolder.value).taxRate = defaultTaxRate;
        }
      }

      salesPrice = (PriceValue) retPriceHolder.value;
    }

    if (!tmpVendeeId.equals(cachedVendeeId) || !tmpPscType.equals(cachedPscType) || !tmpProdClsId.equals(cachedProdClsId)) {
      PsRtRate prr = (PsRtRate) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsRtRate.class);

      VariantHolder retRateHolder = new VariantHolder();

      if (!prr.getByVender(null, tmpVendeeId, tmpPscType, tmpProdClsId, retRateHolder, retMessageHolder)) {
        throw new Exception((String) retMessageHolder.value);
      }

      rtnaRate = (BigDecimal) retRateHolder.value;
    }

    BigDecimal tmpPartyId;
    BigDecimal tmpWarehId;

    // For source document "E" the retail price is looked up for the vendee and its warehouse;
    // otherwise it uses the selling unit and its warehouse. A missing warehouse falls back to
    // Global.GLOBAL_ID.
    if (cachedSrcDocNum.equals("E")) {
      tmpPartyId = masterDataSet.getBigDecimal("VENDEE_ID");
      tmpWarehId = masterDataSet.isNull("VDE_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("VDE_WAREH_ID");
    } else {
      tmpPartyId = masterDataSet.getBigDecimal("UNIT_ID");
      tmpWarehId = masterDataSet.isNull("VDR_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID");
    }

    if (!tmpPartyId.equals(cachedPartyId) || !tmpWarehId.equals(cachedWarehId) || !tmpProdClsId.equals(cachedProdClsId)) {
      RetailPrice rp = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
      VariantHolder retRetailPriceHolder = new VariantHolder();
      if (rp.get(tmpPartyId, tmpWarehId, "PB", tmpProdClsId, retRetailPriceHolder, retMessageHolder)) {
        retailPrice = (PriceValue) retRetailPriceHolder.value;
      } else {
        retailPrice = null;
      }
    }
    // The cache keys are only updated after every lookup has succeeded. A thrown lookup therefore
    // leaves the old keys in place, and the next call retries.
    cachedVendeeId = tmpVendeeId;
    cachedPscType = tmpPscType;
    cachedSalesType = tmpSalesType;
    cachedProdClsId = tmpProdClsId;
    cachedPartyId = tmpPartyId;
    cachedWarehId = tmpWarehId;

    detailDataSet.setBigDecimal("RTNA_RATE", rtnaRate);
    detailDataSet.setBigDecimal("UNIT_PRICE", salesPrice.unitPrice);
    detailDataSet.setBigDecimal("DISC_RATE", salesPrice.discountRate);
    detailDataSet.setBigDecimal("FNL_PRICE", salesPrice.finalPrice);
    detailDataSet.setBigDecimal("TAX_RATE", salesPrice.taxRate);

    // A failed retail lookup leaves retailPrice null. In that case MK_UNIT_PRICE keeps whatever
    // value the row already had.
    if (retailPrice != null) {
      detailDataSet.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
    }
  }

  // priceColumn guards against re-entry while dependent columns are being set.
  private void calcPriceFields(Column column) {
    // Setting FNL_PRICE, UNIT_PRICE or DISC_RATE below fires column change events that would call
    // back here. A non-null priceColumn turns those nested calls into no-ops, and the finally
    // block clears it so the next user edit is handled.
    if (priceColumn != null) {
      return;
    }
    priceColumn = column.getColumnName();
    try {
      DataSet detailDataSet = column.getDataSet();
      if (priceColumn.equals("UNIT_PRICE") || priceColumn.equals("DISC_RATE")) {
        if (detailDataSet.isNull("UNIT_PRICE") || detailDataSet.isNull("DISC_RATE")) {
          detailDataSet.setAssignedNull("FNL_PRICE");
        } else {
          // Final price is unit price times discount rate, e.g. 100 × 0.8 = 80. The product is
          // taken through double, so the stored value carries double precision.
          detailDataSet.setBigDecimal("FNL_PRICE", new BigDecimal(detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue()
                                   * detailDataSet.getBigDecimal("DISC_RATE").doubleValue()));
        }
      }
      if (priceColumn.equals("FNL_PRICE")) {
        if (detailDataSet.isNull("FNL_PRICE")) {
          detailDataSet.setAssignedNull("UNIT_PRICE");
          detailDataSet.setAssignedNull("DISC_RATE");
        } else {
          if (detailDataSet.isNull("UNIT_PRICE") || detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
            detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
            detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
          } else {
            // With a nonzero unit price kept, the discount absorbs the edit: 80 / 100 gives 0.8. A
            // null or zero unit price would make this division meaningless, so the branch above
            // makes the final price the unit price with a discount of 1.
            detailDataSet.setBigDecimal("DISC_RATE",
                                        new BigDecimal(detailDataSet.
                getBigDecimal("FNL_PRICE").doubleValue()
                / detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
          }
        }
      }
    }

    finally {
      priceColumn = null;
    }
  }

  // amountColumn guards against re-entry while dependent columns are being set.
  private void calcAmountFields(Column column) {
    // This is the same re-entry guard as in calcPriceFields. The null-QTY exit runs before the
    // guard is set, so it needs no reset.
    if (amountColumn != null) {
      return;
    }
    DataSet detailDataSet = column.getDataSet();
    if (detailDataSet.isNull("QTY")) {
      detailDataSet.setAssignedNull("VAL");
      detailDataSet.setAssignedNull("TAX");
      detailDataSet.setAssignedNull("MKV");
      return;
    }
    try {
      amountColumn = column.getColumnName();
      if (amountColumn.equals("QTY") || amountColumn.equals("FNL_PRICE")) {
        if (detailDataSet.isNull("FNL_PRICE")) {
          detailDataSet.setAssignedNull("VAL");
        } else {
          detailDataSet.setBigDecimal("VAL",
                                      new BigDecimal(detailDataSet.
                getBigDecimal("FNL_PRICE").doubleValue()
                * detailDataSet.getBigDecimal("QTY").doubleValue()));
        }
      }
      if (amountColumn.equals("QTY") || amountColumn.equals("TAX_RATE") ||
          amountColumn.equals("FNL_PRICE")) {
        if (detailDataSet.isNull("TAX_RATE") || detailDataSet.isNull("FNL_PRICE")) {
          detailDataSet.setAssignedNull("TAX");
        } else {
          // VAL is treated as tax-inclusive, so the tax is the share of VAL above its pre-tax
          // base: VAL / (1 + rate) × rate, e.g. 113 / 1.13 × 0.13 = 13. This reads VAL after the
          // block above has recomputed it for QTY or FNL_PRICE changes.
          detailDataSet.setBigDecimal("TAX",
                                      new BigDecimal(detailDataSet.
              getBigDecimal("VAL").doubleValue()
              / (1 + detailDataSet.getBigDecimal("TAX_RATE").doubleValue())
              * detailDataSet.getBigDecimal("TAX_RATE").doubleValue()));
        }
      }
      if (amountColumn.equals("TAX")) {
        // This reverses the tax formula: rate = TAX / (VAL − TAX), e.g. 13 / (113 − 13) = 0.13.
        // When TAX equals VAL the divisor would be zero, so the rate is set to 1 instead.
        if (detailDataSet.getBigDecimal("VAL").subtract(detailDataSet.getBigDecimal("TAX")).compareTo(BigDecimal.ZERO) == 0) {
          detailDataSet.setBigDecimal("TAX_RATE", BigDecimal.ONE);
        } else {
          detailDataSet.setBigDecimal("TAX_RATE",
                                      new BigDecimal(detailDataSet.
              getBigDecimal("TAX").doubleValue()
              / detailDataSet.getBigDecimal("VAL").subtract(detailDataSet.getBigDecimal("TAX")).doubleValue()));
        }
      }
      if (amountColumn.equals("QTY") || amountColumn.equals("MK_UNIT_PRICE")) {
        if (detailDataSet.isNull("MK_UNIT_PRICE")) {
          detailDataSet.setAssignedNull("MKV");
        } else {
          detailDataSet.setBigDecimal("MKV",
                                      new BigDecimal(detailDataSet.
              getBigDecimal("MK_UNIT_PRICE").doubleValue()
              * detailDataSet.getBigDecimal("QTY").doubleValue()));
        }
      }
    }

    finally {
      amountColumn = null;
    }
  }

  private void clearRequiredDates(Column column) {
    DataSet dataSet = column.getDataSet();

    // With control mode "SG" every detail, product and block row has its required date cleared,
    // with dataset events off so each set does not trigger handlers. With mode "PD" pending detail
    // edits are posted first, then only the master's required date is cleared.
    if (dataSet.getString("RQD_CTRL").equals("SG")) {
      if (autoRefreshCheckBox.isSelected()) {
        productDataSet.enableDataSetEvents(false);
        try {
          productDataSet.first();
          while (!productDataSet.atLast()) {
            productDataSet.setAssignedNull("REQD_DATE");
            productDataSet.next();
          }
        } finally {
          productDataSet.enableDataSetEvents(true);
        }
      } else {
        detailDataSet.enableDataSetEvents(false);
        try {
          detailDataSet.first();
          while (!detailDataSet.atLast()) {
            detailDataSet.setAssignedNull("REQD_DATE");
            detailDataSet.next();
          }
        } finally {
          detailDataSet.enableDataSetEvents(true);
        }
      }
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.first();
        while (!bxiDataSet.atLast()) {
          bxiDataSet.setAssignedNull("REQD_DATE");
          bxiDataSet.next();
        }
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    } else {
      if (dataSet.getString("RQD_CTRL").equals("PD")) {
        if (autoRefreshCheckBox.isSelected()) {
          productDataSet.post();
        } else {
          detailDataSet.post();
        }
        bxiDataSet.post();
        dataSet.setAssignedNull("REQD_DATE");
      }
    }
  }

  // Calls the SalesContract method matching the action for each selected row and reloads the results.
  private void runContractAction(final Action action) {
    int[] selectedRows = listTable.getSelectedRows();
    // Before the background work, the current master row is remembered by internal row id, because
    // the batch path moves the cursor. Both the worker and the hook return to it in their finally
    // blocks.
    final long savedRow = masterDataSet.getInternalRow();
    final long[] rowIds;
    // Only a multi-row selection takes the batch path. rowIds records each row's internal id so
    // the hook can reload results onto the same rows even if list positions shift.
    if (selectedRows.length > 1) {
      rowIds = new long[selectedRows.length];
    } else {
      rowIds = null;
    }

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        } else if (action instanceof CloseAction) {
          methodName = "close";
        } else if (action instanceof ReuseAction) {
          methodName = "reuse";
        } else if (action instanceof JoinPurchaseAction) {
          methodName = "joinPurchase";
        } else if (action instanceof QuitPurchaseAction) {
          methodName = "quitPurchase";
        } else if (action instanceof FinishPurchaseAction) {
          methodName = "finishPurchase";
        } else if (action instanceof RestartPurchaseAction) {
          methodName = "restartPurchase";
        }

        // The SalesContract method is chosen by name through reflection. Each named method must
        // take (Object key, VariantHolder recordSets, VariantHolder message) and return Boolean,
        // or getMethod throws.
        Method m = SalesContract.class.getMethod(methodName,
          new Class[] {Object.class, VariantHolder.class,
          VariantHolder.class});
        VariantHolder recordSetsHolder = new VariantHolder();
        VariantHolder retMessageHolder = new VariantHolder();
        SalesContract sc = (SalesContract) new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(SalesContract.class);

        if (rowIds != null) {
          // masterLoading is set and events are disabled while the cursor walks the selection.
          // This stops row-change handlers from firing for each row, and the previous flag is
          // restored afterwards.
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            Object[] resp = new Object[rowIds.length];

            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToRow(selectedRows[i]);
              rowIds[i] = masterDataSet.getInternalRow();

              // A four-slot array is passed in with only the first slot pre-created. The service
              // fills the holder with the record sets that loadEntity later reads.
              TransientRecordSet[] recordSets = new TransientRecordSet[4];
              recordSets[0] = new TransientRecordSet();
              recordSetsHolder.value = recordSets;

              if (! ( (Boolean) m.invoke(sc,
                                         new Object[] {buildKey(), recordSetsHolder,
                                         retMessageHolder})).booleanValue()) {
                // The first failing row aborts the batch with the server message. Rows already
                // processed have had their service call made, but their results are not loaded.
                throw new RemoteException( (String) retMessageHolder.value);
              }

              resp[i] = recordSetsHolder.value;
            }

            return resp;

          }

          finally {
            masterDataSet.goToInternalRow(savedRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }

        } else {
          TransientRecordSet[] recordSets = new TransientRecordSet[4];
          recordSets[0] = new TransientRecordSet();
          recordSetsHolder.value = recordSets;

          if (!( (Boolean) m.invoke(sc,
                                   new Object[] {buildKey(), recordSetsHolder,
                                   retMessageHolder})).booleanValue()) {
            throw new RemoteException( (String) retMessageHolder.value);
          }

          return recordSetsHolder.value;
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object value) {
        // The hook clears itself so a later worker run does not reuse it.
        worker.setHook(null);

        if (rowIds != null) {
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              loadEntity( ( (RecordSet[]) ( (Object[]) value)[i]));
            }
          }

          finally {
            masterDataSet.goToInternalRow(savedRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity( (RecordSet[]) value);
        }
        showStatus();
      }
    });
    worker.start();
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(confirmAction);
    }
  }
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(redoAction);
    }
  }
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(checkAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(resumeAction);
    }
  }
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Asks for confirmation before abolishing. Any answer other than the first option cancels.
      if (JOptionPane.showConfirmDialog(SalesContractFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                         DataModel.getDefault().getCaption("SLC")),
                    getTitle(),
                    0,
                    3) != 0) {
        return;
      }
      runContractAction(abolishAction);
    }
  }
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(closeAction);
    }
  }
  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(reuseAction);
    }
  }
  private class JoinPurchaseAction extends AbstractAction {
    JoinPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("JOIN_TO"),
                                 DataModel.getDefault().getCaption("PURCHASE")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(joinPurchaseAction);
    }
  }
  private class QuitPurchaseAction extends AbstractAction {
    QuitPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("BREAK_AWAY_FROM"),
                                 DataModel.getDefault().getCaption("PURCHASE")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(quitPurchaseAction);
    }
  }
  private class FinishPurchaseAction extends AbstractAction {
    FinishPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                 DataModel.getDefault().getCaption("PURCHASE")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(finishPurchaseAction);
    }
  }
  private class RestartPurchaseAction extends AbstractAction {
    RestartPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                                 DataModel.getDefault().getCaption("PURCHASE")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runContractAction(restartPurchaseAction);
    }
  }

}
