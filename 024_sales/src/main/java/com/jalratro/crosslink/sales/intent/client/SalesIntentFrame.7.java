package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SalesIntentFrame extends MasterDetailFrame {
  private JdbLabel infoLabel;

  private TdDataSet bxiTdDataSet;

  private ProductBxiInputPanel productBxiInputPanel;

  private JCheckBox autoCheckBox;

  private JPanel auxPanel;

  private ConditionTree conditionTree = new ConditionTree();

  private boolean bulkBxiEnabled = true;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv(
          "OWNER_ID");

  private Record designatedPriceRecord = null;

  private Record selectedSpecRecord = null;

  private Record selectedProductRecord = null;

  private String priceMode = "";

  private boolean allowNoPrice = false;

  private BigDecimal defaultTaxRate;

  private String restrictionType = null;

  private HashMap<String, Object> selectParams = null;

  private AbolishAction abolishAction = new AbolishAction();

  private BigDecimal lastVendeeId = null;

  private BigDecimal lastWarehouseId = null;

  private String lastPriceClassCode = null;

  private BigDecimal lastProdClsId = null;

  private PriceValue salesPriceValue = null;

  private PriceValue retailPriceValue = null;

  /**
   * 保存明细增量.
   */
  protected boolean beforeSave() {
    // Only forms with BXI_ENABLED set keep their detail rows in the box-input TdDataSet; the other
    // forms save the detail rows as they were edited.
    if (BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"))) {

      // This defaults to true, so a new or unmodified master row is handled as if box input was
      // already on.
      boolean originBxiEnabled = true;
      // Status bit 2 marks a modified row; only then can BXI_ENABLED have changed since loading,
      // so only then is the original value read.
      if ((this.masterDataSet.getStatus() & 2) != 0) {
        DataRow originRow = new DataRow(this.masterDataSet);
        this.masterDataSet.getOriginalRow(this.masterDataSet, originRow);
        originBxiEnabled = BoolStr.getBoolean(originRow
            .getString("BXI_ENABLED"));
      }
      // If box input was already on, the detail rows are reset to their loaded state so that only
      // the box-input delta gets merged. If it was just turned on, the old detail rows are dropped
      // and the box-input grid replaces them.
      if (originBxiEnabled) {
        this.detailDataSet.reset();
      } else {
        this.detailDataSet.deleteAllRows();
      }
      // This merge must run after the reset or delete above. Running it first would mean applying
      // the delta to rows that are then discarded or restored.
      DataSetHelper.mergeTdDeltaToDataSet(this.bxiTdDataSet,
                                          new String[] {
                                          "QTY"
      },
                                          new String[] {
                                          "BOX"
      },
                                          this.detailDataSet,
                                          new String[] {
                                          "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"
      },
                                          new String[] {
                                          "PROD_ID", "PROD_CODE"
      },
                                          new String[] {
                                          "QTY"
      });
    }
    return true;
  }

  /**
   * 填写价格.
   */
  private void fillPrices(DataSet detailDataSet) throws
      Exception {
    // The price lookups below are cached by vendee, price class, warehouse and product class. A
    // remote call only happens when one of these keys changes or a cached value is null.
    BigDecimal iUnitId = this.masterDataSet.getBigDecimal("VENDEE_ID");
    // The sales price class is fixed at "FT", so the class check in the cache test never triggers
    // a reload.
    String iPriceClCode = "FT";
    // With no delivery warehouse, the global ID is used as the retail-price warehouse key.
    BigDecimal iWarehouseId = this.masterDataSet.isNull("DELIV_WAREH_ID") ?
        Global.
        GLOBAL_ID : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    BigDecimal iProdClsId = detailDataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder oErrText = new VariantHolder();

    // iUnitId and iProdClsId are dereferenced here, so VENDEE_ID and PROD_CLS_ID must be non-null
    // before prices are filled.
    if (!iUnitId.equals(this.lastVendeeId) ||
        !iPriceClCode.equals(this.lastPriceClassCode) ||
        !iProdClsId.equals(this.lastProdClsId) || this.salesPriceValue == null) {

      // In "TP" mode the price is LST_PRICE taken from the designated price record, or from the
      // last selected product if there is none. One of the two must be set. No discount and a zero
      // tax rate are applied.
      if (this.priceMode.equals("TP")) { // 基于指定价格
        this.salesPriceValue = new PriceValue();
        this.salesPriceValue.unitPrice = this.designatedPriceRecord != null ?
            this.designatedPriceRecord.getField("LST_PRICE").getNumber() :
            this.selectedProductRecord.getField("LST_PRICE").getNumber();
        this.salesPriceValue.finalPrice = this.designatedPriceRecord != null ?
            this.designatedPriceRecord.getField("LST_PRICE").getNumber() :
            this.selectedProductRecord.getField("LST_PRICE").getNumber();
        this.salesPriceValue.discountRate = BigDecimal.ONE;
        this.salesPriceValue.taxRate = BigDecimal.ZERO;
        // The retail price is cleared so the retail block below always reloads it after a
        // designated price has been used.
        this.retailPriceValue = null; // 基准价格无效
      } else { // 直接取代理商价格
        SalesPrice sp = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(SalesPrice.class);
        VariantHolder unitId = new VariantHolder();
        unitId.value = new PriceValue();
        // The holder is pre-filled with an empty PriceValue, and the stub fills it in.
        if (!sp.get(null, iUnitId, iPriceClCode, null, iProdClsId, unitId,
                    oErrText)) {
          // When a missing price is allowed, a zero price is used with a discount rate of one and
          // the default tax rate. Otherwise the server's error text aborts the fill.
          if (this.allowNoPrice) { // 允许无价
            ( (PriceValue) unitId.value).prodClsId = iProdClsId;
            ( (PriceValue) unitId.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) unitId.value).discountRate = BigDecimal.ONE;
            ( (PriceValue) unitId.value).finalPrice = BigDecimal.ZERO;
            ( (PriceValue) unitId.value).taxRate = this.defaultTaxRate;
          } else {
            throw new Exception( (String) oErrText.value);
          }
        }
        // Whatever is in the holder is cached, whether it is the server price or the zero
        // fallback.
        this.salesPriceValue = (PriceValue) unitId.value;
      }
    }

    // The retail price does not depend on the vendee. It is reloaded only when the warehouse or
    // product class changes, or when nothing is cached.
    if (!iWarehouseId.equals(this.lastWarehouseId) ||
        !iProdClsId.equals(this.lastProdClsId) || this.retailPriceValue == null) {
      VariantHolder unitId = new VariantHolder();
      unitId.value = new PriceValue();
      // The retail lookup uses the master UNIT_ID with price class "PB". A failed lookup only
      // leaves MK_UNIT_PRICE untouched; it never aborts.
      if ( ( (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer()
                                        .getSession()).
                                        newStub(RetailPrice.class)).get(this.
          masterDataSet.
          getBigDecimal("UNIT_ID"), iWarehouseId, "PB", iProdClsId,
          unitId, oErrText)) {
        this.retailPriceValue = (PriceValue) unitId.value;
      } else {
        this.retailPriceValue = null;
      }
    }

    // The cache keys are updated only after both lookups have succeeded. A thrown sales-price
    // error keeps the old keys, so the next call retries.
    this.lastVendeeId = iUnitId;
    this.lastWarehouseId = iWarehouseId;
    this.lastPriceClassCode = iPriceClCode;
    this.lastProdClsId = iProdClsId;

    detailDataSet.setBigDecimal("UNIT_PRICE", this.salesPriceValue.unitPrice);
    detailDataSet.setBigDecimal("DISC_RATE", this.salesPriceValue.discountRate);
    detailDataSet.setBigDecimal("FNL_PRICE", this.salesPriceValue.finalPrice);

    // A missing retail price leaves any existing MK_UNIT_PRICE in place.
    if (this.retailPriceValue != null) {
      detailDataSet.setBigDecimal("MK_UNIT_PRICE",
                                  this.retailPriceValue.finalPrice);
    }

    detailDataSet.setBigDecimal("TAX_RATE", this.salesPriceValue.taxRate);
  }

  /**
   * 准备条件.
   */
  protected void prepareConditions() {
    // All six condition items share one picker. Each branch opens a selection dialog and returns
    // the chosen code or codes.
    ConditionItemsHelper.bindPicker(this.conditionItems,
                                    new String[] {
                                    "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "VENDEE_NUM",
                                    "TFR_NUM", "OPR_CODE", "CHKR_NUM"
                                    },
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> oPickedValues) {
        Object pickedObj = null; // Maybe String or String[]

        String name = conditionItem.name;
        if (name.equals("RCV_WAREH_NUM") ||
            name.equals("DELIV_WAREH_NUM")) {
          RecordSet rs = SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
              ownerId, "WH", null, true, true);
          // A null result means the dialog was cancelled. Several picks are returned as String[],
          // a single pick as a plain String.
          if (rs != null) {
            int n = rs.recordCount();
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField("UNIT_NUM")
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }

        } else if (name.equals("VENDEE_NUM")) {
          RecordSet rs = SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
              ownerId, "VD", null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField("UNIT_NUM")
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if (name.equals("TFR_NUM")) {
          RecordSet rs = new SalesFairFrame().select(SalesIntentFrame.this,
                                                     null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField("TFR_NUM")
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField("TFR_NUM").getString();
            }
          }
        } else if (name.equals("OPR_CODE") || name.equals("CHKR_NUM")) {
          RecordSet rs = SysOwnerPersonnelSelectDialog.
              select(SalesIntentFrame.this, ownerId, "US", null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            // For personnel, OPR_CODE matches on PRSNL_CODE and CHKR_NUM matches on PRSNL_NUM.
            String f = name
                .equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM";
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField(f)
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField(f).getString();
            }
          }
        }

        // On cancel the holder is left unchanged and false is returned.
        if (pickedObj != null) {
          oPickedValues.value = pickedObj;
        }

        if (pickedObj != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }

  // 作废
  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // 0: yes/no option, 3: question message; 0 means yes
      if (JOptionPane.showConfirmDialog(SalesIntentFrame.this, MessageFormat
                                        .
                                        format(DataModel.getDefault().
          getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("SLI")
          }),
          SalesIntentFrame.this.getTitle(),
          0, 3) !=
          0) {
        return;
      }
      SalesIntentFrame.this.runIntentAction(
          SalesIntentFrame.this.abolishAction);
    }
  }

  /**
   * The box-input grid reuses the detail dataset's column validators, so both grids apply the same
   * product-code rules.
   */
  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      SalesIntentFrame.this.detailDataSet.getColumn("PROD_CODE")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }

    public void validate(DataSet dataSet, Column column,
                         Variant newValue) {
      // Quantities are rounded half-up to the row's QTY_DIGIT scale. For example, 2.345 with
      // QTY_DIGIT 2 becomes 2.35. QTY_DIGIT must be non-null on the row.
      if (!newValue.isNull()) {
        int digit = ( (BigDecimal) dataSet.getBigDecimal("QTY_DIGIT")).
            intValue();
        newValue.setBigDecimal(newValue.getBigDecimal().
                               setScale(digit, BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = SalesIntentFrame.this.detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener()
          .customEdit(dataSet, column);
      return result;
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }
  }

  private class BxiClearAction
      extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue("ShortDescription",
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      SalesIntentFrame.this.bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = SalesIntentFrame.this.detailDataSet.getColumn(
          "COLOR_CODE")
          .getColumnCustomEditListener()
          .customEdit(dataSet, column);
      return result;
    }
  }

  private class BxiBatchAction
      extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      this.putValue("ShortDescription",
                    DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap<String, Object> extraParams = new HashMap<String, Object> ();
      extraParams.put("BULK_BXI_ENABLED", bulkBxiEnabled);

      RecordSet rs = ProductBxiSelectDialog.select(
          SalesIntentFrame.this,
          restrictionType,
          selectParams,
          conditionTree,
          extraParams, true, false);
      if (rs != null) {
        // An empty new row with no product class is discarded rather than posted, so posting does
        // not fail on a blank row.
        if (bxiTdDataSet.isEditingNewRow() && bxiTdDataSet.isNull("PROD_CLS_ID")) {
          bxiTdDataSet.cancel();
        } else {
          bxiTdDataSet.post();
        }
        // The cursor is moved to the last row before inserting, so the new rows go after the
        // existing lines.
        bxiTdDataSet.last();

        for (int i = 0; i < rs.recordCount(); ++i) {
          selectedProductRecord = rs.getRecord(i);
          String prodClsCode = selectedProductRecord.getField("PROD_CLS_CODE").
              getString();
          BigDecimal colorId = selectedProductRecord.getField("COLOR_ID").getNumber();
          String edition = selectedProductRecord.getField("EDITION").getString();
          String eigenStr = selectedProductRecord.getField("EGN_STR").getString();
          String satNum = selectedProductRecord.getField("SAT_NUM").getString();
          String blkSpecNum = selectedProductRecord.getField("BLK_SPEC_NUM").getString();
          // Each record's fields are read before insertRow. The row is then filled and posted
          // before the next record.
          bxiTdDataSet.insertRow(false);
          selectedProductRecord = rs.getRecord(i);
          bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdDataSet.setString("EDITION", edition);
          bxiTdDataSet.setString("EGN_STR", eigenStr);
          // Quantities come from SAT_NUM first, then BLK_SPEC_NUM. Only when both are empty are
          // the per-size quantities filled from the eigen string.
          if (satNum.length() > 0) {
            bxiTdDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(eigenStr, bxiTdDataSet, "QTY", true);
          }
          // Each inserted line starts with one box.
          bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiTdDataSet.post();
        }
      }
    }
  }

  private class BxiAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Scope is synced only when the panel becomes visible, so the input panel uses the current
      // unit scope.
      productBxiInputPanel.setVisible(autoCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculatePrice(column); // 重算价格
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      SalesIntentFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculatePrice(column); // 重算价格
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = SalesIntentFrame.this.detailDataSet.getColumn(
          "PROD_CLS_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
      return result;
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      // A change to the final price recalculates the price first and then the amounts, so the
      // amounts use the updated price fields.
      SalesIntentFrame.this.recalculatePrice(column); // 重算价格
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;
      RecordSet rs = SpecInProductSelectDialog.
          select(SalesIntentFrame.this,
                 (BigDecimal) dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        // Only the first selected spec is used. Its record is kept in selectedSpecRecord, and its
        // SPEC_NUM becomes the edited value.
        selectedSpecRecord = rs.getRecord(0);
        // A Variant of type 16 is created here to hold the SPEC_NUM string. A null result means
        // the dialog was cancelled and the cell is left unchanged.
        result = new Variant(16);
        result.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
      }
      return result;
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        DataSetException,
        Exception {
      SalesIntentFrame.this.detailDataSet.getColumn("COLOR_ID")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }
}
