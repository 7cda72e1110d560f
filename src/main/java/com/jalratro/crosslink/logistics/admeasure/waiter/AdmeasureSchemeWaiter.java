/*
 * Serves the admeasure scheme. It reads, creates, modifies and deletes the ADM header together
 * with its warehouse, vendee, shop, task and product class lists. It stores allocation rows in
 * ADM_DTL_ALLOC or ADM_BXI_ALLOC, and lists the supply, demand, documents and products that
 * clients use to build those allocations. Each write runs on TxUnit's connection and calls
 * TxUnit.setRollback when it fails, so a failed step undoes the whole unit. The header's
 * BXI_ENABLED flag chooses box-based or product-based tables and columns throughout. generate
 * turns saved allocations into sales or internal orders, and prices box rows through fillPrices
 * first.
 */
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
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Implements AdmeasureSchemeHome on top of the econnect NamedStatement, RecordSetHelper and
 * ResolveHelper classes. Almost every public method catches its own exceptions, writes the
 * formatted text into the caller's error holder and returns false; only get rethrows, as
 * RemoteException. The session topic OWNER_ID is the unit whose schemes are listed or created.
 * modify, remove and flush throw IllegalArgumentException when the key's unit differs from that
 * topic.
 */
public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {
    /**
     * Header query. The operator number comes from SYS_PRSNL_OWNER, matched on both the operator
     * and the scheme's unit, and the full name comes from SYS_PRSNL. Both are left outer joins, so
     * a header whose operator has no row there is still returned, with a null number or name.
     */
    private static final String HEADER_SQL =
        "SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, " +
        "A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS " +
        "FROM ((ADM A " +
        "LEFT OUTER JOIN SYS_PRSNL Q " +
        "ON (A.OPR_ID = Q.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER R " +
        "ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) ";

    /**
     * Vendee list query. The vendee number is the one registered under the scheme's own unit
     * (OWNER_ID = A.UNIT_ID), and the name comes from SYS_UNIT. SEQ_NUM is the ordering value that
     * listDemand reads as V.SEQ_NUM.
     */
    private static final String VENDEE_SQL =
        "SELECT A.VENDEE_ID, B.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, A.SEQ_NUM " +
        "FROM ((ADM_VDE A " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER B " +
        "ON (A.UNIT_ID = B.OWNER_ID AND A.VENDEE_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT C " +
        "ON (A.VENDEE_ID = C.UNIT_ID)) ";

    /**
     * Shop list query. Unlike the vendee query, the shop number is looked up under the owner
     * recorded on the SHOP row, so the query passes through a left join to SHOP first. A shop id
     * with no SHOP row is still listed, with a null number.
     */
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
     * Warehouse list query. The inner join to WAREH drops any listed id that has no WAREH row, and
     * the number is taken under that warehouse's own owner. SEQ_NUM is the ordering value that
     * listSupply and listDemand read as AW.SEQ_NUM.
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

    /**
     * Product class list query. The inner join to PROD_CLS drops ids that have no class row, and
     * QTY_DIGIT is carried along with the code, name and brand.
     */
    private static final String PROD_CLS_SQL =
        "SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, B.BRAND_ID, B.QTY_DIGIT " +
        "FROM (ADM_PROD_CLS A " +
        "INNER JOIN PROD_CLS B " +
        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) ";

    /**
     * Task list query. When present, its DOC_TYPE and DOC_NUM pairs limit demand, supply and
     * allocations to those documents.
     */
    private static final String TASK_SQL =
        "SELECT A.DOC_TYPE, A.DOC_NUM FROM ADM_TASK A ";

    /**
     * Product-level allocation query. P is a union of SLC lines, reached through PSC and PSC_DTL,
     * and IBC lines from IBC_DTL. Each branch keeps only lines with IMPL_BY_INS = 'T' that belong
     * to the unit bound to :SLC_UNIT_ID or :IBC_UNIT_ID. The join to P is inner, so an allocation
     * row is returned only while its document line still qualifies, and its prices are read from
     * that line. For IBC lines the receiving unit is the issuing unit itself.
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
     * Expands each box row of records into product rows of result and prices them. For one box
     * row, the query finds the products of its class, color and edition whose spec has an
     * EGN_TBL_DTL row for its EGN_STR. Each product's quantity is that row's QTY times BOX. A
     * product already in result adds to its QTY; any other product is appended. topics must hold
     * DOC_TYPE, RCV_ID and DEFAULT_TAX_RATE, plus the SLC or IBC keys read below. A required price
     * that cannot be found throws with the lookup's message.
     */
    private void fillPrices(RecordSet records, RecordSet result,
                            HashMap<String, Object> topics) throws Exception {
        // Receives the products of one box row at a time. It is filled again from the query on
        // each pass of the outer loop.
        RecordSet tmpResult = new RecordSet();
        NamedStatement statement = new NamedStatement(
            TxUnit.getConnection());
        // A product's quantity is the table quantity scaled by the box count: a spec listed with
        // QTY 2 for the row's EGN_STR, with BOX 3, gives QTY 6. B.EGN_STR is tested in the WHERE
        // clause, so the left outer join acts like an inner one and products without a matching
        // table row are not returned.
        statement.prepare(
            "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, A.SPEC_ID, " +
            "B.QTY * :BOX AS QTY " +
            "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) " +
            "WHERE (A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR) " +
            "ORDER BY A.PROD_ID");

        boolean salesPriceOptional = false;
        boolean internalBusinessOptional = false;
        // Default tax rate that generate reads from the DEFAULT_TAX_RATE parameter, or zero when
        // it cannot be read. Only the zero-price fallbacks below use it.
        BigDecimal taxRate = (BigDecimal)topics.get("DEFAULT_TAX_RATE");
        BigDecimal vdrWarehId = null;
        String internalBusinessPriceSource = "";
        String xpType = "";
        String pscType = "";
        // All price lookups share this one holder. Each successful get leaves its PriceValue in
        // price.value, and the fallback branches write zeros into whatever object the holder
        // contains at that moment.
        VariantHolder price = new VariantHolder();
        VariantHolder errMsgHolder = new VariantHolder();
        BigDecimal prodClsId;
        // Class id of the previous product row, starting at zero. It makes the price lookup below
        // run whenever the class changes from one product row to the next.
        BigDecimal previousProdClsId = BigDecimal.ZERO;
        String docType = (String)topics.get("DOC_TYPE");
        BigDecimal rcvId = (BigDecimal)topics.get("RCV_ID");
          // DOC_TYPE chooses which topics are read: "SLC" uses the sales keys, and any other value
          // is handled as IBC.
          if (docType.equals("SLC")) {
              // A missing VDR_WAREH_ID falls back to Global.GLOBAL_ID, which then serves as the
              // warehouse for the retail price lookup of the SLC branch.
              vdrWarehId = topics.get("VDR_WAREH_ID") == null ? Global.GLOBAL_ID : (BigDecimal) topics.get("VDR_WAREH_ID");
              xpType = (String) topics.get("XP_TYPE");
              pscType = (String) topics.get("PSC_TYPE");
              // SALES_PRICE_ABSENTABLE must be present as a Boolean. A missing key makes the
              // unboxing throw NullPointerException, which ends in the caller's catch block and
              // rolls back its work.
              salesPriceOptional = ( (Boolean) topics.get("SALES_PRICE_ABSENTABLE")).booleanValue();
          }
          else {
              // For IBC, the receiving warehouse takes the warehouse's place in the retail
              // lookups, again falling back to Global.GLOBAL_ID when it is null.
              vdrWarehId = topics.get("RCV_WAREH_ID") == null ? Global.GLOBAL_ID : (BigDecimal) topics.get("RCV_WAREH_ID");
              internalBusinessOptional = ( (Boolean) topics.get("INTERNAL_BUSINESS_PRICE_ABSENTABLE")).booleanValue();
              // Price source code, compared below with "PP", "SP", "UC" and "TP". Any other value,
              // including the empty default, falls through to the retail price branch.
              internalBusinessPriceSource = (String) topics.get("INTERNAL_BUSINESS_PRICE_SOURCE");
          }
          // The five price and product services are fetched once per call, not once per row.
          ProductClassHome pch = WaiterFactory.
            getWaiter(ProductClassHome.class);
          PurchasePriceHome pph = WaiterFactory.
            getWaiter(PurchasePriceHome.class);
          StockCostHome sch = WaiterFactory.
            getWaiter(StockCostHome.class);
          RetailPriceHome rph = WaiterFactory.
            getWaiter(RetailPriceHome.class);
          SalesPriceHome sph = WaiterFactory.
            getWaiter(SalesPriceHome.class);
          // pv holds the document price and retailPv the retail price of the current class. Both
          // carry over to the following product rows until the class changes.
          PriceValue pv = null;
          PriceValue retailPv = null;
          // Owner unit from the session. It is the first key of the purchase, cost and sales
          // lookups in the IBC branch, and of every retail lookup.
          BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
            getContext().getTopic("OWNER_ID");
          // Result holder for ProductClassHome.get, used only by the "TP" source. Its first
          // RecordSet receives the class record whose LST_PRICE becomes both unit and final price.
          VariantHolder detailInfo2 = new VariantHolder();
          detailInfo2.value = new RecordSet[] {
            new RecordSet(), null};
          // Outer loop with one pass per box row of records. Box rows that match no product add
          // nothing to result.
          int recordCount = records.recordCount();
          for (int i = 0; i < recordCount; i++) {
              Record row = records.getRecord(i);
              // The five query parameters are set again from the current box row before each
              // execution.
              statement.setBigDecimal("PROD_CLS_ID",
                                      row.getField("PROD_CLS_ID").getNumber());
              statement.setBigDecimal("COLOR_ID",
                                      row.getField("COLOR_ID").getNumber());
              statement.setString("EDITION",
                                      row.getField("EDITION").getString());
              statement.setString("EGN_STR",
                                      row.getField("EGN_STR").getString());
              statement.setBigDecimal("BOX", row.getField("BOX").getNumber());
              // Runs the product query for this box row and loads its rows into tmpResult.
              RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                  tmpResult);

              // Will point at the result row that takes this product's prices: either the existing
              // row it was merged into or the newly appended one.
              Record copiedRow = null;
              int count = tmpResult.recordCount();
              // Inner loop with one pass per product row produced for the current box row.
              for (int j = 0; j < count; j++) {
                // Searches result for a row with the same PROD_ID, starting at index 0. A
                // non-negative index means an earlier box row already produced this product.
                int idx = result.locate(0, "PROD_ID",
                                        tmpResult.getRecord(j).getField(
                    "PROD_ID").getNumber(), 0);
                if (idx >= 0) {
                  copiedRow = result.getRecord(idx);
                  // The merged quantity is the sum: if product 101 already has QTY 6 and this box
                  // row yields 4 more, the row ends with QTY 10.
                  BigDecimal qty = copiedRow.getField("QTY").getNumber().add(
                      tmpResult.getRecord(j).getField("QTY").getNumber());
                  copiedRow.getField("QTY").setNumber(qty);
                } else {
                  // A new product gets a fresh row appended to result, and every field it shares
                  // with the query row is copied.
                  copiedRow = result.append();
                  copiedRow.copyFrom(tmpResult.getRecord(j), null);
                }

                // Class of this product row. Only consecutive rows of equal class reuse pv and
                // retailPv, so classes in the order A, A, B, A cause three lookups, not two.
                prodClsId = tmpResult.getRecord(j).getField("PROD_CLS_ID").getNumber();
                // Prices are looked up again only when the product class changes
                if (prodClsId.compareTo(previousProdClsId) != 0) {
                  if (docType.equals("SLC")) {
                    // Sales price for the receiving unit, keyed also by XP_TYPE, PSC_TYPE and the
                    // class. The first key is passed as null.
                    if (!sph.get((BigDecimal)null, rcvId,
                        xpType, pscType, prodClsId, price,
                        errMsgHolder)) {
                      // When sales prices may be absent, the row is still priced: unit and final
                      // price zero, discount rate one, default tax rate. Its VAL and TAX then come
                      // out zero and the order can still be built.
                      if (salesPriceOptional) {
                        ( (PriceValue) price.value).prodClsId = prodClsId;
                        ( (PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) price.value).discountRate = BigDecimal.ONE;
                        ( (PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                        ( (PriceValue) price.value).taxRate = taxRate;
                      } else {
                        // Without that permission, the lookup's message aborts fillPrices and,
                        // through it, the calling generate.
                        throw new Exception( (String) errMsgHolder.value);
                      }
                    }
                    // pv is taken from the holder before the holder is used again for the retail
                    // lookup just below.
                    pv = (PriceValue) price.value;
                    // Retail price from list "PB" for the owner and the delivering warehouse. Its
                    // final price becomes MK_UNIT_PRICE, which stays null when none is found.
                    if (rph.get(ownerId, vdrWarehId, "PB", prodClsId, price, errMsgHolder)) {
                        retailPv = (PriceValue)price.value;
                    }
                    else {
                        retailPv = null;
                    }
                  } else { //IBC
                      // retailPv starts null, so only the retail source itself or the extra retail
                      // lookup after the source branches can set it.
                      retailPv = null;
                      // "PP" takes the purchase price under "SP" for the owner and
                      // Global.GLOBAL_ID. A missing price takes the zero fallback when
                      // INTERNAL_BUSINESS_PRICE_ABSENTABLE allows it, and throws otherwise.
                      if (internalBusinessPriceSource.equals("PP")) {
                        if (pph.get(ownerId, Global.GLOBAL_ID, "SP", null, prodClsId, price, errMsgHolder)) {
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
                        // "SP" takes the sales price with the same owner, Global.GLOBAL_ID and
                        // "SP" keys, under the same fallback rule as "PP".
                        if (sph.get(ownerId, Global.GLOBAL_ID, "SP", null, prodClsId, price,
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
                        // "UC" uses the unit stock cost for the owner and Global.GLOBAL_ID. The
                        // cost becomes both unit and final price with discount rate one, and the
                        // tax rate is set after the branches.
                        VariantHolder cost = new VariantHolder();
                        if (sch.getByUnit(ownerId, Global.GLOBAL_ID, prodClsId, cost, errMsgHolder)) {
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
                        // "TP" takes LST_PRICE from the product class record. This branch has no
                        // zero fallback, so a failed class lookup always throws, whatever the
                        // absentable setting says.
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
                          // Any other source uses the retail price for the receiving warehouse,
                          // which then also serves as MK_UNIT_PRICE.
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
                      // Every IBC price has its tax rate forced to zero, so TAX on internal rows
                      // is always zero: VAL times 0, divided by 1.
                      pv.taxRate = BigDecimal.ZERO;
                      // An extra retail lookup fills MK_UNIT_PRICE when the chosen source did not.
                      // A new PriceValue is put in the holder first, so whatever this lookup
                      // writes stays apart from the object pv refers to.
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
                // Updated after each product row, including rows that reused the previous class's
                // prices.
                previousProdClsId = prodClsId;

                // The price fields are written on every pass, so a merged row ends with the prices
                // in force for the latest box row that added to it.
                copiedRow.getField("UNIT_PRICE").setNumber(pv.unitPrice);
                copiedRow.getField("DISC_RATE").setNumber(pv.discountRate);
                copiedRow.getField("FNL_PRICE").setNumber(pv.finalPrice);
                // MK_UNIT_PRICE is null when no retail price exists for the class.
                copiedRow.getField("MK_UNIT_PRICE").setNumber(retailPv!=null
                    ? retailPv.finalPrice : (BigDecimal)null);
                copiedRow.getField("TAX_RATE").setNumber(pv.taxRate);
                // VAL is the final price times the quantity of the current query row: a final
                // price of 20 with QTY 6 gives 120.
                copiedRow.getField("VAL").setNumber(copiedRow.getField(
                    "FNL_PRICE").getNumber().multiply(
                    tmpResult.getRecord(j).getField("QTY").getNumber()));
                // TAX is the tax contained in a tax-inclusive value, rounded half up to two
                // places. VAL 117 at rate 0.17 gives 117 × 0.17 = 19.89, and 19.89 / 1.17 = 17.00.
                copiedRow.getField("TAX").setNumber(copiedRow.getField("VAL").getNumber().
                                                    multiply(pv.taxRate).divide(
                    pv.taxRate.add(BigDecimal.ONE), 2,
                    BigDecimal.ROUND_HALF_UP));
              }
          }
          // Closed after every box row has been processed.
          statement.close();
    }

    // Creates the eight record set structures of the admeasure scheme and fills
    // each one with an empty query result, so that callers receive the column
    // layout without any rows.
    public boolean getStructure(VariantHolder<Object> rss, VariantHolder<String> error)
            throws RemoteException {
        try {
            // When the holder has no value, eight new TransientRecordSets are created. A
            // caller-supplied array may hold null entries, and those slots are skipped below.
            if (rss.value == null) {
                rss.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            }
            // The slot order is header, warehouses, vendees, shops, tasks, product classes,
            // product allocations, box allocations. get fills the slots in this same order.
            RecordSet admHeader = ((RecordSet[]) rss.value)[0],
                    admWareh = ((RecordSet[]) rss.value)[1],
                    admVendee = ((RecordSet[]) rss.value)[2],
                    admShop = ((RecordSet[]) rss.value)[3],
                    admTask = ((RecordSet[]) rss.value)[4],
                    admProdCls = ((RecordSet[]) rss.value)[5],
                    admDtlAlloc = ((RecordSet[]) rss.value)[6],
                    admBxiAlloc = ((RecordSet[]) rss.value)[7];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
            // WHERE 1 = 2 matches no row, so each query gives only its column layout and no data.
            stmt.prepare("SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM ((ADM A LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) " +
                    " WHERE 1 = 2");
            ResultSet rs = stmt.executeQuery();
			
            if (admHeader != null) {
                RecordSetHelper.loadFromResultSet(rs, admHeader);
            }
			
            if (admWareh != null) {
                stmt.prepare("SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.SEQ_NUM FROM (((ADM_WAREH A INNER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.WAREH_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admWareh);
            }
			
            if (admVendee != null) {
                stmt.prepare("SELECT A.VENDEE_ID, B.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, A.SEQ_NUM FROM ((ADM_VDE A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID AND A.VENDEE_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID)) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admVendee);
            }
			
            if (admShop != null) {
                stmt.prepare("SELECT A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.SEQ_NUM FROM (((ADM_SHOP A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admShop);
            }
			
            if (admTask != null) {
                stmt.prepare("SELECT A.DOC_TYPE, A.DOC_NUM FROM ADM_TASK A " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admTask);
            }
			
            if (admProdCls != null) {
                stmt.prepare("SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, B.BRAND_ID, B.QTY_DIGIT FROM (ADM_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admProdCls);
            }
			
            if (admDtlAlloc != null) {
                stmt.prepare("SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T'" + 
                        " UNION ALL " + 
                        "SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admDtlAlloc);
            }
			
            if (admBxiAlloc != null) {
                stmt.prepare("SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T'" + 
                        " UNION ALL " + 
                        "SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admBxiAlloc);
            }
			
            stmt.close();
			
            return true;
        } catch (Exception e) {
            // The exception text goes into error, and the method reports false instead of
            // throwing.
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Method: get
    // -------------------------------------------------------------------------

    public boolean get(Object _in_out_, VariantHolder<Object> _out_, VariantHolder<String> _out_str)
            throws RemoteException {
        // Reads one scheme by key Object[]{unit id, ADM_NUM} into the record sets held by _out_,
        // in getStructure's slot order. It returns whether the header exists.
        try {

            // Translate getParameter
            BigDecimal UNIT_ID_I = (BigDecimal) ( (Object[]) _in_out_)[0];
            String ADM_NUM_I = (String) ( (Object[]) _in_out_)[1];

            // Parameter declaration
            RecordSet _dataset_0_ = null;
            RecordSet _dataset_1_ = null;
            RecordSet _dataset_2_ = null;
            RecordSet _dataset_3_ = null;
            RecordSet _dataset_4_ = null;
            RecordSet _dataset_5_ = null;
            RecordSet _dataset_6_ = null;
            RecordSet _dataset_7_ = null;
            // When _out_ carries no array, all eight sets are created. A shorter or partly null
            // array leaves the missing slots unloaded, because of the length checks that follow.
            if (_out_ != null && _out_.value == null) {
                _out_.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()
                };
            }
            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 0)) {
                _dataset_0_ = ( (RecordSet[]) _out_.value)[0];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 1)) {
                _dataset_1_ = ( (RecordSet[]) _out_.value)[1];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 2)) {
                _dataset_2_ = ( (RecordSet[]) _out_.value)[2];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 3)) {
                _dataset_3_ = ( (RecordSet[]) _out_.value)[3];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 4)) {
                _dataset_4_ = ( (RecordSet[]) _out_.value)[4];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 5)) {
                _dataset_5_ = ( (RecordSet[]) _out_.value)[5];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 6)) {
                _dataset_6_ = ( (RecordSet[]) _out_.value)[6];
            }

            if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 7)) {
                _dataset_7_ = ( (RecordSet[]) _out_.value)[7];
            }

            int _dataset_index_ = 0;

            // Data retrieving
            NamedStatement _ps_ = new NamedStatement(TxUnit.getConnection());
            // A single statement object is prepared again for each query below.
            ResultSet _rs_ = null;
            _ps_.prepare(
                    "SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM ((ADM A LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) "
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
            _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
            _ps_.setString("ADM_NUM", ADM_NUM_I);
            _rs_ = _ps_.executeQuery();
            // Only the header query decides whether the scheme exists. The child sets are loaded
            // either way and come back empty for a missing scheme.
            boolean _data_exists_ = false;
            if (_dataset_0_ != null) {
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_0_);
                _data_exists_ = _dataset_0_.recordCount() > 0;
            }
            else {
                // When no header set is requested, reading the first row is enough to know whether
                // the scheme exists.
                _data_exists_ = _rs_.next();
                _rs_.close();
            }

            if (_dataset_1_ != null) {
                _ps_.prepare(
                        "SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.SEQ_NUM FROM (((ADM_WAREH A INNER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.WAREH_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_1_);
            }

            if (_dataset_2_ != null) {
                _ps_.prepare(
                        "SELECT A.VENDEE_ID, B.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, A.SEQ_NUM FROM ((ADM_VDE A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID AND A.VENDEE_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID)) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_2_);
            }

            if (_dataset_3_ != null) {
                _ps_.prepare(
                        "SELECT A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.SEQ_NUM FROM (((ADM_SHOP A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_3_);
            }

            if (_dataset_4_ != null) {
                _ps_.prepare(
                        "SELECT A.DOC_TYPE, A.DOC_NUM FROM ADM_TASK A "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_4_);
            }

            if (_dataset_5_ != null) {
                _ps_.prepare(
                        "SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, B.BRAND_ID, B.QTY_DIGIT FROM (ADM_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_5_);
            }

            if (_dataset_6_ != null) {
                _ps_.prepare(
                        "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                // The allocation query also needs the unit for both document branches of its
                // union, so the key's unit is bound to all three parameter names.
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setBigDecimal("SLC_UNIT_ID", UNIT_ID_I);
                _ps_.setBigDecimal("IBC_UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_6_);
            }

            if (_dataset_7_ != null) {
                _ps_.prepare(
                        "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
                _ps_.setBigDecimal("SLC_UNIT_ID", UNIT_ID_I);
                _ps_.setBigDecimal("IBC_UNIT_ID", UNIT_ID_I);
                _ps_.setString("ADM_NUM", ADM_NUM_I);
                _rs_ = _ps_.executeQuery();
                RecordSetHelper.loadFromResultSet(_rs_, _dataset_7_);
            }

            // A missing scheme returns false with a message built from the MSG_DOC_DOES_NOT_EXIST
            // sentence, the ADM caption and the requested number. _out_str must then be non-null.
            if (!_data_exists_) {
                _out_str.value = MessageFormat
                        .format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                        new Object[] {
                                        DataModel.getDefault().getCaption("ADM"),
                                        ADM_NUM_I}
                        );
            }

            _ps_.close();

            // Return output
            return _data_exists_;

        }
        catch (Exception _e_) {
            // Unlike the other methods, get rethrows failures as RemoteException carrying the
            // formatted message instead of returning false.
            throw new RemoteException(ExceptionFormat.format(_e_));
        }
    }

    // -------------------------------------------------------------------------
    // Method: list
    // -------------------------------------------------------------------------

    public boolean list(Object condition, VariantHolder<Object> recordSet, VariantHolder<String> errorMessage)
            throws RemoteException {
        // Lists scheme headers of the session's unit into the RecordSet held by recordSet,
        // narrowed by the caller's condition.
        try {

            // Parameter declaration
            RecordSet _dataset_0_ = (RecordSet) recordSet.value;
            // Maps the field names that condition may use to the SQL expressions behind them, for
            // example OPR_NAME to Q.FULL_NAME and OPR_NUM to R.PRSNL_NUM.
            HashMap condStruct = new HashMap();
            condStruct.put("UNIT_ID", "A.UNIT_ID");
            condStruct.put("ADM_NUM", "A.ADM_NUM");
            condStruct.put("ADM_DIR", "A.ADM_DIR");
            condStruct.put("BXI_ENABLED", "A.BXI_ENABLED");
            condStruct.put("OPR_ID", "A.OPR_ID");
            condStruct.put("OPR_NUM", "R.PRSNL_NUM");
            condStruct.put("OPR_NAME", "Q.FULL_NAME");
            condStruct.put("OP_TIME", "A.OP_TIME");
            condStruct.put("REMARKS", "A.REMARKS");
            // The unit filter always applies; composeSql combines it with the caller's condition.
            StringBuffer filter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            // Data retrieving
            NamedStatement _ps_ = new NamedStatement(TxUnit.getConnection());

            // composeSql builds the final statement from the base query, the fixed filter,
            // "ADM_NUM", the caller's condition and condStruct.
            ProvideHelper.composeSql(
                    _ps_,
                    "SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM ((ADM A LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) ",
                    filter.toString(),
                    "",
                    "",
                    "ADM_NUM",
                    condition,
                    condStruct
            );
            // UNIT_ID is taken from the session topic OWNER_ID, not from anything the caller
            // passes.
            _ps_.setBigDecimal("UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            // Data loading
            RecordSetHelper.loadFromResultSet(_ps_.executeQuery(), _dataset_0_);
            _ps_.close();

            // Return output
            return true;

        }
        catch (Exception _e_) {
            ExceptionFormat.format(_e_, errorMessage);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public boolean add(Object data, Object recordSets,
        VariantHolder<Object> key, VariantHolder<Object> resultRecordSets,
        VariantHolder<String> error) throws RemoteException {
        // Creates a scheme. It numbers the scheme, stamps the operator and time, inserts the
        // header and then each non-empty child list. recordSets is a DeltaRecordSet[] with at
        // least six entries in getStructure's order. Allocations are not written here; flush
        // writes them.
        try {
            DeltaRecordSet admSet = ((DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet warehSet = ((DeltaRecordSet[]) recordSets)[1];
            DeltaRecordSet vdeSet = ((DeltaRecordSet[]) recordSets)[2];
            DeltaRecordSet shopSet = ((DeltaRecordSet[]) recordSets)[3];
            DeltaRecordSet taskSet = ((DeltaRecordSet[]) recordSets)[4];
            DeltaRecordSet prodClsSet = ((DeltaRecordSet[]) recordSets)[5];

            // The master record must be a single new record
            if (admSet.recordCount() != 1 ||
                    admSet.getState(0) != 1) {
                // A header delta with no row, with several rows, or with one row not in the
                // new-record state is rejected before any number is drawn.
                throw new IllegalArgumentException();
            }

            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            // Next ADM_NUM for the session unit, drawn from the reference number service before
            // any row is written.
            String admNum = (String) WaiterFactory.getWaiter(
                    SysRefNumberHome.class).fetch("ADM_NUM", unitId, 1);
            // key receives Object[]{unit id, ADM_NUM}, the same shape that get, modify and remove
            // expect.
            key.value = new Object[] {unitId, admNum};
            Date opTime = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // Operator and time are overwritten on the new header record, so values sent by the
            // client are replaced.
            admSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            admSet.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

            // Resolve record sets
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "ADM";
            helper.childTables = new String[] {
                                                        "ADM_WAREH", "ADM_VDE", "ADM_SHOP", "ADM_TASK",
                                                        "ADM_PROD_CLS"};
            helper.option = 1;
            HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ADM_NUM", admNum);
            helper.foreignKeyValues = foreignKeyValues;
            helper.save(admSet);

            // Each child list is saved to its own table with childTables cleared. Null or empty
            // sets are skipped.
            if (warehSet != null && warehSet.recordCount() > 0) {
                helper.table = "ADM_WAREH";
                helper.childTables = null;
                helper.save(warehSet);
            }
            if (vdeSet != null && vdeSet.recordCount() > 0) {
                helper.table = "ADM_VDE";
                helper.childTables = null;
                helper.save(vdeSet);
            }
            if (shopSet != null && shopSet.recordCount() > 0) {
                helper.table = "ADM_SHOP";
                helper.childTables = null;
                helper.save(shopSet);
            }
            if (taskSet != null && taskSet.recordCount() > 0) {
                helper.table = "ADM_TASK";
                helper.childTables = null;
                helper.save(taskSet);
            }
            if (prodClsSet != null && prodClsSet.recordCount() > 0) {
                helper.table = "ADM_PROD_CLS";
                helper.childTables = null;
                helper.save(prodClsSet);
            }

            // Fill record set for returning
            if (resultRecordSets != null) {
                // Returns copies of the six deltas after saving, with null left in any slot whose
                // set was passed as null.
                DeltaRecordSet[] recordSetArray = new DeltaRecordSet[6];
                if (admSet != null) {
                    recordSetArray[0] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(admSet, recordSetArray[0]);
                }
                if (warehSet != null) {
                    recordSetArray[1] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(warehSet, recordSetArray[1]);
                }
                if (vdeSet != null) {
                    recordSetArray[2] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(vdeSet, recordSetArray[2]);
                }
                if (shopSet != null) {
                    recordSetArray[3] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(shopSet, recordSetArray[3]);
                }
                if (taskSet != null) {
                    recordSetArray[4] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(taskSet, recordSetArray[4]);
                }
                if (prodClsSet != null) {
                    recordSetArray[5] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(prodClsSet, recordSetArray[5]);
                }
                resultRecordSets.value = recordSetArray;
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            // Marks the transaction for rollback, so a header already saved is not kept when a
            // later child save fails.
            TxUnit.setRollback();
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public boolean modify(Object key, Object recordSets,
        VariantHolder<Object> resultKey, VariantHolder<Object> resultRecordSets,
        VariantHolder<String> error) throws RemoteException {
        // Saves changes to an existing scheme and removes allocations that the changed lists no
        // longer cover. key is Object[]{unit id, ADM_NUM}, and recordSets holds the same six
        // deltas that add takes.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String admNum = (String) ((Object[]) key)[1];
            DeltaRecordSet admSet = ((DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet warehSet = ((DeltaRecordSet[]) recordSets)[1];
            DeltaRecordSet vdeSet = ((DeltaRecordSet[]) recordSets)[2];
            DeltaRecordSet shopSet = ((DeltaRecordSet[]) recordSets)[3];
            DeltaRecordSet taskSet = ((DeltaRecordSet[]) recordSets)[4];
            DeltaRecordSet prodClsSet = ((DeltaRecordSet[]) recordSets)[5];

            // The master record must be a single modified record
            if (admSet.recordCount() != 1 ||
                    admSet.getState(0) != 2) {
                // The header delta must hold exactly one row, in the modified state.
                throw new IllegalArgumentException();
            }
            // Set before the unit check, so resultKey already holds the key even when the check
            // fails.
            resultKey.value = key;
            // Only the session's own unit may modify its schemes.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }
            Date opTime = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            admSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            admSet.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

            // Resolve record sets
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "ADM";
            // Unlike add, the header save here also names the two allocation tables as child
            // tables.
            helper.childTables = new String[] {
                                                        "ADM_WAREH", "ADM_VDE", "ADM_SHOP", "ADM_TASK",
                                                        "ADM_PROD_CLS", "ADM_DTL_ALLOC", "ADM_BXI_ALLOC"};
            helper.option = 1;
            HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ADM_NUM", admNum);
            helper.foreignKeyValues = foreignKeyValues;
            helper.save(admSet);

            // Each flag records that the matching list was changed in this save. needResolveDocs
            // follows the shop list.
            boolean needResolveWarehs = false;
            boolean needResolveVendees = false;
            boolean needResolveDocs = false;
            boolean needResolveTasks = false;
            boolean needResolveProds = false;
            if (warehSet != null && warehSet.recordCount() > 0) {
                needResolveWarehs = true;
                helper.table = "ADM_WAREH";
                helper.childTables = null;
                helper.save(warehSet);
            }
            if (vdeSet != null && vdeSet.recordCount() > 0) {
                needResolveVendees = true;
                helper.table = "ADM_VDE";
                helper.childTables = null;
                helper.save(vdeSet);
            }
            if (shopSet != null && shopSet.recordCount() > 0) {
                needResolveDocs = true;
                helper.table = "ADM_SHOP";
                helper.childTables = null;
                helper.save(shopSet);
            }
            if (taskSet != null && taskSet.recordCount() > 0) {
                needResolveTasks = true;
                helper.table = "ADM_TASK";
                helper.childTables = null;
                helper.save(taskSet);
            }
            if (prodClsSet != null && prodClsSet.recordCount() > 0) {
                needResolveProds = true;
                helper.table = "ADM_PROD_CLS";
                helper.childTables = null;
                helper.save(prodClsSet);
            }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Read from the new header record, so a change of BXI_ENABLED in this same save
            // decides which allocation table is checked and pruned.
            boolean bxiEnabled = BoolStr.getBoolean(admSet.getNewRecord(0).
                    getField("BXI_ENABLED").getString());
            // Check if the allocate record for updated records.
            String sql = "SELECT COUNT(*) AS CNT FROM " +
                    (bxiEnabled ? "ADM_BXI_ALLOC" : "ADM_DTL_ALLOC") +
                    " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
            stmt.prepare(sql);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNum);
            // When the scheme has no allocations in that table, all pruning is skipped.
            ResultSet rsCount = stmt.executeQuery();
            int C = 0;
            if (rsCount.next()) {
                C = rsCount.getInt("CNT");
            }
            rsCount.close();
            if (C > 0) {
                String ALLOC = bxiEnabled ? "ADM_BXI_ALLOC" : "ADM_DTL_ALLOC";
                // Adjust record set for updated warehouses
                if (needResolveWarehs) {
                    sql = "SELECT COUNT(*) AS CNT FROM ADM_WAREH" +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
                    stmt.prepare(sql);
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("ADM_NUM", admNum);
                    rsCount = stmt.executeQuery();
                    C = 0;
                    if (rsCount.next()) {
                        C = rsCount.getInt("CNT");
                    }
                    rsCount.close();
                    // An emptied list is not treated as a restriction. Allocations are pruned only
                    // while the list still has rows, just as listSupply and listDemand drop the
                    // list join when it is empty.
                    if (C > 0) {
                        // Removes allocations whose warehouse is no longer listed in ADM_WAREH for
                        // this scheme.
                        sql = "DELETE FROM " + ALLOC +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                                "AND NOT EXISTS(" +
                                "SELECT 1 FROM ADM_WAREH B " +
                                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                                ALLOC + ".ADM_NUM = B.ADM_NUM AND " +
                                ALLOC + ".WAREH_ID = B.WAREH_ID)";
                        stmt.prepare(sql);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("ADM_NUM", admNum);
                        stmt.executeUpdate();
                    }
                }
                // Adjust record set for updated vendees
                if (needResolveVendees) {
                    sql = "SELECT COUNT(*) AS CNT FROM ADM_VDE" +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
                    stmt.prepare(sql);
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("ADM_NUM", admNum);
                    rsCount = stmt.executeQuery();
                    C = 0;
                    if (rsCount.next()) {
                        C = rsCount.getInt("CNT");
                    }
                    rsCount.close();
                    if (C > 0) {
                        // Removes SLC allocations whose document's PSC vendee is no longer listed
                        // in ADM_VDE. The DOC_TYPE = 'IBC' alternative satisfies the subquery for
                        // IBC rows, so this rule acts on SLC allocations.
                        sql = "DELETE FROM " + ALLOC +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                                "AND NOT EXISTS(" +
                                "SELECT 1 FROM ((SLC C " +
                                "INNER JOIN PSC P ON(C.PSC_NUM = P.PSC_NUM)) " +
                                "INNER JOIN ADM_VDE B ON (P.VENDEE_ID = B.VENDEE_ID)) " +
                                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                                ALLOC + ".ADM_NUM = B.ADM_NUM AND (" +
                                ALLOC + ".DOC_TYPE = '" + "SLC" + "' AND " +
                                ALLOC + ".DOC_NUM = C.SLC_NUM) " +
                                "OR " + ALLOC + ".DOC_TYPE = '" + "IBC" + "')";
                        stmt.prepare(sql);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("ADM_NUM", admNum);
                        stmt.executeUpdate();
                    }
                }
                // Adjust record set for updated documents
                if (needResolveDocs) {
                    sql = "SELECT COUNT(*) AS CNT FROM ADM_SHOP" +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
                    stmt.prepare(sql);
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("ADM_NUM", admNum);
                    rsCount = stmt.executeQuery();
                    C = 0;
                    if (rsCount.next()) {
                        C = rsCount.getInt("CNT");
                    }
                    rsCount.close();
                    if (C > 0) {
                        // Mirror of the vendee rule: IBC allocations must belong to a document
                        // whose delivering warehouse is a listed shop. The DOC_TYPE = 'SLC'
                        // alternative leaves SLC allocations to the vendee rule.
                        sql = "DELETE FROM " + ALLOC +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                                "AND NOT EXISTS(" +
                                "SELECT 1 FROM IBC I " +
                                "INNER JOIN ADM_SHOP B ON (I.DELIV_WAREH_ID = B.SHOP_ID) " +
                                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                                ALLOC + ".ADM_NUM = B.ADM_NUM AND (" +
                                ALLOC + ".DOC_TYPE = '" + "IBC" + "' AND " +
                                ALLOC + ".DOC_NUM = I.IBC_NUM " +
                                "OR " + ALLOC + ".DOC_TYPE = '" + "SLC" + "'))";
                        stmt.prepare(sql);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("ADM_NUM", admNum);
                        stmt.executeUpdate();
                    }
                }
                // Adjust record set for updated tasks
                if (needResolveTasks) {
                    sql = "SELECT COUNT(*) AS CNT FROM ADM_TASK" +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
                    stmt.prepare(sql);
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("ADM_NUM", admNum);
                    rsCount = stmt.executeQuery();
                    C = 0;
                    if (rsCount.next()) {
                        C = rsCount.getInt("CNT");
                    }
                    rsCount.close();
                    if (C > 0) {
                        // Removes allocations whose document pair no longer appears in ADM_TASK.
                        sql = "DELETE FROM " + ALLOC +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                                "AND NOT EXISTS(" +
                                "SELECT 1 FROM ADM_TASK B " +
                                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                                ALLOC + ".ADM_NUM = B.ADM_NUM " +
                                "AND " + ALLOC + ".DOC_TYPE = B.DOC_TYPE AND " +
                                ALLOC + ".DOC_NUM = B.DOC_NUM)";
                        stmt.prepare(sql);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("ADM_NUM", admNum);
                        stmt.executeUpdate();
                    }
                }
                // Adjust record set for updated products
                if (needResolveProds) {
                    sql = "SELECT COUNT(*) AS CNT FROM ADM_PROD_CLS" +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
                    stmt.prepare(sql);
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("ADM_NUM", admNum);
                    rsCount = stmt.executeQuery();
                    C = 0;
                    if (rsCount.next()) {
                        C = rsCount.getInt("CNT");
                    }
                    rsCount.close();
                    if (C > 0) {
                        // Box allocations are matched directly on the listed class; product
                        // allocations are matched through PRODUCT to the product's class.
                        sql =
                                "DELETE FROM " + ALLOC +
                                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                                "AND NOT EXISTS(" +
                                (bxiEnabled ?
                                 "SELECT 1 FROM ADM_PROD_CLS B WHERE " + ALLOC +
                                 ".UNIT_ID = B.UNIT_ID AND " + ALLOC +
                                 ".ADM_NUM = B.ADM_NUM AND " +
                                 ALLOC + ".PROD_CLS_ID = B.PROD_CLS_ID" :
                                 "SELECT 1 FROM PRODUCT B " +
                                 "INNER JOIN ADM_PROD_CLS C " +
                                 "ON(B.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                 "WHERE " + ALLOC + ".UNIT_ID = C.UNIT_ID AND " + ALLOC +
                                 ".ADM_NUM = C.ADM_NUM AND " +
                                 ALLOC + ".PROD_ID = B.PROD_ID") + ")";
                        stmt.prepare(sql);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("ADM_NUM", admNum);
                        stmt.executeUpdate();
                    }
                }
            }

            // Fill record set for returning
            if (resultRecordSets != null) {
                DeltaRecordSet[] recordSetArray = new DeltaRecordSet[6];
                if (admSet != null) {
                    recordSetArray[0] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(admSet, recordSetArray[0]);
                }
                if (warehSet != null) {
                    recordSetArray[1] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(warehSet, recordSetArray[1]);
                }
                if (vdeSet != null) {
                    recordSetArray[2] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(vdeSet, recordSetArray[2]);
                }
                if (shopSet != null) {
                    recordSetArray[3] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(shopSet, recordSetArray[3]);
                }
                if (taskSet != null) {
                    recordSetArray[4] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(taskSet, recordSetArray[4]);
                }
                if (prodClsSet != null) {
                    recordSetArray[5] = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(prodClsSet, recordSetArray[5]);
                }
                resultRecordSets.value = recordSetArray;
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean remove(Object key, VariantHolder<String> error) throws
            RemoteException {
        // Deletes a scheme with its lists and allocations. key is Object[]{unit id, ADM_NUM}.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];

            // The same unit guard that modify and flush apply.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }

            // Resolve record sets
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "ADM";
            helper.childTables = new String[] {
                                                        "ADM_WAREH", "ADM_VDE", "ADM_SHOP", "ADM_TASK",
                                                        "ADM_PROD_CLS", "ADM_DTL_ALLOC", "ADM_BXI_ALLOC"};
            // removeByKey deletes by the key, with the seven child tables named, the two
            // allocation tables included.
            helper.removeByKey(key);

            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Turns the saved allocations of one scheme into orders. Each distinct warehouse and document
     * pair becomes one sales order (SLC) or internal order (IBC), created through SalesOrderHome
     * or InternalOrderHome. vKey is Object[]{unit id, ADM_NUM}. vOption maps "PROGRESS"; "T" there
     * also confirms and checks each new order. Any failure rolls back every order made in this
     * call and returns false with messageH set.
     */
    public boolean generate(Object vKey, Object vOption, VariantHolder<String> messageH)
            throws RemoteException {
        SysUserPaHome sysUserPaHome = null;
        // Records whether the user already held a passkey just after validation. The finally block
        // uses it to decide whether to revoke the passkey granted below.
        boolean hasPasskeyBeforeValidate = false;
        try {
            BigDecimal mdUnitId = (BigDecimal) ((Object[]) vKey)[0];
            String admNum = (String) ((Object[]) vKey)[1];
            sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Permission check for "MD_ADMEASURE" on the scheme's unit. On refusal, its message is
            // thrown.
            if (!sysUserPaHome.validate(null, "MD_ADMEASURE",
                    mdUnitId, messageH)) {
                throw new Exception(messageH.value);
            }
            hasPasskeyBeforeValidate = sysUserPaHome.hasPasskey();
            // vOption must be a HashMap holding "PROGRESS". progressType.equals is called on it
            // after each order is added.
            String progressType = (String) ((HashMap) vOption)
                    .get("PROGRESS");
            NamedStatement admeasureStmt = new NamedStatement(TxUnit
                    .getConnection());
            admeasureStmt
                    .prepare("SELECT ADM_DIR, BXI_ENABLED FROM ADM WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            admeasureStmt.setBigDecimal("UNIT_ID", mdUnitId);
            admeasureStmt.setString("ADM_NUM", admNum);
            ResultSet admeasureRS = admeasureStmt.executeQuery();
            admeasureRS.next();
            // Decides which allocation table, record set slot and quantity column are used for the
            // rest of the method.
            boolean bxiEnabled = BoolStr.getBoolean(admeasureRS
                    .getString("BXI_ENABLED"));
            admeasureRS.close();
            AdmeasureSchemeHome admeasureSchemeHome = WaiterFactory
                    .getWaiter(AdmeasureSchemeHome.class);
            // Only the set matching the scheme's mode is requested. The other slot is null, so
            // listAlloc skips that query.
            VariantHolder admeasureCommodityH = new VariantHolder();
            admeasureCommodityH.value = new RecordSet[] {
                    !bxiEnabled ? new TransientRecordSet() : null,
                    bxiEnabled ? new TransientRecordSet() : null };
            // Loads the allocation rows, with prices taken from the document lines, through the
            // AdmeasureSchemeHome waiter.
            if (admeasureSchemeHome.listAlloc(vKey, null,
                    admeasureCommodityH, messageH) == false) {
                throw new Exception();
            }
            RecordSet adm = ((RecordSet[]) admeasureCommodityH.value)[bxiEnabled ? 1
                    : 0];
            // A scheme with nothing allocated succeeds without creating any order.
            if (adm.recordCount() == 0) {
                return true;
            }
            NamedStatement docStatement;
            // admeasureStmt is prepared again here, and once more as setMsNs below, so the header
            // query cannot be reused after this point.
            docStatement = admeasureStmt;
            // Each distinct warehouse, document type and number triple becomes at most one order,
            // however many products it covers.
            docStatement
                    .prepare("SELECT DISTINCT WAREH_ID, DOC_TYPE, DOC_NUM FROM "
                            + (bxiEnabled ? "ADM_BXI_ALLOC"
                                    : "ADM_DTL_ALLOC")
                            + " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            docStatement.setBigDecimal("UNIT_ID", mdUnitId);
            docStatement.setString("ADM_NUM", admNum);
            RecordSet doc = new RecordSet();
            com.jalratro.econnect.dataformat.RecordSetHelper
                    .loadFromResultSet(docStatement.executeQuery(), doc);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            VariantHolder keyH = new VariantHolder();
            // 价格计算参数
            HashMap<String, Object> p = new HashMap<String, Object>();
            // The price source has no fallback, so failing to read it aborts generation. The three
            // parameters below default to false, false and zero instead.
            String internalPriceSource = sysParameterHome.getValue(
                    "INTERNAL_BUSINESS_PRICE_SOURCE").toString();
            boolean internalPriceAbsentable;
            try {
                internalPriceAbsentable = BoolStr.getBoolean(SysParameterHelper
                        .getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
            } catch (Exception ex1) {
                internalPriceAbsentable = false;
            }
            boolean salesPriceAbsentable;
            try {
                salesPriceAbsentable = BoolStr.getBoolean(SysParameterHelper
                        .getValue("SALES_PRICE_ABSENTABLE"));
            } catch (Exception ex2) {
                salesPriceAbsentable = false;
            }
            BigDecimal defaultTaxRate;
            try {
                defaultTaxRate = new BigDecimal(SysParameterHelper
                        .getValue("DEFAULT_TAX_RATE"));
            } catch (Exception ex3) {
                defaultTaxRate = BigDecimal.ZERO;
            }
            // Settings shared by every fillPrices call. The per-document keys are put into the
            // same map inside the loop.
            p.put("INTERNAL_BUSINESS_PRICE_ABSENTABLE", internalPriceAbsentable);
            p.put("DEFAULT_TAX_RATE", defaultTaxRate);
            p.put("INTERNAL_BUSINESS_PRICE_SOURCE", internalPriceSource);
            p.put("SALES_PRICE_ABSENTABLE", salesPriceAbsentable);
            // Granted after validation, so the order services called below run with it. finally
            // revokes it only when it was not already held.
            sysUserPaHome.grantPasskey();
            // Index over the allocation rows keyed by DOC_TYPE, DOC_NUM and WAREH_ID, so that each
            // triple from doc can fetch its rows with nbi.list.
            Index nbi = new Index(new String[] { "DOC_TYPE", "DOC_NUM",
                    "WAREH_ID" });
            nbi.build(adm);
            String psoKind = null;
            try {
                // Kind for new sales orders. It is "T" when the parameter is missing, null or
                // unreadable.
                psoKind = sysParameterHome.getValue("PSO_DEFAULT_KIND");
            } catch (Exception ex4) {
                psoKind = "T";
            }
            if (psoKind == null) {
                psoKind = "T";
            }
            VariantHolder messageH2 = new VariantHolder();
            SalesOrderHome sos = null;
            InternalOrderHome ibos = null;
            RecordSet dSo = null;
            RecordSet dtlEx = null;
            RecordSet dtlBi = null;
            RecordSet dIo = null;
            RecordSet dtlNbi = null;
            RecordSet dtlIoBi = null;
            // Column holding the allocated amount: BOX for box allocations, QTY for product
            // allocations.
            String boxQty = bxiEnabled ? "BOX" : "QTY";
            NamedStatement setMsNs = admeasureStmt;
            // Prepared once for all SLC documents; only UNIT_ID and SLC_NUM are set again per
            // document.
            setMsNs
                    .prepare("SELECT A.PSC_NUM, B.PSC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.BXI_ENABLED, B.IS_CMS, B.IS_SPOT, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_ADDR, B.REMARKS FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
            // Created on the first IBC document and closed at the end only when it was used.
            NamedStatement ibcNS = null;
            for (int i = 0; i < doc.recordCount(); i++) {
                String docType = doc.getRecord(i).getField("DOC_TYPE")
                        .getString();
                String docNum = doc.getRecord(i).getField("DOC_NUM")
                        .getString();
                BigDecimal allocWarehId = doc.getRecord(i).getField("WAREH_ID")
                        .getNumber();
                // Allocation rows of this triple. A null result means it has none, and the triple
                // is skipped.
                Record[] key = nbi.list(new Object[] { docType, docNum,
                        allocWarehId });
                if (key == null) {
                    continue;
                }
                // The order structures are loaded once per kind and cleared before each document,
                // so every order starts from empty header and detail sets.
                if (docType.equals("SLC")) {
                    // 生成出库订单
                    if (sos == null) {
                        VariantHolder recordH = new VariantHolder();
                        recordH.value = new RecordSet[] { new RecordSet(),
                                new RecordSet(), new RecordSet() };
                        sos = WaiterFactory
                                .getWaiter(SalesOrderHome.class);
                        if (sos.getStructure(recordH, messageH) == false) {
                            throw new Exception(messageH.value);
                        }
                        dSo = ((RecordSet[]) recordH.value)[0];
                        dtlEx = ((RecordSet[]) recordH.value)[1];
                        dtlBi = ((RecordSet[]) recordH.value)[2];
                    }
                    dSo.clear();
                    dtlBi.clear();
                    dtlEx.clear();
                    // 填充订单明细
                    for (int j = 0; j < key.length; j++) {
                        // A row whose allocated amount is zero produces no order line.
                        if (key[j].getField(boxQty).getNumber().compareTo(
                                BigDecimal.ZERO) != 0) {
                            // Box rows go to dtlBi and product rows to dtlEx.
                            Record x = bxiEnabled ? dtlBi.append() : dtlEx
                                    .append();
                            x.copyFrom(key[j], null);
                            // LINE_NUM is the row's index among this triple's allocation rows.
                            x.getField("LINE_NUM").setNumber(
                                    new BigDecimal(j));
                            if (!bxiEnabled) {
                                // Product lines are valued here; box lines get product values from
                                // fillPrices instead. VAL is price times quantity, and TAX follows
                                // the same formula as fillPrices: price 50, QTY 3 and rate 0.13
                                // give VAL 150 and TAX 19.5 / 1.13 = 17.26.
                                x.getField("VAL").setNumber(
                                        x.getField("FNL_PRICE").getNumber()
                                                .multiply(
                                                        x.getField(boxQty)
                                                                .getNumber()));
                                x.getField("TAX").setNumber(
                                        x.getField("VAL")
                                                .getNumber()
                                                .multiply(
                                                        x.getField("TAX_RATE")
                                                                .getNumber())
                                                .divide(
                                                        x.getField("TAX_RATE")
                                                                .getNumber()
                                                                .add(
                                                                        BigDecimal.ONE),
                                                        2,
                                                        BigDecimal.ROUND_HALF_UP));
                            }
                            x.post();
                        }
                    }
                    // An order is created only when at least one non-zero line exists.
                    if ((bxiEnabled ? dtlBi.recordCount() : dtlEx
                            .recordCount()) > 0) {
                        setMsNs.setBigDecimal("UNIT_ID", mdUnitId);
                        setMsNs.setString("SLC_NUM", docNum);
                        // Reads the PSC header behind this SLC. The receiving warehouse and
                        // delivery fields come from the PSC, and the delivering warehouse comes
                        // from the allocation.
                        ResultSet rsMs = setMsNs.executeQuery();
                        rsMs.next();
                        BigDecimal oWarehId = rsMs.getBigDecimal("RCV_WAREH_ID");
                        String pscNum = rsMs.getString("PSC_NUM");
                        String pscType = rsMs.getString("PSC_TYPE");
                        String delivMthd = rsMs.getString("DELIV_MTHD");
                        String delivPstd = rsMs.getString("DELIV_PSTD");
                        String delivAddr = rsMs.getString("DELIV_ADDR");
                        BigDecimal rcvUnitId = rsMs.getBigDecimal("RCV_UNIT_ID");
                        boolean isCms = com.jalratro.workbench.types.BoolStr
                                .getBoolean(rsMs.getString("IS_CMS"));
                        boolean isSpot = com.jalratro.workbench.types.BoolStr
                                .getBoolean(rsMs.getString("IS_SPOT"));
                        rsMs.close();
                        Record w = dSo.append();
                        w.getField("PSC_NUM").setString(pscNum);
                        w.getField("DELIV_WAREH_ID").setNumber(allocWarehId);
                        w.getField("RCV_WAREH_ID").setNumber(oWarehId);
                        w.getField("PSO_KIND").setString(psoKind);
                        w.getField("BXI_ENABLED").setString(
                                com.jalratro.workbench.types.BoolStr
                                        .getString(bxiEnabled));
                        w.getField("DELIV_MTHD").setString(delivMthd);
                        w.getField("DELIV_PSTD").setString(delivPstd);
                        w.getField("DELIV_ADDR").setString(delivAddr);
                        w.post();
                        // Box orders need product lines too: fillPrices expands dtlBi into dtlEx
                        // and prices the result for the PSC's receiving unit.
                        if (bxiEnabled) {
                            p.put("RCV_ID", rcvUnitId);
                            p.put("DOC_TYPE", docType);
                            p.put("VDR_WAREH_ID", allocWarehId);
                            p.put("PSC_TYPE", pscType);
                            // XP_TYPE is "CM" when IS_CMS is set, otherwise "SP" when IS_SPOT is
                            // set, otherwise "FT". A document flagged both ways gives "CM".
                            p.put("XP_TYPE", isCms ? "CM" : (isSpot ? "SP"
                                    : "FT"));
                            fillPrices(dtlBi, dtlEx, p);
                        }
                        // Header, product lines and box lines are passed as three delta sets, in
                        // that order.
                        DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet() };

                        RecordSetHelper.saveToDeltaRecordSet(dSo,
                                deltaRecordSets[0]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlEx,
                                deltaRecordSets[1]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlBi,
                                deltaRecordSets[2]);
                        // keyH receives the new order's key, which confirm and check use next.
                        if (!sos.add(null, deltaRecordSets, keyH, messageH2,
                                messageH)) {
                            throw new Exception(messageH.value);
                        }
                        // 需要一次性确认并审核
                        if (progressType.equals("T")) {
                            // check is attempted only after confirm succeeds. A failure of either
                            // throws, and every order created in this call is rolled back.
                            if (sos.confirm(keyH.value, null, messageH)) {// 执行确认操作
                                if (sos.check(keyH.value, null, messageH)) {// 执行审核操作
                                } else {
                                    throw new Exception(messageH.value);
                                }
                            } else {
                                throw new Exception(messageH.value);
                            }
                        }
                    }
                } else {
                    // 生成内调订单
                    if (ibos == null) {
                        VariantHolder recordH = new VariantHolder();
                        recordH.value = new RecordSet[] { new RecordSet(),
                                new RecordSet(), new RecordSet() };
                        ibos = WaiterFactory
                                .getWaiter(InternalOrderHome.class);
                        if (ibos.getStructure(recordH, messageH) == false) {
                            throw new Exception(messageH.value);
                        }
                        dIo = ((RecordSet[]) recordH.value)[0];
                        dtlNbi = ((RecordSet[]) recordH.value)[1];
                        dtlIoBi = ((RecordSet[]) recordH.value)[2];
                        // The IBC header statement is prepared once, together with the structures.
                        ibcNS = new NamedStatement(TxUnit.getConnection());
                        ibcNS
                                .prepare("SELECT A.IBC_NUM, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID FROM IBC A WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :IBC_NUM");
                    }
                    dIo.clear();
                    dtlIoBi.clear();
                    dtlNbi.clear();
                    // 填充明细
                    for (int j = 0; j < key.length; j++) {
                        // Box rows go to dtlIoBi and product rows to dtlNbi.
                        Record x = bxiEnabled ? dtlIoBi.append() : dtlNbi
                                .append();
                        if (key[j].getField(boxQty).getNumber().compareTo(
                                BigDecimal.ZERO) != 0) {
                            x.copyFrom(key[j], null);
                            x.getField("LINE_NUM").setNumber(
                                    new BigDecimal(j));
                            if (!bxiEnabled) {
                                x.getField("VAL").setNumber(
                                        x.getField("FNL_PRICE").getNumber()
                                                .multiply(
                                                        x.getField(boxQty)
                                                                .getNumber()));
                                x.getField("TAX").setNumber(
                                        x.getField("VAL")
                                                .getNumber()
                                                .multiply(
                                                        x.getField("TAX_RATE")
                                                                .getNumber())
                                                .divide(
                                                        x.getField("TAX_RATE")
                                                                .getNumber()
                                                                .add(
                                                                        BigDecimal.ONE),
                                                        2,
                                                        BigDecimal.ROUND_HALF_UP));
                            }
                            x.post();
                        }
                    }
                    // Same rule as for sales orders: an order is created only when lines were
                    // posted.
                    if ((bxiEnabled ? dtlIoBi.recordCount() : dtlNbi
                            .recordCount()) > 0) {
                        ibcNS.setBigDecimal("UNIT_ID", mdUnitId);
                        ibcNS.setString("IBC_NUM", docNum);
                        // Receiving unit and warehouse come from the IBC header.
                        ResultSet rsMs = ibcNS.executeQuery();
                        rsMs.next();
                        BigDecimal oWarehId = rsMs.getBigDecimal("RCV_WAREH_ID");
                        BigDecimal oUnitId = rsMs.getBigDecimal("RCV_UNIT_ID");
                        rsMs.close();
                        // 内调订单头记录
                        Record d = dIo.append();
                        d.getField("IBC_NUM").setString(docNum);
                        d.getField("DELIV_WAREH_ID").setNumber(allocWarehId);
                        d.getField("RCV_WAREH_ID").setNumber(oWarehId);
                        // IBO_KIND is fixed at "T", while a sales order's PSO_KIND follows the
                        // PSO_DEFAULT_KIND parameter.
                        d.getField("IBO_KIND").setString("T");
                        d.getField("BXI_ENABLED").setString(
                                com.jalratro.workbench.types.BoolStr
                                        .getString(bxiEnabled));
                        d.post();
                        // For box orders, fillPrices prices under the IBC rules, using this IBC's
                        // receiving unit and warehouse.
                        if (bxiEnabled) {
                            p.put("RCV_ID", oUnitId);
                            p.put("DOC_TYPE", docType);
                            p.put("RCV_WAREH_ID", oWarehId);
                            fillPrices(dtlIoBi, dtlNbi, p);
                        }
                        DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet() };
                        RecordSetHelper
                                .saveToDeltaRecordSet(dIo, deltaRecordSets[0]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlNbi,
                                deltaRecordSets[1]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlIoBi,
                                deltaRecordSets[2]);
                        if (!ibos.add(null, deltaRecordSets, keyH, messageH2,
                                messageH)) {
                            throw new Exception(messageH.value);
                        }
                        // 需要一次性确认并审核
                        if (progressType.equals("T")) {
                            // As for sales orders: confirm, then check, with either failure
                            // thrown.
                            if (ibos.confirm(keyH.value, null, messageH)) {// 执行确认操作
                                if (ibos.check(keyH.value, null, messageH)) {// 执行审核操作
                                } else {
                                    throw new Exception(messageH.value);
                                }
                            } else {
                                throw new Exception(messageH.value);
                            }
                        }
                    }
                }
            }
            admeasureStmt.close();
            if (ibcNS != null) {
                ibcNS.close();
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, messageH);
            // The rollback undoes every order already added in this call.
            TxUnit.setRollback();
            return false;
        } finally {
            // Revokes the passkey granted above unless the user held one before grantPasskey.
            if (!hasPasskeyBeforeValidate && sysUserPaHome != null) {
                sysUserPaHome.revokePasskey();
            }
        }
    }

    /**
     * 装入一个空的分配数据结构
     * @param result VariantHolder 分配数据, Object[]{<p>
     *      明细分配, <p> 包装分配</p>}
     * @return boolean
     */
    public boolean getAllocStructure(VariantHolder<Object> result,
                                     VariantHolder<String> errString) throws
            RemoteException {
        try {
            // Creates the two slots, product allocations first and box allocations second. A
            // caller can pass null in either slot to skip it.
            if (result.value == null) {
                result.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()};
            }

            RecordSet dtlRS = ((RecordSet[]) result.value)[0];
            RecordSet bxiRS = ((RecordSet[]) result.value)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            BigDecimal ownerUnitId = (BigDecimal)WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");

            if (dtlRS != null) {
                stmt.prepare(
                    "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS "+
                    "FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
                    " WHERE 1 = 2");
                // The union's unit parameters are bound even though WHERE 1 = 2 yields no rows.
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlRS);
            }

            if (bxiRS != null) {
                stmt.prepare(
                    "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME "+
                    "FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL)))  " +
                    "WHERE 1 = 2");
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
            }

            stmt.close();

            return true;
        } catch (Exception ex) {
            // Failure is reported through errString and a false return, without rollback, since
            // nothing was written.
            ExceptionFormat.format(ex, errString);
            return false;
        }
    }

    /**
     * 获取一个验收单的分配明细
     * @param key Object 验收单, 由Object[]{<p>
     *      验收方单位ID(BigDecimal), <p> 验收单号(String)</p>组成
     * @param params Object 预留
     * @param result VariantHolder 验收单记录集, Object[]{<p>
     *      明细分配, <p> 包装分配</p>}
     * @return boolean
     */
    public boolean listAlloc(Object key, Object params,
                             VariantHolder<Object> result,
                             VariantHolder<String> errString) throws RemoteException {
        try {
            // key is Object[]{unit id, ADM_NUM}. The unit is used as given, not checked against
            // the session.
            BigDecimal ownerUnitId = (BigDecimal) ((Object[]) key)[0];
            String admNum = (String) ((Object[]) key)[1];

            // With a null result holder, creation is skipped and reading result.value then throws,
            // so the method ends in the catch block and returns false.
            if (result != null && result.value == null) {
                result.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()};
            }

            RecordSet dtlRS = ((RecordSet[]) result.value)[0];
            RecordSet bxiRS = ((RecordSet[]) result.value)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            if (dtlRS != null) {
                stmt.prepare(
                        "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS "+
                    "FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "+
                    " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                // The key's unit serves both as the allocation unit and as the unit of both
                // document branches of the union.
                stmt.setBigDecimal("UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                stmt.setString("ADM_NUM", admNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlRS);
            }

            if (bxiRS != null) {
                stmt.prepare(
                        "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME "+
                    "FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL)))  " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                stmt.setBigDecimal("UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                // Only allocations of this scheme are returned, and only those whose document line
                // still qualifies in the union.
                stmt.setString("ADM_NUM", admNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
            }

            stmt.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errString);

            return false;
        }
    }

    /**
     * 存盘一个验收单的分配明细
     * @param key Object 验收单, 由Object[]{<p>
     *      验收单位ID(BigDecimal), <p> 验收单号(String)</p>组成
     * @param delta Object DeltaRecordSet[]{<p>
     *      明细分配, <p> 包装分配</p>}, 其中DeltaRecordSet 可为null
     * @param data Object 修正返回, 由Object[]{<p>
     *      明细分配Delta, <p> 包装分配Delta</p>}组成, 其中Delta可能为null
     * @return boolean
     */
    public boolean flush(Object key, Object delta,
                         VariantHolder<Object> data,
                         VariantHolder<String> errString) throws RemoteException {
        try {
            // key is Object[]{unit id, ADM_NUM}; delta is a DeltaRecordSet[] with product
            // allocations first and box allocations second.
            BigDecimal ownerUnitId = (BigDecimal) ((Object[]) key)[0];
            String admNum = (String) ((Object[]) key)[1];
            DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) delta)[0];
            DeltaRecordSet bxiDelta = ((DeltaRecordSet[]) delta)[1];

            // Only the session's own unit may write allocations.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(ownerUnitId)) {
                throw new IllegalArgumentException();
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            // One helper, with UNIT_ID and ADM_NUM in foreignKeyValues, saves both allocation
            // tables.
            helper.option = 1;

            HashMap fk = new HashMap();
            fk.put("UNIT_ID", ownerUnitId);
            fk.put("ADM_NUM", admNum);
            helper.foreignKeyValues = fk;

            // A null or empty delta skips its table; the other table is still saved.
            if ((dtlDelta != null) && (dtlDelta.recordCount() > 0)) {
                helper.table = "ADM_DTL_ALLOC";
                helper.save(dtlDelta);
            }

            if ((bxiDelta != null) && (bxiDelta.recordCount() > 0)) {
                helper.table = "ADM_BXI_ALLOC";
                helper.save(bxiDelta);
            }

            // Returns copies of both deltas after saving, with null where a delta was passed as
            // null.
            if (data != null) {
                DeltaRecordSet dtlDeltaBack = null;
                DeltaRecordSet bxiDeltaBack = null;

                if (dtlDelta != null) {
                    dtlDeltaBack = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(dtlDelta, dtlDeltaBack);
                }

                if (bxiDelta != null) {
                    bxiDeltaBack = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(bxiDelta, bxiDeltaBack);
                }

                data.value = new DeltaRecordSet[] {
                    dtlDeltaBack, bxiDeltaBack};
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errString);
            // A failure in the second table also rolls back the first table's save.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Lists the warehouse supply available to an admeasure scheme, together with
     * the quantities already allocated, and loads it into the record set held by
     * inOutRecords.
     */
    public boolean listSupply(Object key, Object options, Object order,
            VariantHolder<Object> inOutRecords, VariantHolder<String> errText)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String admNumParam = (String) ((Object[]) key)[1];
            // Quotes are doubled so the number can be embedded as a SQL string literal in the
            // joins built below. admNumParam itself is bound to the named parameters.
            String admNum = admNumParam == null ? null : admNumParam.replace("'", "''");

            RecordSet records = (RecordSet) inOutRecords.value;

            // options must be a HashMap holding Boolean NO_STK_LMT and FULL_SPEC; a missing key
            // fails the unboxing.
            HashMap valueMap = (HashMap) options;
            boolean noStkLmt = ((Boolean) valueMap.get("NO_STK_LMT")).booleanValue();
            boolean fullSpec = ((Boolean) valueMap.get("FULL_SPEC")).booleanValue();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Reads the direction and box mode that choose among the query shapes below.
            stmt.prepare("SELECT ADM_DIR, BXI_ENABLED FROM ADM WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNumParam);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            String admDir = rs.getString("ADM_DIR");
            rs.close();

            boolean hasWareh = false;
            boolean hasProdCls = false;
            // Sequence value given to every row when the scheme lists no warehouses.
            BigDecimal seqNum = BigDecimal.ONE;

            stmt.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS WAREH_MAX_SEQ_NUM FROM ADM_WAREH WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNumParam);

            rs = stmt.executeQuery();

            int cnt = 0;

            if (rs.next()) {
                cnt = rs.getInt("CNT");

                BigDecimal maxSeqNum = rs.getBigDecimal("WAREH_MAX_SEQ_NUM");

                // The next free sequence number: a maximum of 3 gives 4, and a null or zero
                // maximum gives 1.
                if (maxSeqNum == null || maxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
                    seqNum = BigDecimal.ONE;
                } else {
                    seqNum = maxSeqNum.add(BigDecimal.ONE);
                }
            }

            if (cnt > 0) {
                hasWareh = true;
            }

            stmt.prepare("SELECT COUNT(*) AS CNT FROM ADM_PROD_CLS WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNumParam);

            rs = stmt.executeQuery();

            cnt = 0;

            if (rs.next()) {
                cnt = rs.getInt("CNT");
            }

            if (cnt > 0) {
                hasProdCls = true;
            }

            String fromCls = "";
            String whereCls = "";
            String sql = "";

            // Direction "S" starts from warehouse stock. Box schemes read WAREH_AST and product
            // schemes read WAREH_STK, joining the scheme's warehouses and classes only when those
            // lists have rows.
            if (admDir.equals("S")) {
                if (bxiEnabled) {
                    // SEQ_NUM is either the listed warehouse's SEQ_NUM or the constant seqNum,
                    // which is concatenated into the text as a literal.
                    sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, WA.PROD_CLS_ID, WA.COLOR_ID, "
                            + "WA.EDITION, WA.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, "
                            + (hasWareh ? "AW.SEQ_NUM" : seqNum)
                            + " AS SEQ_NUM, B.PROD_CLS_CODE, B.PROD_NAME, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_BOX ";

                    // Each optional join adds one '(' at the front to match the ')' that closes
                    // it, keeping the nested join syntax balanced.
                    fromCls = "FROM "
                            + (hasWareh ? "(" : "")
                            + (hasProdCls ? "(" : "")
                            + "((((WAREH_AST WA "
                            + (hasWareh ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                                    + unitId + " AND AW.ADM_NUM = '"
                                    + admNum + "' AND WA.WAREH_ID = AW.WAREH_ID)) "
                                    : "")
                            + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                                    + unitId + " AND P.ADM_NUM = '"
                                    + admNum + "' AND WA.PROD_CLS_ID = P.PROD_CLS_ID)) "
                                    : "") + "INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
                            + "INNER JOIN PROD_CLS B ON(WA.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

                    // Only stock whose on-hand amount exceeds the committed amount is offered.
                    whereCls = " WA.STK_ON_HAND > WA.QTY_CMTD";
                } else {
                    sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, "
                            + "WA.PROD_ID, C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID, "
                            + (hasWareh ? "AW.SEQ_NUM" : seqNum)
                            + " AS SEQ_NUM, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_QTY ";

                    // Product variant of the same shape. The class filter applies to the product's
                    // class through PRODUCT and PROD_CLS.
                    fromCls = "FROM "
                            + (hasWareh ? "(" : "")
                            + (hasProdCls ? "(" : "")
                            + "(((((WAREH_STK WA "
                            + (hasWareh ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                                    + unitId + " AND AW.ADM_NUM = '"
                                    + admNum + "' AND WA.WAREH_ID = AW.WAREH_ID)) "
                                    : "")
                            + "INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
                            + "INNER JOIN PRODUCT C ON (WA.PROD_ID = C.PROD_ID)) "
                            + "INNER JOIN PROD_CLS B ON(C.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                                    + unitId + " AND P.ADM_NUM = '"
                                    + admNum + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) "
                                    : "") + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

                    whereCls = " WA.STK_ON_HAND > WA.QTY_CMTD";
                }
            } else if (admDir.equals("D")) {
                // Direction "D" starts from open document demand, aggregates it, and then joins
                // stock to it.
                String whereTask;
                String fromSql;

                boolean hasVde = false;
                boolean hasShop = false;
                boolean hasTask = false;

                // Computed like seqNum, but not used in this method's query text.
                BigDecimal vdeSeqNum = BigDecimal.ONE;
                BigDecimal shopSeqNum = BigDecimal.ONE;

                stmt.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS VDE_MAX_SEQ_NUM FROM ADM_VDE WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ADM_NUM", admNumParam);

                rs = stmt.executeQuery();

                cnt = 0;

                if (rs.next()) {
                    cnt = rs.getInt("CNT");

                    BigDecimal maxSeqNum = rs.getBigDecimal("VDE_MAX_SEQ_NUM");

                    if (maxSeqNum == null || maxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
                        vdeSeqNum = BigDecimal.ONE;
                    } else {
                        vdeSeqNum = maxSeqNum.add(BigDecimal.ONE);
                    }
                }

                if (cnt > 0) {
                    hasVde = true;
                }

                stmt.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS SHOP_MAX_SEQ_NUM FROM ADM_SHOP WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ADM_NUM", admNumParam);

                rs = stmt.executeQuery();

                cnt = 0;

                if (rs.next()) {
                    cnt = rs.getInt("CNT");

                    BigDecimal maxSeqNum = rs.getBigDecimal("SHOP_MAX_SEQ_NUM");

                    if (maxSeqNum == null || maxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
                        shopSeqNum = BigDecimal.ONE;
                    } else {
                        shopSeqNum = maxSeqNum.add(BigDecimal.ONE);
                    }
                }

                if (cnt > 0) {
                    hasShop = true;
                }

                stmt.prepare("SELECT COUNT(*) AS CNT FROM ADM_TASK WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ADM_NUM", admNumParam);

                rs = stmt.executeQuery();

                cnt = 0;

                if (rs.next()) {
                    cnt = rs.getInt("CNT");
                }

                if (cnt > 0) {
                    hasTask = true;
                }

                // Box demand comes from SLC documents through PSC_BXI and from IBC documents
                // through IBC_BXI. Both are limited to checked (PROGRESS 'CK'), effective,
                // uncancelled, unsuspended lines with the scheme's box mode.
                if (bxiEnabled) {
                    whereTask = "WHERE C.UNIT_ID = " + unitId
                            + " AND A.IMPL_BY_INS = '" + "T"
                            + "' AND A.IS_PU_ITMD = '" + "F"
                            + "' AND A.IS_SL_ITMD = '" + "F"
                            + "' AND A.PROGRESS = '" + "CK"
                            + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled)
                            + "' AND C.SUSPENDED = '" + "F"
                            + "' AND A.CANCELLED = '" + "F"
                            + "' AND A.EFFECTIVE = '" + "T" + "'";

                    // The SLC branch is limited to listed vendees and the IBC branch to IBCs
                    // delivered from listed shops, each only when its list has rows.
                    fromSql = "SELECT '" + "SLC"
                            + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX AS DMD_BOX "
                            + "FROM "
                            + (hasVde ? "(" : "")
                            + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                            + "INNER JOIN PSC_BXI B ON(A.PSC_NUM = B.PSC_NUM)) "
                            + (hasVde ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId
                                    + " AND V.ADM_NUM = '"
                                    + admNum + "' AND A.VENDEE_ID = V.VENDEE_ID)) " : "")
                            + whereTask
                            + " UNION ALL "
                            + "SELECT '" + "IBC"
                            + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUMB, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX AS DMD_BOX "
                            + "FROM "
                            + (hasShop ? "(" : "")
                            + "(IBC A INNER JOIN IBC_BXI B ON (A.IBC_NUM = B.IBC_NUM)) "
                            + (hasShop ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId
                                    + " AND S.ADM_NUM = '"
                                    + admNum + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) "
                                    : "")
                            + "WHERE A.UNIT_ID = "
                            + unitId
                            + " AND A.IMPL_BY_INS = '"
                            + "T"
                            + "'"
                            + " AND A.PROGRESS = '"
                            + "CK"
                            + "'"
                            + " AND A.SUSPENDED = '"
                            + "F"
                            + "'"
                            + " AND A.CANCELLED = '"
                            + "F"
                            + "'"
                            + " AND A.EFFECTIVE = '"
                            + "T"
                            + "'"
                            + " AND A.BXI_ENABLED = '"
                            + BoolStr.getString(bxiEnabled) + "'";

                    // Sums demand per class, color, edition and EGN_STR. When tasks exist, only
                    // documents listed in ADM_TASK count.
                    fromSql = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, SUM(A.DMD_BOX) AS DMD_BOX FROM "
                            + (hasTask ? "(" : "")
                            + "("
                            + fromSql
                            + ") A "
                            + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId
                                    + " AND T.ADM_NUM = '"
                                    + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                                    : "")
                            + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR";

                    // Demand is joined to box stock. NO_STK_LMT turns that join into a left outer
                    // join, so demand is listed even without matching stock.
                    sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, WA.PROD_CLS_ID, WA.COLOR_ID, "
                            + "WA.EDITION, WA.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, "
                            + (hasWareh ? "WA.SEQ_NUM" : seqNum)
                            + " AS SEQ_NUM, B.PROD_CLS_CODE, B.PROD_NAME, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_BOX FROM "
                            + "((((("
                            + (hasProdCls ? "(" : "")
                            + "("
                            + fromSql
                            + ") D "
                            + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
                            + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                                    + "A.UNIT_QTY, A.SAT_ID, A.STK_ON_HAND, A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_AST A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                                    + unitId + " AND AW.ADM_NUM = '"
                                    + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                                    : "WAREH_AST")
                            + " WA ON (D.PROD_CLS_ID = WA.PROD_CLS_ID AND D.COLOR_ID = WA.COLOR_ID AND D.EDITION = WA.EDITION AND D.EGN_STR = WA.EGN_STR)) "
                            + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
                            + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                                    + unitId + " AND P.ADM_NUM = '"
                                    + admNum + "' AND D.PROD_CLS_ID = P.PROD_CLS_ID)) "
                                    : "") + " INNER JOIN PROD_CLS B ON (D.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

                    // Lines whose summed demand is not positive are dropped.
                    whereCls = "D.DMD_BOX > 0";
                } else {
                    // With FULL_SPEC, product demand is padded with zero-quantity rows for every
                    // non-deleted product of the same class, color and edition that the document
                    // lacks.
                    if (admDir.equals("D") && fullSpec) {
                        whereTask = "WHERE C.UNIT_ID = " + unitId
                                + " AND A.IMPL_BY_INS = '" + "T"
                                + "' AND A.IS_PU_ITMD = '" + "F"
                                + "' AND A.IS_SL_ITMD = '" + "F"
                                + "' AND A.PROGRESS = '" + "CK"
                                + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled)
                                + "' AND C.SUSPENDED = '" + "F"
                                + "' AND A.CANCELLED = '" + "F"
                                + "' AND A.EFFECTIVE = '" + "T" + "'";

                        // Sales demand, padded with zero quantities for the other specs of each product class, color and edition
                        String fromTable1 = (hasVde ? "(" : "")
                                + (hasTask ? "(" : "")
                                + "SELECT C.UNIT_ID, '" + "SLC"
                                + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, A.VENDEE_ID, A.VDR_WAREH_ID, A.VDE_WAREH_ID, B.PROD_ID, B.QTY "
                                + "FROM ((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                                + "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) "
                                + whereTask
                                + " UNION ALL "
                                + "SELECT A.UNIT_ID, '" + "SLC"
                                + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, A.VENDEE_ID, A.VDR_WAREH_ID, A.VDE_WAREH_ID, B.PROD_ID, 0 AS QTY "
                                + "FROM (("
                                + "SELECT DISTINCT A.PSC_NUM, A.VENDEE_ID, A.VDR_WAREH_ID, A.VDE_WAREH_ID, "
                                + "C.UNIT_ID, C.SLC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION "
                                + "FROM (((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                                + "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) "
                                + "INNER JOIN PRODUCT D ON (B.PROD_ID = D.PROD_ID)) "
                                + whereTask
                                + ") A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION)) "
                                + "WHERE B.DELETED = '"
                                + "F"
                                + "' AND NOT EXISTS (SELECT 1 FROM PSC_DTL C WHERE C.PSC_NUM = A.PSC_NUM AND C.PROD_ID = B.PROD_ID)"
                                + ")A "
                                + (hasVde ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId
                                        + " AND V.ADM_NUM = '"
                                        + admNum + "' AND A.VENDEE_ID = V.VENDEE_ID)) "
                                        : "")
                                + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = "
                                        + unitId + " AND T.ADM_NUM = '"
                                        + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                                        : "");

                        // Transfer demand, padded the same way
                        String fromTable2 = (hasTask ? "(" : "")
                                + (hasShop ? "(" : "")
                                + "SELECT A.UNIT_ID, '"
                                + "IBC"
                                + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, B.QTY "
                                + "FROM (IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) "
                                + "WHERE A.UNIT_ID = "
                                + unitId
                                + " AND A.IMPL_BY_INS = '"
                                + "T"
                                + "'"
                                + " AND A.PROGRESS = '"
                                + "CK"
                                + "'"
                                + " AND A.SUSPENDED = '"
                                + "F"
                                + "'"
                                + " AND A.CANCELLED = '"
                                + "F"
                                + "'"
                                + " AND A.EFFECTIVE = '"
                                + "T"
                                + "'"
                                + " AND A.BXI_ENABLED = '"
                                + BoolStr.getString(bxiEnabled)
                                + "'"
                                + " UNION ALL "
                                + "SELECT A.UNIT_ID, '"
                                + "IBC"
                                + "' AS DOC_TYPE, "
                                + "A.IBC_NUM AS DOC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, 0 AS QTY "
                                + "FROM ("
                                + "SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION "
                                + "FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) "
                                + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) WHERE A.UNIT_ID = "
                                + unitId
                                + " AND A.IMPL_BY_INS = '"
                                + "T"
                                + "'"
                                + " AND A.PROGRESS = '"
                                + "CK"
                                + "'"
                                + " AND A.SUSPENDED = '"
                                + "F"
                                + "'"
                                + " AND A.CANCELLED = '"
                                + "F"
                                + "'"
                                + " AND A.EFFECTIVE = '"
                                + "T"
                                + "'"
                                + " AND A.BXI_ENABLED = '"
                                + BoolStr.getString(bxiEnabled)
                                + "'"
                                + ") A INNER JOIN PRODUCT B "
                                + "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION) "
                                + "WHERE B.DELETED = '"
                                + "F"
                                + "' AND NOT EXISTS (SELECT 1 FROM IBC_DTL C WHERE C.UNIT_ID = A.UNIT_ID AND "
                                + "C.IBC_NUM = A.IBC_NUM AND C.PROD_ID = B.PROD_ID)"
                                + ") A "
                                + (hasShop ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = "
                                        + unitId + " AND S.ADM_NUM = '"
                                        + admNum + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) "
                                        : "")
                                + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = "
                                        + unitId + " AND T.ADM_NUM = '"
                                        + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                                        : "");

                        // Sums padded demand per product across both document kinds.
                        fromSql = "SELECT A.PROD_ID, SUM(A.DMD_QTY) AS DMD_QTY FROM (SELECT A.PROD_ID, A.QTY AS DMD_QTY FROM ("
                                + fromTable1
                                + " UNION ALL "
                                + "SELECT A.PROD_ID, A.QTY AS DMD_QTY "
                                + "FROM ("
                                + fromTable2
                                + ") A GROUP BY A.PROD_ID";
                    } else {
                        // Without FULL_SPEC, demand is taken only from the products actually on
                        // the documents.
                        whereTask = "WHERE C.UNIT_ID = " + unitId
                                + " AND A.IMPL_BY_INS = '" + "T"
                                + "' AND A.IS_PU_ITMD = '" + "F"
                                + "' AND A.IS_SL_ITMD = '" + "F"
                                + "' AND A.PROGRESS = '" + "CK"
                                + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled)
                                + "' AND C.SUSPENDED = '" + "F"
                                + "' AND A.CANCELLED = '" + "F"
                                + "' AND A.EFFECTIVE = '" + "T" + "'";

                        fromSql = "SELECT '" + "SLC"
                                + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, B.PROD_ID, B.QTY AS DMD_QTY "
                                + "FROM "
                                + (hasVde ? "(" : "")
                                + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                                + "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) "
                                + (hasVde ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId
                                        + " AND V.ADM_NUM = '"
                                        + admNum + "' AND A.VENDEE_ID = V.VENDEE_ID)) "
                                        : "")
                                + whereTask
                                + " UNION ALL "
                                + "SELECT '" + "IBC"
                                + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, B.PROD_ID, B.QTY AS DMD_QTY "
                                + "FROM "
                                + (hasShop ? "(" : "")
                                + "(IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) "
                                + (hasShop ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId
                                        + " AND S.ADM_NUM = '"
                                        + admNum + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) "
                                        : "")
                                + "WHERE A.UNIT_ID = "
                                + unitId
                                + " AND A.IMPL_BY_INS = '"
                                + "T"
                                + "'"
                                + " AND A.PROGRESS = '"
                                + "CK"
                                + "'"
                                + " AND A.SUSPENDED = '"
                                + "F"
                                + "'"
                                + " AND A.CANCELLED = '"
                                + "F"
                                + "'"
                                + " AND A.EFFECTIVE = '"
                                + "T"
                                + "'"
                                + " AND A.BXI_ENABLED = '"
                                + BoolStr.getString(bxiEnabled) + "'";

                        // Sums demand per product, limited to listed tasks when there are any.
                        fromSql = "SELECT A.PROD_ID, SUM(A.DMD_QTY) AS DMD_QTY FROM ("
                                + (hasTask ? "(" : "")
                                + fromSql
                                + ") A "
                                + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId
                                        + " AND T.ADM_NUM = '"
                                        + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                                        : "") + "GROUP BY A.PROD_ID";
                        // Only products with positive summed demand remain.
                        whereCls = "D.DMD_QTY > 0";
                    }

                    // Product demand is joined to WAREH_STK by product. NO_STK_LMT makes the join
                    // left outer so demand without stock stays listed.
                    sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, WA.PROD_ID, C.PROD_CODE, "
                            + "C.COLOR_ID, C.EDITION, C.SPEC_ID, "
                            + (hasWareh ? "WA.SEQ_NUM" : seqNum)
                            + " AS SEQ_NUM, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_QTY FROM "
                            + "(((((("
                            + (hasProdCls ? "(" : "")
                            + "("
                            + fromSql
                            + ") D "
                            + "INNER JOIN PRODUCT C ON (D.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS B ON (C.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
                            + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_STK A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                                    + unitId + " AND AW.ADM_NUM = '"
                                    + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                                    : "WAREH_STK")
                            + " WA ON(D.PROD_ID = WA.PROD_ID)) "
                            + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
                            + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                                    + unitId + " AND P.ADM_NUM = '"
                                    + admNum + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) "
                                    : "") + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";
                }

                // Without NO_STK_LMT, rows must also have stock above the committed amount.
                if (!noStkLmt) {
                    whereCls += ((whereCls.length() > 0) ? " AND " : "");
                    whereCls += " WA.STK_ON_HAND - WA.QTY_CMTD > 0";
                }
            } else if (admDir.equals("P")) {
                // Direction "P" starts from the scheme's listed product classes and joins stock by
                // class. For product schemes it expands each class to its products first.
                if (bxiEnabled) {
                    sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, A.PROD_CLS_ID, WA.COLOR_ID, "
                            + "WA.EDITION, WA.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, "
                            + (hasWareh ? "WA.SEQ_NUM" : seqNum)
                            + " AS SEQ_NUM, B.PROD_CLS_CODE, B.PROD_NAME, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_BOX ";

                    fromCls = "FROM "
                            + "(((((ADM_PROD_CLS A "
                            + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
                            + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                                    + "A.UNIT_QTY, A.SAT_ID, A.STK_ON_HAND, A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_AST A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                                    + unitId + " AND AW.ADM_NUM = '"
                                    + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                                    : "WAREH_AST")
                            + " WA ON (B.PROD_CLS_ID = WA.PROD_CLS_ID)) "
                            + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

                } else {
                    sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, C.PROD_ID, "
                            + "C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID, "
                            + (hasWareh ? "WA.SEQ_NUM" : seqNum)
                            + " AS SEQ_NUM, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_QTY ";

                    fromCls = "FROM "
                            + "((((((ADM_PROD_CLS A "
                            + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) "
                            + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
                            + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, "
                                    + "A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_STK A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                                    + unitId + " AND AW.ADM_NUM = '"
                                    + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                                    : "WAREH_STK")
                            + " WA ON (C.PROD_ID = WA.PROD_ID)) "
                            + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";
                }

                // Restricts the rows to this scheme's class list, and to positive available stock
                // unless NO_STK_LMT is set.
                whereCls += ((whereCls.length() > 0) ? " AND " : "");
                whereCls += "A.UNIT_ID = " + unitId + " AND A.ADM_NUM = '"
                        + admNum + "'";
                whereCls += (noStkLmt ? "" : " AND WA.STK_ON_HAND - WA.QTY_CMTD > 0");
            }

            // In every direction, only warehouses owned by the scheme's unit are offered.
            whereCls += ((whereCls.length() > 0) ? " AND " : "");
            whereCls += " W.OWNER_ID = " + unitId;

            // composeSql merges the caller's order argument into the query built so far.
            ProvideHelper.composeSql(stmt, sql + fromCls, whereCls, "", "", "", order, null);

            // The composed text is read back so it can be nested as a subquery in the final
            // statement.
            sql = stmt.getJdbcSql();

            // Wraps supply with the amount this scheme already allocated per warehouse and box
            // key. ALLOC_BOX is null where nothing is allocated. The unit code and name are
            // resolved from EGN_STR as in the allocation query.
            if (bxiEnabled) {
                stmt.prepare("SELECT A.*, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.ALLOC_BOX FROM (((" + sql + ")A "
                        + "LEFT OUTER JOIN (SELECT UNIT_ID, ADM_NUM, WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SUM(BOX) AS ALLOC_BOX "
                        + "FROM ADM_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM "
                        + "GROUP BY UNIT_ID, ADM_NUM, WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR) B "
                        + "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID AND "
                        + "A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) "
                        + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
                        + "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL)))"
                        + " ORDER BY A.SEQ_NUM, A.WAREH_PROP, A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR");
            } else {
                // Product variant: adds ALLOC_QTY per warehouse and product, ordered by sequence,
                // warehouse property, warehouse and product.
                stmt.prepare("SELECT A.*, B.ALLOC_QTY FROM ((" + sql + ")A "
                        + "LEFT OUTER JOIN (SELECT UNIT_ID, ADM_NUM, WAREH_ID, PROD_ID, SUM(QTY) AS ALLOC_QTY "
                        + "FROM ADM_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM "
                        + "GROUP BY UNIT_ID, ADM_NUM, WAREH_ID, PROD_ID)B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)) "
                        + "ORDER BY A.SEQ_NUM, A.WAREH_PROP, A.WAREH_ID, A.PROD_ID");
            }

            // Binds the allocation subquery's parameters; the supply part carries its values as
            // literals.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNumParam);

            rs = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, records);
            stmt.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);

            return false;
        }

        return true;
    }

    /**
     * Lists outstanding demand per document line for a scheme: ordered minus delivered, minus what
     * current orders already carry, together with what this scheme has allocated. param is
     * Object[]{unit id, ADM_NUM}; option must hold a Boolean FULL_SPEC; cond narrows the rows
     * through composeSql.
     */
    public boolean listDemand(Object param, Object option, Object cond,
            VariantHolder<Object> recordset, VariantHolder<String> error)
            throws RemoteException {

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
            String admNum = (String) ((Object[]) param)[1];
            RecordSet recordSet = (RecordSet) recordset.value;
            boolean fullSpec = (Boolean) ((HashMap) option).get("FULL_SPEC");

            //得到bxiEnabled以及调拨方向
            boolean bxiEnabled;
            String admDir;

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement.prepare("SELECT ADM_DIR, BXI_ENABLED FROM ADM WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            ResultSet rs = namedStatement.executeQuery();

            // The scheme is expected to exist; its direction and box mode choose the query shape.
            rs.next();

            bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            admDir = rs.getString("ADM_DIR");

            rs.close();

            // Quotes are doubled so the number can be embedded as a SQL string literal in the
            // joins built below.
            String admNumLiteral = admNum.replace("'", "''");

            //是否含有仓库、经销商、门店、调拨任务以及调拨品类
            int hasWareh = 0;
            int hasVde = 0;
            int hasShop = 0;
            int hasTask = 0;
            int hasProdCls = 0;

            //仓库、经销商及门店排序序号
            BigDecimal warehSeqNum = BigDecimal.ONE;
            BigDecimal vdeSeqNum = BigDecimal.ONE;
            BigDecimal shopSeqNum = BigDecimal.ONE;

            //生成仓库、经销商及门店排序序号
            namedStatement.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS WAREH_MAX_SEQ_NUM " +
                    "FROM ADM_WAREH WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            rs = namedStatement.executeQuery();

            int cnt = 0;

            if (rs.next()) {
                cnt = (rs.getInt("CNT"));

                BigDecimal warehMaxSeqNum = rs.getBigDecimal("WAREH_MAX_SEQ_NUM");

                // Next free warehouse sequence number: maximum 3 gives 4, and null or zero gives
                // 1.
                if (warehMaxSeqNum == null || warehMaxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
                    warehSeqNum = BigDecimal.ONE;
                } else {
                    warehSeqNum = warehMaxSeqNum.add(BigDecimal.ONE);
                }
            }

            if (cnt > 0) {
                hasWareh = 1;
            }

            namedStatement.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS VDE_MAX_SEQ_NUM " +
                    "FROM ADM_VDE WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            rs = namedStatement.executeQuery();

            cnt = 0;

            if (rs.next()) {
                cnt = (rs.getInt("CNT"));

                BigDecimal vdeMaxSeqNum = rs.getBigDecimal("VDE_MAX_SEQ_NUM");

                if (vdeMaxSeqNum == null || vdeMaxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
                    vdeSeqNum = BigDecimal.ONE;
                } else {
                    vdeSeqNum = vdeMaxSeqNum.add(BigDecimal.ONE);
                }
            }

            if (cnt > 0) {
                hasVde = 1;
            }

            namedStatement.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS SHOP_MAX_SEQ_NUM " +
                    "FROM ADM_SHOP WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            rs = namedStatement.executeQuery();

            cnt = 0;

            if (rs.next()) {
                cnt = (rs.getInt("CNT"));

                BigDecimal shopMaxSeqNum = rs.getBigDecimal("SHOP_MAX_SEQ_NUM");

                if (shopMaxSeqNum == null || shopMaxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
                    shopSeqNum = BigDecimal.ONE;
                } else {
                    shopSeqNum = shopMaxSeqNum.add(BigDecimal.ONE);
                }
            }

            if (cnt > 0) {
                hasShop = 1;
            }

            //未指定排序时使用的序号，排在所有已指定序号之后
            BigDecimal maxSeqNum = shopSeqNum.multiply(vdeSeqNum.multiply(warehSeqNum));

            //检查是否包含调拨任务以及是否存在调拨品类
            namedStatement.prepare("SELECT COUNT(*) AS CNT FROM ADM_TASK WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            rs = namedStatement.executeQuery();

            cnt = 0;

            if (rs.next()) {
                cnt = (rs.getInt("CNT"));
            }

            if (cnt > 0) {
                hasTask = 1;
            }

            namedStatement.prepare("SELECT COUNT(*) AS CNT FROM ADM_PROD_CLS WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            rs = namedStatement.executeQuery();

            cnt = 0;

            if (rs.next()) {
                cnt = (rs.getInt("CNT"));
            }

            if (cnt > 0) {
                hasProdCls = 1;
            }

            String selectStr = "";
            String whereStr = "";
            String orderStr = "";
            String having = "";
            String groupBy = "";

            // Document identity columns carried from the demand subquery D into every direction's
            // select.
            String fullColumn = "D.UNIT_ID, D.DOC_TYPE, D.DOC_NUM, D.RCV_UNIT_ID, D.RCV_WAREH_ID";

            // Filter for SLC demand: lines implemented by instruction, not intermediate, checked,
            // in the scheme's box mode, unsuspended, uncancelled and effective.
            String pscWhere = "WHERE C.UNIT_ID = " + unitId + " AND A.IMPL_BY_INS = '" + "T" +
                    "' AND A.IS_PU_ITMD = '" + "F" + "' AND A.IS_SL_ITMD = '" + "F" +
                    "' AND A.PROGRESS = '" + "CK" + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled) +
                    "' AND C.SUSPENDED = '" + "F" + "' AND A.CANCELLED = '" + "F" +
                    "' AND A.EFFECTIVE = '" + "T" + "'";

            // The matching filter for IBC demand, applied to the IBC header.
            String ibcWhere = "WHERE A.UNIT_ID = " + unitId + " AND A.IMPL_BY_INS = '" + "T" +
                    "' AND A.PROGRESS = '" + "CK" + "' AND A.SUSPENDED = '" + "F" +
                    "' AND A.CANCELLED = '" + "F" + "' AND A.EFFECTIVE = '" + "T" +
                    "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled) + "'";

            if (bxiEnabled) {
                // Box demand is BOX minus delivered boxes, with null treated as 0. Rows outside
                // the vendee or shop lists get maxSeqNum, the product of the three next free
                // sequence numbers: warehouses up to 3, vendees up to 2 and no shops give 4 × 3 ×
                // 1 = 12.
                selectStr = "SELECT C.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, " +
                        "A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
                        (hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                        "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.UNIT_QTY, B.SAT_ID, " +
                        "B.BOX - $IIF$(B.DELIV_BOX IS NULL, 0, B.DELIV_BOX) AS DMD_BOX FROM " +
                        (hasVde == 1 ? "(":"") + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
                        "INNER JOIN PSC_BXI B ON(A.PSC_NUM = B.PSC_NUM)) " +
                        (hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
                                " AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) ":"") +
                        pscWhere + " UNION ALL " + "SELECT A.UNIT_ID, '" + "IBC" +
                        "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
                        "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
                        (hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                        "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.UNIT_QTY, B.SAT_ID, " +
                        "B.BOX - $IIF$(B.DELIV_BOX IS NULL, 0, B.DELIV_BOX) AS DMD_BOX FROM " +
                        (hasShop == 1 ? "(":"") + "(IBC A INNER JOIN IBC_BXI B ON (A.IBC_NUM = B.IBC_NUM)) " +
                        (hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
                                " AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"") +
                        ibcWhere;
						
                // Only box lines with positive remaining demand remain.
                whereStr = "D.DMD_BOX > 0";
            } else {
                if (admDir.equals("D")) {
                    if (fullSpec) { //要求完全规格，补齐同款同色同版的其余规格
                        // Same padding as in listSupply: zero-demand rows for the missing
                        // non-deleted products of each document's class, color and edition.
                        // whereStr stays empty here, so those zero rows are kept.
                        selectStr = "SELECT A.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, A.SLC_NUM AS DOC_NUM, " +
                                "A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
                                (hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                                "A.PROD_ID, A.DMD_QTY FROM (" + (hasVde == 1 ? "(":"") +
                                "SELECT C.UNIT_ID, C.SLC_NUM, A.VENDEE_ID, A.VDE_WAREH_ID, B.PROD_ID, " +
                                "B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY " +
                                "FROM ((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
                                "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
                                pscWhere + " UNION ALL " +
                                "SELECT A.UNIT_ID, A.SLC_NUM, A.VENDEE_ID, A.VDE_WAREH_ID, B.PROD_ID, 0 AS DMD_QTY " +
                                "FROM ((" +
                                "SELECT DISTINCT A.PSC_NUM, A.VENDEE_ID, A.VDE_WAREH_ID, C.UNIT_ID, C.SLC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION " +
                                "FROM (((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
                                "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
                                "INNER JOIN PRODUCT D ON (B.PROD_ID = D.PROD_ID)) " + pscWhere +
                                ") A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION)) " +
                                "WHERE B.DELETED = '"+ "F" + "' AND NOT EXISTS " +
                                "(SELECT 1 FROM PSC_DTL C WHERE C.PSC_NUM = A.PSC_NUM AND C.PROD_ID = B.PROD_ID)" +
                                ")A " +
                                (hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
                                        " AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) " : "") +
                                " UNION ALL " +
                                "SELECT A.UNIT_ID, '" + "IBC" +
                                "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
                                "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
                                (hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                                "A.PROD_ID, A.DMD_QTY FROM (" +
                                (hasShop == 1 ? "(":"") + "SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, " +
                                "B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY " +
                                "FROM (IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " +
                                ibcWhere + " UNION ALL SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, 0 AS DMD_QTY " +
                                "FROM (" +
                                "SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION " +
                                "FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                                "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) " +
                                ibcWhere + ") A INNER JOIN PRODUCT B " +
                                "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION) " +
                                "WHERE B.DELETED = '"+ "F" + "' AND NOT EXISTS " +
                                "(SELECT 1 FROM IBC_DTL C WHERE C.UNIT_ID = A.UNIT_ID AND C.IBC_NUM = A.IBC_NUM AND C.PROD_ID = B.PROD_ID)" +
                                ") A " +
                                (hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
                                        " AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"");
                    } else { //要求产品规格
                        // Remaining quantity per product line, with null delivered quantities
                        // treated as 0.
                        selectStr = "SELECT C.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, " +
                                "A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
                                (hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                                "B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
                                (hasVde == 1 ? "(":"") + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
                                "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
                                (hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
                                        " AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) ":"") +
                                pscWhere + " UNION ALL " + "SELECT A.UNIT_ID, '" + "IBC" +
                                "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
                                "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
                                (hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                                "B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
                                (hasShop == 1 ? "(":"") + "(IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " +
                                (hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
                                        " AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"") +
                                ibcWhere;
                        whereStr = "D.DMD_QTY > 0";
                    }
                } else {
                    // Directions other than "D" always use product-line demand without padding.
                    selectStr = "SELECT C.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, " +
                            "A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
                            (hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                            "B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
                            (hasVde == 1 ? "(":"") + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
                            "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
                            (hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
                                    " AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) ":"") +
                            pscWhere + " UNION ALL " + "SELECT A.UNIT_ID, '" + "IBC" +
                            "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
                            "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
                            (hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
                            "B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
                            (hasShop == 1 ? "(":"") + "(IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " +
                            (hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
                                    " AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"") +
                            ibcWhere;
                    whereStr = "D.DMD_QTY > 0";
                }
            }

            String fullSelect = "";
            if (admDir.equals("S")) { //按仓库可用库存
                if (bxiEnabled) {
                    // Box demand joined to stock in listed warehouses. SEQ_NUM multiplies
                    // warehouse order by document order: warehouse 2 with vendee 3 gives 6.
                    // Without a warehouse list, every row gets maxSeqNum squared, for example 144
                    // for 12.
                    fullSelect = "SELECT WA.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, " +
                            "D.COLOR_ID, D.EDITION, D.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, " +
                            (hasWareh == 1 ? "AW.SEQ_NUM * D.SEQ_NUM" : maxSeqNum.multiply(maxSeqNum).toString()) +
                            " AS SEQ_NUM, " + fullColumn + ", D.DMD_BOX " +
                            "FROM " + (hasWareh == 1 ? "(" : "") + (hasTask == 1 ? "(":"") + 
                                    (hasProdCls == 1? "(" : "") + "(((WAREH_AST WA INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) " +
                                    (hasWareh == 1 ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = " + unitId +
                                            " AND AW.ADM_NUM = '" + admNumLiteral + "' AND WA.WAREH_ID = AW.WAREH_ID)) " : "") +
                                    (hasProdCls == 1 ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
                                            " AND P.ADM_NUM = '" + admNumLiteral + "' AND WA.PROD_CLS_ID = P.PROD_CLS_ID)) " : "") +
                                    "INNER JOIN (" + selectStr + ")D " +
                                    "ON (WA.PROD_CLS_ID = D.PROD_CLS_ID AND WA.COLOR_ID = D.COLOR_ID AND WA.EDITION = D.EDITION AND WA.EGN_STR = D.EGN_STR)) " +
                                    (hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
                                            " AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") + 
                                    "INNER JOIN PROD_CLS B ON(WA.PROD_CLS_ID = B.PROD_CLS_ID)) ";
                } else {
                    // Product variant. The demand is joined to WAREH_STK by product before classes
                    // are filtered.
                    fullSelect = "SELECT C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.PROD_ID, C.PROD_CODE, " +
                            "C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                            (hasWareh == 1 ? "AW.SEQ_NUM * D.SEQ_NUM" : maxSeqNum.multiply(maxSeqNum).toString()) +
                            " AS SEQ_NUM, " + fullColumn + ", D.DMD_QTY " +
                            "FROM " + (hasWareh == 1 ? "(" : "") + (hasTask == 1 ? "(":"") + 
                                    (hasProdCls == 1? "(" : "") + "((((WAREH_STK WA INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) " +
                                    (hasWareh == 1 ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = " + unitId +
                                            " AND AW.ADM_NUM = '" + admNumLiteral + "' AND WA.WAREH_ID = AW.WAREH_ID)) " : "") +
                                    "INNER JOIN (" + selectStr + ")D " +
                                    "ON (WA.PROD_ID = D.PROD_ID)) " +
                                    (hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
                                            " AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") +
                                    "INNER JOIN PRODUCT C ON (WA.PROD_ID = C.PROD_ID)) " +
                                    "INNER JOIN PROD_CLS B ON(C.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                                    (hasProdCls == 1? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
                                            " AND P.ADM_NUM = '" + admNumLiteral + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) " : "");
                }

                if (whereStr.length() > 0) {
                    whereStr += " AND ";
                }

                // Direction "S" keeps only demand that the unit's warehouses can currently supply.
                whereStr += " W.OWNER_ID = " + unitId + " AND WA.STK_ON_HAND > WA.QTY_CMTD";
            } else if (admDir.equals("D")) { //按需求单据
                if (bxiEnabled) {
                    // Direction "D" lists demand as it stands, filtered only by tasks and classes,
                    // without reference to stock.
                    fullSelect = "SELECT D.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.COLOR_ID, D.EDITION, D.EGN_STR, D.UNIT_QTY, D.SAT_ID, " +
                            fullColumn + ", D.SEQ_NUM, D.DMD_BOX " +
                            "FROM (" + (hasTask == 1 ? "(":"") + (hasProdCls == 1? "(" : "") + "(" + selectStr + ") D " +
                            (hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
                                    " AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") + 
                            (hasProdCls == 1? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
                                    " AND P.ADM_NUM = '" + admNumLiteral + "' AND D.PROD_CLS_ID = P.PROD_CLS_ID)) " : "") + 
                            " INNER JOIN PROD_CLS B ON (D.PROD_CLS_ID = B.PROD_CLS_ID)) ";
                } else {
                    // Product variant of the "D" shape, resolving product codes and classes
                    // through PRODUCT.
                    fullSelect = "SELECT C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.PROD_ID, C.PROD_CODE, " +
                            "C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                            fullColumn + ", D.SEQ_NUM, " +
                            "D.DMD_QTY FROM ((" + (hasTask == 1 ? "(":"") + (hasProdCls == 1? "(" : "") + "(" + selectStr + ") D " +
                            "INNER JOIN PRODUCT C ON (D.PROD_ID = C.PROD_ID)) " +
                            "INNER JOIN PROD_CLS B ON (C.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                            (hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
                                    " AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") + 
                            (hasProdCls == 1? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
                                    " AND P.ADM_NUM = '" + admNumLiteral + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) " : "");
                }
            } else if (admDir.equals("P")) { //直接按品类
                if (bxiEnabled) {
                    // Direction "P" keeps only demand whose class is on this scheme's list.
                    fullSelect = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.COLOR_ID, D.EDITION, " +
                            "D.EGN_STR, D.UNIT_QTY, D.SAT_ID, " +
                            fullColumn + ", D.SEQ_NUM, D.DMD_BOX " +
                            "FROM ((" + (hasTask == 1 ? "(":"") + "ADM_PROD_CLS A " +
                            "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                            "INNER JOIN (" + selectStr + ") D " +
                            "ON(B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                            (hasTask == 1 ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
                                    " AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"");
                } else {
                    fullSelect = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, C.PROD_ID, C.PROD_CODE, " +
                            "C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                            fullColumn + ", D.SEQ_NUM, " +
                            "D.DMD_QTY FROM (((" + (hasTask == 1 ? "(":"") + "ADM_PROD_CLS A " +
                            "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                            "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                            "INNER JOIN (" + selectStr + ") D " +
                            "ON(C.PROD_ID = D.PROD_ID)) " +
                            (hasTask == 1 ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
                                    " AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"");
                }

                if (whereStr.length() > 0) {
                    whereStr += " AND ";
                }

                // Restricts the class list rows to this scheme.
                whereStr += "A.UNIT_ID = " + unitId + " AND A.ADM_NUM = '" + admNumLiteral + "'";
            }

            // The caller's cond is merged, and the text is then read back to serve as subquery A.
            ProvideHelper.composeSql(namedStatement, fullSelect, whereStr, orderStr, groupBy, having, cond, null);
            fullSelect = namedStatement.getJdbcSql();

            String task = "";
            if (bxiEnabled) {
                // Amounts already on open orders per document and box key: sales orders (PSO) in
                // states CN, EK, RK, CK or DG, and internal orders (IBO) in CN, CK or DG. Both
                // exclude cancelled orders, and both are limited to listed tasks when there are
                // any.
                task = (hasTask == 1 ? "SELECT A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.ADM_QTY FROM ((":"")
                    + "SELECT A.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, E.SLC_NUM AS DOC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, SUM(D.BOX) AS ADM_QTY " +
                    "FROM ((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                    "INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)) " +
                    "INNER JOIN SLC E ON (C.PSC_NUM = E.PSC_NUM)) " +
                    "INNER JOIN PSO_BXI D ON (B.PSO_NUM = D.PSO_NUM)) " +
                    "WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
                    "','" + "EK" + "','" + "RK" + "','" +
                    "CK" + "','" + "DG" + "') AND B.CANCELLED = '" +
                    "F" + "' AND C.BXI_ENABLED = '" +
                    "T" + "' GROUP BY A.UNIT_ID, E.SLC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR" +
                    " UNION ALL " +
                    "SELECT A.UNIT_ID, '" + "IBC" + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, SUM(C.BOX) AS ADM_QTY " +
                    "FROM ((IBC A INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                    "INNER JOIN IBO_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM)) " +
                    "WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
                    "','" + "CK" + "','"+ "DG" + "') AND A.BXI_ENABLED = '" +
                    "T" + "' AND B.CANCELLED = '" +
                    "F" + "' GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR" +
                    (hasTask == 1 ? ") A INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId + " AND T.ADM_NUM = '" + admNumLiteral +
                            "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) ":"");
            } else {
                // Product variant of the same order totals, taken from PSO_DTL and IBO_DTL
                // quantities.
                task = (hasTask == 1 ? "SELECT A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.PROD_ID, A.ADM_QTY FROM ((":"")
                    + "SELECT A.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, E.SLC_NUM AS DOC_NUM, D.PROD_ID, SUM(D.QTY) AS ADM_QTY " +
                    "FROM ((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                    "INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)) " +
                    "INNER JOIN SLC E ON (C.PSC_NUM = E.PSC_NUM)) " +
                    "INNER JOIN PSO_DTL D ON (B.PSO_NUM = D.PSO_NUM)) " +
                    "WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
                    "','" + "EK" + "','" + "RK" + "','" +
                    "CK" + "','" + "DG" + "') AND B.CANCELLED = '" +
                    "F" + "' AND C.BXI_ENABLED = '" +
                    "F" + "' GROUP BY A.UNIT_ID, E.SLC_NUM, D.PROD_ID" +
                    " UNION ALL " +
                    "SELECT A.UNIT_ID, '" + "IBC" + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, C.PROD_ID, SUM(C.QTY) AS ADM_QTY " +
                    "FROM ((IBC A INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                    "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM)) " +
                    "WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
                    "','" + "CK" + "','"+ "DG" + "') AND A.BXI_ENABLED = '" +
                    "F" + "' AND B.CANCELLED = '" +
                    "F" + "' GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID" +
                    (hasTask == 1 ? ") A INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId + " AND T.ADM_NUM = '" + admNumLiteral +
                            "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) ":"");
            }

            //得到调拨数量并得到欠数
            String fullSql = "";
			
            if (bxiEnabled) {
                // Final box rows. DMD_BOX becomes demand minus boxes already on orders, with null
                // as 0: demand 10 with 4 ordered gives 6. ALLOC_BOX adds this scheme's allocated
                // boxes per document line, and receiver numbers and names are resolved.
                fullSql = "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, " +
                    "A.COLOR_ID, A.EDITION, A.EGN_STR, A.UNIT_QTY, A.SAT_ID, " +
                    "A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
                    "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
                    "A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.SEQ_NUM, " +
                    "A.DMD_BOX - $IIF$(Q.ADM_QTY IS NULL, 0, Q.ADM_QTY) AS DMD_BOX, " +
                    "S.UNIT_CODE AS BXI_UNIT_CODE, S.UNIT_NAME AS BXI_UNIT_NAME, " +
                    "B.ALLOC_BOX FROM ((((((((" + fullSelect + ")A LEFT OUTER JOIN " +
                    "(SELECT UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SUM(BOX) AS ALLOC_BOX " +
                    "FROM ADM_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                    "GROUP BY UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR) B " +
                    "ON (A.DOC_TYPE = B.DOC_TYPE AND A.DOC_NUM = B.DOC_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID " +
                    "AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) " +
                    "LEFT OUTER JOIN (" + task + ") Q ON " +
                    "(A.UNIT_ID = Q.UNIT_ID AND A.DOC_TYPE = Q.DOC_TYPE AND A.DOC_NUM = Q.DOC_NUM AND A.PROD_CLS_ID = Q.PROD_CLS_ID " +
                    "AND A.COLOR_ID = Q.COLOR_ID AND A.EDITION = Q.EDITION AND A.EGN_STR = Q.EGN_STR)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.RCV_UNIT_ID = G.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_UNIT_ID = J.OWNER_ID AND A.RCV_WAREH_ID = J.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT S ON (" +
                    "S.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
                    "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) " +
                    "ORDER BY A.SEQ_NUM, A.DOC_TYPE, A.DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR";	
				
            } else {
                // Product variant: DMD_QTY minus ordered quantity, with ALLOC_QTY per document and
                // product.
                fullSql = "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.PROD_ID, " +
                    "A.PROD_CODE, A.COLOR_ID, A.EDITION, A.SPEC_ID, " +
                    "A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
                    "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
                    "A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.SEQ_NUM, " +
                    "A.DMD_QTY - $IIF$(Q.ADM_QTY IS NULL, 0, Q.ADM_QTY) AS DMD_QTY, B.ALLOC_QTY " +
                    "FROM (((((((" + fullSelect + ")A LEFT OUTER JOIN " +
                    "(SELECT UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_ID, SUM(QTY) AS ALLOC_QTY " +
                    "FROM ADM_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                    "GROUP BY UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_ID) B ON " +
                    "(A.DOC_TYPE = B.DOC_TYPE AND A.DOC_NUM = B.DOC_NUM AND A.PROD_ID = B.PROD_ID)) " +
                    "LEFT OUTER JOIN (" + task + ") Q ON " +
                    "(A.UNIT_ID = Q.UNIT_ID AND A.DOC_TYPE = Q.DOC_TYPE AND A.DOC_NUM = Q.DOC_NUM AND A.PROD_ID = Q.PROD_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.RCV_UNIT_ID = G.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_UNIT_ID = J.OWNER_ID AND A.RCV_WAREH_ID = J.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) " +
                    "ORDER BY A.SEQ_NUM, A.DOC_TYPE, A.DOC_NUM, A.PROD_ID";
            }

            // Only UNIT_ID and ADM_NUM remain as named parameters, both in the allocation
            // subquery.
            namedStatement.prepare(fullSql);

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("ADM_NUM", admNum);

            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet);

            namedStatement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * Lists open SLC and IBC documents of the session's unit that a scheme may take as tasks,
     * filtered by the BXI_ENABLED string in params and paged through pageInfo. SLC rows are
     * limited further by the user's sales data privilege.
     */
    public boolean listAvailableTask(Object queryConditions, Object params,
            Object pageInfo, VariantHolder<Object> data,
            VariantHolder<String> error) throws RemoteException {
        try {
            RecordSet recordSet = (RecordSet) data.value;
            HashMap hm = (HashMap) params;
            String bxiEnabled = (String) hm.get("BXI_ENABLED");
            // Maps the column names a caller may filter or sort on to their SQL expressions in the
            // final query.
            HashMap<String, String> expressions = new HashMap<String, String>();
            expressions.put("DOC_DATE", "A.DOC_DATE");
            expressions.put("DOC_TYPE", "A.DOC_TYPE");
            expressions.put("DOC_NUM", "A.DOC_NUM");
            expressions.put("BXI_ENABLED", "A.BXI_ENABLED");
            expressions.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            expressions.put("DELIV_WAREH_NUM", "DD.UNIT_NUM");
            expressions.put("DELIV_WAREH_NAME", "DE.UNIT_NAME");
            expressions.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            expressions.put("RCV_UNIT_NUM", "B.UNIT_NUM");
            expressions.put("RCV_UNIT_NAME", "C.UNIT_NAME");
            expressions.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            expressions.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            expressions.put("RCV_WAREH_NAME", "E.UNIT_NAME");
            expressions.put("END_UNIT_ID", "A.END_UNIT_ID");
            expressions.put("END_UNIT_NUM", "T2.UNIT_NUM");
            expressions.put("END_UNIT_NAME", "T.UNIT_NAME");
            expressions.put("END_WAREH_ID", "A.END_WAREH_ID");
            expressions.put("END_WAREH_NUM", "G.UNIT_NUM");
            expressions.put("END_WAREH_NAME", "H.UNIT_NAME");
            expressions.put("TTL_QTY", "A.TTL_QTY");
            expressions.put("TTL_VAL", "A.TTL_VAL");
            expressions.put("REMARKS", "A.REMARKS");
            expressions.put("DOC_DATE", "A.DOC_DATE");
            expressions.put("IS_SPOT", "A.IS_SPOT");
            expressions.put("ORD_TYPE", "A.ORD_TYPE");
            expressions.put("CHK_TIME", "A.CHK_TIME");
            expressions.put("OPR_ID", "A.OPR_ID");
            expressions.put("OPR_NUM", "P.PRSNL_NUM");
            expressions.put("OPR_NAME", "Q.FULL_NAME");
            String sql = "";
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            BigDecimal myId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            String myWherePn = "";
               SysParameterHome sysparameterwaiter = WaiterFactory
                        .getWaiter(SysParameterHome.class);
                // Decides whether the privilege ids restrict the vendee, the delivering warehouse,
                // both, or either.
                String SALES_DATA_PRIVILEGE_FIELD = sysparameterwaiter.getValue("SALES_DATA_PRIVILEGE_FIELD");
                StringBuffer sbPn = new StringBuffer("");
                VariantHolder allUnitsVH = new VariantHolder();
                VariantHolder unitIdsVH = new VariantHolder();
                SysUserPaHome sysuserpawaiter = WaiterFactory
                        .getWaiter(SysUserPaHome.class);
                // Asks which units the user may view under "SALES_CONTRACT_VIEW". A refusal throws
                // with the service's message.
                if (!sysuserpawaiter.examine(null,
                        "SALES_CONTRACT_VIEW", allUnitsVH, unitIdsVH, error))
                    throw new Exception(error.value);
                // When all units are allowed, no privilege filter is added.
                if(!(Boolean) allUnitsVH.value)
                {
                    BigDecimal[] newIds = (BigDecimal[])unitIdsVH.value;
                    StringBuffer sbIds = new StringBuffer();
                    for (int i = 0; i < newIds.length; i++) {
                        if (i > 0)
                            sbIds.append(",");
                        sbIds.append(newIds[i]);
                    }
                    sbPn.append(" AND (");
                    // With ids 5 and 9, "VENDEE" gives " AND (B.VENDEE_ID IN (5,9))". "VENDEE AND
                    // WAREHOUSE" requires both columns in the list, and any other setting accepts
                    // either.
                    if(SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE"))
                    {
                        sbPn.append("B.VENDEE_ID IN (");
                        sbPn.append(sbIds + ")");
                    }
                    else if(SALES_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")){
                        sbPn.append("B.VDR_WAREH_ID IN (");
                        sbPn.append(sbIds + ")");
                    }
                    else if(SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE AND WAREHOUSE")){
                        sbPn.append("B.VENDEE_ID IN (");
                        sbPn.append(sbIds + ") ");
                        sbPn.append("AND B.VDR_WAREH_ID IN (");
                        sbPn.append(sbIds + ")");
                    }
                    else{
                        sbPn.append("B.VENDEE_ID IN (");
                        sbPn.append(sbIds + ") ");
                        sbPn.append("OR B.VDR_WAREH_ID IN (");
                        sbPn.append(sbIds + ")");
                    }
                    sbPn.append(")");
                    myWherePn = sbPn.toString();
                }
            // SLC tasks are checked, implemented-by-instruction, non-intermediate, effective,
            // uncancelled and unsuspended documents in the requested box mode. The privilege
            // filter applies to PSC columns here only.
            String sqlSlc = "SELECT 'SLC' AS DOC_TYPE, A.UNIT_ID, A.SLC_NUM AS DOC_NUM"
                    + ", B.DOC_DATE, B.IS_SPOT, B.BXI_ENABLED, B.VENDER_ID"
                    + ", B.VDR_WAREH_ID AS DELIV_WAREH_ID, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID"
                    + ", B.END_UNIT_ID, B.END_WAREH_ID, B.ORD_TYPE"
                    + ", B.TTL_QTY, B.TTL_VAL, B.TTL_DELIV_QTY, B.TTL_DELIV_VAL"
                    + ", B.OPR_ID, A.CHK_TIME, B.REMARKS "
                    + "FROM $@ACCESS@($SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ "
                    + "WHERE A.UNIT_ID = " + myId + " AND B.IMPL_BY_INS = '"
                    + "T" + "' AND B.IS_PU_ITMD = '" + "F"
                    + "' AND B.IS_SL_ITMD = '" + "F"
                    + "' AND B.PROGRESS = '" + "CK"
                    + "' AND B.BXI_ENABLED = :BXI_ENABLED"
                    + " AND A.SUSPENDED = '" + "F"
                    + "' AND B.CANCELLED = '" + "F"
                    + "' AND B.EFFECTIVE = '" + "T" + "'"
                    +myWherePn;
            // IBC tasks use the same status filter on the IBC header. Their vendor and receiving
            // unit are the unit itself, and their end unit and warehouse are Global.UNKNOWN_ID.
            String sqlIbc = "SELECT 'IBC' AS DOC_TYPE, UNIT_ID, IBC_NUM AS DOC_NUM"
                    + ", DOC_DATE, IS_SPOT, BXI_ENABLED, UNIT_ID AS VENDER_ID"
                    + ", DELIV_WAREH_ID, UNIT_ID AS RCV_UNIT_ID, RCV_WAREH_ID, RCV_FSCL_UNIT_ID"
                    + ", "
                    + Global.UNKNOWN_ID
                    + " AS END_UNIT_ID, "
                    + Global.UNKNOWN_ID
                    + " AS END_WAREH_ID"
                    + ", ORD_TYPE"
                    + ", TTL_QTY, TTL_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL"
                    + ", OPR_ID, CHK_TIME, REMARKS "
                    + "FROM IBC A WHERE UNIT_ID = "
                    + myId
                    + " AND IMPL_BY_INS = '"
                    + "T"
                    + "' AND PROGRESS = '"
                    + "CK"
                    + "' AND SUSPENDED = '"
                    + "F"
                    + "' AND CANCELLED = '"
                    + "F"
                    + "' AND EFFECTIVE = '"
                    + "T"
                    + "' AND BXI_ENABLED = :BXI_ENABLED";
            // Resolves delivering, receiving and end-party numbers and names, plus the operator's
            // number under the vendor and full name, around the union of both task kinds.
            sql = "SELECT A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE"
                    + ", A.DELIV_WAREH_ID, DD.UNIT_NUM AS DELIV_WAREH_NUM, DE.UNIT_NAME AS DELIV_WAREH_NAME"
                    + ", A.RCV_UNIT_ID, B.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME"
                    + ", A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME"
                    + ", A.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME"
                    + ", A.END_WAREH_ID, G.UNIT_NUM AS END_WAREH_NUM, H.UNIT_NAME AS END_WAREH_NAME"
                    + ", A.ORD_TYPE"
                    + ", A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL"
                    + ", A.CHK_TIME, A.OPR_ID, P.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME"
                    + ", A.REMARKS "
                    + "FROM $@ACCESS@(((((((((((($("
                    + sqlSlc
                    + " UNION ALL "
                    + sqlIbc
                    + ") A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ "

                    + "LEFT OUTER JOIN SYS_UNIT_OWNER DD ON (A.DELIV_WAREH_ID = DD.UNIT_ID AND A.UNIT_ID = DD.OWNER_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT DE ON (A.DELIV_WAREH_ID = DE.UNIT_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.RCV_WAREH_ID = D.UNIT_ID AND A.RCV_UNIT_ID = D.OWNER_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ "
                    // Fetch end user info
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (A.RCV_UNIT_ID = T2.OWNER_ID AND A.END_UNIT_ID = T2.UNIT_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT T ON (A.END_UNIT_ID = T.UNIT_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.END_UNIT_ID = G.OWNER_ID AND A.END_WAREH_ID = G.UNIT_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_UNIT H ON (A.END_WAREH_ID = H.UNIT_ID)$@ACCESS@)$ "
                    // Fetch operator info
                    + "LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.VENDER_ID = P.OWNER_ID AND A.OPR_ID = P.PRSNL_ID)$@ACCESS@)$ "
                    + "LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)$@ACCESS@)$ ";
            // composeSql applies pageInfo with the expressions map, and "A.DOC_TYPE, A.DOC_NUM" is
            // passed as the ordering columns.
            ProvideHelper.composeSql(ns, sql, "", "", "",
                    "A.DOC_TYPE, A.DOC_NUM", pageInfo, expressions);
            // BXI_ENABLED is bound once but appears in both branches of the union.
            ns.setString("BXI_ENABLED", bxiEnabled);
            RecordSetHelper
                    .loadFromResultSet(ns.executeQuery(), recordSet);
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Lists the items a scheme's product class list expands to: spec assortments (SAT rows sharing
     * the class's spec group) for box schemes, or products for product schemes. params is
     * Object[]{unit id, ADM_NUM}, and pageInfo goes through composeSql.
     */
    public boolean listProduct(Object params, Object queryConditions,
            Object pageInfo, VariantHolder<Object> data,
            VariantHolder<String> error) throws RemoteException {
		
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String admNum = (String) ((Object[]) params)[1];
			
            RecordSet rd = (RecordSet) data.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
            String sql = "SELECT BXI_ENABLED " +
                    "FROM ADM " +
                    "WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
            ns.prepare(sql);
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("ADM_NUM", admNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            // The scheme is expected to exist; its box mode decides which item list is returned.
            boolean BxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();
            if(BxiEnabled){
                // Box schemes get each listed class crossed with the SAT rows of its spec group,
                // with the SAT's total quantity returned as UNIT_QTY.
                sql = "SELECT DISTINCT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT" +
                        ", C.SAT_ID, C.SAT_NUM, C.SAT_NAME, C.EGN_STR, C.TTL_QTY AS UNIT_QTY " +
                        "FROM ((ADM_PROD_CLS A " +
                        "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                        "INNER JOIN SAT C ON (B.SPEC_GRP_ID = C.SPEC_GRP_ID)) ";
            }
            else{
                // Product schemes get every product of each listed class, with color, edition and
                // spec.
                sql = "SELECT DISTINCT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT" +
                        ", C.PROD_ID, C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID " +
                        "FROM ((ADM_PROD_CLS A " +
                        "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                        "INNER JOIN PRODUCT C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";
            }
            // The query text names no unit or scheme, so this call does not filter by the given
            // key itself; composeSql applies only pageInfo.
            ProvideHelper.composeSql(ns, sql, "", "", "",
                    "A.PROD_CLS_ID", pageInfo, null);
            //Save data to rd
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rd);
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

}
