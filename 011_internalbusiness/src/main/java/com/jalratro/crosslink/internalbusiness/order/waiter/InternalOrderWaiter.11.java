package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Internal order (IBO) service. receive() moves an order from progress RG to RD, books the
 * received quantities and boxes against the order and its contract, and updates pending stock and
 * boxes. Any failure sets the transaction to roll back and returns false with the message in
 * errors.
 */
public class InternalOrderWaiter implements InternalOrderHome {
  //Resource strings
  private static final ResourceBundle resourceBundle =
    ResourceBundle.getBundle(InternalOrderWaiter.class.getPackage().getName() +
                             ".Res");
  /**
   * Declared here but not read by receive().
   */
  private static final String SELECT_DOC_ATTR = "SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR";

  /**
   * key is Object[]{UNIT_ID, IBO_NUM}. originalData is RecordSet[]{IBO_DTL, IBO_BXI, IBO box
   * list}, in that order. The whole array is also passed on unchanged to the contract's receive().
   */
  public boolean receive(Object key, final Object originalData,
                         VariantHolder<String> errors) {
    try {
      final BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      final String iboNum = (String) ( (Object[]) key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The guarded update doubles as the state check. Only an order at progress RG that is not
      // suspended changes, so a second receive of the same order, or one in the wrong state,
      // updates no row and is rejected below.
      stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS " +
                   "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM " +
                   "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", "RD");
      stmt.setString("PROGRESS", "RG");
      stmt.setString("SUSPENDED", "F");
      int updateCount = stmt.executeUpdate();
      if (updateCount == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
            DataModel.getDefault().getCaption("IBO"), iboNum));
      }

      // The previous update matched a row, so this join only misses if the order's IBC row is
      // missing. rs.next() is not checked.
      stmt.prepare("SELECT A.IBC_NUM, IBO_KIND, A.BXI_ENABLED, " +
                   "A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.SPL_ENABLED " +
                   "FROM (IBO A INNER JOIN IBC B ON " +
                   "(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  " +
                   "WHERE A.UNIT_ID = :UNIT_ID " +
                   "AND A.IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      final boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal receivingWarehouseId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal deliveryWarehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
      final String iboKind = rs.getString("IBO_KIND");
      final String ibcNum = rs.getString("IBC_NUM");
      final Boolean splEnabled = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));
      //Receiving warehouse as stored, used for retail price lookup
      final BigDecimal rcvWarehId = receivingWarehouseId;
      // A null warehouse falls back to the unit itself. The stored value (rcvWarehId) is still
      // used for the retail price lookup.
      receivingWarehouseId = (receivingWarehouseId == null) ? unitId :
          receivingWarehouseId;
      deliveryWarehouseId = (deliveryWarehouseId == null) ? unitId :
          deliveryWarehouseId;
      rs.close();

      RecordSet iboDtlRs = ( (RecordSet[]) originalData)[0];
      RecordSet iboBxiRs = ( (RecordSet[]) originalData)[1];
      RecordSet iboBoxRs = ( (RecordSet[]) originalData)[2];

      //Process IBO_DTL
      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map;
      HashMap fkvNames = new HashMap();
      HashMap initValues = new HashMap();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "IBO_DTL";

      fkvNames.put("UNIT_ID", unitId);
      fkvNames.put("IBO_NUM", iboNum);
      resolveHelper.foreignKeyValues = fkvNames;

      // Runs once for each detail row that has to be newly inserted, that is, a received product
      // that is not on the order. It checks that splitting is allowed and seeds the new row's
      // price fields. A row that already exists keeps its own price.
      class DetailAdapter extends ResolveAdapter {
        String priceSource;
        PurchasePriceHome purchasePriceHome;
        StockCostHome stockCostHome;
        RetailPriceHome retailPriceHome;
        SalesPriceHome salesPriceHome;

        BigDecimal prodClsId = null;
        NamedStatement prodStmt = new NamedStatement(TxUnit.getConnection());
        ResultSet rs;
        PriceValue price;
        BigDecimal lstPrice;

        VariantHolder<String> errorHolder = new VariantHolder(); //Error messages
        //of called waiters

        public DetailAdapter() throws Exception {
          // The price source parameter selects the branch below: PP purchase price, SP sales
          // price, UC unit stock cost, TP list price of the class. Any other value uses the retail
          // price at the receiving warehouse.
          priceSource = ( (SysParameterHome) WaiterFactory.getWaiter(
              SysParameterHome.class)).getValue(
              "INTERNAL_BUSINESS_PRICE_SOURCE");
          purchasePriceHome = (PurchasePriceHome) WaiterFactory.getWaiter(
              PurchasePriceHome.class);
          stockCostHome = (StockCostHome) WaiterFactory.getWaiter(
              StockCostHome.class);
          retailPriceHome = (RetailPriceHome) WaiterFactory.getWaiter(
              RetailPriceHome.class);
          salesPriceHome = (SalesPriceHome) WaiterFactory.getWaiter(
              SalesPriceHome.class);
          prodStmt.prepare("SELECT A.PROD_CLS_ID, B.LST_PRICE " +
                           "FROM PRODUCT A INNER JOIN PROD_CLS B ON " +
                           "(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                           "WHERE A.PROD_ID = :PROD_ID");
          price = new PriceValue();
        }

        /**
         * Returning false lets the insert go ahead. The values go into the shared initValues map
         * that the resolve helper applies to the new row, so the map must be filled before the
         * return.
         */
        public boolean beforeInsert(Record record) throws DataException {
          try {
            //Check whether spl_enabled of ibc is TRUE when allowing split.
            if (!splEnabled) {
              throw new IllogicException(
                  MessageFormat.format(resourceBundle.getString(
                  "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                       DataModel.getDefault().getCaption(
                  "IBC"), ibcNum));
            }

            VariantHolder holder = new VariantHolder();
            holder.value = new PriceValue();

            prodStmt.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
            rs = prodStmt.executeQuery();
            rs.next();
            prodClsId = rs.getBigDecimal("PROD_CLS_ID");
            lstPrice = rs.getBigDecimal("LST_PRICE");
            // A class without a list price is priced at zero under the TP source. It does not
            // fail.
            lstPrice = (lstPrice == null) ? BigDecimal.ZERO : lstPrice;
            rs.close();
            // Prices are cached per product class. Consecutive rows of the same class reuse the
            // last lookup. price starts as an empty PriceValue, so the first row always misses the
            // cache unless its class id equals that empty value's prodClsId.
            if (price == null || !prodClsId.equals(price.prodClsId)) { //Local cache
              if (priceSource.equals("PP")) {
                if (!purchasePriceHome.get(unitId, Global.GLOBAL_ID, "SP", null,
                                           prodClsId, holder, errorHolder)) {
                  throw new Exception( (String) errorHolder.value);
                }
                price = (PriceValue) holder.value;
              }
              else if (priceSource.equals("SP")) {
                if (!salesPriceHome.get(unitId, Global.GLOBAL_ID, "SP", null,
                                        prodClsId, holder, errorHolder)) {
                  throw new Exception( (String) errorHolder.value);
                }
                price = (PriceValue) holder.value;
              }
              else if (priceSource.equals("UC")) {
                VariantHolder tmpHolder = new VariantHolder();
                if (!stockCostHome.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
                                             tmpHolder, errorHolder)) {
                  throw new Exception( (String) errorHolder.value);
                }
                // The stock cost gives a single value. It is used as both the unit price and the
                // final price with a discount rate of 1, for example cost 12.50 gives unit 12.50,
                // rate 1, final 12.50. taxRate stays as the new PriceValue sets it.
                price = new PriceValue();
                price.unitPrice = (BigDecimal) tmpHolder.value;
                price.discountRate = BigDecimal.ONE;
                price.finalPrice = (BigDecimal) tmpHolder.value;
              }
              else if (priceSource.equals("TP")) {
                price = new PriceValue();
                price.unitPrice = lstPrice;
                price.discountRate = BigDecimal.ONE;
                price.finalPrice = lstPrice;
                price.taxRate = BigDecimal.ZERO;
              }
              else {
                if (!retailPriceHome.get(unitId, rcvWarehId, "PB", prodClsId,
                                         holder, errorHolder)) {
                  throw new Exception( (String) errorHolder.value);
                }
                price = (PriceValue) holder.value;
                // Retail and list prices are stored with a zero tax rate.
                price.taxRate = BigDecimal.ZERO;
              }
            } //Local cache end
            initValues.put("UNIT_PRICE", price.unitPrice);
            initValues.put("DISC_RATE", price.discountRate);
            initValues.put("FNL_PRICE", price.finalPrice);
            // Quantity, value and tax start at zero. The fillIn mapping then writes the received
            // figures into RCV_* and leaves the ordered QTY at zero.
            initValues.put("VAL", BigDecimal.ZERO);
            initValues.put("QTY", BigDecimal.ZERO);
            initValues.put("TAX_RATE", price.taxRate);
            initValues.put("TAX", BigDecimal.ZERO);
            return false;
          }
          catch (Exception ex) {
            throw new DataException(ex.getMessage());
          }
        }
      } //class DetailAdapter
      resolveHelper.listener = new DetailAdapter();
      resolveHelper.initValues = initValues;
      map = new HashMap();
      resolveHelper.map = map;
      // Maps incoming columns to stored columns: QTY in the record set goes to RCV_QTY, and so on.
      // fillIn adds these to existing rows instead of replacing the order's own quantities.
      map.put("RCV_QTY", "QTY");
      map.put("RCV_VAL", "VAL");
      map.put("RCV_TAX", "TAX");
      map.put("RCV_MKV", "MKV");
      resolveHelper.fillIn(iboDtlRs, new String[] {
                           "QTY", "VAL", "TAX", "MKV"}, null);
      // The same map object is reused for IBO_BXI, so it is cleared here.
      map.clear();
      //Aggregate
      ResolveHelper.Aggregate aggregates[] = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "RCV_QTY",
                                      "TTL_RCV_QTY"),
          new ResolveHelper.Aggregate(0, "RCV_VAL",
                                      "TTL_RCV_VAL"),
          new ResolveHelper.Aggregate(0, "RCV_TAX",
                                      "TTL_RCV_TAX"),
          new ResolveHelper.Aggregate(0, "RCV_MKV",
                                      "TTL_RCV_MKV")
      };
      // Rolls the received detail columns up into the IBO header totals.
      resolveHelper.aggregate(aggregates, "IBO");
      // Recomputes the header TTL_RCV_WGT from the received quantities of the details.
      DocumentCalculator.weigh(TxUnit.getConnection(),
                               "IBO",
                               "IBO_DTL",
                               new String[] {
                               "UNIT_ID", "IBO_NUM"},
                               new Object[] {
                               unitId, iboNum},
                               "TTL_RCV_WGT",
                               "RCV_QTY");

      //Process IBO_BXI
      resolveHelper.table = "IBO_BXI";
      HashMap bxiInitValues = new HashMap();
      // Box lines are only booked when the order is kept in assorted boxes. Otherwise iboBxiRs is
      // ignored here.
      if (bxiEnabled) {
        class BxiAdapter extends ResolveAdapter {
          public BxiAdapter() throws Exception {}

          public boolean beforeInsert(Record record) throws DataException {
            try {
              //Check whether spl_enabled of ibc is TRUE when allowing split.
              if (!splEnabled) {
                throw new IllogicException(
                    MessageFormat.format(resourceBundle.getString(
                    "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                         DataModel.getDefault().getCaption(
                    "IBC"), ibcNum));
              }

              bxiInitValues.put("BOX", BigDecimal.ZERO);
              return false;
            }
            catch (Exception ex) {
              throw new DataException(ex.getMessage());
            }
          }
        }
        resolveHelper.listener = new BxiAdapter();
        resolveHelper.initValues = bxiInitValues;
        map.put("RCV_BOX", "QTY");
        resolveHelper.fillIn(iboBxiRs, new String[] {"QTY"}, null);
        map.clear();
        ResolveHelper.Aggregate[] aggreBxis = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0,
                                        "RCV_BOX", "TTL_RCV_BOX")};
        resolveHelper.aggregate(aggreBxis, "IBO");
      }
      //Checks if the products that the received quantity is greater than the
      //delivered quantity are prohibited.
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);
      // Rejects the receipt if any detail received more than was ordered. Only lines with a
      // non-zero ordered QTY and a product in the submitted details are counted. Lines added by
      // splitting have QTY 0 and are skipped.
      if (BoolStr.getBoolean(sysParameterHome.getValue(
          "IBO_EXCESS_PERMITTED"))) {
        stmt.prepare("SELECT C.PROD_ID, C.PROD_CODE FROM " +
                     "((IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))" +
                     "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))" +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND B.QTY <> 0 " +
                     "AND (B.RCV_QTY - B.QTY > 0) "
            );
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);
        rs = stmt.executeQuery();
        ArrayList receivQtyExcessProds = new ArrayList();
        while (rs.next()) {
          String prodCode = rs.getString("PROD_CODE");
          if (iboDtlRs.locate(0, "PROD_ID", rs.getBigDecimal("PROD_ID"), 0) >= 0) {
            receivQtyExcessProds.add(prodCode);
          }
        }
        rs.close();
        if (receivQtyExcessProds != null && receivQtyExcessProds.size() > 0) {
          StringBuffer message = new StringBuffer(resourceBundle.getString(
              "MSG_DELIV_QTY_EXCEEDS_LIMIT"));
          String prodCodeLst[] = (String[]) receivQtyExcessProds.toArray(new String[0]);
          // Codes are sorted and written ten to a line. Each group of ten starts on a new line,
          // for example 23 codes give 3 lines of 10, 10 and 3.
          Arrays.sort(prodCodeLst);
          for (int i = 0; i < prodCodeLst.length; i++) {
            if (i % 10 == 0) {
              message.append(System.getProperty("line.separator"));
            }
            if (i % 10 != 0) {
              message.append(", ");
            }
            message.append(prodCodeLst[i]);
          }
          throw new IllogicException(MessageFormat.format(message.toString(),
              DataModel.getDefault().getCaption("IBO"), iboNum));
        }
      }
      // From here on sdmrEnabled means that the feature is on and some delivered quantity is still
      // unreceived. In that case the order stays open for more receiving instead of being closed.
      boolean sdmrEnabled = BoolStr.getBoolean(sysParameterHome.getValue(
          "INTERNAL_ORDER_SDMR_ENABLED"));

      //Checks whether some delivered quantity is still not received
      if (sdmrEnabled) {

        stmt.prepare("SELECT COUNT(*) AS CNT FROM IBO A INNER JOIN IBO_DTL B ON " +
                     "(A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND A.CANCELLED = :CANCELLED " +
                     "AND B.DELIV_QTY > 0 AND $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) > $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);
        stmt.setString("CANCELLED", "F");
        rs = stmt.executeQuery();
        if (rs.next() && rs.getInt("CNT") > 0) {
          sdmrEnabled = true;
        }
        else {
          sdmrEnabled = false;
        }
        rs.close();
      }

      //Registers or deregisters pending stock of transfer orders
      if (iboKind.equals("T")) {
        if (bxiEnabled) { //Assorted stocked
          AssortedStockHome assortedStockHome =
              (AssortedStockHome) WaiterFactory.getWaiter(
              AssortedStockHome.class);
          if (sdmrEnabled) {
            if (!assortedStockHome.registerPending(receivingWarehouseId, "IT", "IBO",
                unitId, iboNum, iboBxiRs, true, errors)) {
              throw new Exception( (String) errors.value);
            }
          }
          else {
            if (!assortedStockHome.deregisterPending(receivingWarehouseId, "IT", "IBO",
                unitId, iboNum, errors)) {
              throw new Exception( (String) errors.value);
            }
          }
        }
        else { //Unassorted stocked
          StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
          if (sdmrEnabled) {
            if (!stockHome.registerPending(receivingWarehouseId, "IT", "IBO", unitId,
                iboNum, iboBxiRs, true, errors)) {
              throw new Exception( (String) errors.value);
            }
          }
          else {
            if (!stockHome.deregisterPending(receivingWarehouseId, "IT", "IBO", unitId,
                iboNum, errors)) {
              throw new Exception( (String) errors.value);
            }
          }
        }
      }
      //Detaches the received boxes
      BoxHome boxHome = (BoxHome) WaiterFactory.getWaiter(BoxHome.class);
      BoxedStockHome boxedStockHome = (BoxedStockHome) WaiterFactory.getWaiter(
          BoxedStockHome.class);
      // This is always true, because receivingWarehouseId fell back to unitId above.
      if (receivingWarehouseId != null) {
        for (int i = 0; i < iboBoxRs.recordCount(); i++) {
          if (!boxHome.detach(iboBoxRs.getRecord(i).getField("BOX_CODE").
                              getString(), "IBO", unitId, iboNum,
                              receivingWarehouseId, "IT", errors)) {
            throw new Exception( (String) errors.value);
          }
          if (!boxedStockHome.unlinkPending(receivingWarehouseId,
                                            "CM",
                                            "IBO",
                                            unitId,
                                            iboNum,
                                            iboBoxRs.getRecord(i).getField(
                                                "BOX_CODE").getString(),
                                            errors)) {
            throw new Exception( (String) errors.value);
          }
        }
      }

      InternalContractHome internalContractHome = (InternalContractHome)
          WaiterFactory.getWaiter(InternalContractHome.class);
      Object[] toKey = new Object[] {
          unitId, ibcNum};

      //Posts the remaining quantities to the contract admeasure
      if (!sdmrEnabled) {
        RecordSet ibcAdsStkRs = new RecordSet();
        stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, " +
                     "(A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY FROM " +
                     "((IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                     "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
                     "AND A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) <> 0");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibcAdsStkRs);

        RecordSet ibcAdsBxiRs = new RecordSet();
        stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                     "A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY " +
                     "FROM IBO_BXI A INNER JOIN PROD_CLS B ON " +
                     "(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND " +
                     "A.IBO_NUM = :IBO_NUM AND A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX) <> 0");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibcAdsBxiRs);

        if (ibcAdsStkRs.recordCount() > 0) {
          if (!internalContractHome.postAdmeasure(toKey,
              new RecordSet[] {ibcAdsStkRs, ibcAdsBxiRs}, true, false, true,
              errors)) {
            throw new Exception( (String) errors.value);
          }
        }
      }

      // The contract's own receive runs after its admeasure has been adjusted.
      if (!internalContractHome.receive(toKey, originalData, errors)) {
        throw new Exception( (String) errors.value);
      }

      // A closed transfer order whose delivered and received quantities differ raises a
      // transfer-difference event. One matching row is enough. Its header columns are the same on
      // every row.
      if (iboKind.equals("T") && !sdmrEnabled) {
        stmt.prepare("SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.TTL_DELIV_QTY, A.TTL_RCV_QTY, C.DR_DIFF_JGD " +
                     "FROM ((IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)) " +
                     "INNER JOIN IBC C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) " +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
                     "AND $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);
        rs = stmt.executeQuery();
        if (rs.next()) {
          TdfEventHome tdfEventHome = (TdfEventHome) WaiterFactory.getWaiter(
              TdfEventHome.class);
          Object[] key1 = new Object[] {
              unitId, "IBO", iboNum, unitId, "IBO", iboNum
          };
          HashMap values1 = new HashMap();
          BigDecimal deliveryWarehouseId1 = rs.getBigDecimal("DELIV_WAREH_ID");
          BigDecimal receivingWarehouseId1 = rs.getBigDecimal("RCV_WAREH_ID");
          BigDecimal totalDeliveryQuantity = rs.getBigDecimal("TTL_DELIV_QTY");
          BigDecimal totalReceivingQuantity = rs.getBigDecimal("TTL_RCV_QTY");
          String drDiffJgd = rs.getString("DR_DIFF_JGD");
          rs.close();
          values1.put("DR_DIFF_JGD", drDiffJgd);
          values1.put("DELIV_WAREH_ID", deliveryWarehouseId1);
          values1.put("RCV_WAREH_ID", receivingWarehouseId1);
          values1.put("TTL_DELIV_QTY", totalDeliveryQuantity);
          values1.put("TTL_RCV_QTY", totalReceivingQuantity);
          if (!tdfEventHome.register(key1, values1, errors)) {
            throw new Exception( (String) errors.value);
          }
        }
      }
      // A transfer that still has unreceived deliveries goes to DD, and the contract admeasure
      // restarts. This overrides the RD set at the start.
      if (iboKind.equals("T") && sdmrEnabled ) {
        stmt.prepare(
            "UPDATE IBO SET PROGRESS = :NEW_PROGRESS " +
            "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);
        stmt.setString("NEW_PROGRESS", "DD");
        stmt.executeUpdate();
        if (!internalContractHome.startAdmeasure(toKey, sdmrEnabled, errors)) {
          throw new Exception( (String) errors.value);
        }
        checkDocumentWithFlag( key,  Boolean.valueOf(false) );
      }

      stmt.close();
      //Broadcasts messages
      SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(
          SysMessageHome.class);
      // Both the receiving and the delivering warehouse are notified. Each one falls back to the
      // unit when it is null.
      messageHome.broadcast("INTERNAL_ORDER_RECEIVED",
                            unitId, receivingWarehouseId, new Object[] {
                            iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);
      messageHome.broadcast("INTERNAL_ORDER_DELIVERED",
                            unitId, deliveryWarehouseId, new Object[] {
                            iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errors);
      TxUnit.setRollback();
      return false;
    }
  }


}
