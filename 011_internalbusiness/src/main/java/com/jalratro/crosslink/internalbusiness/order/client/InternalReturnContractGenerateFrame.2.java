package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;

public class InternalReturnContractGenerateFrame extends FunctionFrame {
  /**
   * 资源包
   */
  private static ResourceBundle resourceBundle = ResourceBundle.
      getBundle(InternalReturnContractGenerateFrame.class.getPackage().getName() +
                ".Res");

  /**
   * 当前关键字
   */
  private String currentKey = null;
  private JCheckBox assistInputCheckBox;
  private JCheckBox filterCheckBox;
  private JCheckBox delivWarehCheckBox;
  private JdbTable resultTable;
  private StorageDataSet mainDataSet;
  private TdDataSet tdDataSet;

  /**
   * 主表行按条件过滤是否无效
   */
  private boolean filterDisabled = false;
  /**
   * 发货/收货财务单位ID及对应的卖方/买方ID
   */
  private BigDecimal[] priceKeys = new BigDecimal[4];
  /**
   * 配比数量参数是否可用
   */
  private boolean bxiEnabled = false;
  /**
   * 是否忽略无效价格错误
   */
  private boolean ignorePriceError = false;
  /**
   * 价格类型
   */
  private String priceType = null;
  /**
   * 默认税率
   */
  private BigDecimal defaultTaxRate;
  /**
   * 上一次价格获取的发货仓库ID
   */
  private BigDecimal lastDelivWarehId = Global.UNKNOWN_ID;
  /**
   * 上一次价格获取的收货仓库ID
   */
  private BigDecimal selectedId = Global.UNKNOWN_ID;
  /**
   * 上一次价格获取的产品分类ID
   */
  private BigDecimal currentId = Global.UNKNOWN_ID;
  /**
   * 当前价格
   */
  private PriceValue currentPrice = null;
  /**
   * 当前零售价格
   */
  private PriceValue markupPrice = null;
  /**
   * 暂存的记录
   */
  private Record pendingRecord = null;
  /**
   * 产品记录
   */
  private Record productRecord = null;

  /**
   * 产品分类记录
   */
  private Record productClassRecord = null;
  /**
   * 默认按文档生成
   */
  private String defaultFilterType = "DOC";
  /**
   * 当前按文档生成或退货单生成
   */
  private String currentDocType = "DOC";

  /**
   * 文档集得明细记录集缓存
   */
  private HashMap<String, RecordSet> groupCache = new HashMap<String, RecordSet>();
  /**
   * 文档集退货配比列表的明细集合
   */
  private HashMap<String, RecordSet> bxiCache = new HashMap<String, RecordSet>();

  /**
   * 勾选发货仓库时复制中排除的列名
   */
  private ArrayList<String> selectedKeys = null;
  /**
   * 复制时排除的列名
   */
  private ArrayList<String> selectedNames = null;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * <p>
   * 表示所操作得数据集下标，用于设置关键列表、复制列表、列表
   */
  private enum DataSetType {
    DTL, TD_DTL, BXI, GROUP, DTL_K, BXI_K
  }

  /**
   * 按内部合同填充价格并校验数量；没有合同号时按价格设置填充价格
   */
  private void fillPriceFromContract(ReadWriteRow row, String code,
                                     BigDecimal qty, boolean byProdCls,
                                     DataSet dtl) throws Exception {
    // Rows carrying a contract number take their prices from the contract detail; rows without one
    // fall through to the normal price lookup at the end of the method.
    if (row != null && !row.isNull("IBC_NUM")) {
      loadContractCache(row.getString("IBC_NUM"));
      RecordSet contractDetails = groupCache.get(row.getString("IBC_NUM"));
      int locate;
      if (byProdCls) {
        locate = contractDetails.locate(0, "PROD_CLS_CODE", code, 0);
      }
      else {
        locate = contractDetails.locate(0, "PROD_CODE", code, 0);
      }
      if (locate >= 0) {
        // Prices are copied from the contract only when the detail row has no unit price yet, so a
        // price entered earlier is never overwritten.
        if (dtl.isNull("UNIT_PRICE")) {
          dtl.setBigDecimal("UNIT_PRICE", contractDetails.getRecord(locate).
                            getField("UNIT_PRICE").getNumber());
          dtl.setBigDecimal("DISC_RATE", contractDetails.getRecord(locate).
                            getField("DISC_RATE").getNumber());
          dtl.setBigDecimal("FNL_PRICE", contractDetails.getRecord(locate).
                            getField("FNL_PRICE").getNumber());
          dtl.setBigDecimal("MK_UNIT_PRICE", contractDetails.getRecord(locate).
                            getField("MK_UNIT_PRICE").getNumber());
          dtl.setBigDecimal("TAX_RATE", contractDetails.getRecord(locate).
                            getField("TAX_RATE").getNumber());
        }
        // Quantity is checked only per product, not per product class, and a quantity above the
        // contract quantity is reported with the excess amount; for example 12 against a contract
        // quantity of 10 reports 2.
        if (!byProdCls && qty != null &&
            qty.compareTo(contractDetails.getRecord(locate).getField("QTY").
                          getNumber()) > 0) {
          throw new Exception(MessageFormat.format(resourceBundle.getString(
              "MSG_QTY_OVER_THAN_IBC"), code,
              DataModel.getDefault().getCaption("IBC"),
              qty.subtract(contractDetails.getRecord(locate).getField("QTY").
                           getNumber())));
        }
        return;
      }
      // A code that is not found in the contract is an error rather than a fallback to normal
      // pricing.
      if (byProdCls) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
            DataModel.getDefault().getCaption("IBC"),
            row.getString("IBC_NUM"), code));
      }
      throw new Exception(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
          DataModel.getDefault().getCaption("IBC"),
          row.getString("IBC_NUM"), code));
    }
    fillPrice(dtl);
  }

  /**
   * 确认是否清除结果表的数据
   * @return 是否清除
   */
  private boolean confirmClearResult() {
    // An empty result needs no confirmation, so the caller may clear it directly.
    if (mainDataSet.getRowCount() <= 0 && tdDataSet.getRowCount() <= 0) {
      return true;
    }
    // Only the first button of the confirm dialog counts as agreement; every other choice,
    // including closing the dialog, keeps the result.
    if (JOptionPane.showConfirmDialog(this,
        MessageFormat.format(resourceBundle.getString(
        "MSG_CLEAR_RESULT_IF_PROPERTY_CHANGED_PROMPT"),
        DataModel.getDefault().getCaption("IRC.BXI_ENABLED")),
                                      getTitle(),
                                      0,
                                      3) !=
        0) {
      return false;
    }
    return true;
  }

  /**
   * 填充价格
   */
  private void fillPrice(DataSet dtl) {
    try {
      BigDecimal delivWarehId = dtl.isNull("DELIV_WAREH_ID") ?
          Global.GLOBAL_ID : dtl.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal delivFiscalUnitId = dtl.isNull("DELIV_FSCL_UNIT_ID") ?
          ownerId : dtl.getBigDecimal("DELIV_FSCL_UNIT_ID");
      BigDecimal rcvWarehId = dtl.isNull("RCV_WAREH_ID") ?
          Global.GLOBAL_ID : dtl.getBigDecimal("RCV_WAREH_ID");
      BigDecimal rcvFiscalUnitId = dtl.isNull("RCV_FSCL_UNIT_ID") ?
          ownerId : dtl.getBigDecimal("RCV_FSCL_UNIT_ID");
      BigDecimal prodClsId = dtl.getBigDecimal("PROD_CLS_ID");
      VariantHolder price = new VariantHolder();
      VariantHolder failCause = new VariantHolder();

      // The price is re-fetched only when the delivery warehouse, receiving warehouse or product
      // class differs from the last fetch, or when no price has been fetched yet; otherwise the
      // cached currentPrice and markupPrice are reused for consecutive rows.
      if (!delivWarehId.equals(lastDelivWarehId) ||
          !rcvWarehId.equals(selectedId) || !prodClsId.equals(currentId) ||
          currentPrice == null) {
        price.value = new PriceValue();
        markupPrice = null;
        // Different financial units mean an inter-unit sale, which is priced as a sales price
        // between the agreement's vendor and vendee; the same unit on both sides uses the
        // configured priceType with tax forced to zero below.
        if (!delivFiscalUnitId.equals(rcvFiscalUnitId)) {
          // The agreement lookup runs only when the financial-unit pair changes, so priceKeys[2]
          // and priceKeys[3] keep the vendor and vendee resolved for the last pair.
          if (priceKeys[0] == null ||
              priceKeys[0].compareTo(delivFiscalUnitId) != 0 ||
              priceKeys[1] == null ||
              priceKeys[1].compareTo(rcvFiscalUnitId) != 0) {
            priceKeys[0] = delivFiscalUnitId;
            priceKeys[1] = rcvFiscalUnitId;
            VariantHolder rs = new VariantHolder();
            rs.value = new TransientRecordSet();
            // If listByPair fails, priceKeys[0] and priceKeys[1] have already been updated, so the
            // same pair is not looked up again and priceKeys[2] and priceKeys[3] keep their
            // earlier values, which are null on the first call.
            if (
                ( (PsAgreement) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(PsAgreement.class)).
                listByPair(delivFiscalUnitId, rcvFiscalUnitId, rs, failCause)) {
              if ( ( (RecordSet) rs.value).recordCount() > 0) {
                Record record0 = ( (RecordSet) rs.value).getRecord(0);
                priceKeys[2] = record0.getField("VENDER_ID").getNumber();
                priceKeys[3] = record0.getField("VENDEE_ID").getNumber();
              }
              else {
                priceKeys[2] = delivFiscalUnitId;
                priceKeys[3] = rcvFiscalUnitId;
              }
            }
          }

          if ( ( (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(SalesPrice.class)).
              get(priceKeys[2], priceKeys[3], "SP", null, prodClsId, price,
                  failCause)) {
            currentPrice = (PriceValue) price.value;
          }
          else {
            if (!ignorePriceError) {
              throw new Exception( (String) failCause.value);
            }
            else {
              ( (PriceValue) price.value).prodClsId = prodClsId;
              ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) price.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) price.value;
            }
          }
        }
        else {
          // priceType selects the source within a single financial unit: "PP" purchase price, "SP"
          // sales price, "UC" stock unit cost, "TP" the product class list price, and any other
          // value the retail price of the delivery warehouse.
          if (priceType.trim().equals("PP")) {
            if ( ( (PurchasePrice) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(PurchasePrice.class)).
                get(ownerId, Global.GLOBAL_ID, "SP", null, prodClsId, price,
                    failCause)) {
              currentPrice = (PriceValue) price.value;
            }
            else {
              if (!ignorePriceError) {
                throw new Exception( (String) failCause.value);
              }
              else {
                ( (PriceValue) price.value).prodClsId = prodClsId;
                ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
                ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).taxRate = defaultTaxRate;
                currentPrice = (PriceValue) price.value;
              }
            }
          }
          else if (priceType.trim().equals("SP")) {
            if ( ( (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(SalesPrice.class)).
                get(ownerId, Global.GLOBAL_ID, "SP", null, prodClsId, price,
                    failCause)) {
              currentPrice = (PriceValue) price.value;
            }
            else {
              if (!ignorePriceError) {
                throw new Exception( (String) failCause.value);
              }
              else {
                ( (PriceValue) price.value).prodClsId = prodClsId;
                ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
                ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).taxRate = defaultTaxRate;
                currentPrice = (PriceValue) price.value;
              }
            }
          }
          else if (priceType.trim().equals("UC")) {
            StockCost cost = (StockCost) new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(StockCost.class);
            VariantHolder unitCost = new VariantHolder();
            if (cost.getByUnit(ownerId, Global.GLOBAL_ID, prodClsId,
                               unitCost, failCause)) {
              // A unit cost has no discount, so the final price equals the unit cost and the
              // discount rate is 1.
              currentPrice = new PriceValue();
              currentPrice.unitPrice = (BigDecimal) unitCost.value;
              currentPrice.discountRate = BigDecimal.ONE;
              currentPrice.finalPrice = (BigDecimal) unitCost.value;
            }
            else {
              if (!ignorePriceError) {
                throw new Exception( (String) failCause.value);
              }
              else {
                ( (PriceValue) price.value).prodClsId = prodClsId;
                ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
                ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).taxRate = defaultTaxRate;
                currentPrice = (PriceValue) price.value;
              }
            }
          }
          else if (priceType.trim().equals("TP")) {
            Record prodClsRec = null;
            // A product record that is already loaded takes precedence over the product class
            // record; only when neither is present is the class fetched by code.
            prodClsRec = productRecord != null ?
                productRecord : productClassRecord;
            try {
              if (prodClsRec == null) {
                VariantHolder records = new VariantHolder();
                records.value = new TransientRecordSet[] {new TransientRecordSet(), null};
                if (!ProductClassHelper.get(dtl.getString("PROD_CLS_CODE"),
                                            true, this, records, failCause)) {
                  throw new Exception( (String) failCause.value);
                }
                prodClsRec = ( (RecordSet[]) records.value)[0].getRecord(0);
              }
              currentPrice = new PriceValue();
              currentPrice.unitPrice = prodClsRec.getField("LST_PRICE").
                  getNumber();
              currentPrice.discountRate = BigDecimal.ONE;
              currentPrice.finalPrice = prodClsRec.getField("LST_PRICE").
                  getNumber();
            }
            catch (Throwable ex) {
              prodClsRec = null;
              throw ex;
            }
          }
          else {
            if ( ( (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(RetailPrice.class)).get(ownerId,
                delivWarehId, "PB", prodClsId, price, failCause)) {
              currentPrice = (PriceValue) price.value;
            }
            else {
              if (!ignorePriceError) {
                throw new Exception( (String) failCause.value);
              }
              else {
                ( (PriceValue) price.value).prodClsId = prodClsId;
                ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
                ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                ( (PriceValue) price.value).taxRate = defaultTaxRate;
                currentPrice = (PriceValue) price.value;
              }
            }
            // For retail pricing, the fetched price also serves as the markup price, so the
            // separate retail lookup below is skipped.
            markupPrice = currentPrice;
          }
          // Within one financial unit no tax applies, so the tax rate is set to zero whichever
          // source supplied the price.
          currentPrice.taxRate = BigDecimal.ZERO;
        }
        // The markup price is looked up only after currentPrice is set, because a failed lookup
        // here just leaves MK_UNIT_PRICE unchanged rather than raising an error.
        if (markupPrice == null) {
          if ( ( (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(RetailPrice.class)).get(ownerId,
              delivWarehId, "PB", prodClsId, price, failCause)) {
            markupPrice = (PriceValue) price.value;
          }
        }
      }

      // These values are recorded even when the price came from the cache, so the next row is
      // compared against the row just priced.
      lastDelivWarehId = delivWarehId;
      selectedId = rcvWarehId;
      currentId = prodClsId;

      dtl.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
      dtl.setBigDecimal("DISC_RATE", currentPrice.discountRate);
      dtl.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
      dtl.setBigDecimal("TAX_RATE", currentPrice.taxRate);
      if (markupPrice != null) {
        dtl.setBigDecimal("MK_UNIT_PRICE", markupPrice.finalPrice);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 将源行复制到目标数据集：定位不到时新增一行并复制各列，
   * 否则只更新指定列的值
   * @param targetDataSet 目标数据集
   * @param entityKey 定位到已有行时更新的列名
   * @param sourceDataSet 源数据集
   * @param row0 定位行
   * @param pkNames 新增行时复制的列名
   */
  private void copyRowValues(StorageDataSet targetDataSet, String entityKey,
                             DataSet sourceDataSet, DataRow row0,
                             String[] pkNames) {
    // Pending edits are posted before the locate so the search sees the current row values.
    targetDataSet.post();
    // An existing row matched on the key columns only has its single value column refreshed; a new
    // row is inserted when there is no match.
    if (targetDataSet.locate(row0, 32)) {
      targetDataSet.setBigDecimal(entityKey, sourceDataSet.getBigDecimal(entityKey));
    }
    else {
      targetDataSet.insertRow(false);
      int length = pkNames.length;
      for (int i = 0; i < length; i++) {
        if (sourceDataSet.hasColumn(pkNames[i]) == null ||
            targetDataSet.hasColumn(pkNames[i]) == null) {
          continue;
        }
        // Columns in selectedNames are always skipped, and selectedKeys are skipped as well when
        // the delivery-warehouse box is checked, so those columns are left for initNewRow to fill.
        if (selectedNames.contains(pkNames[i])) {
          continue;
        }
        if (delivWarehCheckBox.isSelected() &&
            selectedKeys.contains(pkNames[i])) {
          continue;
        }

        int dataType = targetDataSet.getColumn(pkNames[i]).getDataType();
        // 10: BigDecimal, 16: String
        if (dataType == 10) {
          targetDataSet.setBigDecimal(pkNames[i],
                                      sourceDataSet.getBigDecimal(pkNames[i]));
        }
        else if (dataType == 16) {
          targetDataSet.setString(pkNames[i],
                                  sourceDataSet.getString(pkNames[i]));
        }
      }
      // With ratio quantities enabled, the characteristic string of the source row is expanded
      // into quantities on tdDataSet.
      if (bxiEnabled) {
        SpecHelper.fillInEigenString(sourceDataSet.getString("EGN_STR"),
                                     tdDataSet, "QTY", true);
      }
      if (delivWarehCheckBox.isSelected()) {
        try {
          initNewRow(targetDataSet);
        }
        catch (Exception ex1) {
          ex1.printStackTrace();
        }
      }
    }
    targetDataSet.post();
  }

  /**
   * 禁止主表行过滤
   * @param disabled boolean
   */
  private void setFilterDisabled(boolean disabled) {
    filterDisabled = disabled;
    // A refilter is needed only when a filter is active, that is when either check box is
    // selected.
    if (delivWarehCheckBox.isSelected() || filterCheckBox.isSelected()) {
      resultTable.getDataSet().refilter();
    }
  }

  /**
   * 取数据集的字段名数组
   *
   * @param dataSet 数据集
   * @return 数组
   */
  private String[] getColumnNames(StorageDataSet dataSet) {
    Column[] columns = dataSet.getColumns();
    String[] pkNames = new String[columns.length];
    for (int pk = 0, cpk = pkNames.length; pk < cpk; pk++) {
      pkNames[pk] = columns[pk].getColumnName();
    }
    return pkNames;
  }

  /**
   * 按文档生成还是按退货配比生成时主键列表、复制列表、查询列的差别
   *
   * @param type 数据集类型
   * @return 数组
   */
  private String[] getKeyColumns(DataSetType type) {
    switch (type) {
      case DTL:
        // In document mode rows are keyed by contract number, and otherwise by delivery warehouse;
        // the remaining key columns are the same in both modes.
        return (currentDocType.equals(defaultFilterType) ?
                new String[] {"IBC_NUM", "PROD_ID"} :
                new String[] {"DELIV_WAREH_ID", "PROD_ID"});
      case TD_DTL:
        return (currentDocType.equals(defaultFilterType) ?
                new String[] {
                "IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", }
                : new String[] {
                "DELIV_WAREH_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION", }
                );
      case BXI:
        return (currentDocType.equals(defaultFilterType) ?
                new String[] {
                "IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", }
                : new String[] {
                "DELIV_WAREH_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION",
                "EGN_STR", }
                );
      case GROUP:
        return (currentDocType.equals(defaultFilterType) ?
                new String[] {"IBC_NUM"} : new String[] {"DELIV_WAREH_ID"});
      // The _K variants hold only the item columns, with no document or warehouse column.
      case DTL_K:
        return new String[] {"PROD_ID"};
      case BXI_K:
        return new String[] {
            "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR",
            };
    }
    return null;
  }

  /**
   * 加载对应文档或退货单的商品和配比数量缓存
   *
   * @param docNum String
   * @throws Exception
   */
  private void loadContractCache(String docNum) throws Exception {
    // Each document is fetched at most once, and the product detail and ratio detail are cached
    // together under the document number.
    if (groupCache.get(docNum) == null) {
      InternalContract iContract = (InternalContract) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).newStub(InternalContract.class);
      VariantHolder failCause = new VariantHolder();
      VariantHolder records = new VariantHolder();
      records.value = new TransientRecordSet[] {null,
          new TransientRecordSet(), new TransientRecordSet(), null};
      // The first and last slots of the holder array are passed as null, so only the detail and
      // ratio record sets are requested.
      if (!iContract.get(new Object[] {ownerId, docNum}, records, failCause)) {
        throw new Exception( (String) failCause.value);
      }
      groupCache.put(docNum, ( (RecordSet[]) records.value)[1]);
      bxiCache.put(docNum, ( (RecordSet[]) records.value)[2]);
    }

  }

}
