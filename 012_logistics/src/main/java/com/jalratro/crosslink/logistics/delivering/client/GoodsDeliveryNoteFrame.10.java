package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
import com.jalratro.crosslink.material.customersupply.intf.MaterialGiveBackNote;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialRequisition;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {

  private TdDataSet detailDataSet;
  private RecordSet lineRecordSet = null;
  private RecordSet appCostLines = null;
  private Record sourceDocRecord = null;
  private boolean splEnabled = false; //源单据的 SPL_ENABLED 标志
  private PriceValue priceValue = new PriceValue(); //当前商品分类的价格缓存
  private PriceValue marketPrice = null; //市场价格缓存
  private BigDecimal defaultTaxRate = null; //默认税率

  private GdnControl gdnControl = new GdnControl(); //控制参数

  private String pricingMode; //市场价取价方式，R 为按收货单位

  private String edition="";

  private PatternedCodeTable docGlobalEditionTable = null; //单据类型是否使用全局版本

  /**
   * 为明细行设置价格：取自源单据，或取自价格表。
   */
  private void applyPrices(DataSet lineDataSet, boolean withClass,
                           String prodCode) throws Exception {
    boolean priceByClass = true; //是否需要设置价格
    if (detailTable.getDataSet() == detailDataSet &&
        !detailDataSet.isNull("FNL_PRICE")) { //如果此记录已被明细表格初始化
      lineDataSet.setBigDecimal("UNIT_PRICE",
                                detailDataSet.getBigDecimal("UNIT_PRICE"));
      lineDataSet.setBigDecimal("DISC_RATE",
                                detailDataSet.getBigDecimal("DISC_RATE"));
      lineDataSet.setBigDecimal("FNL_PRICE",
                                detailDataSet.getBigDecimal("FNL_PRICE"));
      lineDataSet.setBigDecimal("TAX_RATE",
                                detailDataSet.getBigDecimal("TAX_RATE"));
      lineDataSet.setBigDecimal("MK_UNIT_PRICE",
                                detailDataSet.getBigDecimal("MK_UNIT_PRICE"));
      lineDataSet.setBigDecimal("APP_PRICE",
          detailDataSet.getBigDecimal("APP_PRICE"));
      lineDataSet.setBigDecimal("UNIT_COST",
          detailDataSet.getBigDecimal("UNIT_COST"));
      priceByClass = false;
    }
    String docType = masterDataSet.getString("SRC_DOC_TYPE");
    String docNumber = masterDataSet.getString("SRC_DOC_NUM");
    BigDecimal prodClassId = lineDataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder priceHolder = new VariantHolder();
    priceHolder.value = new PriceValue();
    VariantHolder messageHolder = new VariantHolder();
    // Source-document lookup runs only when the header names a type other than "GDN" and a real
    // number; "*" or an empty number falls through to the price-table branch below. A null
    // SRC_DOC_NUM with a non-null type would throw here.
    if (docType != null && !docType.equals("GDN") && docNumber.length() > 0 &&
        !docNumber.equals("*")) {
      BigDecimal unitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");
      // Source lines are fetched once and cached in lineRecordSet; later lines of the same note
      // reuse them, so this cache and sourceDocRecord must be reset whenever the source document
      // changes.
      if (lineRecordSet == null || lineRecordSet.recordCount() <= 0) {
        VariantHolder recordSets = new VariantHolder();
        Object[] params = new Object[] {unitId, docNumber};
        if (docType.equals("SLC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          if (! ((SalesContract) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SalesContract.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("SLO")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };
          if (! ((SalesOrder) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SalesOrder.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("PRC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          if (! ((PurchaseReturnContract) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseReturnContract.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          // Only the purchase return contract supplies slot 3, so appCostLines stays null for
          // every other source type and APP_PRICE is then left untouched below.
          appCostLines = ((RecordSet[]) recordSets.value)[3];
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("CPR")) {
          // This type, and the other branches that leave slot 0 null, never set sourceDocRecord or
          // splEnabled, so a product missing from their lines ends in the not-found exception
          // rather than a price-table lookup.
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null
          };
          if (! ((VenderComplimentaryNote) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(VenderComplimentaryNote.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("IBC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          if (! ((InternalContract) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(InternalContract.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("IBO")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };
          if (! ((InternalOrder) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(InternalOrder.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("IRC")) {
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };
          if (! ((InternalReturnContract) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(InternalReturnContract.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
          sourceDocRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
          splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").
                                         toString());
        }
        else if (docType.equals("TFN")) {
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null,
              null
          };
          if (! ((TransferNote) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(TransferNote.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("GDN")) {
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null
          };
          if (! ((ArticleRequisition) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ArticleRequisition.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("ALO")) {
          recordSets.value = new TransientRecordSet[] {
              null,
              new TransientRecordSet(),
              null
          };
          if (! ((ArticleLendingOrder) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ArticleLendingOrder.class)).
              get(params, recordSets, messageHolder)) {
            throw new RemoteException( (String) messageHolder.value);
          }
        }
        else if (docType.equals("MRO")) { //制造改装订单
            recordSets.value = new TransientRecordSet[] {
                null,
                new TransientRecordSet(),
                null
            };
            if (!((ManufactureReworkOrder) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(ManufactureReworkOrder.class)).
                get(params, recordSets, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }
          else if (docType.equals("MRQ")) { //物料领用单
            recordSets.value = new TransientRecordSet[] {
                null,
                new TransientRecordSet()
            };
            if (!((MaterialRequisition) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(MaterialRequisition.class)).
                get(params, recordSets, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }
          else if (docType.equals("MGB")) { //附配件交回单
            recordSets.value = new TransientRecordSet[] {
                null,
                new TransientRecordSet()
            };
            if (!((MaterialGiveBackNote) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(MaterialGiveBackNote.class)).
                get(params, recordSets, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }else if (docType.equals("SDO")) { //特殊配送订单
              recordSets.value = new TransientRecordSet[] {
                  null,
                  new TransientRecordSet(),
                  null
              };
              if (!((SpecialDeliveryOrder) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                  newStub(SpecialDeliveryOrder.class)).
                  get(params, recordSets, messageHolder)) {
                throw new RemoteException( (String) messageHolder.value);
              }
            }
      // Every branch puts the line records in slot 1 of the result array, which is why that slot
      // is always a TransientRecordSet while the others may be null. An unlisted type leaves
      // recordSets.value null and fails here.
      lineRecordSet = ((RecordSet[]) recordSets.value)[1];
      }
     // withClass chooses the match key: product class when true, product code when false.
     int locatedIndex = ( (!withClass) ? lineRecordSet.locate(0, "PROD_CODE",
        prodCode, 0) :
       lineRecordSet.locate(0, "PROD_CLS_ID", prodClassId, 0));
        // Falls back to a class/color/spec/edition match only when the plain lookup failed, an
        // edition is set and the source type is marked as global-edition in docGlobalEditionTable.
        if (locatedIndex < 0 &&
            edition.length() > 0 && BoolStr.getBoolean(docGlobalEditionTable.get(new String[] {docType},
            null))) { //对于全局版本的情形，按产品版本号匹配
          locatedIndex = lineRecordSet.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"}, new Object[] {
              prodClassId, lineDataSet.getBigDecimal("COLOR_ID"),
              lineDataSet.getBigDecimal("SPEC_ID"), edition}, 0);
        }
      if (locatedIndex >= 0) {
        // priceByClass is false when the grid row already carried prices; those copied values are
        // kept and the source line is only used to confirm the product exists.
        if (priceByClass) {
          if (lineRecordSet.getRecord(locatedIndex).getField("UNIT_PRICE") != null)
            lineDataSet.setBigDecimal("UNIT_PRICE", lineRecordSet.getRecord(locatedIndex).getField("UNIT_PRICE").getNumber());
          else lineDataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
          if (lineRecordSet.getRecord(locatedIndex).getField("DISC_RATE") != null)
            lineDataSet.setBigDecimal("DISC_RATE", lineRecordSet.getRecord(locatedIndex).getField("DISC_RATE").getNumber());
          else  lineDataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
          if (lineRecordSet.getRecord(locatedIndex).getField("FNL_PRICE") != null)
            lineDataSet.setBigDecimal("FNL_PRICE", lineRecordSet.getRecord(locatedIndex).getField("FNL_PRICE").getNumber());
          else lineDataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
          // A missing tax rate on the source line falls back to defaultTaxRate, whereas missing
          // prices and discount fall back to zero.
          if (lineRecordSet.getRecord(locatedIndex).getField("TAX_RATE") != null)
            lineDataSet.setBigDecimal("TAX_RATE", lineRecordSet.getRecord(locatedIndex).getField("TAX_RATE").getNumber());
          else lineDataSet.setBigDecimal("TAX_RATE", defaultTaxRate);
        }
      }
      else if (splEnabled) {
        if (priceByClass) {
          boolean recalculate = false;
          // priceValue caches the last fetched price by product class, so consecutive lines of the
          // same class make one remote call.
          if (priceValue.prodClsId == null) {
            recalculate = true;
          }
          else if (! (priceValue.prodClsId.equals(lineDataSet.getBigDecimal(
              "PROD_CLS_ID")))) {
            recalculate = true;
          }
          if (recalculate) {
            // Sales sources choose pricing type "CM" when IS_CMS is set, otherwise "SP" when
            // IS_SPOT is set, otherwise "FT". The vender/vendee order passed here is the reverse
            // of the purchase case below.
            if (docType.equals("SLC") || docType.equals("SLO")) {
              SalesPrice proxy = (SalesPrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession())).newStub(SalesPrice.class);
              String pricingType = BoolStr.getBoolean(sourceDocRecord.getField("IS_CMS").
                  toString()) ? "CM" :
                  (BoolStr.getBoolean(sourceDocRecord.getField("IS_SPOT").toString()) ?
                   "SP" : "FT");
              if (! (proxy.get(sourceDocRecord.getField("VENDER_ID").getNumber(),
                               sourceDocRecord.getField("VENDEE_ID").
                               getNumber(),
                               pricingType,
                               sourceDocRecord.getField("PSC_TYPE").toString(),
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder))) {
                throw new Exception( (String) messageHolder.value);
              }
            }
            else if (docType.equals("PRC")) {
              PurchasePrice proxy = (PurchasePrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession())).newStub(PurchasePrice.class);
              String pricingType = BoolStr.getBoolean(sourceDocRecord.getField("IS_CMS").
                  toString()) ? "CM" :
                  "SP";
              if (! (proxy.get(sourceDocRecord.getField("VENDEE_ID").getNumber(),
                               sourceDocRecord.getField("VENDER_ID").
                               getNumber(),
                               pricingType,
                               null,
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder))) {
                throw new Exception( (String) messageHolder.value);
              }
            }
            else if (docType.equals("IBC") || docType.equals("IBO") || docType.equals("IRC")) {
              RetailPrice proxy = (RetailPrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession())).newStub(RetailPrice.class);
              BigDecimal warehouseId;
              if (docType.equals("IRC")) {
                warehouseId = sourceDocRecord.getField("DELIV_WAREH_ID").getNumber();
              }
              else {
                warehouseId = sourceDocRecord.getField("RCV_WAREH_ID").getNumber();
               }
              if (!(proxy.get(sourceDocRecord.getField("UNIT_ID").getNumber(),
                              warehouseId, "PB",
                              lineDataSet.getBigDecimal("PROD_CLS_ID"),
                              priceHolder,
                              messageHolder))) {
                throw new Exception( (String) messageHolder.value);
              }
            }
            // For an SPL-enabled source type with no branch above, priceHolder still holds the
            // fresh PriceValue with unset fields, so the cache is overwritten with it.
            priceValue = (PriceValue) priceHolder.value;
          }
          lineDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
          lineDataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
          lineDataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
          lineDataSet.setBigDecimal("TAX_RATE",
                                    (priceValue.taxRate != null) ?
                                    priceValue.taxRate :
                                    defaultTaxRate);
        }
      }
      else {
        if (withClass) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
                                                   new Object[] {
              DataModel.getDefault().getCaption(docType), docNumber,
              prodCode}));
        }
        else {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                                                   new Object[] {
              DataModel.getDefault().getCaption(docType), docNumber,
              prodCode}));
        }
      }
    }
    else if (priceByClass) {
      // Lines without a product class, or bearing the global id, get no price-table price and also
      // skip the market price and APP_PRICE steps.
      if (lineDataSet.isNull("PROD_CLS_ID") ||
          lineDataSet.getBigDecimal("PROD_CLS_ID").compareTo(Global.
          GLOBAL_ID) == 0) {
        return;
      }
      boolean recalculate = false;
      if (priceValue.prodClsId == null) {
        recalculate = true;
      }
      else if (! (priceValue.prodClsId.equals(lineDataSet.getBigDecimal(
          "PROD_CLS_ID")))) {
        recalculate = true;
      }
      if (recalculate) {
        if (masterDataSet.getString("DELIV_MODE").equals("DIPR")) { //外购入库
          PurchasePrice proxy = (PurchasePrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(PurchasePrice.class);
          boolean gotPrice;
          String pricingType = "SP";
          BigDecimal receiverUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          // A missing receiving unit is priced as Global.GLOBAL_ID, the catch-all counterpart.
          if (masterDataSet.isNull("RCV_UNIT_ID")) receiverUnitId = Global.GLOBAL_ID;
          else receiverUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          gotPrice = proxy.get(masterDataSet.getBigDecimal("UNIT_ID"),
                               receiverUnitId,
                               pricingType, null,
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder);
          // When prices are not mandatory and the lookup fails, priceValue keeps its previous
          // contents, so this line may take the last class's price. The other two modes instead
          // write a zero-price placeholder.
          if (!gotPrice) { // 如果没有找到价格
            if (gdnControl.fixedUnitPrice) { //如果控制为价格必须有
              throw new Exception( (String) messageHolder.value); //抛出异常
            }
          }
          else {
            priceValue = (PriceValue) priceHolder.value;
          }
        }
        else if (masterDataSet.getString("DELIV_MODE").equals("DISL")) { //外销出库
          SalesPrice proxy = (SalesPrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(SalesPrice.class);
          boolean gotPrice;
          String pricingType = "SP";
          BigDecimal receiverUnitId;
          if (masterDataSet.isNull("RCV_UNIT_ID")) receiverUnitId = Global.GLOBAL_ID;
          else receiverUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          gotPrice = proxy.get(masterDataSet.getBigDecimal("UNIT_ID"),
                               receiverUnitId,
                               pricingType, null,
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder);
          if (!gotPrice) { // 如果没有找到价格
            if (gdnControl.fixedUnitPrice) { //如果控制为价格必须有
              throw new Exception( (String) messageHolder.value); //抛出异常
            }
            // Placeholder for a missing price: unit and final price 0, discount rate 1 and the
            // default tax rate. Its class id is cached too, so later lines of this class skip the
            // remote call.
            priceValue.prodClsId = prodClassId;
            priceValue.pricingPolicy = "D";
             priceValue.unitPrice = BigDecimal.ZERO;
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = BigDecimal.ZERO;
            priceValue.specialOffer = false;
            priceValue.taxRate = defaultTaxRate;
          }
          else {
            priceValue = (PriceValue) priceHolder.value;
          }
        }
        else { //内部入库
          RetailPrice proxy = (RetailPrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).newStub(RetailPrice.class);
          boolean gotPrice;
          gotPrice = proxy.get(masterDataSet.getBigDecimal("UNIT_ID"),
                               Global.GLOBAL_ID,
                               "PB",
                               lineDataSet.getBigDecimal("PROD_CLS_ID"),
                               priceHolder,
                               messageHolder);
          if (!gotPrice) { // 如果没有找到价格
            if (gdnControl.fixedUnitPrice) { //如果控制为价格必须有
              throw new Exception( (String) messageHolder.value); //抛出异常
       }
            priceValue.prodClsId = prodClassId;
            priceValue.pricingPolicy = "D";
        priceValue.unitPrice = BigDecimal.ZERO;
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = BigDecimal.ZERO;
            priceValue.specialOffer = false;
            priceValue.taxRate = defaultTaxRate;
      }
          else {
            priceValue = (PriceValue) priceHolder.value;
      }
      }
        } //end if
      lineDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
      lineDataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
      lineDataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
      lineDataSet.setBigDecimal("TAX_RATE", priceValue.taxRate);
      } if (priceByClass) {
      if (marketPrice == null ||
          prodClassId.compareTo(marketPrice.prodClsId) != 0) {
        RetailPrice proxy = (RetailPrice) (new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession())).newStub(RetailPrice.class);
        boolean gotPrice;
        BigDecimal pricingUnitId = masterDataSet.getBigDecimal("UNIT_ID");
        BigDecimal outWarehouseId = masterDataSet.getBigDecimal("WAREH_ID");
        // In pricing mode "R" with a receiving unit set, the market price is taken at the
        // receiver, using its warehouse or GLOBAL_ID when none is set; otherwise the delivering
        // unit and warehouse are used.
        if (pricingMode.equals("R") && !masterDataSet.isNull("RCV_UNIT_ID")) {
          pricingUnitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
          if (masterDataSet.isNull("RCV_WAREH_ID")) outWarehouseId = Global.GLOBAL_ID;
          else outWarehouseId =masterDataSet.getBigDecimal("RCV_WAREH_ID");
        }
        gotPrice = proxy.get(pricingUnitId, outWarehouseId, "PB",
            prodClassId, priceHolder, messageHolder);
        if (gotPrice) {
          marketPrice = (PriceValue) priceHolder.value;
        }
        else {
          // A failed lookup clears the cache, so the next line retries the remote call, even one
          // of the same class.
          marketPrice = null;
        }
      }
      if (marketPrice != null) {
        lineDataSet.setBigDecimal("MK_UNIT_PRICE", marketPrice.finalPrice);
      }
      else {
        lineDataSet.setBigDecimal("MK_UNIT_PRICE", BigDecimal.ZERO);
      }
      // APP_PRICE comes from the APP_COST of the matching class in the purchase return contract's
      // cost lines; with no match the field is left unchanged.
      if (appCostLines != null) {
        int index = appCostLines.locate(0, "PROD_CLS_ID", prodClassId, 0);
        if(index >= 0) {
          lineDataSet.setBigDecimal("APP_PRICE", appCostLines.getRecord(index).getField("APP_COST").getNumber());
        }
      }
    }
  }
}
