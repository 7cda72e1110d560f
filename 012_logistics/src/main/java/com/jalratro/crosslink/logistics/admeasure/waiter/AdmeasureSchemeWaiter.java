package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;

import java.math.BigDecimal;
import java.util.HashMap;

public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {
    private static final String HEADER_SQL =
        "SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, " +
        "A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS " +
        "FROM ((ADM A " +
        "LEFT OUTER JOIN SYS_PRSNL Q " +
        "ON (A.OPR_ID = Q.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER R " +
        "ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) ";

    private static final String VENDEE_SQL =
        "SELECT A.VENDEE_ID, B.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, A.SEQ_NUM " +
        "FROM ((ADM_VDE A " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER B " +
        "ON (A.UNIT_ID = B.OWNER_ID AND A.VENDEE_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT C " +
        "ON (A.VENDEE_ID = C.UNIT_ID)) ";

    private static final String SHOP_SQL =
        "SELECT A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.SEQ_NUM " +
        "FROM (((ADM_SHOP A " +
        "LEFT OUTER JOIN SHOP D " +
        "ON (A.SHOP_ID = D.SHOP_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER B " +
        "ON (D.OWNER_ID = B.OWNER_ID AND D.SHOP_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT C " +
        "ON (A.SHOP_ID = C.UNIT_ID)) ";

    /**
     * The inner join to WAREH drops scheme warehouses that no longer exist, unlike the vendee and
     * shop lists, which keep every row.
     */
    private static final String WAREH_SQL =
        "SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.SEQ_NUM " +
        "FROM (((ADM_WAREH A " +
        "INNER JOIN WAREH D " +
        "ON (A.WAREH_ID = D.WAREH_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER B " +
        "ON (D.OWNER_ID = B.OWNER_ID AND D.WAREH_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT C " +
        "ON (A.WAREH_ID = C.UNIT_ID)) ";

    private static final String PROD_CLS_SQL =
        "SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, B.BRAND_ID, B.QTY_DIGIT " +
        "FROM (ADM_PROD_CLS A " +
        "INNER JOIN PROD_CLS B " +
        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) ";

    private static final String TASK_SQL =
        "SELECT A.DOC_TYPE, A.DOC_NUM FROM ADM_TASK A ";

    /**
     * Only lines from documents marked IMPL_BY_INS = 'T' survive the inner join. Both union
     * branches must be bound to the same unit through SLC_UNIT_ID and IBC_UNIT_ID.
     */
    private static final String DTL_ALLOC_SQL =
        "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, " +
        "A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, " +
        "B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, " +
        "C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, " +
        "P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, " +
        "A.REMARKS " +
        "FROM ((((((ADM_DTL_ALLOC A " +
        "INNER JOIN WAREH W " +
        "ON (A.WAREH_ID = W.WAREH_ID)) " +
        "INNER JOIN " +
        "(SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, " +
        "B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE " +
        "FROM ((SLC A " +
        "INNER JOIN PSC B " +
        "ON (A.PSC_NUM = B.PSC_NUM)) " +
        "INNER JOIN PSC_DTL C " +
        "ON (B.PSC_NUM = C.PSC_NUM)) " +
        "WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' " +
        "UNION ALL " +
        "SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, " +
        "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE " +
        "FROM (IBC A " +
        "INNER JOIN IBC_DTL B " +
        "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
        "WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P " +
        "ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM " +
        "AND A.PROD_ID = P.PROD_ID)) " +
        "INNER JOIN PRODUCT B " +
        "ON (A.PROD_ID = B.PROD_ID)) " +
        "INNER JOIN PROD_CLS C " +
        "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER D " +
        "ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT E " +
        "ON (A.WAREH_ID = E.UNIT_ID)) ";

    private static final String BXI_ALLOC_SQL =
        "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, " +
        "A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, " +
        "A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, " +
        "A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, " +
        "P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, " +
        "I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME " +
        "FROM (((((((ADM_BXI_ALLOC A " +
        "INNER JOIN WAREH W " +
        "ON (A.WAREH_ID = W.WAREH_ID)) " +
        "INNER JOIN (" +
        "SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, " +
        "B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
        "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY " +
        "FROM ((SLC A " +
        "INNER JOIN PSC B " +
        "ON (A.PSC_NUM = B.PSC_NUM)) " +
        "INNER JOIN PSC_BXI C " +
        "ON (B.PSC_NUM = C.PSC_NUM)) " +
        "WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' " +
        "UNION ALL " +
        "SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, " +
        "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
        "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, " +
        "B.UNIT_QTY " +
        "FROM (IBC A " +
        "INNER JOIN IBC_BXI B " +
        "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
        "WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T'" +
        ") P " +
        "ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM " +
        "AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION " +
        "AND A.EGN_STR = P.EGN_STR)) " +
        "LEFT OUTER JOIN PROD_CLS C " +
        "ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
        "LEFT OUTER JOIN SAT D " +
        "ON (P.SAT_ID = D.SAT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER F " +
        "ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT G " +
        "ON (A.WAREH_ID = G.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT I " +
        "ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

    /**
     * Fills result with product-level rows priced per product class. records holds box rows
     * carrying PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR and BOX. topics must supply DOC_TYPE,
     * RCV_ID and DEFAULT_TAX_RATE, plus the keys for the chosen document type. result must already
     * define the price, VAL and TAX fields.
     */
    private void fillPrices(RecordSet records, RecordSet result,
                            HashMap<String, Object> topics) throws Exception {
        RecordSet tmpResult = new RecordSet();
        NamedStatement statement = new NamedStatement(
            TxUnit.getConnection());
        // This expands one box row into products: each product of the class, color and edition
        // whose size matches the box code gets a quantity equal to its per-box quantity times the
        // number of boxes. The WHERE filter on B turns the outer join into an inner one, so
        // products with no matching row are dropped.
        statement.prepare(
            "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, A.SPEC_ID, " +
            "B.QTY * :BOX AS QTY " +
            "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) " +
            "WHERE (A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR) " +
            "ORDER BY A.PROD_ID");

        boolean salesPriceOptional = false;
        boolean internalBusinessOptional = false;
        BigDecimal taxRate = (BigDecimal)topics.get("DEFAULT_TAX_RATE");
        BigDecimal vdrWarehId = null;
        String internalBusinessPriceSource = "";
        String xpType = "";
        String pscType = "";
        VariantHolder price = new VariantHolder();
        VariantHolder errMsgHolder = new VariantHolder();
        BigDecimal prodClsId;
        BigDecimal previousProdClsId = BigDecimal.ZERO;
        String docType = (String)topics.get("DOC_TYPE");
        BigDecimal rcvId = (BigDecimal)topics.get("RCV_ID");
          // SLC documents are priced from the sales price for the receiving unit. The vendor
          // warehouse defaults to the global id when absent. The SALES_PRICE_ABSENTABLE topic must
          // be present for SLC, and INTERNAL_BUSINESS_PRICE_ABSENTABLE for anything else; if the
          // needed one is missing, unboxing it throws.
          if (docType.equals("SLC")) {
              vdrWarehId = topics.get("VDR_WAREH_ID") == null ? Global.GLOBAL_ID : (BigDecimal) topics.get("VDR_WAREH_ID");
              xpType = (String) topics.get("XP_TYPE");
              pscType = (String) topics.get("PSC_TYPE");
              salesPriceOptional = ( (Boolean) topics.get("SALES_PRICE_ABSENTABLE")).booleanValue();
          }
          else {
              vdrWarehId = topics.get("RCV_WAREH_ID") == null ? Global.GLOBAL_ID : (BigDecimal) topics.get("RCV_WAREH_ID");
              internalBusinessOptional = ( (Boolean) topics.get("INTERNAL_BUSINESS_PRICE_ABSENTABLE")).booleanValue();
              internalBusinessPriceSource = (String) topics.get("INTERNAL_BUSINESS_PRICE_SOURCE");
          }
          ProductClassHome pch = (ProductClassHome) WaiterFactory.
            getWaiter(ProductClassHome.class);
          PurchasePriceHome pph = (PurchasePriceHome) WaiterFactory.
            getWaiter(PurchasePriceHome.class);
          StockCostHome sch = (StockCostHome) WaiterFactory.
            getWaiter(StockCostHome.class);
          RetailPriceHome rph = (RetailPriceHome) WaiterFactory.
            getWaiter(RetailPriceHome.class);
          SalesPriceHome sph = (SalesPriceHome) WaiterFactory.
            getWaiter(SalesPriceHome.class);
          PriceValue pv = null;
          PriceValue retailPv = null;
          BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
            getContext().getTopic("OWNER_ID");
          VariantHolder detailInfo2 = new VariantHolder();
          detailInfo2.value = new RecordSet[] {
            new RecordSet(), null};
          int recordCount = records.recordCount();
          for (int i = 0; i < recordCount; i++) {
              Record row = records.getRecord(i);
              statement.setBigDecimal("PROD_CLS_ID",
                                      row.getField("PROD_CLS_ID").getNumber());
              statement.setBigDecimal("COLOR_ID",
                                      row.getField("COLOR_ID").getNumber());
              statement.setString("EDITION",
                                      row.getField("EDITION").getString());
              statement.setString("EGN_STR",
                                      row.getField("EGN_STR").getString());
              statement.setBigDecimal("BOX", row.getField("BOX").getNumber());
              // tmpResult is refilled for every input row. This relies on loadFromResultSet
              // replacing the earlier rows; otherwise earlier boxes would be merged again.
              RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                  tmpResult);

              Record copiedRow = null;
              int count = tmpResult.recordCount();
              for (int j = 0; j < count; j++) {
                // Products already in result are merged by adding quantities, so the same PROD_ID
                // reached through several boxes yields one row. locate searches from index 0 on
                // each call, so the cost grows with the size of result.
                int idx = result.locate(0, "PROD_ID",
                                        tmpResult.getRecord(j).getField(
                    "PROD_ID").getNumber(), 0);
                if (idx >= 0) {
                  copiedRow = result.getRecord(idx);
                  BigDecimal qty = copiedRow.getField("QTY").getNumber().add(
                      tmpResult.getRecord(j).getField("QTY").getNumber());
                  copiedRow.getField("QTY").setNumber(qty);
                } else {
                  copiedRow = result.append();
                  copiedRow.copyFrom(tmpResult.getRecord(j), null);
                }

                prodClsId = tmpResult.getRecord(j).getField("PROD_CLS_ID").getNumber();
                // Prices are looked up again only when the product class changes
                if (prodClsId.compareTo(previousProdClsId) != 0) {
                  if (docType.equals("SLC")) {
                    if (!sph.get((BigDecimal)null, rcvId,
                        xpType, pscType, prodClsId, price,
                        errMsgHolder)) {
                      // When a missing sales price is allowed, the row is priced at zero with a
                      // discount rate of one and the default tax rate. This edits whatever object
                      // the failed lookup left in price.value, so it relies on the holder holding
                      // a PriceValue even after a failure.
                      if (salesPriceOptional) {
                        ( (PriceValue) price.value).prodClsId = prodClsId;
                        ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
                        ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                        ( (PriceValue) price.value).taxRate = taxRate;
                      } else {
                        // Any missing price that is not optional aborts the whole fill with the
                        // service's message. Rows already appended to result stay there.
                        throw new Exception( (String) errMsgHolder.value);
                      }
                    }
                    pv = (PriceValue) price.value;
                    // The retail lookup reuses the same holder, so price.value may now point to a
                    // different object. pv was captured on the line before, which keeps the sales
                    // price safe from that change.
                    if (rph.get(ownerId, vdrWarehId, "PB", prodClsId, price, errMsgHolder)) {
                        retailPv = (PriceValue)price.value;
                    }
                    else {
                        retailPv = null;
                    }
                  } else { //IBC
                      retailPv = null;
                      if (internalBusinessPriceSource.equals("PP")) {
                        if (pph.get(ownerId, (BigDecimal)Global.GLOBAL_ID, "SP", null, prodClsId, price, errMsgHolder)) {
                          pv = (PriceValue) price.value;
                        } else {
                          if (internalBusinessOptional) {
                            ( (PriceValue) price.value).prodClsId = prodClsId;
                            ( (PriceValue) price.value).unitPrice = BigDecimal.
                                ZERO;
                            ( (PriceValue) price.value).discountRate =
                                BigDecimal.ONE;
                            ( (PriceValue) price.value).finalPrice = BigDecimal.
                                ZERO;
                            ( (PriceValue) price.value).taxRate = taxRate;
                            pv = (PriceValue) price.value;
                          } else {
                            throw new Exception( (String) errMsgHolder.value);
                          }
                        }
                      } else if (internalBusinessPriceSource.equals("SP")) {
                        if (sph.get(ownerId, (BigDecimal)Global.GLOBAL_ID, "SP", null, prodClsId, price,
                                    errMsgHolder)) {
                          pv = (PriceValue) price.value;
                        } else {
                          if (internalBusinessOptional) {
                            ( (PriceValue) price.value).prodClsId = prodClsId;
                            ( (PriceValue) price.value).unitPrice = BigDecimal.
                                ZERO;
                            ( (PriceValue) price.value).discountRate =
                                BigDecimal.ONE;
                            ( (PriceValue) price.value).finalPrice = BigDecimal.
                                ZERO;
                            ( (PriceValue) price.value).taxRate = taxRate;
                            pv = (PriceValue) price.value;
                          } else {
                            throw new Exception( (String) errMsgHolder.value);
                          }
                        }
                      } else if (internalBusinessPriceSource.equals("UC")) {
                        VariantHolder cost = new VariantHolder();
                        // "UC" prices at unit stock cost. The PriceValue here is new, so its tax
                        // rate is set only by the zero assignment that follows.
                        if (sch.getByUnit(ownerId, (BigDecimal)Global.GLOBAL_ID, prodClsId, cost, errMsgHolder)) {
                          pv = new PriceValue();
                          pv.
                              unitPrice = (BigDecimal) cost.value;
                          pv.
                              discountRate = BigDecimal.ONE;
                          pv.
                              finalPrice = (BigDecimal) cost.value;
                        } else {
                          if (internalBusinessOptional) {
                            ( (PriceValue) price.value).prodClsId = prodClsId;
                            ( (PriceValue) price.value).unitPrice = BigDecimal.
                                ZERO;
                            ( (PriceValue) price.value).discountRate =
                                BigDecimal.ONE;
                            ( (PriceValue) price.value).finalPrice = BigDecimal.
                                ZERO;
                            ( (PriceValue) price.value).taxRate = taxRate;
                            pv = (PriceValue) price.value;
                          } else {
                            throw new Exception( (String) errMsgHolder.value);
                          }
                        }
                      } else if (internalBusinessPriceSource.equals("TP")) {
                        // "TP" takes the class list price from the product class record. There is
                        // no optional fallback here: a failed class read always throws. A class
                        // with no first record would fail at getRecord(0).
                        if (!pch.get(prodClsId, detailInfo2, errMsgHolder)) {
                          throw new Exception( (String) errMsgHolder.value);
                        }
                        Record rowTmp = ( (RecordSet[]) detailInfo2.value)[0].getRecord(
                            0);
                        pv = new PriceValue();
                        pv.
                            unitPrice = rowTmp.getField("LST_PRICE").getNumber();
                        pv.
                            discountRate = BigDecimal.ONE;
                        pv.
                            finalPrice = rowTmp.getField("LST_PRICE").getNumber();
                      } else {
                          // Any source other than PP, SP, UC or TP, including an empty string,
                          // falls back to the retail "PB" price at the receiving warehouse.
                          if (rph.get(ownerId, vdrWarehId, "PB", prodClsId, price, errMsgHolder)) {
                            pv = (PriceValue) price.value;
                            retailPv = pv;
                          } else {
                            if (internalBusinessOptional) {
                              ( (PriceValue) price.value).prodClsId = prodClsId;
                              ( (PriceValue) price.value).unitPrice = BigDecimal.
                                  ZERO;
                              ( (PriceValue) price.value).discountRate =
                                  BigDecimal.ONE;
                              ( (PriceValue) price.value).finalPrice = BigDecimal.
                                  ZERO;
                              ( (PriceValue) price.value).taxRate = taxRate;
                              pv = (PriceValue) price.value;
                            } else {
                              throw new Exception( (String) errMsgHolder.value);
                            }
                          }
                      }
                      // Internal (IBC) documents always carry a zero tax rate, whatever source the
                      // price came from. This overrides the rate the price lookup returned and the
                      // defaults set on the optional branches.
                      pv.taxRate = BigDecimal.ZERO;
                      // When the price came from the retail "PB" lookup, retailPv already shares
                      // the same PriceValue, so no second lookup is needed. Every other source
                      // fetches the retail price separately into a fresh holder, so the earlier pv
                      // object is not overwritten.
                      if (retailPv == null) {
                          price.value = new PriceValue();
                          if (rph.get(ownerId, vdrWarehId, "PB", prodClsId, price,
                              errMsgHolder)) {
                              retailPv = (PriceValue) price.value;
                          }
                          else {
                              retailPv = null;
                          }
                      }
                  }
                }
                previousProdClsId = prodClsId;

                copiedRow.getField("UNIT_PRICE").setNumber(pv.unitPrice);
                copiedRow.getField("DISC_RATE").setNumber(pv.discountRate);
                copiedRow.getField("FNL_PRICE").setNumber(pv.finalPrice);
                copiedRow.getField("MK_UNIT_PRICE").setNumber(retailPv!=null
                    ? retailPv.finalPrice : (BigDecimal)null);
                copiedRow.getField("TAX_RATE").setNumber(pv.taxRate);
                // VAL uses the quantity of the current box row only, not the accumulated QTY of a
                // merged product row, so a product that appears again overwrites VAL with the
                // latest box's value instead of summing it.
                copiedRow.getField("VAL").setNumber(copiedRow.getField(
                    "FNL_PRICE").getNumber().multiply(
                    tmpResult.getRecord(j).getField("QTY").getNumber()));
                // TAX backs the tax out of a tax-inclusive VAL: VAL * rate / (1 + rate), rounded
                // half-up to 2 places. Example: VAL 117.00 at rate 0.17 gives 117 * 0.17 / 1.17 =
                // 17.00. On the IBC path the rate is forced to zero, so TAX is zero there.
                copiedRow.getField("TAX").setNumber(copiedRow.getField("VAL").getNumber().
                                                    multiply(pv.taxRate).divide(
                    pv.taxRate.add(BigDecimal.ONE), 2,
                    BigDecimal.ROUND_HALF_UP));
              }
          }
          statement.close();
    }

}
