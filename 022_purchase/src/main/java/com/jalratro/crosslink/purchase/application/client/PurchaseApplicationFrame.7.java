package com.jalratro.crosslink.purchase.application.client;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PurchaseApplicationFrame extends MasterDetailFrame {

  private JButton button4;
  private TableScrollPane tableScrollPane;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;

  private TdDataSet bxiTdDataSet;

  private boolean modified = false;
  private boolean allowNegativeQty = false;

  private ConditionTree conditionTree = new ConditionTree();

  private boolean blkSpecVisible = true;

  private BigDecimal ownerId = (BigDecimal) Consumer
   .getDefaultConsumer().getEnv("OWNER_ID");

  private AbolishAction abolishAction = new AbolishAction();

  private Record specRecord = null;

  private Record bxiRecord = null;
  private JCheckBox bxiAssisCheckBox;
  private JLabel infoLabel;

  private BigDecimal amountA = null;
  private BigDecimal amountB = null;
  private PriceValue priceValueA = null;

  private BigDecimal amountC = null;
  private String lastPriceType = null;
  private PriceValue priceValueB = null;

  /**
   * When BXI is enabled, the BXI grid is merged into the detail rows before saving. Returns true
   * in every case, so saving is never blocked here.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean bxiEnabled = true;

      // If bit 2 of the master status is set, the flag's value from before editing decides what
      // happens. So a master that only now turned BXI on starts from an empty detail set instead
      // of keeping its old lines.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);

        masterDataSet.getOriginalRow(masterDataSet, row);
        bxiEnabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
      }
      if (bxiEnabled) {
        // BXI was already on: reset the detail set before the merge rather than clearing it.
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }
      // Rows are matched on product class, colour, spec and edition. BXI QTY and BOX feed the
      // detail QTY, and PROD_ID and PROD_CODE are the detail columns tied to the match.
      DataSetHelper.mergeTdDeltaToDataSet(
       bxiTdDataSet, new String[] { "QTY" }, new String[] { "BOX" },
       detailDataSet,
       new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
       new String[] { "PROD_ID", "PROD_CODE" }, new String[] { "QTY" });
    }
    return true;
  }

  // Purchase and retail prices are cached and only fetched again when the
  // vendor, warehouse or product class changes.
  private void fillPrices(DataSet dataSet) throws Exception {
    // venderId and prodClsId are compared with equals() below, so a null vendor or product class
    // throws here.
    BigDecimal venderId = masterDataSet.getBigDecimal("VENDER_ID");
    String priceType = "SP";
    BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
     : masterDataSet.getBigDecimal("RCV_WAREH_ID");
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder errorMessage = new VariantHolder();

    // The purchase price is looked up again when the vendor, price type or product class differs
    // from the last call, or when nothing is cached yet.
    if (!venderId.equals(amountA) || !priceType.equals(lastPriceType)
     || !prodClsId.equals(amountB) || priceValueA == null) {
      PurchasePrice purchasePrice = (PurchasePrice)(new RMIProxy(Consumer
       .getDefaultConsumer().getSession())
       .newStub(PurchasePrice.class));
      VariantHolder priceValue = new VariantHolder();

      priceValue.value = new PriceValue();
      if (!purchasePrice.get(null, venderId, priceType, null, prodClsId,
       priceValue, errorMessage)) {
        // A failed lookup aborts only while modified is false. Otherwise the line gets price 0
        // with discount rate 1, so editing can go on.
        if (!modified) {
          throw new Exception((String) errorMessage.value);
        } else {
          ((PriceValue) priceValue.value).prodClsId = prodClsId;
          ((PriceValue) priceValue.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) priceValue.value).discountRate = BigDecimal.ONE;
          ((PriceValue) priceValue.value).finalPrice = BigDecimal.ZERO;
        }
      }
      priceValueA = (PriceValue) priceValue.value;
    }

    // The retail price is cached separately, keyed on receiving warehouse and product class. A
    // missing warehouse is looked up under Global.GLOBAL_ID.
    if (!rcvWarehId.equals(amountC) || !prodClsId.equals(amountB)
     || priceValueB == null) {
      RetailPrice retailPrice = (RetailPrice)(new RMIProxy(Consumer
       .getDefaultConsumer().getSession())
       .newStub(RetailPrice.class));
      VariantHolder priceValue = new VariantHolder();

      if (retailPrice.get(masterDataSet.getBigDecimal("UNIT_ID"),
       rcvWarehId, "PB", prodClsId, priceValue, errorMessage)) {
        priceValueB = (PriceValue) priceValue.value;
      } else {
        // A failed retail lookup is not an error. MK_UNIT_PRICE is then left as it was.
        priceValueB = null;
      }
    }

    // The cache keys are updated only after both lookups succeed. If the purchase lookup threw,
    // the next call fetches again.
    amountA = venderId;
    amountC = rcvWarehId;
    lastPriceType = priceType;
    amountB = prodClsId;

    dataSet.setBigDecimal("UNIT_PRICE", priceValueA.unitPrice);
    dataSet.setBigDecimal("DISC_RATE", priceValueA.discountRate);
    dataSet.setBigDecimal("FNL_PRICE", priceValueA.finalPrice);

    // Only the market price depends on a retail price having been found.
    if (priceValueB != null) {
      dataSet.setBigDecimal("MK_UNIT_PRICE", priceValueB.finalPrice);
    }
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    // Unit scope is re-synced only while one of the input panels that use it is shown.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
     "RCV_WAREH_NUM", "OPR_CODE", "CHKR_NUM" },
     new ConditionValuePickable() {

      public boolean pick(ConditionItem item,
       VariantHolder<Object> selectedValue) {
        // The value passed back is a String for one selection or a String[] for several. A
        // cancelled dialog returns false and leaves selectedValue untouched.
        Object returnValue = null;
        String conditionItemName = item.name;

        if (conditionItemName.equals("RCV_WAREH_NUM")) {
          RecordSet rcvWarehSet;

          if ((rcvWarehSet = SysOwnerUnitSelectDialog.select(
           PurchaseApplicationFrame.this, ownerId, "WH", null, true, true)) != null) {
            int recordCount = rcvWarehSet.recordCount();

            if (recordCount > 1) {
              String[] values = new String[recordCount];

              for (int i = 0; i < recordCount; i++) {
                values[i] = rcvWarehSet.getRecord(i).getField(
                 "UNIT_NUM").getString();
              }
              returnValue = values;
            } else {
              returnValue = (String) rcvWarehSet.getRecord(0).getField(
               "UNIT_NUM").getString();
            }
          }
        } else if (conditionItemName.equals("OPR_CODE")
         || conditionItemName.equals("CHKR_NUM")) {
          RecordSet oprCodeSet;

          if ((oprCodeSet = SysOwnerPersonnelSelectDialog.select(
           PurchaseApplicationFrame.this, ownerId, "US", null, true,
           true)) != null) {
            int recordCount = oprCodeSet.recordCount();

            if (recordCount > 1) {
              String[] values = new String[recordCount];

              for (int i = 0; i < recordCount; i++) {
                values[i] = oprCodeSet.getRecord(i).getField(
                 conditionItemName.equals("OPR_CODE") ? "PRSNL_CODE"
                  : "PRSNL_NUM").getString();
              }
              returnValue = values;
            } else {
              returnValue = (String) oprCodeSet.getRecord(0).getField(
               conditionItemName.equals("OPR_CODE") ? "PRSNL_CODE"
                : "PRSNL_NUM").getString();
            }
          }
        }
        if (returnValue != null) {
          selectedValue.value = returnValue;
        }
        return (returnValue != null);
      }
    });
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Only option 0 (confirm) goes on to run the abolish through the frame's runAction.
      if (JOptionPane.showConfirmDialog(PurchaseApplicationFrame.this,
       MessageFormat.format(DataModel.getDefault().getSentence(
       "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
       "PUA")), getTitle(), 0, 3) != 0) {
        return;
      }
      runAction(abolishAction);
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel
       .setVisible(bxiAssisCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }

  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
         .getClassLoader()
         .getResource(
          "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
       .getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap selectorValues = new HashMap();

      // Tells the selector whether bulk-spec rows may be offered, following blkSpecVisible.
      selectorValues.put("BULK_BXI_ENABLED", blkSpecVisible);
      RecordSet bxiSet;

      if ((bxiSet = ProductBxiSelectDialog.select(PurchaseApplicationFrame.this,
       conditionTree, selectorValues, true, false)) != null) {

        // A pending new row with no product class is dropped rather than posted, so an empty line
        // is not validated or saved.
        if (bxiTdDataSet.isEditingNewRow()
         && bxiTdDataSet.isNull("PROD_CLS_ID")) {
          bxiTdDataSet.cancel();
        } else {
          bxiTdDataSet.post();
        }
        // Moving to the last row makes the inserted rows follow the existing ones.
        bxiTdDataSet.last();

        for (int i = 0; i < bxiSet.recordCount(); i++) {
          bxiRecord = bxiSet.getRecord(i);

          // All fields are read from the selected record before insertRow, so the new row starts
          // from these values only.
          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
           .getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID")
           .getNumber();
          String edition = bxiRecord.getField("EDITION")
           .getString();
          String egnStr = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
           .getString();

          bxiTdDataSet.insertRow(false);

          bxiRecord = bxiSet.getRecord(i);
          bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdDataSet.setString("EDITION", edition);
          bxiTdDataSet.setString("EGN_STR", egnStr);

          // A SAT_NUM takes priority over a bulk spec number. Only when both are empty is the
          // eigen string spread into QTY.
          if (satNum.length() > 0) {
            bxiTdDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet,
             "QTY", true);
          }
          // Each picked line starts at one box.
          bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiTdDataSet.post();
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
         .getClassLoader()
         .getResource(
          "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
       .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
   ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = SpecInProductSelectDialog.select(
       PurchaseApplicationFrame.this, dataSet
       .getBigDecimal("PROD_CLS_ID"), false);

      if (recordSet != null) {
        // Only the first selected spec is used. Its record is kept in specRecord, and the SPEC_NUM
        // is returned as the cell's new value.
        specRecord = recordSet.getRecord(0);
        Variant v = new Variant(16);

        v.setString(recordSet.getRecord(0).getField(
         "SPEC_NUM").getString());
        return v;
      } else {
        // Returning null leaves the cell unchanged when the dialog is cancelled.
        return null;
      }
    }
  }

  private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Unless negative quantities are allowed, BOX must be strictly positive, so 0 is rejected
        // too. When they are allowed, any value passes.
        if (!allowNegativeQty) {
          if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
            throw new DataSetException(
             MessageFormat
              .format(
               DataModel
                .getDefault()
                .getSentence(
                 "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
               DataModel.getDefault().getCaption(
                "PSX_BXI.BOX"), Integer.valueOf(0)));
          }
        }
      }
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
   ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The BXI grid reuses the detail set's colour picker, so both grids pick colours the same
      // way.
      return detailDataSet.getColumn("COLOR_CODE")
       .getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetColorIdColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
     throws DataSetException, Exception {
      // Colour, product class and product code checks are taken from the matching detail columns,
      // so the rules stay the same in both grids.
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
       .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      // A changed discount rate re-derives the related price columns.
      recalcPrice(column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      // The price is recalculated before the amounts, so the amounts use the updated price.
      recalcPrice(column);
      recalcAmounts(column);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalcAmounts(column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
     throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE")
       .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
   ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
       .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
     throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
       .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalcAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // QTY is rounded half up to the row's QTY_DIGIT places before the sign check. With
        // QTY_DIGIT 0, 2.5 becomes 3, while 0.4 becomes 0 and is rejected.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
         dataSet.getBigDecimal("QTY_DIGIT").intValue(),
         BigDecimal.ROUND_HALF_UP));
        // Unlike BOX, QTY must always be above zero, whatever allowNegativeQty says.
        if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
          throw new DataSetException(
           MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
            DataModel.getDefault().getCaption("PSX_DTL.QTY"),
            Integer.valueOf(0)));
        }
      }
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener extends
   ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      // A changed unit price re-derives the other price columns. Amounts follow only when
      // FNL_PRICE changes.
      recalcPrice(column);
    }
  }
}
