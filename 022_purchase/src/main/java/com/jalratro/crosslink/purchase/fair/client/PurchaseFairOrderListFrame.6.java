package com.jalratro.crosslink.purchase.fair.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PurchaseFairOrderListFrame
    extends SingleDataSetFrame {
  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public BxiTdDataSetTdKeysValidateListener() {
    }

    /**
     * Builds the product from class, color, "#"+spec and edition and sets PROD_CODE.
     * currentProduct is left set so that the PROD_CODE validation reuses it. If class or spec is
     * missing, PROD_CODE is cleared instead.
     */
    public void validate(TdDataSet tds, ReadWriteRow row) {
      if (row.getString("PROD_CLS_CODE").length() == 0
          || row.getString("SPEC_NUM").length() == 0) {
        tds.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }
      VariantHolder vh1 = new VariantHolder();
      vh1.value = new TransientRecordSet();
      VariantHolder vh2 = new VariantHolder();
      try {
        if (!ProductHelper.getByNumberEr(catalogCode, productContext,
            new Object[] {
            row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"),
            "#" +
            row.getString("SPEC_NUM"),
            row.getString("EDITION")
        }, false, null, vh1, vh2)) {
          throw new Exception( (String) vh2.value);
        }
        currentProduct = ( (RecordSet) vh1.value).getRecord(0);
        tds.getDataSet().setString("PROD_CODE", currentProduct.getField("PROD_CODE").
                                   getString());
      }
      catch (Exception ex) {
        // Lookup failures are rethrown as DataSetException so that the edit is rejected.
        throw new DataSetException(ex.getMessage());
      }
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public BxiTdDataSetLoadRowListener() {
    }

    /**
     * A missing color is ignored and leaves COLOR_CODE unset. The eigen string is then spread into
     * the QTY columns.
     */
    public void loadRow(int curRow, ReadWriteRow row) {
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      }
      catch (Exception ex1) {
      }
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {
    public BxiTdDataSetColumnChangeListener() {
    }

    /**
     * Picking a SAT_NUM fills the QTY columns from that set's eigen string. Any later manual
     * change to a QTY$ column that differs from the stored value breaks the link and clears SAT_ID
     * and SAT_NUM.
     */
    public void validate(DataSet s, Column c, Variant value) {
      Record srec;
      if (c.getColumnName().equals("SAT_NUM")) {
        // Cleared first so that an empty or failed lookup does not leave a stale set id behind.
        s.setAssignedNull("SAT_ID");
        if (value.getString().length() == 0) {
          return;
        }
        srec = SatHelper.getBySatNumber(s.getString("SPEC_GRP_ID"),
                                        value.getString());
        String egnStr = srec.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(egnStr, s, "QTY", true);
        s.setBigDecimal("SAT_ID", srec.getField("SAT_ID").getNumber());
        s.setString("EGN_STR", egnStr);
      }
      else if (c.getColumnName().startsWith("QTY$")) {
        if (!s.isNull("SAT_ID")) {
          if (value.getBigDecimal().compareTo(s.getBigDecimal(c.
              getColumnName())) != 0 || value.isNull() != s.isNull(c.
              getColumnName())) {
            s.setAssignedNull("SAT_ID");
            s.setAssignedNull("SAT_NUM");
          }
        }
      }
    }
  }

  private class BxiEnabledCheckItemListener
      implements ItemListener {
    public BxiEnabledCheckItemListener() {
    }

    /**
     * The alternate data set is used only in the alternate mode. Both data sets are emptied on
     * every switch, so rows loaded in the other mode are dropped.
     */
    public void itemStateChanged(ItemEvent evt) {
      bxiMode = bxiCheck.isSelected();
      detailCheckBox.setEnabled(!bxiMode);
      filterLabel.setVisible(!bxiMode);
      productGroupCombo.setVisible(!bxiMode);
      alternateDataSet.empty();
      dataSet.empty();
      if (bxiMode) {
        // The table is unbound first so that rebinding the same data set forces a refresh.
        listTable.setDataSet(null);
        listTable.setDataSet(alternateDataSet);
      }
      else {
        if (detailCheckBox.isSelected()) {
          detailDataSet.setDataSet(dataSet);
          listTable.setDataSet(detailDataSet);
        }
        else {
          detailDataSet.setDataSet(null);
          listTable.setDataSet(dataSet);
        }
      }
      refreshColumnLayout();
      showStatus();
    }
  }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public BxiDataSetQtyColumnChangeListener() {
    }

    public void validate(DataSet s, Column c, Variant value) {
      if (!value.isNull()) {
        // Rounds the quantity to the product's QTY_DIGIT decimals, half up. For example, 2.345
        // with 2 digits becomes 2.35.
        value.setBigDecimal(value.getBigDecimal().setScale(s.
            getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

    /**
     * A price lookup failure is only printed. The amounts are recalculated with whatever prices
     * are currently set.
     */
    public void changed(DataSet s, Column c, Variant value) {
      try {
        if (s.getString("DOC_TYPE").equals("PUI")) {
          applyPuiPrices(s);
        }
        else if (s.getString("DOC_TYPE").equals("IBI")) {
          applyIbiPrices(s);
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      recalcAmounts(c);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public BxiDataSetFnlPriceColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcFinalPrice(c);
      recalcAmounts(c);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public BxiDataSetMkUnitPriceColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcAmounts(c);
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public BxiDataSetTaxRateColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcAmounts(c);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public BxiDataSetDiscRateColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcFinalPrice(c);
    }
  }

  private class DataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public DataSetProdCodeColumnChangeListener() {
    }

    /**
     * An empty code clears every product-derived column. Otherwise the product is looked up,
     * unless the detail key validation has already filled in currentProduct.
     */
    public void validate(DataSet s, Column c, Variant value) throws Exception {
      String prodCode = value.getString();
      if (prodCode.length() == 0) {
        s.setAssignedNull("PROD_ID");
        s.setAssignedNull("PROD_CLS_ID");
        s.setAssignedNull("PROD_CLS_CODE");
        s.setAssignedNull("PROD_NAME");
        s.setAssignedNull("COLOR_ID");
        s.setAssignedNull("SPEC_GRP_ID");
        s.setAssignedNull("QTY_DIGIT");
        s.setAssignedNull("SPEC_ID");
        s.setAssignedNull("EDITION");
        return;
      }
      if (currentProduct == null) {
        VariantHolder vh1 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        VariantHolder vh2 = new VariantHolder();
        if (!ProductHelper.getByNumberEr(catalogCode, productContext, prodCode, true,
                                         PurchaseFairOrderListFrame.this, vh1, vh2)) {
          throw new Exception( ( (String) vh2.value));
        }
        currentProduct = ( (RecordSet) vh1.value).getRecord(0);
        // Replaces the entered text with the canonical code found by the lookup.
        value.setString(currentProduct.getField("PROD_CODE").getString());
      }
      try {
        s.setBigDecimal("PROD_ID", currentProduct.getField("PROD_ID").getNumber());
        s.setBigDecimal("PROD_CLS_ID", currentProduct.getField("PROD_CLS_ID").getNumber());
        s.setString("PROD_CLS_CODE", currentProduct.getField("PROD_CLS_CODE").getString());
        s.setString("PROD_NAME", currentProduct.getField("PROD_NAME").getString());
        s.setBigDecimal("QTY_DIGIT", currentProduct.getField("QTY_DIGIT").getNumber());
        s.setBigDecimal("COLOR_ID", currentProduct.getField("COLOR_ID").getNumber());
        s.setString("SPEC_GRP_ID", currentProduct.getField("SPEC_GRP_ID").getString());
        s.setBigDecimal("SPEC_ID", currentProduct.getField("SPEC_ID").getNumber());
        s.setString("EDITION", currentProduct.getField("EDITION").getString());
        // Prices are applied only when the plain list is showing, not in the detail or alternate
        // views.
        if (s == dataSet && listTable.getDataSet() == dataSet) {
          if (s.getString("DOC_TYPE").equals("PUI")) {
            applyPuiPrices(s);
          }
          else if (s.getString("DOC_TYPE").equals("IBI")) {
            applyIbiPrices(s);
          }
        }
      }
      finally {
        // currentProduct is meant to pass from one lookup to one validation only. Clearing it here
        // makes the next edit look the product up again.
        currentProduct = null;
      }
    }
  }

  private class DataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public DataSetMkUnitPriceColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcAmounts(c);
    }
  }

  private class DataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public DataSetFnlPriceColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcFinalPrice(c);
      recalcAmounts(c);
    }
  }

  private class DataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public DataSetDiscRateColumnChangeListener() {
    }

    public void changed(DataSet s, Column c, Variant value) {
      recalcFinalPrice(c);
    }
  }
  private Record currentProduct = null;
  private JLabel filterLabel;
  private JComboBox productGroupCombo;
  private JCheckBox detailCheckBox;
  private JCheckBox bxiCheck;
  private StorageDataSet brandDataSet;
  private TdDataSet detailDataSet;
  private TdDataSet alternateDataSet;
  private boolean fairFinished;
  private boolean bxiMode = false;
  private boolean allowMissingPrice = false;
  private String defaultWarehouseNumber;
  private String listKey = "";
  private String currentFilter;
  private String catalogCode = null;
  private String priceSource = "";
  private String lastChangedColumn = null;
  private String lastPriceType = null;
  private BigDecimal defaultTaxRate;
  private BigDecimal lastVendorId = null;
  private BigDecimal lastWarehId = null;
  private BigDecimal lastProdClsId = null;
  private com.jalratro.crosslink.pricing.types.PriceValue purchasePrice = null;
  private com.jalratro.crosslink.pricing.types.PriceValue retailPrice = null;
  private java.util.HashMap<String, Object> productContext = null;

  private void loadFinished() {
    ConditionTree ct = new ConditionTree();
    ct.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode ln1 = new ConditionLeafNode("PTP_NUM",
        22, "=");
    ln1.setString(defaultWarehouseNumber);
    ct.addChildLast(ct.getRoot(), ln1);
    java.util.HashMap fetchParams = new java.util.HashMap();
    fetchParams.put("filter", ct);
    VariantHolder plist = new VariantHolder();
    plist.value = new TransientRecordSet();
    VariantHolder error = new VariantHolder();
    PurchaseFair fair = (PurchaseFair) new RMIProxy(Consumer.getDefaultConsumer().
        getSession()).
        newStub(PurchaseFair.class);
    // If listing fails, the error is printed and plist stays empty, so the fair is then treated as
    // finished.
    try {
      if (!fair.listParticipant(listKey, fetchParams, plist, error)) {
        throw new Exception( (String) error.value);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    RecordSet prs = (RecordSet)plist.value;
    // With no participant record the fair counts as finished.
    fairFinished = prs.recordCount() > 0 ?
        BoolStr.getBoolean(prs.getRecord(0).getField("FINISHED").getString()) :
        true;
  }

  private void setDetailView(boolean showDetail) {
    if (showDetail) {
      detailDataSet.setDataSet(dataSet);
      tdDataSet = detailDataSet;
      listTable.setDataSet(detailDataSet);
    }
    else {
      tdDataSet = null;
      listTable.setDataSet(dataSet);
    }
    // Moves back to the current row so that the new view's cursor matches it.
    if (listTable.getDataSet().rowCount() > 0) {
      listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    }
    showStatus();
  }

  private void applyIbiPrices(DataSet dataSet) throws Exception {
    BigDecimal rcvWarehId, prodClsId, docUnitId;
    // A null receiving warehouse falls back to Global.GLOBAL_ID for the price lookup.
    rcvWarehId = dataSet.isNull("RCV_WAREH_ID") ?
        Global.GLOBAL_ID :
        dataSet.
        getBigDecimal("RCV_WAREH_ID");
    prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
    docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
    VariantHolder error = new VariantHolder();
    // Cached per warehouse and product class only. The vendor and price type are not part of this
    // key.
    if (!rcvWarehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId) ||
        purchasePrice == null) {
      VariantHolder priceList = new VariantHolder();
      if (priceSource.trim().equals("TP")) {
        purchasePrice = new com.jalratro.crosslink.pricing.types.PriceValue();
        // The TP price source reads LST_PRICE from currentProduct, so this branch needs
        // currentProduct to be set. It is set only while the PROD_CODE validation is running.
        purchasePrice.unitPrice = currentProduct.getField("LST_PRICE").getNumber();
        purchasePrice.finalPrice = currentProduct.getField("LST_PRICE").getNumber();
        purchasePrice.discountRate = BigDecimal.ONE;
        purchasePrice.taxRate = BigDecimal.ZERO;
        // Clearing retailPrice forces the retail price lookup below to run again.
        retailPrice = null;
      }
      else {
        PurchasePrice priceProxy = (PurchasePrice) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).
            newStub(PurchasePrice.class);
        if (priceProxy.get(docUnitId,
                           Global.GLOBAL_ID, "FT", null, prodClsId,
                           priceList,
                           error)) {
          purchasePrice = (com.jalratro.crosslink.pricing.types.PriceValue)priceList.value;
        }
        else {
          purchasePrice = null;
        }
        retailPrice = null;
      }
      if (retailPrice == null) {
        RetailPrice priceProxy = (RetailPrice) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).
            newStub(RetailPrice.class);
        if (priceProxy.get(docUnitId,
                           rcvWarehId, "PB", prodClsId, priceList,
                           error)) {
          retailPrice = (com.jalratro.crosslink.pricing.types.PriceValue)priceList.value;
        }
      }
    }
    lastWarehId = rcvWarehId;
    lastProdClsId = prodClsId;
    if (purchasePrice != null) {
      dataSet.setBigDecimal("UNIT_PRICE", purchasePrice.unitPrice);
      dataSet.setBigDecimal("DISC_RATE", purchasePrice.discountRate);
      dataSet.setBigDecimal("FNL_PRICE", purchasePrice.finalPrice);
      dataSet.setBigDecimal("TAX_RATE", purchasePrice.taxRate);
    }
    if (retailPrice != null) {
      dataSet.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
    }
  }

  private void applyPuiPrices(DataSet dataSet) throws Exception {
    BigDecimal vendeeId, vendorId, docUnitId;
    String priceType;
    BigDecimal rcvWarehId, prodClsId;
    vendeeId = dataSet.getBigDecimal("VENDEE_ID");
    vendorId = dataSet.getBigDecimal("VENDER_ID");
    docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
    priceType = "FT";
    rcvWarehId = dataSet.isNull("RCV_WAREH_ID") ?
        Global.GLOBAL_ID :
        dataSet.
        getBigDecimal("RCV_WAREH_ID");
    prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

    VariantHolder error = new VariantHolder();
    // The purchase price is cached per vendor, price type and product class. The retail price
    // below is cached per receiving warehouse and product class. A fresh remote call is made only
    // when the matching key changes or nothing is cached yet.
    if (!vendorId.equals(lastVendorId) || !priceType.equals(lastPriceType) ||
        !prodClsId.equals(lastProdClsId) || purchasePrice == null) {
      PurchasePrice priceProxy = (PurchasePrice) new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).
          newStub(PurchasePrice.class);
      VariantHolder priceList = new VariantHolder();
      priceList.value = new com.jalratro.crosslink.pricing.types.PriceValue();
      if (!priceProxy.get(vendeeId, vendorId,
                          priceType, null, prodClsId,
                          priceList,
                          error)) {
        // With allowMissingPrice set, a failed lookup yields a zero price, a rate of 1 and the
        // default tax rate instead of an error.
        if (!allowMissingPrice) {
          throw new Exception( (String) error.value);
        }
        ( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).prodClsId =
            prodClsId;
        ( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).unitPrice =
            BigDecimal.ZERO;
        ( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).discountRate =
            BigDecimal.ONE;
        ( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).finalPrice =
            BigDecimal.ZERO;
        ( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).taxRate =
            defaultTaxRate;
      }
      purchasePrice = (com.jalratro.crosslink.pricing.types.PriceValue) priceList.
          value;
    }
    if (!rcvWarehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId) ||
        retailPrice == null) {
      VariantHolder priceList = new VariantHolder();
      priceList.value = new com.jalratro.crosslink.pricing.types.PriceValue();
      RetailPrice retailPriceProxy = (RetailPrice) new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).
          newStub(RetailPrice.class);
      if (retailPriceProxy.get(docUnitId,
                               rcvWarehId, "PB", prodClsId, priceList,
                               error)) {
        retailPrice = (com.jalratro.crosslink.pricing.types.PriceValue) priceList.
            value;
      }
      else {
        retailPrice = null;
      }
    }
    // The cache keys are recorded after both lookups. Once they succeed, the next call with the
    // same keys reuses the cached prices.
    lastVendorId = vendorId;
    lastWarehId = rcvWarehId;
    lastPriceType = priceType;
    lastProdClsId = prodClsId;
    dataSet.setBigDecimal("UNIT_PRICE", purchasePrice.unitPrice);
    dataSet.setBigDecimal("DISC_RATE", purchasePrice.discountRate);
    dataSet.setBigDecimal("FNL_PRICE", purchasePrice.finalPrice);
    if (retailPrice != null) {
      dataSet.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
    }
    dataSet.setBigDecimal("TAX_RATE", purchasePrice.taxRate);
  }

  /**
   * Keeps UNIT_PRICE, DISC_RATE and FNL_PRICE consistent. Setting one of them from here fires its
   * change listener, which calls back into this method; the lastChangedColumn guard turns that
   * nested call into a no-op.
   */
  private void recalcFinalPrice(Column c) {
    // Guards against re-entry while the dependent price columns are being set.
    if (lastChangedColumn != null) {
      return;
    }
    lastChangedColumn = c.getColumnName();
    try {
      DataSet dataSet = c.getDataSet();
      if (lastChangedColumn.equals("UNIT_PRICE") ||
          lastChangedColumn.equals("DISC_RATE")) {
        if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
          dataSet.setAssignedNull("FNL_PRICE");
        }
        else {
          // FNL_PRICE = UNIT_PRICE * DISC_RATE. For example, 200 at 0.85 gives 170. The product is
          // computed in double, so the stored decimal can carry binary rounding digits.
          dataSet.setBigDecimal("FNL_PRICE",
                                new BigDecimal(
              dataSet.getBigDecimal("UNIT_PRICE").doubleValue() *
              dataSet.getBigDecimal("DISC_RATE").doubleValue()));
        }
      }
      if (lastChangedColumn.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        }
        else if (dataSet.isNull("UNIT_PRICE") ||
                 dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
        else {
          // DISC_RATE = FNL_PRICE / UNIT_PRICE. For example, 170 / 200 gives 0.85.
          dataSet.setBigDecimal("DISC_RATE",
                                new BigDecimal(
              dataSet.getBigDecimal("FNL_PRICE").doubleValue() /
              dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
        }
      }
    }
    finally {
      // Cleared in finally so that an exception thrown while setting a column does not leave every
      // later edit ignored.
      lastChangedColumn = null;
    }
  }

  /**
   * Recomputes only the amounts that depend on the changed column c. A null QTY clears all three
   * amounts.
   */
  private void recalcAmounts(Column c) {
    DataSet dataSet = c.getDataSet();
    String columnName = c.getColumnName();
    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      dataSet.setAssignedNull("TAX");
      dataSet.setAssignedNull("MKV");
      return;
    }
    if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
      if (dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("VAL");
      }
      else {
        // VAL = FNL_PRICE * QTY. For example, 170 * 3 gives 510.
        dataSet.setBigDecimal("VAL",
                              new BigDecimal(
            dataSet.getBigDecimal("FNL_PRICE").doubleValue() *
            dataSet.getBigDecimal("QTY").doubleValue()));
      }
    }
    if (columnName.equals("QTY") || columnName.equals("TAX_RATE") ||
        columnName.equals("FNL_PRICE")) {
      if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("TAX");
      }
      else {
        // VAL already includes tax, so TAX is the included share: VAL / (1 + rate) * rate. For
        // example, VAL 113 at rate 0.13 gives 113 / 1.13 * 0.13 = 13. VAL must be set before this
        // step; the QTY and FNL_PRICE branch above fills it in on the same call.
        dataSet.setBigDecimal("TAX",
                              new BigDecimal(
            dataSet.getBigDecimal("VAL").doubleValue() /
            (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue()) *
            dataSet.getBigDecimal("TAX_RATE").doubleValue()));
      }
    }
    if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
      if (dataSet.isNull("MK_UNIT_PRICE")) {
        dataSet.setAssignedNull("MKV");
      }
      else {
        // MKV = MK_UNIT_PRICE * QTY, the market value at the retail price.
        dataSet.setBigDecimal("MKV",
                              new BigDecimal(
            dataSet.getBigDecimal("MK_UNIT_PRICE").doubleValue() *
            dataSet.getBigDecimal("QTY").doubleValue()));
      }
    }
  }

  public void bindParent() {
    Workbench.workArea.add(this);
    show();
  }
}
