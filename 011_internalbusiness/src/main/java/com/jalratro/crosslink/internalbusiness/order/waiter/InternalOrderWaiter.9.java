package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Implements InternalOrderHome for internal orders (IBO). deliver moves an order from progress DG
 * to DD, writes the delivered quantities, boxes and totals, moves pending stock to the receiving
 * side, hands any remainder back to the contract (IBC) and broadcasts messages. All work runs in
 * the caller's TxUnit transaction.
 */
public class InternalOrderWaiter implements InternalOrderHome {

  private static final ResourceBundle resourceBundle
      = ResourceBundle.getBundle(InternalOrderWaiter.class.getPackage()
          .getName() + ".Res");

  private static final String docAttrQuery =
      "SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR";

  /**
   * keyValues is {unitId, iboNum}. detailSets is {detail, box-item (BXI), box code} record sets.
   * Returns false with the formatted error in holder and the transaction marked for rollback. It
   * never lets an exception escape.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean deliver (Object keyValues,
      Object detailSets, VariantHolder<String> holder) {
    try {

      BigDecimal unitId
          = (BigDecimal)((Object[])keyValues)[0];
      String iboNum = (String)((Object[])keyValues)[1];

      // 更新ibo.progress == DD
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The progress guard also serves as the lock: only an effective, unsuspended, uncancelled
      // order still in DG is updated. A zero row count means the order is not deliverable, or
      // another call already delivered it, so the call aborts before any detail is touched.
      statement.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS"
          + " WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM"
          + " AND PROGRESS = :PROGRESS"
          + " AND SUSPENDED = :SUSPENDED"
          + " AND CANCELLED = :CANCELLED"
          + " AND EFFECTIVE = :EFFECTIVE");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("IBO_NUM", iboNum);
      statement.setString("NEW_PROGRESS", "DD");
      statement.setString("PROGRESS", "DG");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if(statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
            DataModel.getDefault().getCaption("IBO"),
            iboNum));
      }

      // 获取发货仓库和收货仓库
      statement.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.SPL_ENABLED "
          + "FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))"
          + "  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("IBO_NUM", iboNum);
      ResultSet rs = statement.executeQuery();
      // The row is assumed to exist because the guarded UPDATE above matched it. The INNER JOIN
      // also needs the linked IBC row to be present.
      rs.next();
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // A missing warehouse falls back to the unit itself. Both IDs are never null after this
      // point, so the later rcvWarehId null check is always true.
      if(delivWarehId == null) {
        delivWarehId = unitId;
      }
      if(rcvWarehId == null) {
        rcvWarehId = unitId;
      }

      String ibcNum = rs.getString("IBC_NUM");
      Boolean splEnabled = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));

      // 获得或取价单位和取价仓库
      BigDecimal priceUnitId = unitId;
      // Prices are taken for the receiving warehouse of the ordering unit, not the delivering
      // side.
      BigDecimal priceWarehId = rcvWarehId;

      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      String iboKind = rs.getString("IBO_KIND");
      rs.close();

      SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
      String productEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
      // Global-edition mode applies only when PRODUCT_GLOBAL_EDITION is non-empty and the
      // patterned DOC_GLOBAL_EDITION_ENABLED table resolves true for "IBO". In that mode, lines of
      // another edition reuse the prices of the matching class/color/spec line of the current
      // edition.
      boolean globalEdition = (productEdition.length()>0) ? BoolStr.getBoolean((new PatternedCodeTable(sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED"))).get(new String[] {"IBO"},null)) : false;
      String priceSource = sysParameterHome.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");

      // 填充订单明细
      RecordSet detailSet = ((RecordSet[])detailSets)[0];
      // Positions 1 and 2 are read even when box items are disabled, so the array must always hold
      // three sets.
      RecordSet bxiSet = ((RecordSet[])detailSets)[1];
      RecordSet boxSet = ((RecordSet[])detailSets)[2];

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap fieldMap = new HashMap();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "IBO_DTL";
      HashMap foreignKeys = new HashMap();
      foreignKeys.put("UNIT_ID", unitId);
      foreignKeys.put("IBO_NUM", iboNum);
      resolveHelper.foreignKeyValues = foreignKeys;

      // 设置新增记录的默认值
      HashMap detailInit = new HashMap();
      // 设置新增记录的事件监听
      class DetailAdapter extends ResolveAdapter {
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        ResultSet resultSet;

        RecordSet detailPrices = null;
        BigDecimal prodClsId = null;
        BigDecimal colorId = null;
        BigDecimal specId = null;
        BigDecimal lstPrice;

        PurchasePriceHome purchasePriceHome = (PurchasePriceHome)WaiterFactory.getWaiter(PurchasePriceHome.class);
        SalesPriceHome salesPriceHome = (SalesPriceHome)WaiterFactory.getWaiter(SalesPriceHome.class);
        RetailPriceHome retailPriceHome = (RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class);
        StockCostHome stockCostHome = (StockCostHome)WaiterFactory.getWaiter(StockCostHome.class);

        VariantHolder<PriceValue> priceHolder = new VariantHolder<PriceValue>();
        PriceValue prodPrice = new PriceValue();
        PriceValue mkPrice = new PriceValue();

        VariantHolder<BigDecimal> unitCostHolder = new VariantHolder<BigDecimal>();
        VariantHolder<String> errorHolder = new VariantHolder<String>();

        public DetailAdapter() throws Exception {

          purchasePriceHome = (PurchasePriceHome)WaiterFactory.getWaiter(PurchasePriceHome.class);
          retailPriceHome = (RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class);
          salesPriceHome = (SalesPriceHome)WaiterFactory.getWaiter(SalesPriceHome.class);
          stockCostHome = (StockCostHome)WaiterFactory.getWaiter(StockCostHome.class);
          // The product lookup is prepared once and re-executed for each inserted row.
          this.statement.prepare(
              "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.SPEC_ID, A.EDITION, B.LST_PRICE "
              + "FROM PRODUCT A "
              + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
              + "WHERE PROD_ID = :PROD_ID");
        }

        public boolean beforeInsert(Record record) throws DataException {
          try {
            statement.setBigDecimal("PROD_ID",
                record.getField("PROD_ID").getNumber());
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
              prodClsId = resultSet.getBigDecimal("PROD_CLS_ID");
              colorId = resultSet.getBigDecimal("COLOR_ID");
              specId = resultSet.getBigDecimal("SPEC_ID");
              lstPrice = resultSet.getBigDecimal("LST_PRICE");
              // A missing list price becomes zero, so the "TP" source never yields null prices.
              lstPrice = (null != lstPrice) ? lstPrice : BigDecimal.ZERO;
            } else {
              // lstPrice keeps the value from the previous product here. A null prodClsId then
              // fails the check below before any price is used.
              prodClsId = null;
              colorId = null;
              specId = null;
            }
            resultSet.close();

            // 清空取价结果
            detailInit.put("VAL", BigDecimal.ZERO);
            detailInit.put("QTY", BigDecimal.ZERO);
            detailInit.put("TAX", BigDecimal.ZERO);
            detailInit.put("MKV", BigDecimal.ZERO);

            if(globalEdition) {
              // The current-edition lines of the order are loaded once per delivery. Rows inserted
              // during this fillIn are not added to that snapshot.
              if(detailPrices == null) {
                // 抓取全部收货情况
                NamedStatement detailStatement = new NamedStatement(TxUnit.getConnection());
                detailStatement.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE "
                    + "FROM IBO_DTL A "
                    + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND B.EDITION = :EDITION");
                detailStatement.setBigDecimal("UNIT_ID", unitId);
                detailStatement.setString("IBO_NUM", iboNum);
                detailStatement.setString("EDITION", productEdition);
                ResultSet detailRs = detailStatement.executeQuery();
                detailPrices = new RecordSet();
                RecordSetHelper.loadFromResultSet(detailRs, detailPrices);
                detailStatement.close();
              }

              // 查找明细
              int index = detailPrices.locate(
                  0,
                  new String[]{"PROD_CLS_ID","COLOR_ID","SPEC_ID"},
                  new Object[]{prodClsId, colorId, specId}, 0);
              if(index >= 0) {
                Record detailRecord = detailPrices.getRecord(index);

                detailInit.put("UNIT_PRICE", detailRecord.getField("UNIT_PRICE").getNumber());
                detailInit.put("DISC_RATE", detailRecord.getField("DISC_RATE").getNumber());
                detailInit.put("FNL_PRICE", detailRecord.getField("FNL_PRICE").getNumber());
                detailInit.put("TAX_RATE", detailRecord.getField("TAX_RATE").getNumber());
                detailInit.put("MK_UNIT_PRICE", detailRecord.getField("MK_UNIT_PRICE").getNumber());
                // A price was copied from an existing line of the same class/color/spec, so the
                // SPL check and the price lookup are skipped.
                return false;
              }
            }

            // 参数决定是否需要填充明细价格
            if (!splEnabled || prodClsId == null) {
              throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel.getDefault().getCaption("IBO"), iboNum));
            }

            // prodPrice starts with a null prodClsId, so the first row always looks its price up.
            // Later rows of the same class reuse it, provided the price homes set prodClsId in the
            // returned value.
            if(!prodClsId.equals(prodPrice.prodClsId)) {
              if(!retailPriceHome.get(priceUnitId,priceWarehId,"PB", prodClsId, priceHolder, errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              // The retail "PB" price is always fetched. It supplies MK_UNIT_PRICE whatever the
              // price source.
              mkPrice = (PriceValue)priceHolder.value;

              if(priceSource.equals("PP")) {	//采购价
                if(!purchasePriceHome.get(priceUnitId,Global.GLOBAL_ID,"SP",null, prodClsId, priceHolder, errorHolder)) {
                  throw new Exception((String)errorHolder.value);
                }

                prodPrice = (PriceValue)priceHolder.value;
              } else if(priceSource.equals("SP")) {	//销售价
                if(!salesPriceHome.get(priceUnitId,Global.GLOBAL_ID,"SP",null, prodClsId, priceHolder, errorHolder)) {
                  throw new Exception((String)errorHolder.value);
                }
                prodPrice = (PriceValue)priceHolder.value;
              } else if(priceSource.equals("UC")) {	//单位成本
                if(!stockCostHome.getByUnit(priceUnitId,Global.GLOBAL_ID, prodClsId, unitCostHolder,errorHolder)) {
                  throw new Exception((String)errorHolder.value);
                }
                prodPrice = new PriceValue();
                prodPrice.unitPrice = (BigDecimal) unitCostHolder.value;
                // A unit cost has no discount, so the rate is 1 and the final price equals the
                // unit price. taxRate is left as the PriceValue default.
                prodPrice.discountRate = BigDecimal.ONE;
                prodPrice.finalPrice = (BigDecimal) unitCostHolder.value;

              } else if(priceSource.equals("TP")) {	//零售价
                prodPrice = new PriceValue();
                prodPrice.unitPrice = lstPrice;
                prodPrice.discountRate = BigDecimal.ONE;
                prodPrice.finalPrice = lstPrice;
                prodPrice.taxRate = BigDecimal.ZERO;
              } else {	//米表价，即零售价，费含税
                // This aliases mkPrice. Setting the tax rate to zero here also changes the
                // market-price object.
                prodPrice = mkPrice;
                prodPrice.taxRate = BigDecimal.ZERO;
              }

            }

            // 将取得的价格信息填充到明细初始化
            detailInit.put("UNIT_PRICE", prodPrice.unitPrice);
            detailInit.put("DISC_RATE", prodPrice.discountRate);
            detailInit.put("FNL_PRICE", prodPrice.finalPrice);

            detailInit.put("TAX_RATE", prodPrice.taxRate);
            detailInit.put("MK_UNIT_PRICE", mkPrice.unitPrice);

            // Returning false lets the insert go ahead with detailInit as the initial values.
            return false;
          } catch (Exception ex ) {
            throw new DataException(ex.getMessage());
          }
        }
      }

      resolveHelper.listener = new DetailAdapter();
      resolveHelper.initValues = detailInit;
      resolveHelper.map = fieldMap;

      fieldMap.put("DELIV_QTY", "QTY");
      fieldMap.put("DELIV_VAL", "VAL");
      fieldMap.put("DELIV_TAX", "TAX");
      fieldMap.put("DELIV_MKV", "MKV");
      // Delivered columns map from the incoming QTY/VAL/TAX/MKV. Those four are the fields copied
      // into existing rows, and the map is cleared afterwards because the ResolveHelper is reused.
      resolveHelper.fillIn(detailSet, new String[]{"QTY", "VAL", "TAX", "MKV"}, null);
      fieldMap.clear();

      // 计算订单合计值
      ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];
      // The header totals are summed from the detail lines only after fillIn has written them.
      aggregates[0] = new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY");
      aggregates[1] = new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL");
      aggregates[2] = new ResolveHelper.Aggregate(0, "DELIV_TAX", "TTL_DELIV_TAX");
      aggregates[3] = new ResolveHelper.Aggregate(0, "DELIV_MKV", "TTL_DELIV_MKV");
      resolveHelper.aggregate(aggregates, "IBO");

      // 更新重量
    	DocumentCalculator.weigh(TxUnit.getConnection(), "IBO", "IBO_DTL", new String[]{"UNIT_ID", "IBO_NUM"}, new Object[]{unitId, iboNum}, "TTL_DELIV_WGT", "DELIV_QTY");

      // 填充箱码明细
      if (bxiEnabled) {
        // 设置新增记录的默认值
        HashMap bxiInit = new HashMap();
        // 设置新增记录的事件监听
        class BxiAdapter extends ResolveAdapter {

          public BxiAdapter() throws Exception {
          }

          /**
           * A box item not yet on the order can only be added when the contract allows
           * supplementary lines. Its ordered BOX count starts at zero.
           */
          public boolean beforeInsert(Record record) throws DataException {
            try {
              if (!splEnabled) {
                throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel.getDefault().getCaption("IBC"), ibcNum));
              }
              bxiInit.put("BOX", BigDecimal.ZERO);
              return false;
            } catch (Exception ex ) {
              throw new DataException(ex.getMessage());
            }
          }
        }

        resolveHelper.listener = new BxiAdapter();
        resolveHelper.initValues = bxiInit;
        // The listener, initial values and table are switched on the shared helper. The foreign
        // keys (unit, order) stay the same.
        resolveHelper.table = "IBO_BXI";

        fieldMap.put("DELIV_BOX", "QTY");
        resolveHelper.fillIn(bxiSet, new String[]{"QTY"}, null);
        fieldMap.clear();

        // 计算订单合计箱数
        aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(0, "DELIV_BOX", "TTL_DELIV_BOX");
        resolveHelper.aggregate(aggregates, "IBO");
      }

      // 对发货超出部分进行检查
      if (BoolStr.getBoolean(sysParameterHome.getValue("IBO_EXCESS_PERMITTED"))) {
        ArrayList list;

        if(globalEdition) {
          // First branch: an over-delivered line with no current-edition counterpart. Second
          // branch: a current-edition line whose summed excess across other-edition lines of the
          // same class/color/spec is greater than its own ordered quantity.
          statement.prepare(
              "SELECT B.PROD_ID, B.PROD_CODE, B.COLOR_ID, B.SPEC_ID, B.EDITION "
              + "FROM IBO_DTL A "
              + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
              + "WHERE A.UNIT_ID = :UNIT_ID_1 "
              + "AND A.IBO_NUM = :IBO_NUM_1 "
              + "AND A.QTY <> 0 AND (A.DELIV_QTY - A.QTY > 0) "
              + "AND NOT EXISTS ("
              + "SELECT 1 FROM IBO_DTL A2 "
              + "INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) "
              + "WHERE A.UNIT_ID = A2.UNIT_ID "
              + "AND A.IBO_NUM = A2.IBO_NUM "
              + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
              + "AND B.COLOR_ID = B2.COLOR_ID "
              + "AND B.SPEC_ID = B2.SPEC_ID "
              + "AND B2.EDITION = :EDITION_1) "
              + "UNION ALL "
              + "SELECT B.PROD_ID, B.PROD_CODE, B.COLOR_ID, B.SPEC_ID, B.EDITION "
              + "FROM ((IBO_DTL A "
              + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
              + "INNER JOIN IBO_DTL A2 ON (A.UNIT_ID = A2.UNIT_ID AND A.IBO_NUM = A2.IBO_NUM)) "
              + "INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) "
              + "WHERE A.UNIT_ID = :UNIT_ID_2 "
              + "AND A.IBO_NUM = :IBO_NUM_2 "
              + "AND B.EDITION = :EDITION_2 "
              + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
              + "AND B.COLOR_ID = B2.COLOR_ID "
              + "AND B.SPEC_ID = B2.SPEC_ID "
              + "AND B.EDITION <> B2.EDITION "
              + "GROUP BY B.PROD_ID, B.PROD_CODE, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY "
              + "HAVING SUM($IIF$(A2.DELIV_QTY > A2.QTY, A2.DELIV_QTY - A2.QTY, 0)) > A.QTY "
              + "ORDER BY PROD_CODE");

          statement.setBigDecimal("UNIT_ID_1", unitId);
          statement.setBigDecimal("UNIT_ID_2", unitId);
          statement.setString("IBO_NUM_1", iboNum);
          statement.setString("IBO_NUM_2", iboNum);
          statement.setString("EDITION_1", productEdition);
          statement.setString("EDITION_2", productEdition);
          rs = statement.executeQuery();

        } else {
          // 统计超出商品
          statement.prepare(
              "SELECT C.PROD_ID, C.PROD_CODE "
              + "FROM ((IBO A "
              + "INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
              + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM "
              + "AND B.QTY <> 0 AND (B.DELIV_QTY - B.QTY > 0) ");

          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("IBO_NUM", iboNum);
          rs = statement.executeQuery();
        }

        list = new ArrayList();
        while (rs.next()) {
          String prodCode = rs.getString("PROD_CODE");
          // A row is skipped unless this submission has its product. In global mode it also counts
          // when it is a current-edition line whose class/color/spec was submitted. The global
          // query does not select PROD_CLS_ID, so that lookup relies on getBigDecimal tolerating
          // the absent column.
          if(detailSet.locate(0, "PROD_ID", rs.getBigDecimal("PROD_ID"), 0) < 0
              && (!globalEdition ||
                  !rs.getString("EDITION").equals(productEdition)
                      ||detailSet.locate(0, new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"}, new Object[]{rs.getBigDecimal("PROD_CLS_ID"), rs.getBigDecimal("COLOR_ID"), rs.getBigDecimal("SPEC_ID")}, 0) < 0)) {
            continue;
          }
          list.add(prodCode);
        }
        rs.close();
        if (list != null && list.size() > 0) { // Throw an exception
          StringBuffer buffer
              = new StringBuffer(resourceBundle.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
          String[] codes = (String[])list.toArray(new String[0]);

          Arrays.sort(codes);
          for (int i = 0; i < codes.length; i ++) {
            // Ten codes per line. For example, 23 codes give three lines of 10, 10 and 3, each
            // starting with a line separator.
            if (i % 10 == 0) { // Append line separator
              buffer.append(System.getProperty("line.separator"));
            }
            if (i % 10 != 0) { // Append a ", "
              buffer.append(", ");
            }
            buffer.append(codes[i]);
          }
          throw new IllogicException(MessageFormat.format(buffer.toString(), DataModel.getDefault().getCaption("IBO"), iboNum));
        }
      }

      // 如果为转储单更新仓位数量
      if (iboKind.equals("T")) {
        if (bxiEnabled) {
          if(!((AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class)).deregisterPending(
              delivWarehId,"CM","IBO", unitId, iboNum, holder)) {
            throw new Exception((String)holder.value);
          }
          if(!((AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class)).deregisterPending(
              rcvWarehId,"EP","IBO", unitId, iboNum, holder)) {
            throw new Exception((String)holder.value);
          }

          if(!((AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class)).registerPending(
                  rcvWarehId,"IT","IBO", unitId, iboNum,bxiSet,false,holder)) {
            throw new Exception((String)holder.value);
          }
        } else {
          if(!((StockHome)WaiterFactory.getWaiter(StockHome.class)).deregisterPending(
              delivWarehId,"CM","IBO", unitId, iboNum, holder)) {
            throw new Exception((String)holder.value);
          }
          if(!((StockHome)WaiterFactory.getWaiter(StockHome.class)).deregisterPending(
              rcvWarehId,"EP","IBO", unitId, iboNum, holder)) {
            throw new Exception((String)holder.value);
          }

          if(!((StockHome)WaiterFactory.getWaiter(StockHome.class)).registerPending(
                  rcvWarehId,"IT","IBO", unitId, iboNum,detailSet,false,holder)) {
            throw new Exception((String)holder.value);
          }
        }
      }

      BoxHome boxHome = (BoxHome)WaiterFactory.getWaiter(BoxHome.class);
      // Boxes committed to this order are all detached first. Only the submitted box codes are
      // then attached to the receiving warehouse as in-transit.
      if(!boxHome.unattachByDoc("IBO",unitId,iboNum,null,"CM",holder)) {
          throw new Exception((String)holder.value);
      }

      if(rcvWarehId!=null) {
          for(int i=0;i<boxSet.recordCount();i++) {
              if(!boxHome.attach(boxSet.getRecord(i).getField("BOX_CODE").getString(), "IBO", unitId, iboNum, rcvWarehId,"IT",false,holder)) {
                  throw new Exception((String)holder.value);
              }
          }
      }

      RecordSet prodQtyRecords = new RecordSet();
      // The undelivered remainder of each line: a null DELIV_QTY counts as zero. For example, QTY
      // 10 with DELIV_QTY 7 gives 3, and over-delivery gives a negative value. Zero rows are
      // dropped.
      statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY "
          			  + "FROM ((IBO_DTL A "
              + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
              + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM "
              + "AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodQtyRecords);

      RecordSet bxiRecords = new RecordSet();
      statement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY "
    		  + "FROM IBO_BXI A "
    		  + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
    		  + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM "
    		  + "AND (A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) <> 0");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecords);

      // 获取箱码
      RecordSet boxRecords = new RecordSet();
      statement.prepare("SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND STK_TYPE = :STK_TYPE");
      statement.setString("DOC_TYPE", "IBO");
      statement.setBigDecimal("DOC_UNIT_ID", unitId);
      statement.setString("DOC_NUM", iboNum);
      statement.setString("STK_TYPE", "CM");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), boxRecords);
      // 过滤本次提交的箱码
      if(boxRecords.recordCount()>0) {
          for(int i=boxRecords.recordCount()-1;i>=0;i--) {
              if(boxSet.locate(0,"BOX_CODE", boxRecords.getRecord(i).getField("BOX_CODE").toString(), 0)>=0) {
                  boxRecords.delete(i);
              }
          }
      }

      InternalContractHome contractHome = (InternalContractHome)WaiterFactory.getWaiter(InternalContractHome.class);
      Object [] keyArgs = new Object[] {unitId,ibcNum};
      // The contract is only re-adjusted when something is left over, because an exact delivery
      // has nothing to return.
      if(prodQtyRecords.recordCount()>0 || bxiRecords.recordCount()>0 || boxRecords.recordCount()>0) {
          if(!contractHome.postAdmeasure(keyArgs,new RecordSet[]{prodQtyRecords,bxiRecords,boxRecords},true,true,false,holder)) {
              throw new Exception((String)holder.value);
          }
      }

      if(!contractHome.deliver(keyArgs, detailSets, holder)) {
          throw new Exception((String)holder.value);
      }

      // The order is re-validated after every change above, still within the same transaction.
      checkDocumentWithFlag(keyValues, null);

      // 广播收货和发货消息
      SysMessageHome sysMessageHome =(SysMessageHome)WaiterFactory.getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("INTERNAL_ORDER_RECEIVED",unitId,rcvWarehId,new Object[]{iboNum},"UNIT_ID="+unitId+";IBO_NUM="+iboNum);
      sysMessageHome.broadcast("INTERNAL_ORDER_DELIVERED",unitId,delivWarehId,new Object[]{iboNum},"UNIT_ID="+unitId+";IBO_NUM="+iboNum);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, holder);
      TxUnit.setRollback();
      return false;
    }
  }
}
