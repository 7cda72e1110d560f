/*
 * Serves the SalesFairHome operations for TFR documents: the TFR header and its child tables
 * TFR_DTL, TFR_PTP, TFR_PGP, TFR_DTL_SCP, TFR_DTL_DVD, TFR_WAVE, TFR_SPCT and TFR_PTP_SPCT, scoped
 * to the session's OWNER_ID topic. The header moves through add, modify, check, uncheck, close,
 * reuse and remove, each guarded by a conditional UPDATE whose row count proves the required
 * DELETED, CHECKED and CLOSED flags. The flush methods repeat that guard and then save client
 * deltas with ResolveHelper. Closing and reopening a participant drive the purchase, sales and
 * internal intent waiters, temporarily switching OWNER_ID and granting the user passkey. Closing
 * also builds and confirms purchase intents through private generators.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.purchase.config.homeintf.PuiTypeHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.types.BoolStr;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Methods report failure by returning false with a formatted text in their message holder, and the
 * writing ones also call TxUnit.setRollback so the whole transaction is undone; get instead wraps
 * failures in RemoteException. Calls into other waiters follow the same boolean contract, so each
 * result is tested and a false result is turned into an exception that carries the callee's
 * message to the catch block.
 */
public class SalesFairWaiter implements SalesFairHome {
  /**
   * Header columns with vendor, operator and checker names. The INNER JOIN on SYS_UNIT drops a
   * header whose VENDER_ID has no unit row, while the LEFT OUTER JOINs keep headers that have no
   * operator or checker yet. The text ends with a space because get appends its WHERE clause
   * directly, and getStructure appends a clause that returns no rows.
   */
  private static final String headerQuery = "SELECT A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, A.UNIT_HIER_ID, A.TFR_NUM, A.TFR_NAME, A.FROM_DATE, A.TO_DATE, A.PRLN_REQD, A.WGT_ENABLED, A.RVT_ENABLED, A.PTS_CTRL, A.WAVE_CTRL, A.SW_ENABLED, A.DVD_CTRL, A.DELIV_DATE, A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC, A.TTL_CAND_QTY, A.TTL_PRLD_QTY, A.TTL_ELTD_QTY, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.DELETED, A.CHECKED, A.CLOSED, A.DESCRIPTION FROM ((((TFR A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.VENDER_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ";

  private static final String detailQuery = "SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.MK_UNIT_PRICE, A.DELIV_DATE, A.WAVE_NUM, A.SCP_CTRL, A.IDX_REL, A.PREELECTED, A.ELECTED, A.CANCELLED, A.SMPD_CODE, A.SAM_QTY, A.SEQ_NUM, A.REMARKS FROM (((TFR_DTL A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";

  private static final String scpDetailQuery = "SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.PROD_PGP_NUM FROM (((TFR_DTL_SCP A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";

  private static final String dvdDetailQuery = "SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.DVD_PGP_NUM, A.DELIV_DATE, A.WAVE_NUM FROM (((TFR_DTL_DVD A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";

  private static final String ptpQuery = "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED FROM ((((((SELECT A.VENDER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT B ON (A.PTP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.PTP_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";

  private static final String ptpHierarchyQuery = "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED, Z.HIERARCHY FROM (((((((SELECT A.UNIT_HIER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_HIER_ID = Z.UNIT_HIER_ID AND A.PTP_ID = Z.UNIT_ID)) INNER JOIN SYS_UNIT B ON (Z.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (Z.UNIT_ID = C.UNIT_ID AND Z.OWNER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";

  private static final String pgpQuery = "SELECT A.TFR_NUM, A.PGP_NUM, A.PGP_NAME, A.PGP_TYPE FROM (TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  private static final String waveQuery = "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, A.SW_NUM, A.FROM_DATE, A.TO_DATE FROM (TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  /**
   * 由产品集合填充出价产品行
   *
   * @param globalProductSet 商品组合
   * @param productLineSet 被填充的产品行
   * @param ptpId 对方伙伴ID
   * @param allowMissingPrice 取不到采购价时以零价填充而不报错
   */
  private boolean fillPricedProductLines(RecordSet globalProductSet,
      RecordSet productLineSet, BigDecimal ptpId, BigDecimal pbOwnerId,
      BigDecimal sw, boolean allowMissingPrice,
      VariantHolder<String> messageHolder) {

    // Rebuilds productLineSet from box rows. For each row of globalProductSet it loads every
    // product of that class, colour and edition whose spec appears under the row's EGN_STR, with
    // quantity per spec times BOX, merges a product already present by adding its quantity, and
    // stamps prices on each line. Returns true when all rows are priced; any exception, including
    // a missing list price, or a missing purchase price when allowMissingPrice is false, is
    // formatted into messageHolder and gives false. pbOwnerId picks the retail price owner and sw
    // is the tax rate used for zero-priced lines.
    try {

      RecordSet productSet = new RecordSet();
      // The statement is prepared once and re-executed for every box row with fresh parameters.
      // The WHERE test on B.EGN_STR discards products whose spec has no EGN_TBL_DTL row under that
      // string, so only listed specs come back, each with QTY = spec quantity × BOX; for example a
      // spec quantity of 2 and BOX 3 give QTY 6.
      NamedStatement namedStatement = new NamedStatement(TxUnit
          .getConnection());
      // 此查询只搜出款号,颜色,版本对应的全部尺码及产品
      namedStatement
          .prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, "
              + "A.EDITION, A.COLOR_ID, A.SPEC_ID, B.QTY * :BOX AS QTY "
              + "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
              + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID "
              + "AND A.COLOR_ID = :COLOR_ID "
              + "AND A.EDITION = :EDITION "
              + "AND B.EGN_STR = :EGN_STR "
              + "ORDER BY A.PROD_ID");

      // The three price waiters are fetched once, before the loop, and reused for every product of
      // every box row.
      PurchasePriceHome purchasePrice = WaiterFactory
          .getWaiter(PurchasePriceHome.class);
      ProductClassHome productClass = WaiterFactory
          .getWaiter(ProductClassHome.class);
      RetailPriceHome retailPrice = WaiterFactory
          .getWaiter(RetailPriceHome.class);

      // One PriceValue per holder is shared by all lookups; when a purchase price is missing and
      // zero prices are allowed, the fallback overwrites this same object and finalPriceValue then
      // points at it.
      VariantHolder<Object> priceValue = new VariantHolder<Object>();
      priceValue.value = new PriceValue();

      VariantHolder<Object> retailPriceValue = new VariantHolder<Object>();
      retailPriceValue.value = new PriceValue();

      // productClass.get fills this RecordSet array; only element 0, whose first record carries
      // LST_PRICE, is read below.
      VariantHolder<Object> listPriceSet = new VariantHolder<Object>();
      RecordSet[] listPriceSets = new RecordSet[2];
      listPriceSets[0] = new RecordSet();
      listPriceSet.value = listPriceSets;

      // Purchase and retail prices are looked up for the unit in the session's OWNER_ID at call
      // time, which is the caller's context, while ptpId is the partner the purchase price is
      // taken from.
      BigDecimal globalOwnerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // PSI_PRICE_SOURCE decides the price for every line: 'TP' takes the class list price, any
      // other value takes the purchase price from ptpId. A null value makes the equals test below
      // throw, which ends in a false result.
      String priceSrc = WaiterFactory
          .getWaiter(SysParameterHome.class)
          .getValue("PSI_PRICE_SOURCE");

      // 清除原记录
      for (int i = productLineSet.recordCount() - 1; i >= 0; i--) {
        // Deleting from the last index down means each deletion never shifts a record that is
        // still to be visited.
        productLineSet.delete(i);
      }

      // globalProductSet为EGN明细,具体到尺码了
      for (int i = 0; i < globalProductSet.recordCount(); i++) {
        // Each box row names a class, colour, edition, EGN_STR and BOX count; the query turns it
        // into per-product quantities, and the row itself also serves as the template for new
        // lines.
        Record globalProductRecord = globalProductSet.getRecord(i);

        // 组合索引: 产品类型 + 颜色 + 版本 + 尺码
        namedStatement.setBigDecimal("PROD_CLS_ID", globalProductRecord
            .getField("PROD_CLS_ID").getNumber());
        namedStatement.setBigDecimal("COLOR_ID", globalProductRecord
            .getField("COLOR_ID").getNumber());
        namedStatement.setString("EDITION", globalProductRecord
            .getField("EDITION").getString());
        namedStatement.setString("EGN_STR", globalProductRecord
            .getField("EGN_STR").getString());
        namedStatement.setBigDecimal("BOX", globalProductRecord
            .getField("BOX").getNumber());

        // The products of this box row are loaded into productSet, which the inner loop walks one
        // product at a time.
        ResultSet resultSet2 = namedStatement.executeQuery();
        RecordSetHelper.loadFromResultSet(resultSet2, productSet);

        Record productRecord = null;
        for (int j = 0; j < productSet.recordCount(); j++) {
          // locate searches the PROD_ID column from position 0 and gives a negative index when no
          // line has this product yet. Two box rows for the same class, colour and edition can
          // produce the same product, so its quantity is summed into the existing line; for
          // example 6 from one row and 4 from another leave QTY 10.
          int k = productLineSet.locate(0, "PROD_ID", productSet
              .getRecord(j).getField("PROD_ID").getNumber(), 0);

          if (k >= 0) {
            // 存在才累加
            productRecord = productLineSet.getRecord(k);
            BigDecimal QTY = productRecord
                .getField("QTY") // 同尺码(同一行)的合并
                .getNumber().add(
                    productSet.getRecord(j).getField("QTY")
                        .getNumber());
            productRecord.getField("QTY").setNumber(QTY);
          } else {
            // 不存在才新增
            productRecord = productLineSet.append();
            // 主要信息取EGN
            productRecord.copyFrom(globalProductRecord, null);
            // 只复盖尺码相关信息...其它全走EGN信息
            productRecord.getField("PROD_ID").setNumber(
                productSet.getRecord(j).getField("PROD_ID")
                    .getNumber());
            productRecord.getField("PROD_CODE").setString(
                productSet.getRecord(j).getField("PROD_CODE")
                    .getString());
            productRecord.getField("COLOR_ID").setNumber(
                productSet.getRecord(j).getField("COLOR_ID")
                    .getNumber());
            productRecord.getField("EDITION").setString(
                productSet.getRecord(j).getField("EDITION")
                    .getString());
            productRecord.getField("SPEC_ID").setNumber(
                productSet.getRecord(j).getField("SPEC_ID")
                    .getNumber());
            // QTY of a new line is the product row's quantity, already multiplied by BOX in the
            // query.
            productRecord.getField("QTY").setNumber(
                productSet.getRecord(j).getField("QTY")
                    .getNumber());

          }

          // The class id comes from the product row and is the key for the list, purchase and
          // retail price lookups below.
          BigDecimal PROD_CLS_ID = productSet.getRecord(j)
              .getField("PROD_CLS_ID").getNumber();

          PriceValue finalPriceValue = null;
          // List-price case: the line is priced at LST_PRICE with discount 1 and tax rate 0, so
          // TAX comes out 0. A class that cannot be read aborts the whole fill with the lookup's
          // message.
          if (priceSrc.equals("TP")) {
            // 获取吊牌价
            if (!productClass.get(PROD_CLS_ID, listPriceSet,
                messageHolder)) {
              throw new Exception(messageHolder.value);
            }
            // 以吊牌价作为价格
            Record priceSetRecord = ((RecordSet[]) listPriceSet.value)[0]
                .getRecord(0);
            finalPriceValue = new PriceValue();
            finalPriceValue.unitPrice = priceSetRecord
                .getField("LST_PRICE").getNumber();
            finalPriceValue.discountRate = BigDecimal.ONE;
            finalPriceValue.finalPrice = priceSetRecord
                .getField("LST_PRICE").getNumber();
            finalPriceValue.taxRate = BigDecimal.ZERO;
          } else {

            // 获取产品价格
            if (!purchasePrice.get(globalOwnerId, ptpId,
                "FT", null,
                PROD_CLS_ID, (VariantHolder) priceValue, messageHolder)) {
              // Purchase price for ptpId, looked up with the fixed 'FT' argument and no further
              // key. When it is absent and allowMissingPrice is true, the line gets unit and final
              // price 0, discount 1 and tax rate sw, so VAL and TAX become 0; otherwise the fill
              // fails.
              if (!allowMissingPrice)
                throw new Exception(messageHolder.value);
              else {
                ((PriceValue) priceValue.value).prodClsId = PROD_CLS_ID;

                ((PriceValue) priceValue.value).unitPrice = BigDecimal.ZERO; // 每件产品销售单价
                ((PriceValue) priceValue.value).discountRate = BigDecimal.ONE; // 每件产品销售折扣
                ((PriceValue) priceValue.value).finalPrice = BigDecimal.ZERO; // 每件产品销售单价
                ((PriceValue) priceValue.value).taxRate = sw;
              }
            }

            // Either a found price or the zero fallback ends up here; both live in the shared
            // holder object.
            finalPriceValue = (PriceValue) priceValue.value;
          }
          // The retail lookup uses pbOwnerId, or Global.GLOBAL_ID when none was given. A failed
          // lookup is not an error: marketPriceValue stays null and the market fields of the line
          // are left as they were.
          PriceValue marketPriceValue = null;
          // 批发价格
          if (retailPrice.get(globalOwnerId, pbOwnerId == null ? Global.GLOBAL_ID
              : pbOwnerId, "PB",
              PROD_CLS_ID, (VariantHolder) retailPriceValue, messageHolder)) {
            marketPriceValue = (PriceValue) retailPriceValue.value;
          }

          // 填充计算数据
          productRecord.getField("UNIT_PRICE").setNumber(
              finalPriceValue.unitPrice);
          // Price fields are written on every pass, so a merged line ends with the prices computed
          // for its last product row.
          productRecord.getField("DISC_RATE").setNumber(
              finalPriceValue.discountRate);
          productRecord.getField("FNL_PRICE").setNumber(
              finalPriceValue.finalPrice);
          productRecord.getField("TAX_RATE").setNumber(
              finalPriceValue.taxRate);
          // VAL is this product row's QTY times the final price, and TAX is backed out of that
          // tax-inclusive value at two decimals with rounding mode 4, BigDecimal's half-up. For 10
          // pieces at 113 with rate 0.13, VAL is 1130 and TAX is 1130 × 0.13 / 1.13 = 130.00.
          productRecord.getField("VAL").setNumber(
              productSet.getRecord(j).getField("QTY").getNumber()
                  .multiply(finalPriceValue.finalPrice));

          // 税 = 含税总价 * 税率 / (1 + 税率)
          productRecord.getField("TAX").setNumber(
              productSet.getRecord(j).getField("QTY").getNumber()
                  .multiply(finalPriceValue.finalPrice)
                  .multiply(finalPriceValue.taxRate).divide(
                      finalPriceValue.taxRate.add(

                      BigDecimal.ONE), 2, 4));

          // 等于空说明取不到批发价
          if (marketPriceValue != null) {

            // Market value is the retail final price times QTY, rounded half-up to two decimals; a
            // price of 59.9 and 6 pieces give 359.40.
            productRecord.getField("MK_UNIT_PRICE").setNumber(
                marketPriceValue.finalPrice);
            productRecord.getField("MKV").setNumber(
                (marketPriceValue.finalPrice
                    .multiply(productSet.getRecord(j)
                        .getField("QTY").getNumber()))
                    .setScale(2, 4));
          }
          // post finishes the edit of this appended or located record before the next product is
          // handled.
          productRecord.post();
        }
      }
      // Reached only when every box row was priced; the statement is closed before reporting
      // success.
      namedStatement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);

      return false;
    }
  }

  /**
   * 以 ownerId 新增并确认采购意向, 再以 toOwnerId 确认关联的销售意向并检查采购意向
   */
  private boolean confirmFairTransaction(BigDecimal toOwnerId,
      BigDecimal ownerId, VariantHolder<Object> checkParameterHolder,
      VariantHolder<String> messageHolder) {
    // Runs three steps, each under a different OWNER_ID with the passkey granted. As ownerId it
    // adds a purchase intent from the prepared record sets and confirms it; as toOwnerId it
    // confirms the sales intent candidate when needed and checks the sales intents linked to that
    // purchase intent; again as toOwnerId it reloads the purchase intent and checks it when its
    // progress allows. checkParameterHolder must hold a RecordSet array of header, detail and box
    // sets, as produced by PurchaseIntentHome.getStructure. A failure marks the transaction for
    // rollback and returns false.
    try {

      // Element order matters: 0 is the header, 1 the detail lines and 2 the box rows, and the
      // delta array handed to purchaseIntent.add keeps that order.
      RecordSet PFRSet = ((RecordSet[]) checkParameterHolder.value)[0];
      RecordSet PFWSet = ((RecordSet[]) checkParameterHolder.value)[1];
      RecordSet PFPSet = ((RecordSet[]) checkParameterHolder.value)[2];
      // purchaseIntent.add receives delta sets, so each record set is converted into its own delta
      // set at the same index.
      DeltaRecordSet deltaRecordSet[] = new DeltaRecordSet[3];
      deltaRecordSet[0] = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(PFRSet, deltaRecordSet[0]);
      deltaRecordSet[1] = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(PFWSet, deltaRecordSet[1]);
      deltaRecordSet[2] = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(PFPSet, deltaRecordSet[2]);

      // The caller's OWNER_ID and passkey state are saved so each step can put them back; a caller
      // that already held the passkey keeps it after every step.
      BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      boolean oldHasPasskey = sysUserPa.hasPasskey();

      PurchaseIntentHome purchaseIntent = WaiterFactory
          .getWaiter(PurchaseIntentHome.class);
      VariantHolder<Object> purchaseIntentKey = new VariantHolder<Object>();

      // purchaseIntent.confirm writes its result sets here; element 0 holds the header read in the
      // second step for SLI_GEN and PSI_NUM.
      VariantHolder<Object> purchaseIntentRecordSet = new VariantHolder<Object>();
      purchaseIntentRecordSet.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet() };

      // Step one runs as ownerId, the buying unit passed by the generators. add is called with a
      // null key, so the new key comes back in purchaseIntentKey as an array of UNIT_ID and
      // PUI_NUM, which confirm, the linked-sales query and the reload all reuse.
      try {
        WaiterFactory.getSession().getContext()
            .registerTopic("OWNER_ID", ownerId);
        sysUserPa.grantPasskey();

        // 新增采购意向
        if (!purchaseIntent.add(null, deltaRecordSet,
            purchaseIntentKey, null, messageHolder)) {
          throw new Exception(messageHolder.value);
        }

        // 确认采购意向
        if (!purchaseIntent.confirm(purchaseIntentKey.value,
            purchaseIntentRecordSet, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
        WaiterFactory.getSession().getContext().registerTopic(
            "OWNER_ID", oldOwnerId);
      } finally {
        // The passkey is revoked only when the caller did not hold it before, and this runs
        // whether the step succeeded or threw.
        if (!oldHasPasskey) {
          sysUserPa.revokePasskey();
        }
      }

      // Step two runs as toOwnerId, the vendor side, with its own passkey grant.
      try {
        WaiterFactory.getSession().getContext()
            .registerTopic("OWNER_ID", toOwnerId);
        sysUserPa.grantPasskey();

        // 销售意向未生成时确认候选
        RecordSet _salesIntentSet = (RecordSet) ((Object[]) purchaseIntentRecordSet.value)[0];
        SalesIntentHome salesIntent = WaiterFactory
            .getWaiter(SalesIntentHome.class);
        if (_salesIntentSet.getRecord(0).getField("SLI_GEN")
            .getString().equals("F")) {
          if (!salesIntent.confirmCandidate(_salesIntentSet
              .getRecord(0).getField("PSI_NUM").getString(), null,
              messageHolder)) {
            throw new Exception(messageHolder.value);
          }
        }

        // 检查采购意向关联的销售意向
        NamedStatement namedStatement = new NamedStatement(TxUnit
            .getConnection());
        // Lists the sales intents sharing the PSI_NUM of the new purchase intent; the LEFT OUTER
        // JOIN keeps the purchase intent row even when no SLI exists. Each returned sales intent
        // is then checked under the vendor's context.
        namedStatement
            .prepare("SELECT C.UNIT_ID, C.SLI_NUM  FROM ((PUI A INNER JOIN  "
                + "PSI B ON (A.PSI_NUM = B.PSI_NUM))"
                + "LEFT OUTER JOIN SLI C ON (A.PSI_NUM = C.PSI_NUM))"
                + "WHERE A.UNIT_ID = :UNIT_ID AND "
                + "A.PUI_NUM = :PUI_NUM");

        namedStatement.setBigDecimal("UNIT_ID",
            (BigDecimal) ((Object[]) purchaseIntentKey.value)[0]);
        namedStatement.setString("PUI_NUM",
            (String) ((Object[]) purchaseIntentKey.value)[1]);

        ResultSet resultSet = namedStatement.executeQuery();
        while (resultSet.next()) {
          if (!salesIntent.check(new Object[] {
              resultSet.getBigDecimal("UNIT_ID"),
              resultSet.getString("SLI_NUM") }, null,
              messageHolder)) {
            throw new Exception(messageHolder.value);
          }
        }
        resultSet.close();
        namedStatement.close();

        WaiterFactory.getSession().getContext().registerTopic(
            "OWNER_ID", oldOwnerId);
      } finally {
        if (!oldHasPasskey) {
          sysUserPa.revokePasskey();
        }
      }
      // Step three, again as toOwnerId, reloads the purchase intent into fresh sets so the
      // progress tested reflects what the previous steps left behind.
      try {

        WaiterFactory.getSession().getContext()
            .registerTopic("OWNER_ID", toOwnerId);
        sysUserPa.grantPasskey();

        // 重新读取采购意向
        VariantHolder<Object> purchaseIntentRecordSet1 = new VariantHolder<Object>();
        purchaseIntentRecordSet1.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet() };

        if (!purchaseIntent.get(purchaseIntentKey.value,
            purchaseIntentRecordSet1, messageHolder)) {
          throw new Exception(messageHolder.value);
        }

        RecordSet purchaseIntentSet = (RecordSet) ((Object[]) purchaseIntentRecordSet1.value)[0];
        int counter = purchaseIntentSet.recordCount();
        for (int i = 0; i < counter; i++) {
          // 进度为 CN 或 RK 时检查采购意向
          if ((purchaseIntentSet.getRecord(0).getField("PROGRESS")
              .getString().equals("CN") || purchaseIntentSet
              .getRecord(0).getField("PROGRESS").getString()
              .equals("RK"))) {
            if (!purchaseIntent.check(purchaseIntentKey.value,
                null, messageHolder)) {
              throw new Exception(messageHolder.value);
            }
          }
        }
        WaiterFactory.getSession().getContext().registerTopic(
            "OWNER_ID", oldOwnerId);

      } finally {
        if (!oldHasPasskey) {
          sysUserPa.revokePasskey();
        }
      }
      return true;
    } catch (Exception e) {
      // Any failure in the three steps marks the shared transaction for rollback, so the added
      // purchase intent is not kept.
      TxUnit.setRollback();
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  /**
   * 列出参加者的尺码配比
   */
  public boolean listParticipantSpecPercentage(Object tfrNum,
      String ptpType, BigDecimal ptpId,
      String ordType, Object checkParameter,
      VariantHolder<Object> recordSet,
      VariantHolder<String> messageHolder) {

    // Lists the spec ratio rows for one participant. It first reads the participant's SPCT_PGP_NUM
    // from TFR_PTP, then returns every TFR_SPCT default row of that group with the participant's
    // own ratios joined beside them. recordSet.value must already hold the RecordSet to load.
    // Nothing is written; exceptions are formatted into messageHolder and give false.
    try {

      String tfrNumber = (String) tfrNum;
      RecordSet records = (RecordSet) recordSet.value;

      // 取SPCT_PGP_NUM
      String spctPgpNum = "";
      // Only the first matching participant row is read; with no match spctPgpNum keeps its
      // initial value and the second query filters on it.
      NamedStatement statement = new NamedStatement(TxUnit
          .getConnection());
      statement
          .prepare("SELECT SPCT_PGP_NUM FROM TFR_PTP WHERE "
              + "TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE AND "
              + "PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE");
      statement.setString("TFR_NUM", tfrNumber);
      statement.setString("PTP_TYPE", ptpType);
      statement.setBigDecimal("PTP_ID", ptpId);
      statement.setString("ORD_TYPE", ordType);

      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        spctPgpNum = rs.getString("SPCT_PGP_NUM");
      }
      // Maps field names the caller may use in checkParameter to qualified columns; the DFLT_*
      // names point at the group defaults in A, while BEST_RTO, MAX_RTO and MIN_RTO point at the
      // participant overrides in C.
      HashMap columnMap = new HashMap();
      columnMap.put("TFR_NUM", "A.TFR_NUM");
      columnMap.put("SPCT_PGP_NUM", "A.SPCT_PGP_NUM");

      columnMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
      columnMap.put("GENDER", "C.GENDER");
      columnMap.put("SPEC_SCP_ID", "A.SPEC_SCP_ID");
      columnMap.put("SPEC_ID", "A.SPEC_ID");

      columnMap.put("PTP_TYPE", "C.PTP_TYPE");
      columnMap.put("PTP_ID", "C.PTP_ID");
      columnMap.put("ORD_TYPE", "C.ORD_TYPE");

      columnMap.put("DFLT_BEST_RTO", "A.DFLT_BEST_RTO");
      columnMap.put("DFLT_MAX_RTO", "A.DFLT_MAX_RTO");
      columnMap.put("DFLT_MIN_RTO", "A.DFLT_MIN_RTO");
      columnMap.put("BEST_RTO", "C.BEST_RTO");
      columnMap.put("MAX_RTO", "C.MAX_RTO");
      columnMap.put("MIN_RTO", "C.MIN_RTO");
      // Subquery C holds only this participant's TFR_PTP_SPCT rows, so the LEFT OUTER JOIN leaves
      // C null for defaults without an override; FUD is then 'F', and 'T' where an override
      // exists. flushParticipantSpecPercentage relies on this flag. The statement from the first
      // query is rebuilt here with the fixed condition, the ordering list and the caller's filter.
      ProvideHelper
          .composeSql(
              statement,
              "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, "
                  + "A.SPEC_SCP_ID, A.SPEC_ID, C.PTP_TYPE, C.PTP_ID, C.ORD_TYPE, "
                  + "D.SPEC_GRP_ID, "
                  + "A.BEST_RTO AS DFLT_BEST_RTO, A.MAX_RTO AS DFLT_MAX_RTO, A.MIN_RTO AS DFLT_MIN_RTO, "
                  + "C.BEST_RTO AS BEST_RTO, C.MAX_RTO AS MAX_RTO, C.MIN_RTO AS MIN_RTO, "
                  + "$IIF$(C.TFR_NUM IS NOT NULL, 'T', 'F') AS FUD "
                  + "FROM (((TFR_SPCT A INNER JOIN "
                  + "TFR B ON (A.TFR_NUM = B.TFR_NUM)) LEFT OUTER JOIN "
                  + "(SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, A.ORD_TYPE, "
                  + "A.SPCT_PGP_NUM, B.PROD_CAT_ID, B.GENDER, B.SPEC_SCP_ID, B.SPEC_ID, "
                  + "B.BEST_RTO, B.MAX_RTO, B.MIN_RTO FROM TFR_PTP A INNER JOIN TFR_PTP_SPCT B "
                  + "ON (A.TFR_NUM = B.TFR_NUM AND A.PTP_TYPE = B.PTP_TYPE AND "
                  + "A.PTP_ID = B.PTP_ID AND A.ORD_TYPE = B.ORD_TYPE) "
                  + "WHERE  "
                  + "A.TFR_NUM = :TFR_NUM_1 AND A.PTP_TYPE = :PTP_TYPE AND "
                  + "A.PTP_ID = :PTP_ID AND A.ORD_TYPE = :ORD_TYPE) C "
                  + "ON (A.TFR_NUM = C.TFR_NUM AND A.SPCT_PGP_NUM = C.SPCT_PGP_NUM AND A.PROD_CAT_ID = C.PROD_CAT_ID AND "
                  + "A.GENDER = C.GENDER AND A.SPEC_SCP_ID = C.SPEC_SCP_ID AND A.SPEC_ID = C.SPEC_ID)) "
                  + "LEFT OUTER JOIN "
                  + "SPEC_SCP D ON(A.SPEC_SCP_ID = D.SPEC_SCP_ID))",
              "A.TFR_NUM = :TFR_NUM_2 AND A.SPCT_PGP_NUM = :SPCT_PGP_NUM ",
              "",
              "",
              " C.PTP_TYPE, C.PTP_ID, C.ORD_TYPE, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID",
              checkParameter, columnMap);

      // TFR_NUM is bound under two names, TFR_NUM_1 for the subquery and TFR_NUM_2 for the outer
      // condition, both with the same number.
      statement.setString("TFR_NUM_1", tfrNumber);
      statement.setString("PTP_TYPE", ptpType);
      statement.setBigDecimal("PTP_ID", ptpId);
      statement.setString("ORD_TYPE", ordType);
      statement.setString("SPCT_PGP_NUM", spctPgpNum);
      statement.setString("TFR_NUM_2", tfrNumber);

      ResultSet resultSet = statement.executeQuery();
      RecordSetHelper.loadFromResultSet(resultSet, records);

      statement.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  private boolean generateFromIbi(BigDecimal vendorId, BigDecimal unitId,
      BigDecimal warehouseId, BigDecimal taxRate, boolean notFoundAsZero,
      String tfrNum, VariantHolder<String> errorHolder) {
    // Creates one purchase intent for unitId from its IBI documents of this TFR with EFFECTIVE 'T'
    // and BXI_ENABLED 'F'. Quantities are summed per product over those documents, each product is
    // priced, and header and lines are added and confirmed through confirmFairTransaction with
    // vendorId as the vendor side. With no such documents nothing is created and true is returned.
    // Failures mark rollback and return false.
    try {
      BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      // getStructure fills the three sets with empty header, detail and box layouts; only the
      // header and detail sets are filled here.
      VariantHolder variantHolder = new VariantHolder();
      TransientRecordSet[] masterRecordSets = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet() };
      variantHolder.value = masterRecordSets;

      if (!WaiterFactory
          .getWaiter(PurchaseIntentHome.class).getStructure(
          variantHolder, errorHolder))
        throw new Exception(errorHolder.value);

      RecordSet psiRecordSet = ((RecordSet[]) variantHolder.value)[0];
      RecordSet psiDtlRecordSet = ((RecordSet[]) variantHolder.value)[1];
      NamedStatement statement;

      statement = new NamedStatement(TxUnit.getConnection());
      // Selects the IBI documents of unitId within this TFR that take part in the generation.
      statement
          .prepare("SELECT "
              + "A.UNIT_ID, A.IBI_NUM, A.IBI_TYPE "
              + "FROM IBI A "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.TFR_NUM = :TFR_NUM AND "
              + "A.EFFECTIVE = :EFFECTIVE AND A.BXI_ENABLED = :BXI_ENABLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("TFR_NUM", tfrNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("BXI_ENABLED", "F");

      RecordSet ibiRecordSet = new RecordSet();

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          ibiRecordSet);

      // Placeholders for the IBI numbers in the IN clause; the leading '' keeps the list non-empty
      String ibiNums = "'',";

      int ibiCount = ibiRecordSet.recordCount();

      // Builds one named placeholder per document: with two documents the list becomes
      // '',:IBI_NUM_0,:IBI_NUM_1, followed by a comma that is cut next.
      for (int i = 0; i < ibiCount; i++) {
        ibiNums = ibiNums + ":IBI_NUM_" + i + ",";
      }

      // The list always starts with '',, so both tests hold and the trailing comma is always
      // removed; with no documents it would be just '' but that case never reaches the IN query.
      if ((ibiNums.trim().length() > 0) && (ibiNums.contains(","))) {
        ibiNums = ibiNums.substring(0, ibiNums.length() - 1);
      }

      // All header and line building is skipped when no document qualifies, so the method then
      // only closes the statement and returns true.
      if (ibiRecordSet.recordCount() > 0) {
        // The purchase intent type is reused from earlier runs: first from a PUI of the session
        // owner whose PSI came from 'SLI' documents of unitId with number '*', the shape
        // generatePurchaseIntents writes, then from one sourced from 'IBI', the shape written
        // here. Only the first row found is taken.
        statement.prepare("SELECT "
            + "A.PUI_TYPE "
            + "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
            + "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
        statement.setBigDecimal("UNIT_ID", ownerUnitId);
        statement.setString("SRC_DOC_NUM", "*");
        statement.setString("SRC_DOC_TYPE", "SLI");
        statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

        ResultSet rs = statement.executeQuery();

        String puiType = "";

        if (rs.next()) {
          puiType = rs.getString("PUI_TYPE");
        }

        rs.close();

        if (puiType.length() == 0) {
          statement.prepare("SELECT "
              + "A.PUI_TYPE "
              + "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
              + "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
          statement.setBigDecimal("UNIT_ID", ownerUnitId);
          statement.setString("SRC_DOC_NUM", "*");
          statement.setString("SRC_DOC_TYPE", "IBI");
          statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

          ResultSet rs2 = statement.executeQuery();

          if (rs2.next()) {
            puiType = rs2.getString("PUI_TYPE");
          }

          rs2.close();
        }

        PuiTypeHome puiTypeHome = WaiterFactory
            .getWaiter(PuiTypeHome.class);
        VariantHolder variantHolder2 = new VariantHolder();

        // With no earlier type, the first row of the PuiTypeHome list is used, and an empty type
        // table stops the generation with MSG_TABLE_CAN_NOT_BE_EMPTY.
        if (puiType.length() == 0) {
          variantHolder2.value = new TransientRecordSet();

          if (!puiTypeHome.list(null, variantHolder2, errorHolder)) {
            throw new Exception(errorHolder.value);
          }

          RecordSet puiTypeRecordSet = (RecordSet) variantHolder2.value;

          if (puiTypeRecordSet.recordCount() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel
                .getDefault().getSentence(
                    "MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel
                .getDefault().getCaption("PUI_TYPE")));
          }

          puiType = puiTypeRecordSet.getRecord(0).getField("PUI_TYPE")
              .getString();
        }

        variantHolder2.value = new TransientRecordSet();

        // The type definition supplies PSI_TYPE, RQD_CTRL and the auto-generate and auto-check
        // flags copied onto the new header.
        if (!puiTypeHome.get(puiType, variantHolder2, errorHolder)) {
          throw new Exception(errorHolder.value);
        }

        Record puiTypeRecord = ((RecordSet) variantHolder2.value)
            .getRecord(0);
        // The header records its source as 'IBI', unit unitId and document number '*', which is
        // what the type lookup above and reopenParticipant use to recognise intents built here;
        // its receiving warehouse and vendor come from the caller.
        Record psiRecord = psiRecordSet.append();
        psiRecord.getField("PUI_TYPE").setString(puiType);
        psiRecord.getField("PSI_TYPE").setString(
            puiTypeRecord.getField("PSI_TYPE").getString());
        psiRecord.getField("RCV_WAREH_ID").setNumber(warehouseId);
        psiRecord.getField("VENDER_ID").setNumber(vendorId);
        psiRecord.getField("PUI_AUTO_GEN").setString(
            puiTypeRecord.getField("PUI_AUTO_GEN").getString());
        psiRecord.getField("PUI_AUTO_CHK").setString(
            puiTypeRecord.getField("PUI_AUTO_CHK").getString());
        psiRecord.getField("SLI_AUTO_GEN").setString(
            puiTypeRecord.getField("SLI_AUTO_GEN").getString());
        psiRecord.getField("SLI_AUTO_CHK").setString(
            puiTypeRecord.getField("SLI_AUTO_CHK").getString());
        psiRecord.getField("TFR_NUM").setString(tfrNum);
        psiRecord.getField("RQD_CTRL").setString(
            puiTypeRecord.getField("RQD_CTRL").getString());
        psiRecord.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
        psiRecord.getField("SRC_DOC_TYPE").setString("IBI");
        psiRecord.getField("SRC_DOC_NUM").setString("*");
        psiRecord.getField("BXI_ENABLED").setString("F");
        psiRecord.post();
        // Sums QTY per product over all selected documents and carries the class id needed for
        // pricing; for example 5 of one product in one document and 3 in another give one line of
        // 8.
        statement
            .prepare("SELECT "
                + "A.PROD_ID, C.PROD_CLS_ID, "
                + "SUM(A.QTY) AS QTY "
                + "FROM (IBI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM IN ("
                + ibiNums
                + ") "
                + "GROUP BY A.PROD_ID, C.PROD_CLS_ID ");
        statement.setBigDecimal("UNIT_ID", unitId);
        // Binds the placeholders built above, one per document, with the same index used when they
        // were written.
        for (int i = 0; i < ibiCount; i++) {
          statement.setString("IBI_NUM_" + i, ibiRecordSet
              .getRecord(i).getField("IBI_NUM").getString());
        }

        RecordSet ibiDetailRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            ibiDetailRecordSet);

        Object variantHolder3 = null;
        Object variantHolder4 = null;
        Object variantHolder5 = null;

        PurchasePriceHome purchasePriceHome = WaiterFactory
            .getWaiter(PurchasePriceHome.class);
        ProductClassHome productClassHome = WaiterFactory
            .getWaiter(ProductClassHome.class);
        RetailPriceHome retailPriceHome = WaiterFactory
            .getWaiter(RetailPriceHome.class);
        VariantHolder priceHolder = new VariantHolder();
        priceHolder.value = new PriceValue();
        VariantHolder priceHolder2 = new VariantHolder();
        priceHolder2.value = new PriceValue();
        VariantHolder variantHolder6 = new VariantHolder();
        RecordSet[] productClassRecordSets = new RecordSet[2];
        productClassRecordSets[0] = new RecordSet();
        variantHolder6.value = productClassRecordSets;

        // Same switch as in fillPricedProductLines: 'TP' prices at the class list price, any other
        // value at the purchase price from vendorId.
        String priceSource = WaiterFactory
            .getWaiter(SysParameterHome.class)
            .getValue("PSI_PRICE_SOURCE");

        int detailCount = ibiDetailRecordSet.recordCount();

        for (int j = 0; j < detailCount; j++) {
          BigDecimal prodClsId = ibiDetailRecordSet.getRecord(j)
              .getField("PROD_CLS_ID").getNumber();
          PriceValue priceValue;
          if (priceSource.equals("TP")) {
            if (!productClassHome.get(prodClsId, variantHolder6,
                errorHolder)) {
              throw new Exception(errorHolder.value);
            }

            Record productClassRecord = ((RecordSet[]) variantHolder6
                .value)[0].getRecord(0);

            priceValue = new PriceValue();
            priceValue.unitPrice = productClassRecord.getField(
                "LST_PRICE").getNumber();
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = productClassRecord.getField(
                "LST_PRICE").getNumber();
            priceValue.taxRate = BigDecimal.ZERO;
          } else {
            // With no purchase price, notFoundAsZero gives a zero-priced line with discount 1 and
            // the passed taxRate; otherwise the whole generation fails with the lookup's message.
            if (!purchasePriceHome.get(ownerUnitId, vendorId, "FT",
                null, prodClsId, priceHolder, errorHolder)) {
              if (notFoundAsZero) {
                ((PriceValue) priceHolder.value).prodClsId = prodClsId;
                ((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
                ((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
                ((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
                ((PriceValue) priceHolder.value).taxRate = taxRate;
              } else {
                throw new Exception(errorHolder.value);
              }
            }

            priceValue = (PriceValue) priceHolder.value;
          }

          PriceValue priceValue2 = null;

          // The retail price owner is the receiving warehouse, or Global.GLOBAL_ID without one.
          // priceValue2 is declared inside the loop, so a missing retail price leaves the market
          // fields of this line unset instead of reusing the previous product's.
          if (retailPriceHome
              .get(ownerUnitId,
                  (warehouseId == null ? Global.GLOBAL_ID
                      : warehouseId), "PB", prodClsId,
                  priceHolder2, errorHolder)) {
            priceValue2 = (PriceValue) priceHolder2.value;
          }

          Record psiDetailRecord = psiDtlRecordSet.append();
          psiDetailRecord.getField("PROD_ID").setNumber(
              ibiDetailRecordSet.getRecord(j).getField("PROD_ID")
                  .getNumber());
          psiDetailRecord.getField("UNIT_PRICE").setNumber(
              priceValue.unitPrice);
          psiDetailRecord.getField("DISC_RATE").setNumber(
              priceValue.discountRate);
          psiDetailRecord.getField("FNL_PRICE").setNumber(
              priceValue.finalPrice);
          psiDetailRecord.getField("TAX_RATE").setNumber(
              priceValue.taxRate);
          psiDetailRecord.getField("QTY").setNumber(
              ibiDetailRecordSet.getRecord(j).getField("QTY")
                  .getNumber());
          psiDetailRecord.getField("VAL").setNumber(
              ibiDetailRecordSet.getRecord(j).getField("QTY")
                  .getNumber().multiply(priceValue.finalPrice));
          // Tax is backed out of the tax-inclusive value, QTY × FNL_PRICE × rate / (1 + rate), at
          // two decimals with rounding mode 4, half-up: 8 pieces at 56.50 with rate 0.13 give 452
          // × 0.13 / 1.13 = 52.00.
          psiDetailRecord
              .getField("TAX")
              .setNumber(
                  ibiDetailRecordSet
                      .getRecord(j)
                      .getField("QTY")
                      .getNumber()
                      .multiply(priceValue.finalPrice)
                      .multiply(priceValue.taxRate)
                      .divide(priceValue.taxRate.add(BigDecimal.ONE), 2, 4));

          if (priceValue2 != null) {
            psiDetailRecord
                .getField("MK_UNIT_PRICE")
                .setNumber(
                    priceValue2.finalPrice);
            // MKV is the retail final price times QTY, rounded half-up to two decimals.
            psiDetailRecord.getField("MKV")
                .setNumber(
                    priceValue2.finalPrice
                        .multiply(
                            ibiDetailRecordSet
                                .getRecord(j)
                                .getField("QTY")
                                .getNumber())
                        .setScale(2, 4));
          }

          psiDetailRecord.post();
        }

        // unitId becomes the OWNER_ID for adding and confirming the purchase intent, and vendorId
        // the OWNER_ID for confirming and checking the linked sales side.
        if (!confirmFairTransaction(vendorId, unitId, variantHolder,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      statement.close();

      return true;
    } catch (Exception e) {
      // Rollback also undoes whatever confirmFairTransaction had already written in this
      // transaction.
      TxUnit.setRollback();
      ExceptionFormat.format(e, errorHolder);

      return false;
    }
  }

  private boolean generateFromBxi(BigDecimal vendorId, BigDecimal unitId,
      BigDecimal warehouseId, BigDecimal taxRate, boolean notFoundAsZero,
      String tfrNum, VariantHolder<String> errorHolder) {
    // Box version of generateFromIbi. It selects the IBI documents of unitId in this TFR with
    // EFFECTIVE 'T' and BXI_ENABLED 'T', sums BOX per class, colour, edition, EGN_STR, SAT_ID and
    // UNIT_QTY, copies those rows into the box set of a new purchase intent and lets
    // fillPricedProductLines expand them into priced product lines before confirmFairTransaction
    // adds and confirms it. Nothing is created when no document qualifies.
    try {
      BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      VariantHolder variantHolder = new VariantHolder();
      TransientRecordSet[] masterRecordSets = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet() };
      variantHolder.value = masterRecordSets;

      if (!WaiterFactory
          .getWaiter(PurchaseIntentHome.class).getStructure(
          variantHolder, errorHolder))
        throw new Exception(errorHolder.value);

      RecordSet psiRecordSet = ((RecordSet[]) variantHolder.value)[0];
      RecordSet psiDetailRecordSet = ((RecordSet[]) variantHolder.value)[1];
      // Unlike the product-line generator, this one also fills the third set with box rows.
      RecordSet psiBxiRecordSet = ((RecordSet[]) variantHolder.value)[2];
      NamedStatement statement;

      statement = new NamedStatement(TxUnit.getConnection());
      statement
          .prepare("SELECT "
              + "A.UNIT_ID, A.IBI_NUM, A.IBI_TYPE "
              + "FROM IBI A "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.TFR_NUM = :TFR_NUM AND "
              + "A.EFFECTIVE = :EFFECTIVE AND A.BXI_ENABLED = :BXI_ENABLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("TFR_NUM", tfrNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("BXI_ENABLED", "T");

      RecordSet ibiRecordSet = new RecordSet();

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          ibiRecordSet);

      // Placeholders for the IBI numbers in the IN clause; the leading '' keeps the list non-empty
      String ibiNums = "'',";

      int ibiCount = ibiRecordSet.recordCount();

      // Placeholders as in generateFromIbi; three documents give
      // '',:IBI_NUM_0,:IBI_NUM_1,:IBI_NUM_2 once the last comma is cut.
      for (int i = 0; i < ibiCount; i++) {
        ibiNums = ibiNums + ":IBI_NUM_" + i + ",";
      }

      if ((ibiNums.trim().length() > 0) && (ibiNums.contains(","))) {
        ibiNums = ibiNums.substring(0, ibiNums.length() - 1);
      }

      if (ibiRecordSet.recordCount() > 0) {
        statement.prepare("SELECT "
            + "A.PUI_TYPE "
            + "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
            + "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
        statement.setBigDecimal("UNIT_ID", ownerUnitId);
        statement.setString("SRC_DOC_NUM", "*");
        statement.setString("SRC_DOC_TYPE", "SLI");
        statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

        ResultSet rs = statement.executeQuery();

        String puiType = "";

        if (rs.next()) {
          puiType = rs.getString("PUI_TYPE");
        }

        rs.close();

        // Falls back to a PUI whose PSI came from 'IBI' documents of unitId, the source written on
        // headers built by both IBI generators.
        if (puiType.length() == 0) {
          statement.prepare("SELECT "
              + "A.PUI_TYPE "
              + "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
              + "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
          statement.setBigDecimal("UNIT_ID", ownerUnitId);
          statement.setString("SRC_DOC_NUM", "*");
          statement.setString("SRC_DOC_TYPE", "IBI");
          statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

          ResultSet rs2 = statement.executeQuery();

          if (rs2.next()) {
            puiType = rs2.getString("PUI_TYPE");
          }

          rs2.close();
        }

        PuiTypeHome puiTypeHome = WaiterFactory
            .getWaiter(PuiTypeHome.class);
        VariantHolder variantHolder2 = new VariantHolder();

        if (puiType.length() == 0) {
          variantHolder2.value = new TransientRecordSet();

          if (!puiTypeHome.list(null, variantHolder2, errorHolder)) {
            throw new Exception(errorHolder.value);
          }

          RecordSet puiTypeRecordSet = (RecordSet) variantHolder2.value;

          if (puiTypeRecordSet.recordCount() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel
                .getDefault().getSentence(
                    "MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel
                .getDefault().getCaption("PUI_TYPE")));
          }

          puiType = puiTypeRecordSet.getRecord(0).getField("PUI_TYPE")
              .getString();
        }

        variantHolder2.value = new TransientRecordSet();

        if (!puiTypeHome.get(puiType, variantHolder2, errorHolder)) {
          throw new Exception(errorHolder.value);
        }

        Record puiTypeRecord = ((RecordSet) variantHolder2.value)
            .getRecord(0);
        Record psiRecord = psiRecordSet.append();
        psiRecord.getField("PUI_TYPE").setString(puiType);
        psiRecord.getField("PSI_TYPE").setString(
            puiTypeRecord.getField("PSI_TYPE").getString());
        psiRecord.getField("RCV_WAREH_ID").setNumber(warehouseId);
        psiRecord.getField("VENDER_ID").setNumber(vendorId);
        psiRecord.getField("PUI_AUTO_GEN").setString(
            puiTypeRecord.getField("PUI_AUTO_GEN").getString());
        psiRecord.getField("PUI_AUTO_CHK").setString(
            puiTypeRecord.getField("PUI_AUTO_CHK").getString());
        psiRecord.getField("SLI_AUTO_GEN").setString(
            puiTypeRecord.getField("SLI_AUTO_GEN").getString());
        psiRecord.getField("SLI_AUTO_CHK").setString(
            puiTypeRecord.getField("SLI_AUTO_CHK").getString());
        psiRecord.getField("TFR_NUM").setString(tfrNum);
        psiRecord.getField("RQD_CTRL").setString(
            puiTypeRecord.getField("RQD_CTRL").getString());
        psiRecord.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
        psiRecord.getField("SRC_DOC_TYPE").setString("IBI");
        psiRecord.getField("SRC_DOC_NUM").setString("*");
        // BXI_ENABLED 'T' on the header matches the box documents it is built from.
        psiRecord.getField("BXI_ENABLED").setString("T");
        psiRecord.post();
        // Groups the box rows of all selected documents; two documents each with 2 boxes of the
        // same class, colour, edition, EGN_STR, SAT_ID and UNIT_QTY give one row with BOX 4. These
        // columns are also the ones fillPricedProductLines binds, so the same set feeds both the
        // box rows and the line expansion.
        statement
            .prepare("SELECT "
                + "A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                + "A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX "
                + "FROM (IBI_BXI A INNER JOIN IBI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM)) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM IN ("
                + ibiNums
                + ") "
                + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID , A.UNIT_QTY");
        statement.setBigDecimal("UNIT_ID", unitId);
        for (int i = 0; i < ibiCount; i++) {
          statement.setString("IBI_NUM_" + i, ibiRecordSet
              .getRecord(i).getField("IBI_NUM").getString());
        }

        RecordSet ibiDetailRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            ibiDetailRecordSet);

        int detailCount = ibiDetailRecordSet.recordCount();

        for (int j = 0; j < detailCount; j++) {
          // Each grouped row is copied field by field into the intent's box set.
          Record psiBxiRecord = psiBxiRecordSet.append();
          psiBxiRecord.getField("PROD_CLS_ID").setNumber(
              ibiDetailRecordSet.getRecord(j)
                  .getField("PROD_CLS_ID").getNumber());
          psiBxiRecord.getField("COLOR_ID").setNumber(
              ibiDetailRecordSet.getRecord(j)
                  .getField("COLOR_ID").getNumber());
          psiBxiRecord.getField("EDITION").setString(
              ibiDetailRecordSet.getRecord(j)
                  .getField("EDITION").getString());
          psiBxiRecord.getField("EGN_STR").setString(
              ibiDetailRecordSet.getRecord(j)
                  .getField("EGN_STR").getString());
          psiBxiRecord.getField("SAT_ID").setNumber(
              ibiDetailRecordSet.getRecord(j).getField("SAT_ID")
                  .getNumber());
          psiBxiRecord.getField("UNIT_QTY").setNumber(
              ibiDetailRecordSet.getRecord(j)
                  .getField("UNIT_QTY").getNumber());
          psiBxiRecord.getField("BOX").setNumber(
              ibiDetailRecordSet.getRecord(j).getField("BOX")
                  .getNumber());
          psiBxiRecord.post();
        }

        // warehouseId is passed as the retail price owner and taxRate as the rate for zero-priced
        // lines; the lines land in the detail set of the same structure.
        if (!fillPricedProductLines(ibiDetailRecordSet,
            psiDetailRecordSet, vendorId, warehouseId, taxRate,
            notFoundAsZero, errorHolder)) {
          throw new Exception(errorHolder.value);
        }

        if (!confirmFairTransaction(vendorId, unitId, variantHolder,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      statement.close();

      return true;
    } catch (Exception e) {
      TxUnit.setRollback();
      ExceptionFormat.format(e, errorHolder);

      return false;
    }
  }

  private boolean generatePurchaseIntents(final BigDecimal venderId,
                                          final BigDecimal unitId,
                                          final BigDecimal rcvWarehId,
                                          final BigDecimal taxRate,
                                          final boolean dumpPrice,
                                          final String tfrNum,
                                          final VariantHolder<String> mostUsefulErrorHolder) {
    // Builds a purchase intent from sales intents. It collects the effective PSI numbers with
    // BXI_ENABLED 'F' and an SLI of unitId in this TFR, sums their PSI_DTL quantities per product,
    // prices each product and hands header and lines to confirmFairTransaction. The PUI type is
    // reused from a PUI on the same PSI numbers or taken from the first type in the list. Returns
    // true without creating anything when no PSI qualifies; on failure the message is formatted
    // and false returned.
    try {
      final BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      final VariantHolder<Object> structures = new VariantHolder<Object>();
      structures.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
      if (!WaiterFactory.getWaiter(PurchaseIntentHome.class).getStructure(structures, mostUsefulErrorHolder)) {
        throw new Exception(mostUsefulErrorHolder.value);
      }
      final RecordSet psiHdrds = ((RecordSet[]) structures.value)[0];
      final RecordSet psiDtlds = ((RecordSet[]) structures.value)[1];

      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("SELECT A.PSI_NUM FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND B.VENDER_ID = :VENDER_ID AND B.TFR_NUM = :TFR_NUM AND " +
          "B.EFFECTIVE = :EFFECTIVE AND B.BXI_ENABLED = :BXI_ENABLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("VENDER_ID", unitId);
      statement.setString("TFR_NUM", tfrNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("BXI_ENABLED", "F");
      final RecordSet psiNumRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), psiNumRs);

      // Each PSI_NUM is quoted into the list text; with PSI numbers P1 and P2 the list becomes
      // '','P1','P2' once the trailing comma is cut.
      String psiNumStr = "'',";
      final int psiNumRsSize = psiNumRs.recordCount();
      for (int i = 0; i < psiNumRsSize; i += 1) {
        psiNumStr += "'" + psiNumRs.getRecord(i).getField("PSI_NUM").getString() + "',";
      }
      if (psiNumStr.trim().length() > 0) {
        if (psiNumStr.contains(",")) {
          psiNumStr = psiNumStr.substring(0, psiNumStr.length() - 1);
        }
      }

      // Nothing is generated when no PSI qualifies; the method then just closes the statement.
      if (psiNumRs.recordCount() > 0) {
        // Takes the type of the first PUI found on any of these PSI numbers.
        statement.prepare("SELECT A.PUI_TYPE FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE "
            + "A.PSI_NUM IN (" + psiNumStr + ") AND B.VENDER_ID = :VENDER_ID");
        statement.setBigDecimal("VENDER_ID", unitId);
        final ResultSet rs = statement.executeQuery();
        String puiType = "";
        if (rs.next()) {
          puiType = rs.getString("PUI_TYPE");
        }
        rs.close();

        // 从进货类型表中获取上次定义的进货类型，如果未定义，则取进货类型表中第一条记录的进货类型字段
        final PuiTypeHome puiTypeHome = WaiterFactory.getWaiter(PuiTypeHome.class);
        final VariantHolder<Object> variantHolder = new VariantHolder<Object>();
        variantHolder.value = new TransientRecordSet();
        // The test trims first, so a type made only of spaces also counts as undefined and is
        // replaced by the first listed type.
        if (puiType.trim().length() == 0) {
          if (!puiTypeHome.list(null, variantHolder, mostUsefulErrorHolder)) {
            throw new Exception(mostUsefulErrorHolder.value);
          }
          final RecordSet puiTypeRs = (RecordSet) variantHolder.value;
          if (puiTypeRs.recordCount() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel.getDefault()
                .getCaption("PUI_TYPE")));
          }
          puiType = puiTypeRs.getRecord(0).getField("PUI_TYPE").getString();
        }
        // 获取进货类型定义
        variantHolder.value = new TransientRecordSet();
        if (!puiTypeHome.get(puiType, variantHolder, mostUsefulErrorHolder)) {
          throw new Exception(mostUsefulErrorHolder.value);
        }
        final Record puiTypeRd = ((RecordSet) variantHolder.value).getRecord(0);

        // 准备进货意向表头
        final Record psiHdrd = psiHdrds.append();
        // SRC_DOC_TYPE 'SLI', unit unitId and number '*' are the values the IBI generators' first
        // type lookup and reopenParticipant search for.
        psiHdrd.getField("PUI_TYPE").setString(puiType);
        psiHdrd.getField("PSI_TYPE").setString(puiTypeRd.getField("PSI_TYPE").getString());
        psiHdrd.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        psiHdrd.getField("VENDER_ID").setNumber(venderId);
        psiHdrd.getField("PUI_AUTO_GEN").setString(puiTypeRd.getField("PUI_AUTO_GEN").getString());
        psiHdrd.getField("PUI_AUTO_CHK").setString(puiTypeRd.getField("PUI_AUTO_CHK").getString());
        psiHdrd.getField("SLI_AUTO_GEN").setString(puiTypeRd.getField("SLI_AUTO_GEN").getString());
        psiHdrd.getField("SLI_AUTO_CHK").setString(puiTypeRd.getField("SLI_AUTO_CHK").getString());
        psiHdrd.getField("TFR_NUM").setString(tfrNum);
        psiHdrd.getField("RQD_CTRL").setString(puiTypeRd.getField("RQD_CTRL").getString());
        psiHdrd.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
        psiHdrd.getField("SRC_DOC_TYPE").setString("SLI");
        psiHdrd.getField("SRC_DOC_NUM").setString("*");
        psiHdrd.getField("BXI_ENABLED").setString("F");
        psiHdrd.post();

        // 查询销售组成员在指定交易汇及其中的销售数据
        statement.prepare("SELECT B.PROD_ID, D.PROD_CLS_ID, SUM(B.QTY) AS QTY FROM "
            + "(((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.PSI_NUM IN (" + psiNumStr + ") " + "GROUP BY B.PROD_ID, D.PROD_CLS_ID ");
        // Sums QTY per product across all the selected PSI numbers, restricted to SLI rows of
        // unitId, with the class id used for pricing.
        statement.setBigDecimal("UNIT_ID", unitId);
        final RecordSet sliRs = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), sliRs);

        // 收集定价所需的变量
        PriceValue pv = null;
        // pv and lstClsPv keep the last price computed for their source; each row sets the one
        // matching sliPriceSource before the ternaries below read it.
        PriceValue markPv = null;
        PriceValue lstClsPv = null;
        final PurchasePriceHome ppHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
        final ProductClassHome pcHome = WaiterFactory.getWaiter(ProductClassHome.class);
        final RetailPriceHome rpHome = WaiterFactory.getWaiter(RetailPriceHome.class);
        final VariantHolder<Object> pvVariantHolder = new VariantHolder<Object>();
        pvVariantHolder.value = new PriceValue();
        final VariantHolder<Object> rpvVariantHolder = new VariantHolder<Object>();
        rpvVariantHolder.value = new PriceValue();
        final VariantHolder<Object> lCPvVariantHolder = new VariantHolder<Object>();
        final RecordSet[] pvs = new RecordSet[2];
        pvs[0] = new RecordSet();
        lCPvVariantHolder.value = pvs;
        final SysParameterHome sysParamHome = WaiterFactory.getWaiter(SysParameterHome.class);
        final String sliPriceSource = sysParamHome.getValue("PSI_PRICE_SOURCE");

        final int sliRsSize = sliRs.recordCount();
        for (int i = 0; i < sliRsSize; i += 1) {
          final BigDecimal prodClsId = sliRs.getRecord(i).getField("PROD_CLS_ID").getNumber();
          if (sliPriceSource.equals("TP")) {
            if (!pcHome.get(prodClsId, lCPvVariantHolder, mostUsefulErrorHolder)) {
              throw new Exception(mostUsefulErrorHolder.value);
            }
            final Record lstClsPd = ((RecordSet[]) lCPvVariantHolder.value)[0].getRecord(0);
            lstClsPv = new PriceValue();
            lstClsPv.unitPrice = lstClsPd.getField("LST_PRICE").getNumber();
            lstClsPv.discountRate = BigDecimal.ONE;
            lstClsPv.finalPrice = lstClsPd.getField("LST_PRICE").getNumber();
            lstClsPv.taxRate = BigDecimal.ZERO;
          } else {
            if (!ppHome.get(ownerId, venderId, "FT", null, prodClsId, (VariantHolder) pvVariantHolder, mostUsefulErrorHolder)) {
              // dumpPrice allows a zero-priced line with the given taxRate when no purchase price
              // exists; otherwise the missing price aborts the generation.
              if (dumpPrice) {
                ((PriceValue) pvVariantHolder.value).prodClsId = prodClsId;
                ((PriceValue) pvVariantHolder.value).unitPrice = BigDecimal.ZERO;
                ((PriceValue) pvVariantHolder.value).discountRate = BigDecimal.ONE;
                ((PriceValue) pvVariantHolder.value).finalPrice = BigDecimal.ZERO;
                ((PriceValue) pvVariantHolder.value).taxRate = taxRate;
              } else {
                throw new Exception(mostUsefulErrorHolder.value);
              }
            }
            pv = (PriceValue) pvVariantHolder.value;
          }
          // markPv is reset to null when the retail lookup fails, so a previous product's market
          // price is never written on this line.
          if (rpHome.get(ownerId, rcvWarehId == null ? Global.GLOBAL_ID : rcvWarehId, "PB", prodClsId, (VariantHolder) rpvVariantHolder,
              mostUsefulErrorHolder)) {
            markPv = (PriceValue) rpvVariantHolder.value;
          } else {
            markPv = null;
          }
          final Record psiDtld = psiDtlds.append();
          psiDtld.getField("PROD_ID").setNumber(sliRs.getRecord(i).getField("PROD_ID").getNumber());
          psiDtld.getField("UNIT_PRICE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.unitPrice : pv.unitPrice);
          psiDtld.getField("DISC_RATE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.discountRate : pv.discountRate);
          psiDtld.getField("FNL_PRICE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.finalPrice : pv.finalPrice);
          psiDtld.getField("TAX_RATE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.taxRate : pv.taxRate);
          psiDtld.getField("QTY").setNumber(sliRs.getRecord(i).getField("QTY").getNumber());
          psiDtld.getField("VAL").setNumber(
              (sliPriceSource.equals("TP") ? sliRs.getRecord(i).getField("QTY").getNumber().multiply(lstClsPv.finalPrice) : sliRs
                  .getRecord(i).getField("QTY").getNumber().multiply(pv.finalPrice)));
          // TAX = VAL × rate / (1 + rate), two decimals, ROUND_HALF_UP; on the list-price path the
          // rate is 0 and TAX is 0.
          psiDtld.getField("TAX").setNumber(
              (sliPriceSource.equals("TP") ? sliRs.getRecord(i).getField("QTY").getNumber().multiply(lstClsPv.finalPrice)
                  .multiply(lstClsPv.taxRate).divide(lstClsPv.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP) : sliRs.getRecord(i)
                  .getField("QTY").getNumber().multiply(pv.finalPrice).multiply(pv.taxRate)
                  .divide(pv.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP)));
          if (markPv != null) {
            psiDtld.getField("MK_UNIT_PRICE").setNumber(markPv.finalPrice);
            psiDtld.getField("MKV").setNumber(
                markPv.finalPrice.multiply(sliRs.getRecord(i).getField("QTY").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
          }
          psiDtld.post();
        }


        // venderId is the vendor side and unitId the buying side for the add, confirm and check
        // steps.
        if (!confirmFairTransaction(venderId, unitId, structures, mostUsefulErrorHolder)) {
          throw new Exception(mostUsefulErrorHolder.value);
        }
      }

      statement.close();

      return true;
    } catch (final Exception e) {
      ExceptionFormat.format(e, mostUsefulErrorHolder);

      return false;
    }
  }

  private boolean generateBoxPurchaseIntents(final BigDecimal venderId,
                                             final BigDecimal unitId,
                                             final BigDecimal rcvWarehId,
                                             final BigDecimal taxRate,
                                             final boolean dumpPrice,
                                             final String tfrNum,
                                             final VariantHolder<String> mostUsefulErrorHolder) {
    // Box counterpart of generatePurchaseIntents. It collects the effective PSI numbers with
    // BXI_ENABLED 'T' and an SLI of unitId in this TFR, sums PSI_BXI boxes per class, colour,
    // edition, EGN_STR, SAT_ID and UNIT_QTY, copies them into the box set, expands them into
    // priced lines with fillPricedProductLines and confirms through confirmFairTransaction. With
    // no qualifying PSI nothing is created. Failures mark rollback and return false.
    try {
      final VariantHolder<Object> structures = new VariantHolder<Object>();
      structures.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
      if (!WaiterFactory.getWaiter(PurchaseIntentHome.class).getStructure(structures, mostUsefulErrorHolder)) {
        throw new Exception(mostUsefulErrorHolder.value);
      }
      final RecordSet psiHdrds = ((RecordSet[]) structures.value)[0];
      final RecordSet psiDtlds = ((RecordSet[]) structures.value)[1];
      final RecordSet psiBxids = ((RecordSet[]) structures.value)[2];

      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("SELECT A.PSI_NUM FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND B.VENDER_ID = :VENDER_ID AND B.TFR_NUM = :TFR_NUM AND " +
          "B.EFFECTIVE = :EFFECTIVE AND B.BXI_ENABLED = :BXI_ENABLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("VENDER_ID", unitId);
      statement.setString("TFR_NUM", tfrNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("BXI_ENABLED", "T");
      final RecordSet psiNumRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), psiNumRs);

      String psiNumStr = "'',";
      final int psiNumRsSize = psiNumRs.recordCount();
      for (int i = 0; i < psiNumRsSize; i += 1) {
        psiNumStr += "'" + psiNumRs.getRecord(i).getField("PSI_NUM").getString() + "',";
      }
      if (psiNumStr.trim().length() > 0) {
        if (psiNumStr.contains(",")) {
          psiNumStr = psiNumStr.substring(0, psiNumStr.length() - 1);
        }
      }

      if (psiNumRs.recordCount() > 0) {
        statement.prepare("SELECT A.PUI_TYPE FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE "
            + "A.PSI_NUM IN (" + psiNumStr + ") AND B.VENDER_ID = :VENDER_ID");
        statement.setBigDecimal("VENDER_ID", unitId);
        final ResultSet rs = statement.executeQuery();
        String puiType = "";
        if (rs.next()) {
          puiType = rs.getString("PUI_TYPE");
        }
        rs.close();

        // 从进货类型表中获取上次定义的进货类型，如果未定义，则取进货类型表中第一条记录的进货类型字段
        final PuiTypeHome puiTypeHome = WaiterFactory.getWaiter(PuiTypeHome.class);
        final VariantHolder<Object> variantHolder = new VariantHolder<Object>();
        variantHolder.value = new TransientRecordSet();
        if (puiType.trim().length() == 0) {
          if (!puiTypeHome.list(null, variantHolder, mostUsefulErrorHolder)) {
            throw new Exception(mostUsefulErrorHolder.value);
          }
          final RecordSet puiTypeRs = (RecordSet) variantHolder.value;
          if (puiTypeRs.recordCount() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel.getDefault()
                .getCaption("PUI_TYPE")));
          }
          puiType = puiTypeRs.getRecord(0).getField("PUI_TYPE").getString();
        }
        // 获取进货类型定义
        variantHolder.value = new TransientRecordSet();
        if (!puiTypeHome.get(puiType, variantHolder, mostUsefulErrorHolder)) {
          throw new Exception(mostUsefulErrorHolder.value);
        }
        final Record puiTypeRd = ((RecordSet) variantHolder.value).getRecord(0);

        // 准备进货意向表头
        final Record psiHdrd = psiHdrds.append();
        psiHdrd.getField("PUI_TYPE").setString(puiType);
        psiHdrd.getField("PSI_TYPE").setString(puiTypeRd.getField("PSI_TYPE").getString());
        psiHdrd.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        psiHdrd.getField("VENDER_ID").setNumber(venderId);
        psiHdrd.getField("PUI_AUTO_GEN").setString(puiTypeRd.getField("PUI_AUTO_GEN").getString());
        psiHdrd.getField("PUI_AUTO_CHK").setString(puiTypeRd.getField("PUI_AUTO_CHK").getString());
        psiHdrd.getField("SLI_AUTO_GEN").setString(puiTypeRd.getField("SLI_AUTO_GEN").getString());
        psiHdrd.getField("SLI_AUTO_CHK").setString(puiTypeRd.getField("SLI_AUTO_CHK").getString());
        psiHdrd.getField("TFR_NUM").setString(tfrNum);
        psiHdrd.getField("RQD_CTRL").setString(puiTypeRd.getField("RQD_CTRL").getString());
        psiHdrd.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
        psiHdrd.getField("SRC_DOC_TYPE").setString("SLI");
        psiHdrd.getField("SRC_DOC_NUM").setString("*");
        // BXI_ENABLED 'T' on the header matches the box PSI documents it is built from.
        psiHdrd.getField("BXI_ENABLED").setString("T");
        psiHdrd.post();

        // 查询销售组成员在指定交易汇及其中的装箱数据
        statement
            .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX FROM "
                + "(PSI_BXI A INNER JOIN SLI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE B.UNIT_ID = :UNIT_ID AND " + "A.PSI_NUM IN (" + psiNumStr
                + ") " + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID , A.UNIT_QTY");
        statement.setBigDecimal("UNIT_ID", unitId);
        final RecordSet sliBxiRs = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), sliBxiRs);

        // Grouped box rows are copied unchanged into the box set; the same record set is then
        // expanded into product lines.
        final int sliBxiRsSize = sliBxiRs.recordCount();
        for (int i = 0; i < sliBxiRsSize; i += 1) {
          final Record psiBxid = psiBxids.append();
          psiBxid.getField("PROD_CLS_ID").setNumber(sliBxiRs.getRecord(i).getField("PROD_CLS_ID").getNumber());
          psiBxid.getField("COLOR_ID").setNumber(sliBxiRs.getRecord(i).getField("COLOR_ID").getNumber());
          psiBxid.getField("EDITION").setString(sliBxiRs.getRecord(i).getField("EDITION").getString());
          psiBxid.getField("EGN_STR").setString(sliBxiRs.getRecord(i).getField("EGN_STR").getString());
          psiBxid.getField("SAT_ID").setNumber(sliBxiRs.getRecord(i).getField("SAT_ID").getNumber());
          psiBxid.getField("UNIT_QTY").setNumber(sliBxiRs.getRecord(i).getField("UNIT_QTY").getNumber());
          psiBxid.getField("BOX").setNumber(sliBxiRs.getRecord(i).getField("BOX").getNumber());
          psiBxid.post();
        }

        // rcvWarehId is the retail price owner and dumpPrice allows zero prices; the priced lines
        // land in the detail set of the same structure.
        if (!fillPricedProductLines(sliBxiRs, psiDtlds, venderId, rcvWarehId, taxRate, dumpPrice, mostUsefulErrorHolder)) {
          throw new Exception(mostUsefulErrorHolder.value);
        }

        if (!confirmFairTransaction(venderId, unitId, structures, mostUsefulErrorHolder)) {
          throw new Exception(mostUsefulErrorHolder.value);
        }
      }

      statement.close();

      return true;
    } catch (final Exception e) {
      TxUnit.setRollback();
      ExceptionFormat.format(e, mostUsefulErrorHolder);

      return false;
    }
  }

  private static final String spctQuery = "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID, A.BEST_RTO, A.MAX_RTO, A.MIN_RTO FROM (TFR_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  private static final String spctPtpQuery = "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID, C.PTP_TYPE, C.PTP_ID, C.ORD_TYPE, D.SPEC_GRP_ID, A.BEST_RTO AS DFLT_BEST_RTO, A.MAX_RTO AS DFLT_MAX_RTO, A.MIN_RTO AS DFLT_MIN_RTO, C.BEST_RTO AS BEST_RTO, C.MAX_RTO AS MAX_RTO, C.MIN_RTO AS MIN_RTO, $IIF$(C.TFR_NUM IS NOT NULL, 'T', 'F') AS FUD FROM (((TFR_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, A.ORD_TYPE, A.SPCT_PGP_NUM, B.PROD_CAT_ID, B.GENDER, B.SPEC_SCP_ID, B.SPEC_ID, B.BEST_RTO, B.MAX_RTO, B.MIN_RTO FROM TFR_PTP A INNER JOIN TFR_PTP_SPCT B ON (A.TFR_NUM = B.TFR_NUM AND A.PTP_TYPE = B.PTP_TYPE AND A.PTP_ID = B.PTP_ID AND A.ORD_TYPE = B.ORD_TYPE) WHERE  A.TFR_NUM = :TFR_NUM_1 AND A.PTP_TYPE = :PTP_TYPE AND A.PTP_ID = :PTP_ID AND A.ORD_TYPE = :ORD_TYPE) C ON (A.TFR_NUM = C.TFR_NUM AND A.SPCT_PGP_NUM = C.SPCT_PGP_NUM AND A.PROD_CAT_ID = C.PROD_CAT_ID AND A.GENDER = C.GENDER AND A.SPEC_SCP_ID = C.SPEC_SCP_ID AND A.SPEC_ID = C.SPEC_ID)) LEFT OUTER JOIN SPEC_SCP D ON(A.SPEC_SCP_ID = D.SPEC_SCP_ID))";

  /**
   * Messages of this class are read from the Res bundle of its own package when the class loads; a
   * missing bundle makes getBundle throw MissingResourceException and the class fails to
   * initialise.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.
      getBundle(SalesFairWaiter.class.getPackage().getName() + ".Res");

  public boolean flushParticipant(Object key, Object data, VariantHolder<Object> newContent, VariantHolder<String> error) {
    // Saves participant deltas for one TFR. It checks permissions per kind of change, guards the
    // header state, refuses to delete or re-key a participant that already has live intents, saves
    // into TFR_PTP and then verifies every participant is still linked to the vendor. The saved
    // deltas are returned in newContent. Any failure marks rollback and returns false.
    try {
      String tfrNum = (String) key;
      DeltaRecordSet drs = (DeltaRecordSet) data;
      boolean checkForAdd = false;
      boolean checkForModify = false;
      boolean checkForDelete = false;
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // Each state is validated against its permission once, on the first row in that state, and
      // the loop stops early once all three states have been seen; a set of only state 1 rows asks
      // for the add permission a single time.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 1
            && checkForAdd == false) {
          if (!sysUserPaHome.validate(null,
              "SALES_FAIR_PARTICIPANT_ADD",
              Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);

          } else {

            checkForAdd = true;
          }
        }

        if (drs.getState(i) == 2
            && checkForModify == false) {
          if (!sysUserPaHome.validate(null,
              "SALES_FAIR_PARTICIPANT_MODIFY",
              Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);
          } else {
            checkForModify = true;
          }
        }

        if (drs.getState(i) == 3
            && checkForDelete == false) {
          if (!sysUserPaHome.validate(null,
              "SALES_FAIR_PARTICIPANT_DELETE",
              Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);
          } else {
            checkForDelete = true;
          }
        }

        if (checkForAdd && checkForModify && checkForDelete) {
          break;
        }
      }

      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);

      // CHECKED_TRADE_FAIR_UPDATABLE_DATA is a semicolon list of table names, for example
      // TFR_DTL;TFR_PTP; here only the presence of TFR_PTP matters. A null value would make split
      // throw and the flush fail.
      String parameterValue = sysParameterHome
          .getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

      String[] checkedTradeFairUpdatableData = parameterValue.split(";");

      ArrayList<String> as = new ArrayList<String>();

      for (String checkedTradeFairUpdatableData2 : checkedTradeFairUpdatableData) {
        as.add(checkedTradeFairUpdatableData2);
      }

      boolean tfrPtpUpdatable = as.contains("TFR_PTP");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // SET CHECKED = CHECKED changes nothing; the update counts matching rows, proving the header
      // exists for this owner, is not deleted or closed and has an allowed CHECKED value, and it
      // also takes the header's row lock for the rest of the transaction.
      ns.prepare("UPDATE TFR SET CHECKED = CHECKED "
          + "WHERE TFR_NUM = :TFR_NUM "
          + "AND VENDER_ID = :VENDER_ID " + "AND DELETED = :DELETED "
          + "AND CHECKED IN (:CHECKED_1, :CHECKED_2) "
          + "AND CLOSED = :CLOSED");
      ns.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID"));

      ns.setString("TFR_NUM", tfrNum);

      ns.setString("DELETED", "F");

      ns.setString("CHECKED_1", "T");

      // When TFR_PTP is listed both placeholders are 'T', so only a checked header passes;
      // otherwise the list is ('T', 'F') and either CHECKED value passes.
      ns.setString("CHECKED_2", tfrPtpUpdatable ? "T" : "F");

      ns.setString("CLOSED", "F");

      if (ns.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                DataModel.getDefault().getCaption("TFR"), tfrNum));
      }

      // Vendor and hierarchy of the header; UNIT_HIER_ID decides which vendor is used and which
      // link rule is checked after the save.
      ns.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR "
          + "WHERE TFR_NUM = :TFR_NUM");
      ns.setString("TFR_NUM", tfrNum);
      ResultSet rs = ns.executeQuery();

      BigDecimal venderId = null;

      String unitHierId = null;

      if (rs.next()) {
        venderId = rs.getBigDecimal("VENDER_ID");

        unitHierId = rs.getString("UNIT_HIER_ID");
      }

      rs.close();

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // Whether the user held the passkey before, so the temporary grants below can be undone
      // without taking away a key the caller had.
      boolean passkey = sysUserPaHome.hasPasskey();
      DeltaRecordSet drs_i = (DeltaRecordSet) data;

      for (int i = 0, recordCount = drs_i.recordCount(); i < recordCount; i++) {

        // Only deleted participants or changed participant keys need the engagement check
        if (drs_i.getState(i) == 2
            && (!drs_i
                .getNewRecord(i)
                .getField("PTP_TYPE")
                .getString()
                .equals(drs_i.getOldRecord(i)
                    .getField("PTP_TYPE")
                    .getString())
                || drs_i.getNewRecord(i)
                    .getField("PTP_ID")
                    .getNumber()
                    .compareTo(
                        drs_i.getOldRecord(i)
                            .getField(
                                "PTP_ID")
                            .getNumber()) != 0 || !drs_i
                .getNewRecord(i).getField("ORD_TYPE")
                .getString()
                .equals(drs_i.getOldRecord(i)
                    .getField("ORD_TYPE")
                    .getString()))

            || drs_i.getState(i) == 3) {

          // For a re-keyed state 2 row the old key is the one existing intents may refer to; for
          // state 3 rows the new record is read.
          Record rec = null;

          if (drs_i.getState(i) == 2) {

            rec = drs_i.getOldRecord(i);

          } else {

            rec = drs_i.getNewRecord(i);

          }

          String ptpType = rec.getField("PTP_TYPE")
              .getString();

          BigDecimal ptpId = rec.getField("PTP_ID")
              .getNumber();

          String ordType = rec.getField("ORD_TYPE")
              .getString();

          // With a hierarchy, venderId is replaced by the hierarchy owner of the first participant
          // of this TFR found in it, and that value stays in use for the rest of the flush,
          // including the link check.
          if (unitHierId != null) {
            ns.prepare("SELECT B.OWNER_ID AS VENDER_ID "
                + "FROM TFR_PTP A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.PTP_ID = B.UNIT_ID) "
                + "WHERE A.TFR_NUM = :TFR_NUM AND B.UNIT_HIER_ID = :UNIT_HIER_ID");
            ns.setString("TFR_NUM", tfrNum);
            ns.setString("UNIT_HIER_ID", unitHierId);
            ResultSet rs2 = ns.executeQuery();

            if (rs2.next()) {
              venderId = rs2.getBigDecimal("VENDER_ID");
            }

            ns.close();
          }

          boolean engaged = false;

          // For a participant of type 'VE' the check first lists, as that participant, the
          // non-cancelled purchase intents of this TFR from venderId, and only if there are none
          // lists, as the vendor, the sales intents to that participant. An ORD_TYPE of '*' adds
          // no order-type condition.
          if (ptpType.equals("VE")) {
            try {
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID",
                      ptpId);
              sysUserPaHome.grantPasskey();

              ConditionTree ct = new ConditionTree();
              ct.setRoot(new ConditionJointNode("AND"));

              ConditionLeafNode cln = new ConditionLeafNode(
                  "VENDER_ID", 1, "=");
              cln.setNumber(venderId);

              ct.addChildLast(ct.getRoot(), cln);

              cln = new ConditionLeafNode(
                  "TFR_NUM", 22, "=");

              cln.setString(tfrNum);

              ct.addChildLast(ct.getRoot(), cln);

              if (!ordType.equals("*")) {
                cln = new ConditionLeafNode(
                    "ORD_TYPE", 22, "=");

                cln.setString(ordType);
                ct.addChildLast(ct.getRoot(), cln);
              }

              cln = new ConditionLeafNode(
                  "CANCELLED", 22, "=");

              cln.setString("F");

              ct.addChildLast(ct.getRoot(), cln);

              HashMap<String, Object> map = new HashMap<String, Object>();
              map.put("filter", ct);

              VariantHolder vh = new VariantHolder();
              vh.value = new TransientRecordSet();

              // Listing runs through the PurchaseIntentHome waiter while the participant is the
              // OWNER_ID, with the filter passed under the 'filter' key.
              if (!WaiterFactory
                  .getWaiter(PurchaseIntentHome.class)
                  .list(map, vh, error)) {
                throw new Exception(error.value);
              }

              engaged = ((RecordSet) vh.value).recordCount() > 0;
            } finally {
              // Context is restored in finally, so an exception from the listing still leaves the
              // caller's OWNER_ID and passkey state in place.
              if (!passkey) {
                sysUserPaHome.revokePasskey();
              }

              WaiterFactory
                  .getSession()
                  .getContext()
                  .registerTopic("OWNER_ID",
                      ownerId);
            }

            if (!engaged) {
              try {
                WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID",
                        venderId);
                sysUserPaHome.grantPasskey();

                ConditionTree ct = new ConditionTree();
                ct.setRoot(new ConditionJointNode("AND"));

                ConditionLeafNode cln = new ConditionLeafNode(
                    "VENDEE_ID", 1, "=");

                cln.setNumber(ptpId);

                ct.addChildLast(ct.getRoot(), cln);

                cln = new ConditionLeafNode(
                    "TFR_NUM", 22, "=");

                cln.setString(tfrNum);

                ct.addChildLast(ct.getRoot(), cln);

                if (!ordType.equals("*")) {
                  cln = new ConditionLeafNode(
                      "ORD_TYPE", 22, "=");

                  cln.setString(ordType);

                  ct.addChildLast(ct.getRoot(), cln);
                }

                cln = new ConditionLeafNode(
                    "CANCELLED", 22, "=");

                cln.setString("F");

                ct.addChildLast(ct.getRoot(), cln);

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("filter", ct);

                VariantHolder vh = new VariantHolder();
                vh.value = new TransientRecordSet();

                if (!WaiterFactory
                    .getWaiter(SalesIntentHome.class).list(
                    map, vh, error)) {
                  throw new Exception(error.value);
                }

                engaged = ((RecordSet) vh.value).recordCount() > 0;

              } finally {
                if (!passkey) {
                  sysUserPaHome.revokePasskey();
                }

                WaiterFactory
                    .getSession()
                    .getContext()
                    .registerTopic("OWNER_ID",
                        ownerId);
              }
            }
          } else if (ptpType.equals("SH")) {
            // For type 'SH' only internal intents are checked, listed as the vendor, with
            // RCV_WAREH_ID equal to the participant.
            try {
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID",
                      venderId);
              sysUserPaHome.grantPasskey();

              ConditionTree ct = new ConditionTree();
              ct.setRoot(new ConditionJointNode("AND"));

              ConditionLeafNode cln = new ConditionLeafNode(
                  "RCV_WAREH_ID", 1, "=");

              cln.setNumber(ptpId);

              ct.addChildLast(ct.getRoot(), cln);

              cln = new ConditionLeafNode(
                  "TFR_NUM", 22, "=");

              cln.setString(tfrNum);

              ct.addChildLast(ct.getRoot(), cln);

              if (!ordType.equals("*")) {
                cln = new ConditionLeafNode(
                    "ORD_TYPE", 22, "=");

                cln.setString(ordType);

                ct.addChildLast(ct.getRoot(), cln);
              }

              cln = new ConditionLeafNode(
                  "CANCELLED", 22, "=");

              cln.setString("F");

              ct.addChildLast(ct.getRoot(), cln);

              HashMap<String, Object> map = new HashMap<String, Object>();
              map.put("filter", ct);

              VariantHolder vh = new VariantHolder();
              vh.value = new TransientRecordSet();

              // A listing failure here throws RemoteException; the catch formats it like any other
              // exception.
              if (!WaiterFactory
                  .getWaiter(InternalIntentHome.class).list(
                  map, vh, error)) {
                throw new RemoteException(error.value);
              }

              engaged = ((RecordSet) vh.value).recordCount() > 0;

            } finally {
              if (!passkey) {
                sysUserPaHome.revokePasskey();
              }

              WaiterFactory
                  .getSession()
                  .getContext()
                  .registerTopic("OWNER_ID",
                      ownerId);
            }
          }

          // Any live intent blocks the change, and the message names the participant by its unit
          // code.
          if (engaged) {
            throw new IllogicException(
                MessageFormat
                    .format(messageBundle
                        .getString("MSG_PARTICIPANT_ENGAGED_CAN_NOT_BE_DELETED"),
                        WaiterFactory
                            .getWaiter(SysUnitHome.class).getCode(ptpId)));
          }
        }
      }

      // Saving happens only after every engagement check passed, with TFR_NUM given as the foreign
      // key value for the saved rows.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "TFR_PTP";
      rh.option = 1;

      HashMap<String, Object> fkv = new HashMap<String, Object>();
      fkv.put("TFR_NUM", tfrNum);

      rh.foreignKeyValues = fkv;

      rh.save(drs);

      // Every participant must still be reachable from the vender (directly or through the unit hierarchy)
      if (unitHierId == null) {
        // Without a hierarchy a participant is linked when SYS_UNIT_OWNER lists it under the
        // vendor; the count is of participants lacking that link.
        ns.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP A "
            + "WHERE A.TFR_NUM = :TFR_NUM "
            + "AND NOT EXISTS ("
            + "SELECT 1 FROM SYS_UNIT_OWNER B "
            + "WHERE B.OWNER_ID = :OWNER_ID AND A.PTP_ID = B.UNIT_ID)");
      } else {
        // With a hierarchy a participant is linked when its hierarchy row is owned by the vendor
        // or by another participant of type 'VE' in the same TFR; the count is of participants
        // with neither.
        ns.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP A "
            + "WHERE A.TFR_NUM = :TFR_NUM "
            + "AND NOT EXISTS ("
            + "SELECT 1 FROM SYS_UNIT_HIER_DTL B "
            + "WHERE B.UNIT_HIER_ID = :UNIT_HIER_ID "
            + "AND A.PTP_ID = B.UNIT_ID "
            + "AND (B.OWNER_ID = :OWNER_ID OR EXISTS ("
            + "SELECT 1 FROM TFR_PTP C "
            + "WHERE A.TFR_NUM = C.TFR_NUM "
            + "AND C.PTP_TYPE = :PTP_TYPE "
            + "AND B.OWNER_ID = C.PTP_ID)))");

        ns.setString("UNIT_HIER_ID", unitHierId);
        ns.setString("PTP_TYPE", "VE");
      }

      ns.setString("TFR_NUM", tfrNum);
			
      ns.setBigDecimal("OWNER_ID", venderId);
      rs=ns.executeQuery();

      // A positive count throws after the save, so the catch marks rollback and the saved deltas
      // are undone.
      if (rs.next() && rs.getInt("CNT") > 0) {
        throw new IllogicException(
            messageBundle
                .getString("MSG_PARTICIPANT_CHAIN_IS_BROKEN"));
      }

      rs.close();
      ns.close();

      // The saved deltas are copied into a fresh delta set for the caller.
      DeltaRecordSet changes = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, changes);
      newContent.value = changes;

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean listDetail(Object key, Object options, VariantHolder<Object> content, VariantHolder<String> error) {
    // Lists the TFR_DTL lines of one TFR owned by the session's OWNER_ID, with product class code
    // and name. The LEFT OUTER JOIN to PRODUCT on class, colour, edition and spec gives null
    // PROD_ID and PROD_CODE where no product exists for that combination. content.value must
    // already hold the RecordSet to fill; options carries the caller's filter, with no field map.
    try {
      String tfrNum = (String) key;
      RecordSet rs = (RecordSet) content.value;

      NamedStatement select = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(
          select,
					
          "SELECT A.TFR_NUM, "
              + "C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, "
              + "B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, "
              + "A.MK_UNIT_PRICE, A.DELIV_DATE, A.WAVE_NUM, A.SCP_CTRL, "
              + "A.IDX_REL, A.PREELECTED, A.ELECTED, A.CANCELLED, A.SMPD_CODE, "
              + "A.SAM_QTY, A.SEQ_NUM, A.REMARKS "
              + "FROM (((TFR_DTL A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON("
              + "A.PROD_CLS_ID = B.PROD_CLS_ID))"
              + " "
              + "LEFT OUTER JOIN PRODUCT C ON ("
              + "A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND "
              + "A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID"
              + ")) ", "A.TFR_NUM = :TFR_NUM AND D.VENDER_ID = :VENDER_ID", "", "",
          "C.PROD_CODE, B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID",
          options, null);

      select.setString("TFR_NUM", tfrNum);

      // VENDER_ID is bound to the session owner, so a TFR of another owner yields no lines even
      // when its number is passed.
      select.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
          .getSession().getContext()
          .getTopic("OWNER_ID"));
      RecordSetHelper
          .loadFromResultSet(select.executeQuery(), rs);

      select.close();

      return true;
    } catch (Exception x) {
      ExceptionFormat.format(x, error);
      return false;
    }
  }

  public boolean flushDetail(Object key, Object data, VariantHolder<Object> newContent, VariantHolder<String> error) {
    // Saves TFR_DTL deltas of one TFR after the per-state permission checks and the same header
    // guard as flushParticipant, with TFR_DTL as the table looked up, then refreshes the header
    // totals: TTL_CAND_QTY through ResolveHelper.aggregate and TTL_PRLD_QTY as the count of
    // preelected lines. Failures mark rollback and return false.
    try {
      String tfrNum = (String) key;
      DeltaRecordSet drs = (DeltaRecordSet) data;

      boolean checkForAdd = false;
      boolean checkForModify = false;
      boolean checkForDelete = false;

      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 1
            && checkForAdd == false) {
          if (!sysUserPaHome.validate(null,
              "SALES_FAIR_DETAIL_ADD", Global.UNKNOWN_ID,
              error)) {
            throw new Exception(error.value);

          } else {
            checkForAdd = true;
          }
        }

        if (drs.getState(i) == 2
            && checkForModify == false) {

          if (!sysUserPaHome.validate(null,
              "SALES_FAIR_DETAIL_MODIFY", Global.UNKNOWN_ID,
              error)) {
            throw new Exception(error.value);

          } else {
            checkForModify = true;
          }
        }

        if (drs.getState(i) == 3
            && checkForDelete == false) {
          if (!sysUserPaHome.validate(null,
              "SALES_FAIR_DETAIL_DELETE", Global.UNKNOWN_ID,
              error)) {
            throw new Exception(error.value);

          } else {
            checkForDelete = true;
          }
        }

        if (checkForAdd && checkForModify && checkForDelete) {
          break;
        }

      }

      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String parameterValue = sysParameterHome
          .getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

      String[] checkedTradeFairUpdatableData = parameterValue.split(";");

      ArrayList<String> as = new ArrayList<String>();

      for (String checkedTradeFairUpdatableData2 : checkedTradeFairUpdatableData) {
        as.add(checkedTradeFairUpdatableData2);
      }

      // Listing TFR_DTL restricts the flush to checked headers; without it both CHECKED values
      // pass.
      boolean tfrDtlUpdatable = as.contains("TFR_DTL");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("UPDATE TFR SET CHECKED = CHECKED "
          + "WHERE TFR_NUM = :TFR_NUM "
          + "AND VENDER_ID = :VENDER_ID " + "AND DELETED = :DELETED "
          + "AND CHECKED IN (:CHECKED_1, :CHECKED_2) "
          + "AND CLOSED = :CLOSED");
      ns.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID"));
      ns.setString("TFR_NUM", tfrNum);
      ns.setString("DELETED", "F");
      ns.setString("CHECKED_1", "T");
      ns.setString("CHECKED_2", tfrDtlUpdatable ? "T" : "F");
      ns.setString("CLOSED", "F");

      // Zero rows mean the header is not this owner's, is deleted or closed, or has a CHECKED
      // value outside the list.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                DataModel.getDefault().getCaption("TFR"), tfrNum));
      }

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "TFR_DTL";

      rh.option = 1;

      HashMap<String, Object> map = new HashMap<String, Object>();

      map.put("TFR_NUM", tfrNum);

      rh.foreignKeyValues = map;
      rh.save(drs);
      // Runs after the save so the aggregate into TFR.TTL_CAND_QTY, matched on TFR_NUM, sees the
      // new and removed lines.
      rh.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
          1, "TFR_NUM", "TTL_CAND_QTY") }, "TFR");

      // Counts the lines of this TFR with PREELECTED 'T' after the save; three such lines write 3
      // into TTL_PRLD_QTY.
      ns.prepare("SELECT COUNT(*) AS PREELECTED_NUM FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM AND PREELECTED = :PREELECTED");
      ns.setString("TFR_NUM", tfrNum);
      ns.setString("PREELECTED", "T");

      ResultSet rs = ns.executeQuery();

      rs.next();

      BigDecimal preelectedNum = rs.getBigDecimal("PREELECTED_NUM");

      rs.close();

      ns.prepare("UPDATE TFR SET TTL_PRLD_QTY = :TTL_PRLD_QTY "
          + "WHERE TFR_NUM = :TFR_NUM ");

      ns.setBigDecimal("TTL_PRLD_QTY", preelectedNum);
      ns.setString("TFR_NUM", tfrNum);

      ns.executeUpdate();

      ns.close();

      // The saved deltas are copied into a fresh delta set for the caller.
      DeltaRecordSet changes = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, changes);
      newContent.value = changes;

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean reopenParticipant(Object obj, String ptpType,
      BigDecimal ptpId, String ordType, VariantHolder<String> errorMsg) {
    // Reopens a finished participant. FINISHED goes from 'T' back to 'F' only while the header is
    // checked and not closed. For a 'VE' participant it then may reopen the finished 'SH'
    // participants it owns, refuses when another 'VE' row of the same unit is still finished,
    // unchecks and redoes the related sales and purchase intents, and removes purchase intents
    // built by the close generators. For an 'SH' participant it unchecks and redoes its internal
    // intents. Failures mark rollback and return false.
    try {
      String tfrNum = (String) obj;
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      BigDecimal currentVenderId = (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      boolean hasPasskey = sysUserPaHome.hasPasskey();

      // The permission is validated before any row is touched.
      if (!sysUserPaHome.validate(null, "SALES_FAIR_REOPEN_PARTICIPANT",
          Global.UNKNOWN_ID, errorMsg)) {
        throw new Exception(errorMsg.value);
      }
      // The EXISTS clause makes the update miss when the header is not checked or already closed,
      // and FINISHED = 'T' makes it miss for a participant that is not finished; either gives
      // MSG_DOC_CAN_NOT_BE_REOPEN.
      s.prepare("UPDATE TFR_PTP SET FINISHED = :NEW_FINISHED "
          + "WHERE TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE "
          + "AND PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE "
          + "AND FINISHED = :FINISHED "
          + " AND EXISTS (SELECT 1 FROM TFR WHERE TFR.TFR_NUM = TFR_PTP.TFR_NUM AND TFR.CHECKED = :CHECKED AND TFR.CLOSED = :CLOSED) ");
      s.setString("NEW_FINISHED", "F");
      s.setString("TFR_NUM", tfrNum);
      s.setString("PTP_TYPE", ptpType);
      s.setBigDecimal("PTP_ID", ptpId);
      s.setString("ORD_TYPE", ordType);
      s.setString("FINISHED", "T");
      s.setString("CHECKED", "T");
      s.setString("CLOSED", "F");

      if (s.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            messageBundle.getString("MSG_DOC_CAN_NOT_BE_REOPEN"),
            DataModel.getDefault().getCaption("TFR_PTP"), ptpId));
      }
      s.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
      s.setString("TFR_NUM", tfrNum);

      ResultSet resultSet = s.executeQuery();
      BigDecimal venderId = null;
      String unitHierId = null;
      if (resultSet.next()) {
        venderId = resultSet.getBigDecimal("VENDER_ID");
        unitHierId = resultSet.getString("UNIT_HIER_ID");
      }
      resultSet.close();
      // With a hierarchy, the vendor is this participant's owner in it; without a row there the
      // header's VENDER_ID stays.
      if (unitHierId != null) {
        s.prepare("SELECT OWNER_ID AS VENDER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
        s.setString("UNIT_HIER_ID", unitHierId);
        s.setBigDecimal("UNIT_ID", ptpId);
        resultSet = s.executeQuery();
        if (resultSet.next()) {
          venderId = resultSet.getBigDecimal("VENDER_ID");
        }
        resultSet.close();
      }

      if (ptpType.equals("VE")) {
        SysParameterHome sph = WaiterFactory
            .getWaiter(SysParameterHome.class);
        // Unless TRADE_FAIR_SHOP_SEPARATE_CONTROL is true, finished 'SH' participants owned by
        // this unit are reopened first, each through the SalesFairHome waiter, which repeats the
        // permission check and the intent processing.
        boolean tradeFairShopSeparateControl = BoolStr.getBoolean(sph
            .getValue("TRADE_FAIR_SHOP_SEPARATE_CONTROL"));
        if (!tradeFairShopSeparateControl) {
          s.prepare("SELECT A.PTP_ID, A.ORD_TYPE FROM TFR_PTP A INNER JOIN SYS_UNIT_OWNER B ON (A.PTP_ID = B.UNIT_ID)"
              + " WHERE A.TFR_NUM = :TFR_NUM AND A.PTP_TYPE = :PTP_TYPE AND A.FINISHED = :FINISHED AND B.OWNER_ID = :OWNER_ID");
          s.setString("TFR_NUM", tfrNum);
          s.setString("PTP_TYPE", "SH");
          s.setString("FINISHED", "T");
          s.setBigDecimal("OWNER_ID", ptpId);
          RecordSet shopPartiRS = new RecordSet();
          RecordSetHelper.loadFromResultSet(s.executeQuery(),
              shopPartiRS);
          for (int i = 0; i < shopPartiRS.recordCount(); i++) {
            if (!WaiterFactory
                .getWaiter(SalesFairHome.class).reopenParticipant(
                obj, "SH", shopPartiRS.getRecord(i)
                    .getField("PTP_ID").getNumber(),
                shopPartiRS.getRecord(i).getField("ORD_TYPE")
                    .getString(), errorMsg)) {
              throw new Exception(errorMsg.value);
            }
          }
        }
        // Counts rows of type 'VE' for this unit, in any order type, that are still finished; the
        // row reopened above no longer counts, so only its other order types can block.
        s.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE AND PTP_ID = :PTP_ID AND FINISHED = :FINISHED");
        s.setString("TFR_NUM", tfrNum);
        s.setString("PTP_TYPE", "VE");
        s.setBigDecimal("PTP_ID", ptpId);
        s.setString("FINISHED", "T");
        resultSet = s.executeQuery();
        int cnt = 0;
        if (resultSet.next()) {
          cnt = resultSet.getInt("CNT");
        }
        resultSet.close();
        if (cnt > 0) {
          throw new IllogicException(
              messageBundle
                  .getString("MSG_HIGHER_PARTICIPANT_HAS_BEEN_FINISHED"));
        }
        // 反审核RK、CK状态的销售交货单
        ConditionTree slifilter = new ConditionTree();
        slifilter.setRoot(new ConditionJointNode("AND"));
        // AND VENDEE_ID = ?vendeeId
        ConditionLeafNode leafVendeeId = new ConditionLeafNode(
            "VENDEE_ID", 1, "=");
        leafVendeeId.setNumber(ptpId);
        slifilter.addChildLast(slifilter.getRoot(), leafVendeeId);
        // AND TFR_NUM = ?tfrNum
        ConditionLeafNode leafTfrNum = new ConditionLeafNode(
            "TFR_NUM", 22, "=");
        leafTfrNum.setString(tfrNum);
        slifilter.addChildLast(slifilter.getRoot(), leafTfrNum);
        if (!ordType.equals("*")) {
          // AND ORD_TYPE = ?ordType
          ConditionLeafNode leafOrdType = new ConditionLeafNode(
              "ORD_TYPE", 22, "=");
          leafOrdType.setString(ordType);
          slifilter.addChildLast(slifilter.getRoot(), leafOrdType);
        }
        // AND CANCELLED = ?false
        ConditionLeafNode sliLeafCancelled = new ConditionLeafNode(
            "CANCELLED", 22, "=");
        sliLeafCancelled.setString("F");
        slifilter.addChildLast(slifilter.getRoot(), sliLeafCancelled);
        // AND (PROGRESS = ?rk OR PROGRESS = ?ck)
        ConditionJointNode conditionNode1 = new ConditionJointNode("OR");
        slifilter.addChildLast(slifilter.getRoot(), conditionNode1);
        // OR PROGRESS = ?rk
        ConditionLeafNode sliLeafRk = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        sliLeafRk.setString("RK");
        slifilter.addChildLast(conditionNode1, sliLeafRk);
        // OR PROGRESS = ?ck
        ConditionLeafNode sliLeafCk = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        sliLeafCk.setString("CK");
        slifilter.addChildLast(conditionNode1, sliLeafCk);

        HashMap slipara = new HashMap<>();
        slipara.put("filter", slifilter);

        SalesIntentHome salesIntentHome = WaiterFactory
            .getWaiter(SalesIntentHome.class);
        // Listing and unchecking run as venderId with the passkey granted; finally restores the
        // caller's OWNER_ID and passkey state even when an uncheck fails.
        try {
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", venderId);
          sysUserPaHome.grantPasskey();
          VariantHolder slilistRSH = new VariantHolder();
          slilistRSH.value = new TransientRecordSet();

          if (!salesIntentHome.list(slipara, slilistRSH, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          RecordSet sliRS = (RecordSet) slilistRSH.value;
          int sliCount = sliRS.recordCount();
          for (int i = 0; i < sliCount; i++) {
            if (!salesIntentHome.uncheck(
                new Object[] {
                    sliRS.getRecord(i).getField("UNIT_ID")
                        .getNumber(),
                    sliRS.getRecord(i).getField("SLI_NUM")
                        .getString() }, null, errorMsg)) {
              throw new Exception(errorMsg.value);
            }
          }
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", currentVenderId);
        }

        // 反审核EK、CK状态的采购交货单
        ConditionTree puifilter = new ConditionTree();
        puifilter.setRoot(new ConditionJointNode("AND"));
        // AND VENDER_ID = ?venderId
        ConditionLeafNode leafVenderId = new ConditionLeafNode(
            "VENDER_ID", 1, "=");
        leafVenderId.setNumber(venderId);
        puifilter.addChildLast(puifilter.getRoot(), leafVenderId);
        // AND TFR_NUM = ?tfrNum
        leafTfrNum = new ConditionLeafNode(
            "TFR_NUM", 22, "=");
        leafTfrNum.setString(tfrNum);
        puifilter.addChildLast(puifilter.getRoot(), leafTfrNum);
        if (!ordType.equals("*")) {
          // AND ORD_TYPE = ?ordType
          ConditionLeafNode leafOrderType = new ConditionLeafNode(
              "ORD_TYPE", 22, "=");
          leafOrderType.setString(ordType);
          puifilter
              .addChildLast(puifilter.getRoot(), leafOrderType);
        }
        // AND CANCELLED = ?false
        sliLeafCancelled = new ConditionLeafNode(
            "CANCELLED", 22, "=");
        sliLeafCancelled.setString("F");
        puifilter.addChildLast(puifilter.getRoot(), sliLeafCancelled);
        // AND (PROGRESS = ?ek OR PROGRESS = ?ck)
        conditionNode1 = new ConditionJointNode("OR");
        puifilter
            .addChildLast(puifilter.getRoot(), conditionNode1);
        // OR PROGRESS = ?ek
        ConditionLeafNode puiLeafEk = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        puiLeafEk
            .setString("EK");
        puifilter.addChildLast(conditionNode1, puiLeafEk);
        // OR PROGRESS = ?ck
        ConditionLeafNode puiLeafCk = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        puiLeafCk
            .setString("CK");
        puifilter.addChildLast(conditionNode1, puiLeafCk);

        HashMap puipara = new HashMap<>();
        puipara.put("filter", puifilter);

        PurchaseIntentHome purchaseIntentHome = WaiterFactory
            .getWaiter(PurchaseIntentHome.class);
        // Purchase intents from the vendor in progress 'EK' or 'CK' are listed and unchecked with
        // the participant itself as OWNER_ID.
        try {
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", ptpId);
          sysUserPaHome.grantPasskey();
          VariantHolder puilistRSH = new VariantHolder();
          puilistRSH.value = new TransientRecordSet();

          if (!purchaseIntentHome.list(puipara, puilistRSH,
              errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          RecordSet puiRS = (RecordSet) puilistRSH.value;
          int puiCount = puiRS.recordCount();
          for (int i = 0; i < puiCount; i++) {
            if (!purchaseIntentHome.uncheck(
                new Object[] {
                    puiRS.getRecord(i).getField("UNIT_ID")
                        .getNumber(),
                    puiRS.getRecord(i).getField("PUI_NUM")
                        .getString() }, null, errorMsg)) {
              throw new Exception(errorMsg.value);
            }
          }
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", currentVenderId);
        }

        // 处理CN状态的采购交货单
        ConditionTree puikfilter = new ConditionTree();
        puikfilter.setRoot(new ConditionJointNode("AND"));

        // AND VENDER_ID = ?venderId
        leafVenderId = new ConditionLeafNode(
            "VENDER_ID", 1, "=");
        leafVenderId.setNumber(venderId);
        puikfilter.addChildLast(puikfilter.getRoot(), leafVenderId);
        // AND TFR_NUM = ?tfrNum
        leafTfrNum = new ConditionLeafNode(
            "TFR_NUM", 22, "=");
        leafTfrNum.setString(tfrNum);
        puikfilter
            .addChildLast(puikfilter.getRoot(), leafTfrNum);
        if (!ordType.equals("*")) {
          // AND ORD_TYPE = ?ordType
          ConditionLeafNode leafOrderType = new ConditionLeafNode(
              "ORD_TYPE", 22, "=");
          leafOrderType.setString(ordType);
          puikfilter.addChildLast(puikfilter.getRoot(),
              leafOrderType);
        }
        // AND CANCELLED = ?false
        ConditionLeafNode pilcLeafCancelled = new ConditionLeafNode(
            "CANCELLED", 22, "=");
        pilcLeafCancelled.setString("F");
        puikfilter.addChildLast(puikfilter.getRoot(),
            pilcLeafCancelled);
        // AND PROGRESS = 'CN'
        ConditionLeafNode sliLeafProgress = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        sliLeafProgress.setString("CN");
        puikfilter.addChildLast(puikfilter.getRoot(),
            sliLeafProgress);

        HashMap puiklpara = new HashMap<>();
        puiklpara
            .put("filter",
                puikfilter);
        try {
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", ptpId);
          sysUserPaHome.grantPasskey();
          VariantHolder puilistRSH = new VariantHolder();
          puilistRSH.value = new TransientRecordSet();

          if (!purchaseIntentHome.list(puiklpara, puilistRSH,
              errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          RecordSet puiListRS = (RecordSet) puilistRSH.value;
          int puiCount = puiListRS.recordCount();
          for (int i = 0; i < puiCount; i++) {
            Object[] oa = new Object[] {
                puiListRS.getRecord(i).getField("UNIT_ID")
                    .getNumber(),
                puiListRS.getRecord(i).getField("PUI_NUM")
                    .getString() };
            // A purchase intent whose source is 'SLI' or 'IBI' from this participant with document
            // number '*' has the shape written by the generators that closeParticipant runs, so it
            // is removed; any other listed intent is redone.
            if ((puiListRS.getRecord(i).getField("SRC_DOC_TYPE")
                .getString().equals("SLI") || 
                puiListRS.getRecord(i).getField("SRC_DOC_TYPE")
                .getString().equals("IBI"))
                && 
               puiListRS.getRecord(i).getField("SRC_DOC_UNIT_ID")
                  .getNumber().compareTo(ptpId) == 0
                && puiListRS.getRecord(i).getField("SRC_DOC_NUM")
                    .getString().equals("*")) {
              // 由销售或内部单据转成的采购单据
              if (!purchaseIntentHome.remove(oa, errorMsg)) {
                throw new Exception(errorMsg.value);
              }
            } else {
              if (!purchaseIntentHome.redo(oa, null, errorMsg)) {
                throw new Exception(errorMsg.value);
              }
            }
          }
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", currentVenderId);
        }
        // 重做CN状态的下级销售交货单
        ConditionTree slicfilter = new ConditionTree();
        slicfilter.setRoot(new ConditionJointNode("AND"));
        // AND VENDEE_ID = ?vendeeId
        ConditionLeafNode leafVendeeID = new ConditionLeafNode(
            "VENDEE_ID", 1, "=");
        leafVendeeID.setNumber(ptpId);
        slicfilter.addChildLast(slicfilter.getRoot(), leafVendeeID);
        // AND TFR_NUM = ?tfrNum
        leafTfrNum = new ConditionLeafNode("TFR_NUM", 22, "=");
        leafTfrNum.setString(tfrNum);
        slicfilter.addChildLast(slicfilter.getRoot(), leafTfrNum);
        if (!ordType.equals("*")) {
          // AND ORD_TYPE = ?ordType
          ConditionLeafNode leafOrdType = new ConditionLeafNode(
              "ORD_TYPE", 22, "=");
          leafOrdType.setString(ordType);
          slicfilter.addChildLast(slicfilter.getRoot(), leafOrdType);
        }
        // AND CANCELLED = ?false
        ConditionLeafNode sicLeafCancelled = new ConditionLeafNode(
            "CANCELLED", 22, "=");
        sicLeafCancelled.setString("F");
        slicfilter.addChildLast(slicfilter.getRoot(), sicLeafCancelled);
        // AND PROGRESS = 'CN'
        ConditionLeafNode sicLeafProgress = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        sicLeafProgress.setString("CN");
        slicfilter.addChildLast(slicfilter.getRoot(), sicLeafProgress);

        HashMap slicpara = new HashMap<>();
        slicpara.put("filter", slicfilter);
        // Sales intents to this participant in progress 'CN' are redone as the vendor, after the
        // purchase side has been handled.
        try {
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", venderId);
          sysUserPaHome.grantPasskey();
          VariantHolder slicRSH = new VariantHolder();
          slicRSH.value = new TransientRecordSet();

          if (!salesIntentHome.list(slicpara, slicRSH, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          RecordSet slicRS = (RecordSet) slicRSH.value;
          int slicCount = slicRS.recordCount();
          for (int i = 0; i < slicCount; i++) {
            if (!salesIntentHome.redo(
                new Object[] {
                    slicRS.getRecord(i).getField("UNIT_ID")
                        .getNumber(),
                    slicRS.getRecord(i).getField("SLI_NUM")
                        .getString() }, null, errorMsg)) {
              throw new Exception(errorMsg.value);
            }
          }
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", currentVenderId);
        }
      } else if (ptpType.equals("SH")) {
        ConditionTree filter = new ConditionTree();
        filter.setRoot(new ConditionJointNode("AND"));
        // AND RCV_WAREH_ID = ?ptpID
        ConditionLeafNode leafWarehId = new ConditionLeafNode(
            "RCV_WAREH_ID", 1, "=");
        leafWarehId.setNumber(ptpId);
        filter.addChildLast(filter.getRoot(), leafWarehId);
        // AND TFR_NUM = ?tfrNum
        ConditionLeafNode leafTfrNum = new ConditionLeafNode(
            "TFR_NUM", 22, "=");
        leafTfrNum.setString(tfrNum);
        filter.addChildLast(filter.getRoot(), leafTfrNum);
        if (!ordType.equals("*")) {
          // AND ORD_TYPE = ?ordType
          ConditionLeafNode leafOrderType = new ConditionLeafNode(
              "ORD_TYPE", 22, "=");
          leafOrderType.setString(ordType);
          filter.addChildLast(filter.getRoot(), leafOrderType);
        }
        // AND CANCELLED = ?false
        ConditionLeafNode leafCancelled = new ConditionLeafNode(
            "CANCELLED", 22, "=");
        leafCancelled.setString("F");
        filter.addChildLast(filter.getRoot(), leafCancelled);
        // AND (PROGRESS = 'CN' OR PROGRESS = 'CK')
        ConditionJointNode conditionNode1 = new ConditionJointNode("OR");
        filter.addChildLast(filter.getRoot(), conditionNode1);
        // OR PROGRESS = ?cn
        ConditionLeafNode leafCn = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        leafCn.setString("CN");
        filter.addChildLast(conditionNode1, leafCn);
        // OR PROGRESS = ?ck
        ConditionLeafNode leafCk = new ConditionLeafNode(
            "PROGRESS", 22, "=");
        leafCk.setString("CK");
        filter.addChildLast(conditionNode1, leafCk);

        HashMap para = new HashMap();
        para.put("filter", filter);

        // For an 'SH' participant, internal intents with this warehouse are listed as the vendor;
        // a 'CK' intent is unchecked first, and then every listed intent, 'CN' or 'CK', is redone.
        try {
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", venderId);
          sysUserPaHome.grantPasskey();
          InternalIntentHome internalIntentHome = WaiterFactory
              .getWaiter(InternalIntentHome.class);
          VariantHolder listRSH = new VariantHolder();
          listRSH.value = new TransientRecordSet();

          if (!internalIntentHome.list(para, listRSH, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          RecordSet listRS = (RecordSet) listRSH.value;
          int listCount = listRS.recordCount();
          for (int i = 0; i < listCount; i++) {
            Object[] keys = new Object[] {
                listRS.getRecord(i).getField("UNIT_ID")
                    .getNumber(),
                listRS.getRecord(i).getField("IBI_NUM")
                    .getString() };
            if (listRS
                .getRecord(i)
                .getField("PROGRESS")
                .getString().equals("CK")) {
              if (!internalIntentHome
                  .uncheck(keys, null, errorMsg)) {
                throw new Exception(errorMsg.value);
              }
            }
            if (!internalIntentHome.redo(keys, null, errorMsg)) {
              throw new Exception(errorMsg.value);
            }
          }
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", currentVenderId);
        }
      }
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);

      TxUnit.setRollback();
      return false;
    }
  }

  public boolean close(Object obj, VariantHolder<Object> filter,
      VariantHolder<String> errorMsg) {
    // Closes a TFR: it requires the SALES_FAIR_CLOSE permission and that no participant is
    // unfinished, then sets CLOSED from 'F' to 'T' on the non-deleted header of the session owner.
    // A non-null filter holder receives the reloaded header; a null one skips the reload.
    try {
      String tfrNum = (String) obj;
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "SALES_FAIR_CLOSE",
          Global.UNKNOWN_ID, errorMsg)) {
        throw new Exception(errorMsg.value);
      }

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND FINISHED = :FINISHED");
      s.setString("TFR_NUM", tfrNum);
      s.setString("FINISHED", "F");
      ResultSet resultSet = s.executeQuery();
      // Any TFR_PTP row with FINISHED 'F' blocks closing; a TFR without participants passes this
      // test.
      if (resultSet.next() && resultSet.getInt("CNT") > 0) {
        throw new IllogicException(
            messageBundle
                .getString("MSG_ALL_PARTICIPANTS_MUST_BE_FINISHED"));
      }
      resultSet.close();
      s.prepare("UPDATE TFR SET CLOSED = :NWE_CLOSED"
          + " WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM"
          + " AND DELETED = :DELETED AND CLOSED = :CLOSED");
      s
          .setBigDecimal(
              "VENDER_ID",
              (BigDecimal) WaiterFactory.getSession()
                  .getContext().getTopic("OWNER_ID"));
      s.setString("TFR_NUM", tfrNum);
      s.setString("NWE_CLOSED", "T");
      s.setString("DELETED", "F");
      s.setString("CLOSED", "F");

      // Zero updated rows mean the header is missing for this owner, deleted or already closed.
      if (s.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat
                .format(
                    DataModel
                        .getDefault()
                        .getSentence(
                            "MSG_DOC_CAN_NOT_BE_CLOSED"),
                    DataModel.getDefault().getCaption(
                        "TFR"), tfrNum));
      }
      s.close();

      // The reload goes through the SalesFairHome waiter; an exception from its get is caught here
      // and turns into false with rollback.
      return filter == null ? true : WaiterFactory
          .getWaiter(SalesFairHome.class).get(obj, filter, errorMsg);
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean closeParticipant(Object key, String ptpType, BigDecimal ptpId, String ordType,
      VariantHolder<String> errorHolder) {
    // Closes one participant, which must exist unfinished. For a 'VE' participant it may close its
    // owned 'SH' participants first, requires its other owned 'SH' and 'VE' participants to be
    // finished, confirms and checks the related purchase and sales intents and candidates in a
    // fixed order, and generates purchase intents from sales and internal documents. For an 'SH'
    // participant it confirms and checks its internal intents. Finally FINISHED becomes 'T' while
    // the header is checked and not closed. Failures mark rollback and return false.
    try {
      String tfrNum = (String) key;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      SysParameterHome sp = WaiterFactory
          .getWaiter(SysParameterHome.class);
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID");

      //提权
      SysUserPaHome syPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Saved so every temporary passkey grant below can be undone for a caller that did not hold
      // it.
      boolean hasKey = syPaHome.hasPasskey();
      String paId = "SALES_FAIR_CLOSE_PARTICIPANT";
      // The permission is validated before the participant row is read.
      if(!syPaHome.validate(null, paId, Global.UNKNOWN_ID, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
			
      ResultSet rs;
			
      stmt.prepare("SELECT RCV_WAREH_ID FROM TFR_PTP"
          + " WHERE TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE"
          + " AND PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE AND FINISHED = :FINISHED");
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("PTP_TYPE", ptpType);
      stmt.setBigDecimal("PTP_ID", ptpId);
      stmt.setString("ORD_TYPE", ordType);
      stmt.setString("FINISHED", "F");
      rs = stmt.executeQuery();
      if(rs.next()) {
        // The participant's receiving warehouse is passed to the generators as the header
        // warehouse and retail price owner.
        BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
        rs.close();

        stmt.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR"
            + " WHERE TFR_NUM = :TFR_NUM");
        stmt.setString("TFR_NUM", tfrNum);
        rs = stmt.executeQuery();
        BigDecimal venderId = null;
        String unitHierId = null;
        if (rs.next()) {
          venderId = rs.getBigDecimal("VENDER_ID");
          unitHierId = rs.getString("UNIT_HIER_ID");
        }
        rs.close();
        // With a hierarchy the vendor is the participant's owner in it; otherwise the header's
        // VENDER_ID is used.
        if (unitHierId != null) {
          stmt.prepare("SELECT OWNER_ID AS VENDER_ID"
              + " FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND"
              + " UNIT_ID = :UNIT_ID");
          stmt.setString("UNIT_HIER_ID", unitHierId);
          stmt.setBigDecimal("UNIT_ID", ptpId);
          rs = stmt.executeQuery();
          if (rs.next()) {
            venderId = rs.getBigDecimal("VENDER_ID");
          }
          rs.close();
        }

        if (ptpType.equals("VE")) {
          // Unless TRADE_FAIR_SHOP_SEPARATE_CONTROL is true, the unfinished 'SH' participants
          // owned by this unit are closed first through the SalesFairHome waiter, each with its
          // own permission check and intent processing.
          if (!BoolStr.getBoolean(WaiterFactory
              .getWaiter(SysParameterHome.class)
              .getValue("TRADE_FAIR_SHOP_SEPARATE_CONTROL"))) {
            stmt.prepare("SELECT A.PTP_ID, A.ORD_TYPE"
                + " FROM TFR_PTP A INNER JOIN SYS_UNIT_OWNER B ON (A.PTP_ID = B.UNIT_ID)"
                + " WHERE A.TFR_NUM = :TFR_NUM AND A.PTP_TYPE = :PTP_TYPE AND"
                + " A.FINISHED = :FINISHED AND B.OWNER_ID = :OWNER_ID");
            stmt.setString("TFR_NUM", tfrNum);
            stmt.setString("PTP_TYPE", "SH");
            stmt.setString("FINISHED", "F");
            stmt.setBigDecimal("OWNER_ID", ptpId);
            RecordSet rs1 = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
            for (int i = 0; i < rs1.recordCount(); i++) {
              SalesFairHome sfh = WaiterFactory
                  .getWaiter(SalesFairHome.class);
              if (!sfh.closeParticipant(key, "SH", rs1.getRecord(i).getField(
                  "PTP_ID").getNumber(), rs1.getRecord(i).getField("ORD_TYPE")
                  .getString(), errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          }
          // 看看下级是否都完结了
          stmt
              .prepare("SELECT A.PTP_ID, B.UNIT_NUM AS PTP_NUM FROM ((TFR_PTP A INNER JOIN SYS_UNIT_OWNER B ON (A.PTP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_CLSF C ON (B.UNIT_ID = C.UNIT_ID AND C.OWNER_ID = B.OWNER_ID))"
                  + " WHERE A.TFR_NUM = :TFR_NUM AND B.OWNER_ID = :OWNER_ID AND B.UNIT_ID <> :UNIT_ID AND"
                  + " A.FINISHED = :FINISHED AND C.UNIT_TYPE IN ('SH', 'VE') AND C.OWNER_ID IS NOT NULL ");
          // Finds other unfinished participants owned by this unit whose classification is 'SH' or
          // 'VE'; the LEFT OUTER JOIN combined with C.OWNER_ID IS NOT NULL keeps only units that
          // have a classification row.
          stmt.setString("TFR_NUM", tfrNum);
          stmt.setBigDecimal("OWNER_ID", ptpId);
          stmt.setBigDecimal("UNIT_ID", ptpId);
          stmt.setString("FINISHED", "F");
          rs = stmt.executeQuery();
          // Collects their PTP_NUMs separated by ', '; once the text passes 100 characters a line
          // break goes before every further number, so a short list like S01, S02 stays on one
          // line while a long one wraps.
          StringBuffer sb = new StringBuffer();
          while (rs.next()) {
            if (sb.length() > 0)
              sb.append(", ");
            if (sb.length() > 100)
              sb.append(System.getProperty("line.separator"));
            sb.append(rs.getString("PTP_NUM"));
          }
          rs.close();
          if (sb.length() > 0)
            throw new IllogicException(messageBundle
                .getString("MSG_SUB_PARTICIPANTS_MUST_BE_FINISHED")
                + System.getProperty("line.separator") + sb.toString());

          // 展会中关于供应商的单据进行操作
          ConditionTree filter = null;
          HashMap filterMap = null;

          // 采购意向
          filter = new ConditionTree();
          // First step: purchase intents of this TFR from the vendor, not cancelled and in
          // progress 'PG', are listed and confirmed with the participant as OWNER_ID.
          filter.setRoot(new ConditionJointNode("AND"));
          ConditionLeafNode cln = new ConditionLeafNode("VENDER_ID",
              1, "=");
          cln.setNumber(venderId);
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          cln = new ConditionLeafNode("CANCELLED",
              22, "=");
          cln.setString("F");
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("PG");
          filter.addChildLast(filter.getRoot(), cln);
          filterMap = new HashMap();
          filterMap.put("filter", filter);
          PurchaseIntentHome pih = WaiterFactory
              .getWaiter(PurchaseIntentHome.class);
          try {
            // The participant becomes OWNER_ID for this step; finally restores the caller's owner
            // and passkey state.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ptpId);
            syPaHome.grantPasskey();
            VariantHolder list_pi = new VariantHolder();
            list_pi.value = new TransientRecordSet();
            if (!pih.list(filterMap, list_pi, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) list_pi.value;
            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              if (!pih.confirm(new Object[] {
                  rs1.getRecord(i).getField("UNIT_ID").getNumber(),
                  rs1.getRecord(i).getField("PUI_NUM").getString() }, null,
                  errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }

          // 销售意向
          filter = new ConditionTree();
          // Second step: sales intents to the participant in progress 'PG' are confirmed with the
          // vendor as OWNER_ID.
          filter.setRoot(new ConditionJointNode("AND"));
          cln = new ConditionLeafNode("VENDEE_ID", 1,
              "=");
          cln.setNumber(ptpId);
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          cln = new ConditionLeafNode("CANCELLED",
              22, "=");
          cln.setString("F");
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("PG");
          filter.addChildLast(filter.getRoot(), cln);
          filterMap = new HashMap();
          filterMap.put("filter", filter);
          SalesIntentHome sih = WaiterFactory
              .getWaiter(SalesIntentHome.class);
          try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                venderId);
            syPaHome.grantPasskey();
            VariantHolder list_si = new VariantHolder();
            list_si.value = new TransientRecordSet();
            if (!sih.list(filterMap, list_si, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) list_si.value;

            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              if (!sih.confirm(new Object[] {
                  rs1.getRecord(i).getField("UNIT_ID").getNumber(),
                  rs1.getRecord(i).getField("SLI_NUM").getString() }, null,
                  errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }

          // 采购意向候补
          filter = new ConditionTree();
          // Third step: purchase intent candidates from the vendor are confirmed by PSI_NUM as the
          // participant; this filter has no CANCELLED or PROGRESS leaf.
          filter.setRoot(new ConditionJointNode("AND"));
          cln = new ConditionLeafNode("VENDER_ID",
              1, "=");
          cln.setNumber(venderId);
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          filterMap = new HashMap();
          filterMap.put("filter", filter);
          try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ptpId);
            syPaHome.grantPasskey();
            VariantHolder list_pic = new VariantHolder();
            list_pic.value = new TransientRecordSet();
            if (!pih.listCandidate(filterMap, list_pic, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) list_pic.value;

            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              VariantHolder confirmCandidate_pi = new VariantHolder();
              if (!pih.confirmCandidate(rs1.getRecord(i).getField("PSI_NUM")
                  .getString(), confirmCandidate_pi, errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }

          // 销售意向候补
          filter = new ConditionTree();
          // Fourth step: sales intent candidates to the participant are confirmed by PSI_NUM as
          // the vendor, again without CANCELLED or PROGRESS leaves.
          filter.setRoot(new ConditionJointNode("AND"));
          cln = new ConditionLeafNode("VENDEE_ID", 1,
              "=");
          cln.setNumber(ptpId);
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          filterMap = new HashMap();
          filterMap.put("filter", filter);
          try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                venderId);
            syPaHome.grantPasskey();
            VariantHolder list_sic = new VariantHolder();
            list_sic.value = new TransientRecordSet();

            if (!sih.listCandidate(filterMap, list_sic, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) list_sic.value;

            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              VariantHolder confirmCandidate_si = new VariantHolder();
              if (!sih.confirmCandidate(rs1.getRecord(i).getField("PSI_NUM")
                  .getString(), confirmCandidate_si, errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }

          // 复核进度为 CN 或 RK 的采购意向
          filter = new ConditionTree();
          // Fifth step runs as the participant, after all confirmations above.
          filter.setRoot(new ConditionJointNode("AND"));
          cln = new ConditionLeafNode("VENDER_ID",
              1, "=");
          cln.setNumber(venderId);
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          cln = new ConditionLeafNode("CANCELLED",
              22, "=");
          cln.setString("F");
          filter.addChildLast(filter.getRoot(), cln);
          ConditionJointNode cjn = new ConditionJointNode("OR");
          filter.addChildLast(filter.getRoot(), cjn);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("CN");
          filter.addChildLast(cjn, cln);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("RK");
          filter.addChildLast(cjn, cln);
          filterMap = new HashMap();
          filterMap.put("filter", filter);
          try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ptpId);
            syPaHome.grantPasskey();
            VariantHolder list_pi = new VariantHolder();
            list_pi.value = new TransientRecordSet();
            if (!pih.list(filterMap, list_pi, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) list_pi.value;

            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              if (!pih.check(new Object[] {
                  rs1.getRecord(i).getField("UNIT_ID").getNumber(),
                  rs1.getRecord(i).getField("PUI_NUM").getString() }, null,
                  errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }

          // 复核进度为 CN 或 EK 的销售意向
          filter = new ConditionTree();
          filter.setRoot(new ConditionJointNode("AND"));
          cln = new ConditionLeafNode("VENDEE_ID", 1,
              "=");
          cln.setNumber(ptpId);
          filter.addChildLast(filter.getRoot(), cln);
          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          cln = new ConditionLeafNode("CANCELLED",
              22, "=");
          cln.setString("F");
          filter.addChildLast(filter.getRoot(), cln);
          cjn = new ConditionJointNode("OR");
          filter.addChildLast(filter.getRoot(), cjn);

          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("CN");
          filter.addChildLast(cjn, cln);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("EK");
          filter.addChildLast(cjn, cln);
          filterMap = new HashMap();
          filterMap.put("filter", filter);

          try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                venderId);
            syPaHome.grantPasskey();
            VariantHolder list_si = new VariantHolder();
            list_si.value = new TransientRecordSet();
            if (!sih.list(filterMap, list_si, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) list_si.value;
            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              if (!sih.check(new Object[] {
                  rs1.getRecord(i).getField("UNIT_ID").getNumber(),
                  rs1.getRecord(i).getField("SLI_NUM").getString() }, null,
                  errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }

          // DEFAULT_TAX_RATE is parsed as a decimal such as 0.13; a missing or malformed value
          // falls back to zero.
          BigDecimal taxRate;
          try {
            taxRate = new BigDecimal(sp.getValue("DEFAULT_TAX_RATE"));
          } catch (Exception e) {
            taxRate = BigDecimal.ZERO;
          }

          int count = 0;
          // PURCHASE_PRICE_ABSENTABLE lets the generators price a product at zero instead of
          // failing when no purchase price exists.
          boolean priceAbsentable = BoolStr.getBoolean(sp
              .getValue("PURCHASE_PRICE_ABSENTABLE"));
          // The four generators run in this order with the passkey granted but OWNER_ID back at
          // the caller's value, which they use for price and type lookups: sales line intents,
          // sales box intents, internal line documents and internal box documents. Each creates at
          // most one purchase intent and does nothing when it finds no source.
          try {
            syPaHome.grantPasskey();
            if (!generatePurchaseIntents(venderId, ptpId, rcvWarehId, taxRate,
                priceAbsentable, tfrNum, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            if (!generateBoxPurchaseIntents(venderId, ptpId, rcvWarehId, taxRate,
                priceAbsentable, tfrNum, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            if (!generateFromIbi(venderId, ptpId, rcvWarehId, taxRate,
                priceAbsentable, tfrNum, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            if (!generateFromBxi(venderId, ptpId, rcvWarehId, taxRate,
                priceAbsentable, tfrNum, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
          }
        } else if (ptpType.equals("SH")) {
          // 展会中关于门店的单据进行操作
          ConditionTree filter = null;
          HashMap filterMap = null;
          ConditionLeafNode cln = null;
          ConditionJointNode cjn;

          // 进货确认
          filter = new ConditionTree();
          // Internal intents with this warehouse in progress 'PG' or 'CN' are listed as the
          // vendor; 'PG' ones are confirmed first and then every listed intent is checked.
          filter.setRoot(new ConditionJointNode("AND"));

          cln = new ConditionLeafNode("RCV_WAREH_ID",
              1, "=");
          cln.setNumber(ptpId);
          filter.addChildLast(filter.getRoot(), cln);

          cln = new ConditionLeafNode("TFR_NUM",
              22, "=");
          cln.setString(tfrNum);
          filter.addChildLast(filter.getRoot(), cln);
          if (!ordType.equals("*")) {
            cln = new ConditionLeafNode("ORD_TYPE",
                22, "=");
            cln.setString(ordType);
            filter.addChildLast(filter.getRoot(), cln);
          }
          cln = new ConditionLeafNode("CANCELLED",
              22, "=");
          cln.setString("F");
          filter.addChildLast(filter.getRoot(), cln);
          cjn = new ConditionJointNode("OR");
          filter.addChildLast(filter.getRoot(), cjn);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("PG");
          filter.addChildLast(cjn, cln);
          cln = new ConditionLeafNode("PROGRESS",
              22, "=");
          cln.setString("CN");
          filter.addChildLast(cjn, cln);
          filterMap = new HashMap();
          filterMap.put("filter", filter);
          try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                venderId);
            syPaHome.grantPasskey();
            VariantHolder il_confirm = new VariantHolder();
            il_confirm.value = new TransientRecordSet();
            InternalIntentHome ii_confirm = WaiterFactory
                .getWaiter(InternalIntentHome.class);
            if (!ii_confirm.list(filterMap, il_confirm, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet rs1 = (RecordSet) il_confirm.value;
            for (int i = 0, count = rs1.recordCount(); i < count; i++) {
              Object[] irdHownerId = new Object[] {
                  rs1.getRecord(i).getField("UNIT_ID").getNumber(),
                  rs1.getRecord(i).getField("IBI_NUM").getString() };
              if (rs1.getRecord(i).getField("PROGRESS").getString().equals("PG")) {
                if (!ii_confirm.confirm(irdHownerId, null, errorHolder)) {
                  throw new Exception(errorHolder.value);
                }
              }
              if (!ii_confirm.check(irdHownerId, null, errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          } finally {
            if(!hasKey) {
              syPaHome.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                ownerId);
          }
        }

        // The TFR_NUM subquery yields no value unless the header is checked and not closed, so the
        // update then matches nothing; FINISHED = 'F' keeps a second close from succeeding.
        stmt
            .prepare("UPDATE TFR_PTP SET FINISHED = :NEW_FINISHED "
                + "WHERE TFR_NUM = "
                + " (SELECT TFR_NUM FROM TFR WHERE TFR_NUM = :TFR_NUM AND CHECKED = :CHECKED AND CLOSED = :CLOSED) AND "
                + "PTP_TYPE = :PTP_TYPE AND PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE AND FINISHED = :FINISHED");
        stmt.setString("NEW_FINISHED", "T");
        stmt.setString("TFR_NUM", tfrNum);
        stmt.setString("CHECKED", "T");
        stmt.setString("CLOSED", "F");
        stmt.setString("PTP_TYPE", ptpType);
        stmt.setBigDecimal("PTP_ID", ptpId);
        stmt.setString("ORD_TYPE", ordType);
        stmt.setString("FINISHED", "F");

        // Zero rows report MSG_DOC_CAN_NOT_BE_CLOSED with the participant's unit code, and the
        // catch rolls back every intent step above.
        if (stmt.executeUpdate() == 0)
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel.getDefault()
              .getCaption("TFR_PTP"),
              WaiterFactory.getWaiter(SysUnitHome.class)
                  .getCode(ptpId)));
      } else {
        // Reached when the participant row does not exist or is already finished.
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel.getDefault()
            .getCaption("TFR_PTP"),
            WaiterFactory.getWaiter(SysUnitHome.class)
                .getCode(ptpId)));
      }
      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean getStructure(VariantHolder<Object> s, VariantHolder<String> message) {
    // Returns the header layout with no rows: WHERE 1 = 2 is never true, so loadFromResultSet only
    // picks up the columns of headerQuery. A null holder value is replaced by a new
    // TransientRecordSet first.
    try {
      if (s.value == null)
        s.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) s.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // <SENTENCE STMT_STRUCT>
      if (rs != null) {
        st.prepare(headerQuery + " WHERE 1 = 2");
        ResultSet rset = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rset, rs);
      }
      // </SENTENCE STMT_STRUCT>
      st.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean get(Object arg, VariantHolder<Object> aux, VariantHolder<String> message) throws
      RemoteException {
    // Loads one header owned by the session's OWNER_ID. With a holder the row goes into its
    // RecordSet, created when the value is null; with a null holder only existence is tested. A
    // missing header returns false with MSG_UNKNOWN_OBJECT in message; an exception is rethrown as
    // RemoteException instead of returning false.
    try {
      String tfrNum = (String) arg;
      if (aux != null) {
        if (aux.value == null)
          aux.value = new TransientRecordSet();
      }
      // rs stays null when no holder was passed, which selects the existence-only branch below.
      RecordSet rs = (aux != null) ? (RecordSet) aux.value : null;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // <SENTENCE STMT_TFR>

      st.prepare(headerQuery + "WHERE A.VENDER_ID = :VENDER_ID AND A.TFR_NUM = :TFR_NUM");
      // </SENTENCE STMT_TFR>
      st.setString("TFR_NUM", tfrNum);
      st.setBigDecimal("VENDER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));

      ResultSet rset = st.executeQuery();
      boolean exists = false;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        exists = rs.recordCount() > 0;
      }
      else {
        exists = rset.next();
        rset.close();
      }
      st.close();
      if (!exists) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                               DataModel.getDefault().getCaption("TFR"),
                                               tfrNum);
      }
      return exists;
    }
    catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object filter, VariantHolder<Object> list,
                      VariantHolder<String> message) {
    // Lists headers of the session's OWNER_ID ordered by TFR_NUM, after the SALES.FAIR attribute
    // check and the SALES_FAIR_VIEW permission. fields maps filter names to qualified columns so
    // the caller's filter can name joined values such as OPR_NAME and CHKR_NAME; list.value must
    // hold the RecordSet to fill.
    try {
      AttributeJudger.checkEnabled("SALES.FAIR");
      RecordSet rs = (RecordSet) list.value;
      HashMap fields = new HashMap();
      fields.put("VENDER_ID", "A.VENDER_ID");
      fields.put("VENDER_CODE", "B.UNIT_CODE");
      fields.put("VENDER_NAME", "B.UNIT_NAME");
      fields.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      fields.put("TFR_NUM", "A.TFR_NUM");
      fields.put("TFR_NAME", "A.TFR_NAME");
      fields.put("FROM_DATE", "A.FROM_DATE");
      fields.put("TO_DATE", "A.TO_DATE");
      fields.put("PRLN_REQD", "A.PRLN_REQD");
      fields.put("MULTI_COLOR", "A.MULTI_COLOR");
      fields.put("MULTI_EDITION", "A.MULTI_EDITION");
      fields.put("MULTI_SPEC", "A.MULTI_SPEC");
      fields.put("WAVE_CTRL", "A.WAVE_CTRL");
      fields.put("DVD_CTRL", "A.DVD_CTRL");
      fields.put("DELIV_DATE", "A.DELIV_DATE");
      fields.put("OPR_ID", "A.OPR_ID");
      fields.put("OPR_CODE", "E.PRSNL_CODE");
      fields.put("OPR_NAME", "E.FULL_NAME");
      fields.put("OP_TIME", "A.OP_TIME");
      fields.put("CHKR_ID", "A.CHKR_ID");
      fields.put("CHKR_NUM", "F.PRSNL_NUM");
      fields.put("CHKR_NAME", "G.FULL_NAME");
      fields.put("CHK_TIME", "A.CHK_TIME");
      fields.put("DELETED", "A.DELETED");
      fields.put("CHECKED", "A.CHECKED");
      fields.put("DELETED", "A.DELETED");
      fields.put("DESCRIPTION", "A.DESCRIPTION");
      fields.put("WGT_ENABLED", "A.WGT_ENABLED");
      fields.put("RVT_ENABLED", "A.RVT_ENABLED");
      SysUserPaHome paHome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (!paHome.validate(null, "SALES_FAIR_VIEW", Global.UNKNOWN_ID,
                                     message)) {
        throw new Exception(message.value);
      }
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // <SENTENCE STMT_LIST>
      ProvideHelper.composeSql(st,
                               "SELECT A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, A.UNIT_HIER_ID, A.TFR_NUM, A.TFR_NAME, A.FROM_DATE, A.TO_DATE, A.PRLN_REQD, A.WGT_ENABLED, A.RVT_ENABLED, A.PTS_CTRL, A.WAVE_CTRL, A.SW_ENABLED, A.DVD_CTRL, A.DELIV_DATE, A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC, A.TTL_CAND_QTY, A.TTL_PRLD_QTY, A.TTL_ELTD_QTY, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.DELETED, A.CHECKED, A.CLOSED, A.DESCRIPTION FROM ((((TFR A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.VENDER_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ",
                               "A.VENDER_ID = :VENDER_ID", "", "",
                               "A.TFR_NUM", filter, fields);
      st.setBigDecimal("VENDER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));

      // </SENTENCE STMT_LIST>
      ResultSet rset = st.executeQuery();
      RecordSetHelper.loadFromResultSet(rset, rs);
      st.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean add(Object tfrNum, Object content, VariantHolder<Object> newTfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
    // Inserts a new header. content must hold exactly one record in state 1, otherwise
    // IllegalArgumentException ends in a false result. The saved record is returned as a delta set
    // and the number actually used in newTfrNum.
    try {
      DeltaRecordSet newTfr = (DeltaRecordSet) content;

      if (newTfr.recordCount() != 1 || newTfr.getState(0) != 1)
        throw new IllegalArgumentException();

      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "SALES_FAIR_ADD", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      // A null or empty tfrNum takes the next number from SysRefNumberHome under 'TFR_NUM' with
      // Global.GLOBAL_ID; any other value is used as given.
      String nwtTfrNum =
          tfrNum == null || ((String) tfrNum).length() == 0 ? (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(
              "TFR_NUM", Global.GLOBAL_ID, 1)
              : (String) tfrNum;

      newTfrNum.value = nwtTfrNum;
      Date opTime =
          WaiterFactory.getWaiter(SysInformationHome.class).now();

      // The three totals start at zero; flushDetail later maintains TTL_CAND_QTY and TTL_PRLD_QTY.
      newTfr.getNewRecord(0).getField("TTL_CAND_QTY").setNumber(BigDecimal.ZERO);
      newTfr.getNewRecord(0).getField("TTL_PRLD_QTY").setNumber(BigDecimal.ZERO);
      newTfr.getNewRecord(0).getField("TTL_ELTD_QTY").setNumber(BigDecimal.ZERO);
      newTfr.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      newTfr.getNewRecord(0).getField("OPR_CODE").setString(
          (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      newTfr.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      newTfr.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);
      newTfr.getNewRecord(0).getField("DELETED").setString("F");
      newTfr.getNewRecord(0).getField("CHECKED").setString("F");
      newTfr.getNewRecord(0).getField("CLOSED").setString("F");

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "TFR";
      helper.option = 1;
      {
        HashMap<String, Object> foreignKeys = new HashMap<String, Object>();

        foreignKeys.put("TFR_NUM", nwtTfrNum);
        helper.foreignKeyValues = foreignKeys;
      }
      // CHKR_ID and CHK_TIME are left out of the insert; check fills them later.
      helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };

      helper.save(newTfr);

      DeltaRecordSet newTfrDelta = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(newTfr, newTfrDelta);
      newContent.value = newTfrDelta;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean modify(Object tfrNum, Object content, VariantHolder<Object> newTfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
    // Updates an unchecked header. content must hold exactly one record in state 2. The guard
    // update proves the header belongs to the session owner and is not deleted, checked or closed
    // before the operator and time are refreshed.
    try {
      String thisTfrNum = (String) tfrNum;
      DeltaRecordSet updatedTfr = (DeltaRecordSet) content;

      if (updatedTfr.recordCount() != 1 || updatedTfr.getState(0) != 2)
        throw new IllegalArgumentException();

      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "SALES_FAIR_MODIFY", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      // The number never changes on modify; the given key is echoed back.
      newTfrNum.value = tfrNum;

      // 检查记录的可修改性
      {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        stmt.prepare("UPDATE TFR SET CHECKED = CHECKED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
        stmt.setBigDecimal("VENDER_ID", 
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        stmt.setString("TFR_NUM", thisTfrNum);
        stmt.setString("DELETED", "F");
        stmt.setString("CHECKED", "F");
        stmt.setString("CLOSED", "F");

        if (stmt.executeUpdate() == 0)
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault()
              .getCaption("TFR"), thisTfrNum));
      }

      Date opTime =
          WaiterFactory.getWaiter(SysInformationHome.class).now();

      updatedTfr.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      updatedTfr.getNewRecord(0).getField("OPR_CODE").setString(
          (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      updatedTfr.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      updatedTfr.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "TFR";
      helper.option = 1;
      {
        HashMap<String, Object> foreignKeys = new HashMap<String, Object>();

        foreignKeys.put("TFR_NUM", thisTfrNum);
        helper.foreignKeyValues = foreignKeys;
      }
      // VENDER_ID, the checker fields and the three status flags are left out of the save, so a
      // client delta cannot change ownership or status; those change only through check, uncheck,
      // close, reuse and remove.
      helper.omitFields = new String[] {
          "VENDER_ID",
          "CHKR_ID", "CHK_TIME",
          "DELETED", "CHECKED", "CLOSED" };

      helper.save(updatedTfr);

      DeltaRecordSet updatedTfrDelta = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(updatedTfr, updatedTfrDelta);
      newContent.value = updatedTfrDelta;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean remove(Object tfrNum, VariantHolder<String> message) {
    // Deletes an unchecked header. The guarded update sets DELETED 'T' and proves the header is
    // owned, unchecked and not closed; then ResolveHelper.removeByKey handles TFR with TFR_DTL and
    // TFR_PTP as child tables, TFR_DTL_DVD rows are deleted by statement, and the deletion is
    // audited under SALES_FAIR_DELETE.
    try {
      String zeroTfrNum = (String) tfrNum;

      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "SALES_FAIR_DELETE", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 检查记录的可删除性
      {
        stmt.prepare("UPDATE TFR SET DELETED = :NWE_DELETED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
        stmt.setBigDecimal("VENDER_ID",
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        stmt.setString("TFR_NUM", zeroTfrNum);
        stmt.setString("NWE_DELETED", "T");
        stmt.setString("DELETED", "F");
        stmt.setString("CHECKED", "F");
        stmt.setString("CLOSED", "F");

        if (stmt.executeUpdate() == 0)
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault()
              .getCaption("TFR"), zeroTfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "TFR";
      helper.childTables = new String[] { "TFR_DTL", "TFR_PTP" };
      helper.removeByKey(tfrNum);

      {
        stmt.prepare("DELETE FROM TFR_DTL_DVD WHERE TFR_NUM = :TFR_NUM");
        stmt.setString("TFR_NUM", zeroTfrNum);
        stmt.executeUpdate();
      }

      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "SALES_FAIR_DELETE", zeroTfrNum);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean check(Object tfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
    // Checks a header: CHECKED goes from 'F' to 'T' with the current user and time recorded, only
    // for an owned header that is not deleted or closed. When TRADE_FAIR_INTENT_AUTO_GENERATE is
    // true, intents are generated through the SalesFairHome waiter in the same transaction, so a
    // generation failure undoes the check. A non-null newContent receives the reloaded header.
    try {
      String thisTfrNum = (String) tfrNum;

      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "SALES_FAIR_CHECK", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      // 取系统当前时间
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 检查记录的可审核性
      {
        stmt.prepare("UPDATE TFR SET CHECKED = :NEW_CHECKED, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
        stmt.setBigDecimal("VENDER_ID", 
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        stmt.setString("TFR_NUM", thisTfrNum);
        stmt.setString("NEW_CHECKED", "T");
        stmt.setString("DELETED", "F");
        stmt.setString("CHECKED", "F");
        stmt.setString("CLOSED", "F");
        stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
        // CHK_TIME uses the time from SysInformationHome, the same source add and modify use for
        // OP_TIME.
        stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

        if (stmt.executeUpdate() == 0)
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
              .getCaption("TFR"), thisTfrNum));
      }

      if (BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class)
          .getValue("TRADE_FAIR_INTENT_AUTO_GENERATE"))) {
        if (!WaiterFactory.getWaiter(SalesFairHome.class)
            .generateIntent(tfrNum, newContent, message))
          throw new Exception(message.value);
      }
      stmt.close();

      return newContent == null ? true : WaiterFactory
          .getWaiter(SalesFairHome.class).get(tfrNum, newContent, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean uncheck(Object tfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
    // Unchecks a header: CHECKED goes from 'T' to 'F' and CHK_TIME is set to null, only for an
    // owned header that is not deleted or closed. A non-null newContent receives the reloaded
    // header.
    try {
      String thisTfrNum = (String) tfrNum;

      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "SALES_FAIR_UNCHECK", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      // 检查记录的可取消审核性
      {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        stmt.prepare("UPDATE TFR SET CHECKED = :NWE_CHECKED, CHK_TIME = :CHK_TIME WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
        stmt.setBigDecimal("VENDER_ID",
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        stmt.setString("TFR_NUM", thisTfrNum);
        stmt.setString("NWE_CHECKED", "F");
        stmt.setString("DELETED", "F");
        stmt.setString("CHECKED", "T");
        stmt.setString("CHK_TIME", null);
        stmt.setString("CLOSED", "F");

        if (stmt.executeUpdate() == 0)
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault()
              .getCaption("TFR"), thisTfrNum));
        stmt.close();
      }

      return newContent == null ? true : WaiterFactory
          .getWaiter(SalesFairHome.class).get(tfrNum, newContent, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  public boolean generateIntent(Object tfrNum, VariantHolder<Object> content, VariantHolder<String> message) {
    // Creates empty intents for the unfinished participants of a TFR. A 'VE' participant gets, as
    // itself, one purchase intent from its vendor with its receiving warehouse; an 'SH'
    // participant gets, as the vendor, one internal intent with itself as receiving warehouse. An
    // existing intent with the same vendor or warehouse and TFR suppresses the new one. Without a
    // hierarchy the vendor is the header's; with one it is the participant's owner in that
    // hierarchy, and participants missing from the hierarchy are skipped.
    try {
      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean grantedBeforeCall = userPa.hasPasskey();
      String thisTfrNum = (String) tfrNum;
      BigDecimal oldOwner = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); // 保存原OWNER_ID

      NamedStatement stmt1 = new NamedStatement(TxUnit.getConnection());

      // 取TFR上的UNIT_HIER信息
      String unitHier = null;

      // Only UNIT_HIER_ID is read here; a missing header leaves it null and the no-hierarchy query
      // then finds no rows.
      stmt1.prepare("SELECT UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
      stmt1.setString("TFR_NUM", thisTfrNum);

      ResultSet rs = stmt1.executeQuery();

      if (rs.next())
        unitHier = rs.getString("UNIT_HIER_ID");
      rs.close();

      RecordSet pntList = new RecordSet();

      if (unitHier == null) { // 如果TFR上没有指定UNIT_HIER
        stmt1.prepare("SELECT A.VENDER_ID, B.ORD_TYPE, B.PTP_TYPE, B.PTP_ID, B.RCV_WAREH_ID FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM) WHERE A.TFR_NUM = :TFR_NUM AND B.FINISHED = :FINISHED");
      } else { // 如果TFR上指定了UNIT_HIER
        stmt1.prepare("SELECT B.OWNER_ID AS VENDER_ID, A.ORD_TYPE, A.PTP_TYPE, A.PTP_ID, A.RCV_WAREH_ID FROM TFR_PTP A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.PTP_ID = B.UNIT_ID) WHERE A.TFR_NUM = :TFR_NUM AND A.FINISHED = :FINISHED AND B.UNIT_HIER_ID = :UNIT_HIER_ID");
        stmt1.setString("UNIT_HIER_ID", unitHier);
      }
      stmt1.setString("TFR_NUM", thisTfrNum);
      stmt1.setString("FINISHED", "F");

      RecordSetHelper.loadFromResultSet(stmt1.executeQuery(), pntList);

      for (int i = 0, iEnd = pntList.recordCount(); i < iEnd; i++) {
        BigDecimal vender = pntList.getRecord(i).getField("VENDER_ID").getNumber();
        String ordType = pntList.getRecord(i).getField("ORD_TYPE").getString();
        BigDecimal ptpId = pntList.getRecord(i).getField("PTP_ID").getNumber();
        // A null RCV_WAREH_ID leaves out the warehouse condition when searching for an existing
        // purchase intent and leaves the field unset on a new one.
        BigDecimal warehouse = pntList.getRecord(i).getField("RCV_WAREH_ID").isNull() ? null
            : pntList.getRecord(i).getField("RCV_WAREH_ID").getNumber();
				
        if (pntList.getRecord(i).getField("PTP_TYPE").getString().equals("VE")) {
          try {
            // 更改调用环境
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ptpId);
            userPa.grantPasskey();
            // 创建采购意向
            PurchaseIntentHome purchaseIntent =
                WaiterFactory.getWaiter(PurchaseIntentHome.class);
            VariantHolder old = new VariantHolder();

            old.value = new TransientRecordSet();
            {
              ConditionTree filter = new ConditionTree();

              {
                ConditionJointNode and = new ConditionJointNode("AND");

                filter.setRoot(and);
              }
              {
                ConditionLeafNode selection = new ConditionLeafNode("VENDER_ID", 1, "=");

                selection.setNumber(vender);
                filter.addChildLast(filter.getRoot(), selection);
              }
              if (warehouse != null) {
                ConditionLeafNode selection = new ConditionLeafNode("RCV_WAREH_ID", 1, "=");

                selection.setNumber(warehouse);
                filter.addChildLast(filter.getRoot(), selection);
              }
              {
                ConditionLeafNode selection = new ConditionLeafNode("TFR_NUM", 22, "=");

                selection.setString(thisTfrNum);
                filter.addChildLast(filter.getRoot(), selection);
              }
              {
                HashMap<String, Object> options = new HashMap();

                options.put("filter", filter);
                if (!purchaseIntent.list(options, old, message))
                  throw new Exception(message.value);
              }
            }
            // continue inside try still runs the finally block, so the context is restored before
            // the next participant.
            if (((RecordSet) old.value).recordCount() > 0) // 本VENDER、本TFR、本仓库已存在采购意向，不考虑其他属性更新情况
              continue;
            {
              VariantHolder newPuiEntiySet = new VariantHolder();

              // 可以设置其他的PUI属性，这里没有设置
              newPuiEntiySet.value = new TransientRecordSet[] { new TransientRecordSet(),
                  new TransientRecordSet(),
                  new TransientRecordSet() };
              if (!purchaseIntent.getStructure(newPuiEntiySet, message))
                throw new Exception(message.value);

              RecordSet newPui = ((RecordSet[]) newPuiEntiySet.value)[0];
              Record newRec = newPui.append();

              newRec.getField("VENDER_ID").setNumber(vender);
              if (warehouse != null)
                newRec.getField("RCV_WAREH_ID").setNumber(warehouse);
              // These flags are fixed values, not taken from a PUI type as the close generators
              // do.
              newRec.getField("PUI_AUTO_GEN").setString("T");
              newRec.getField("PUI_AUTO_CHK").setString("F");
              newRec.getField("SLI_AUTO_GEN").setString("T");
              newRec.getField("SLI_AUTO_CHK").setString("F");
              newRec.getField("TFR_NUM").setString(thisTfrNum);
              newRec.getField("RQD_CTRL").setString("SG");
              newRec.getField("BXI_ENABLED").setString("F");
              // ORD_TYPE '*' leaves the field unset on the new intent.
              if (!ordType.equals("*"))
                  newRec.getField("ORD_TYPE").setString(ordType);
              newRec.post();

              // Only the header delta is filled; the detail and box deltas go to add empty.
              DeltaRecordSet[] newDeltaEntiySet = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

              RecordSetHelper.saveToDeltaRecordSet(newPui, newDeltaEntiySet[0]);
              if (!purchaseIntent.add(null, newDeltaEntiySet, new VariantHolder(), null, message))
                throw new Exception(message.value);
            }
          } finally {
            if (!grantedBeforeCall)
              userPa.revokePasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                oldOwner); // 恢复调用环境
          }
        } else if (pntList.getRecord(i).getField("PTP_TYPE").getString().equals("SH")) {
          try {
            // 更改调用环境
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vender);
            userPa.grantPasskey();
            // 创建内部业务意向
            InternalIntentHome internalIntentHome =
                WaiterFactory.getWaiter(InternalIntentHome.class);
            VariantHolder old = new VariantHolder();

            old.value = new TransientRecordSet();
            {
              ConditionTree filter = new ConditionTree();

              {
                ConditionJointNode and = new ConditionJointNode("AND");

                filter.setRoot(and);
              }
              {
                ConditionLeafNode selection = new ConditionLeafNode("RCV_WAREH_ID", 1, "=");

                selection.setNumber(ptpId);
                filter.addChildLast(filter.getRoot(), selection);
              }
              {
                ConditionLeafNode selection = new ConditionLeafNode("TFR_NUM", 22, "=");

                selection.setString(thisTfrNum);
                filter.addChildLast(filter.getRoot(), selection);
              }
              {
                HashMap<String, Object> options = new HashMap();

                options.put("filter", filter);
                if (!internalIntentHome.list(options, old, message))
                  throw new Exception(message.value);
              }
            }
            if (((RecordSet) old.value).recordCount() > 0) // 本TFR、本仓库已存在内部业务意向，不考虑其他属性更新情况
              continue;
            {
              VariantHolder newIntiEntiySet = new VariantHolder();

              // 可以设置其他的INTI属性，这里没有设置
              newIntiEntiySet.value = new TransientRecordSet[] { new TransientRecordSet(),
                  new TransientRecordSet(),
                  new TransientRecordSet() };
              if (!internalIntentHome.getStructure(newIntiEntiySet, message))
                throw new Exception(message.value);

              RecordSet newInti = ((RecordSet[]) newIntiEntiySet.value)[0];
              Record newRec = newInti.append();

              newRec.getField("RCV_WAREH_ID").setNumber(ptpId);
              newRec.getField("TFR_NUM").setString(thisTfrNum);
              newRec.getField("RQD_CTRL").setString("SG");
              newRec.getField("BXI_ENABLED").setString("F");
              if (!ordType.equals("*"))
                  newRec.getField("ORD_TYPE").setString(ordType);
              newRec.post();

              DeltaRecordSet[] newDeltaEntiySet = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

              RecordSetHelper.saveToDeltaRecordSet(newInti, newDeltaEntiySet[0]);
              if (!internalIntentHome.add(null, newDeltaEntiySet, new VariantHolder(), null, message))
                throw new Exception(message.value);
            }
          } finally {
            if (!grantedBeforeCall)
              userPa.revokePasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                oldOwner); // 恢复调用环境
          }
        }
      }
      stmt1.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean reuse(Object docId, VariantHolder<Object> headerRecordSet,
      VariantHolder<String> sysMsg) {
    // Reopens a closed header: CLOSED goes from 'T' back to 'F' for an owned, non-deleted header,
    // under the SALES_FAIR_REOPEN permission and whatever CHECKED holds. A non-null holder
    // receives the reloaded header. The result starts false and becomes true only on success;
    // failures mark rollback.
    boolean _success = false;

    try {
      String _docId = (String)docId;
      // 检查单据重启权限 //
      if (!WaiterFactory.getWaiter(
          SysUserPaHome.class).validate(null, "SALES_FAIR_REOPEN",
          Global.UNKNOWN_ID, sysMsg)) throw new Exception(sysMsg.value);

      NamedStatement _ns = new NamedStatement(TxUnit.getConnection());

      _ns.prepare("UPDATE TFR SET CLOSED = :NWE_CLOSED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CLOSED = :CLOSED");
      _ns.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.getSession().getContext()
                                  .getTopic("OWNER_ID"));
      _ns.setString("TFR_NUM", _docId);
      _ns.setString("NWE_CLOSED", "F");
      _ns.setString("DELETED", "F");
      _ns.setString("CLOSED", "T");

      if (_ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                     .getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
          DataModel.getDefault().getCaption("TFR"), _docId));
      }

      _ns.close();
      _success = (headerRecordSet == null) ? true
                     : WaiterFactory.getWaiter(
                       SalesFairHome.class).get(docId, headerRecordSet,
                         sysMsg);
    } catch (Exception _e) {
      ExceptionFormat.format(_e, sysMsg);
      TxUnit.setRollback();
    }

    return _success;
  }

  public boolean listParticipantGroup(Object docId,
      Object masterKeyValues, VariantHolder<Object> headerRecordSet,
      VariantHolder<String> sysMsg) {
    // Lists the TFR_PGP groups of one TFR into the RecordSet held by headerRecordSet, with
    // masterKeyValues as the caller's filter. Nothing is written, so a failure only formats sysMsg
    // and returns false.
    boolean _success = false;

    try {
      String _docId = (String)docId;
      RecordSet _headerRS = (RecordSet)headerRecordSet.value;
      NamedStatement _ns = new NamedStatement(TxUnit.getConnection());
      HashMap _fieldMap = new HashMap();

      _fieldMap.put("TFR_NUM", "A.TFR_NUM");
      _fieldMap.put("PGP_NUM", "A.PGP_NUM");
      _fieldMap.put("PGP_NAME", "C.PGP_NAME");
      _fieldMap.put("PGP_TYPE", "A.PGP_TYPE");
      ProvideHelper.composeSql(_ns,
        "SELECT A.TFR_NUM, A.PGP_NUM, A.PGP_NAME, A.PGP_TYPE FROM (TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ",
        "A.TFR_NUM = :TFR_NUM", "", "", "", masterKeyValues, _fieldMap);
      _ns.setString("TFR_NUM", _docId);

      ResultSet _rs = _ns.executeQuery();

      RecordSetHelper.loadFromResultSet(_rs, _headerRS);
      _ns.close();
      _success = true;
    } catch (Exception _e) {
      ExceptionFormat.format(_e, sysMsg);
    }

    return _success;
  }

  public boolean flushParticipantGroup(Object docId,
      Object detailRecordSet, VariantHolder<Object> headerRecordSet,
      VariantHolder<String> sysMsg) {
    // Saves TFR_PGP deltas after the same header guard as the other flushes, with TFR_PGP as the
    // table looked up in CHECKED_TRADE_FAIR_UPDATABLE_DATA, and returns the saved deltas in
    // headerRecordSet.
    boolean _success = false;

    try {
      // 刷新参与者组信息 //
      String _docId = (String)docId;
      // read params ---
      String _tfr_checked_updatable_data = WaiterFactory
        .getWaiter(SysParameterHome.class).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      ArrayList _canChange = new ArrayList();
      String[] _tableNames = _tfr_checked_updatable_data.split(";");
      for (String _table_name : _tableNames) {
        _canChange.add(_table_name);
      }
      // With TFR_PGP listed only a checked header passes the guard below; otherwise both CHECKED
      // values pass.
      boolean _tfr_pgp_updatable = _canChange.contains("TFR_PGP");

      NamedStatement _ns = new NamedStatement(TxUnit.getConnection());

      _ns.prepare("UPDATE TFR SET CHECKED = CHECKED WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
        "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED");
      _ns.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.getSession().getContext()
                                  .getTopic("OWNER_ID"));
      _ns.setString("TFR_NUM", _docId);
      _ns.setString("DELETED", "F");
      _ns.setString("CHECKED_1", "T");
      _ns.setString("CHECKED_2", _tfr_pgp_updatable ? "T" : "F");
      _ns.setString("CLOSED", "F");

      if (_ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                     .getSentence("MSG_DOC_IS_NOT_VALID"),
          DataModel.getDefault().getCaption("TFR"), _docId));
      }

      ResolveHelper _helper = new ResolveHelper();
      _helper.db = TxUnit.getConnection();
      _helper.table = "TFR_PGP";
      _helper.option = 1;

      DeltaRecordSet _dataDS = (DeltaRecordSet)detailRecordSet;
      HashMap foreignKeys = new HashMap();
      foreignKeys.put("TFR_NUM", _docId);
      _helper.foreignKeyValues = foreignKeys;
      _helper.save(_dataDS);
      _ns.close();

      DeltaRecordSet _headerDS = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(_dataDS, _headerDS);
      headerRecordSet.value = _headerDS;
      _success = true;

    } catch (Exception _e) {
      ExceptionFormat.format(_e, sysMsg);
      TxUnit.setRollback();
    }

    return _success;
  }

  public boolean listParticipant(Object docId,
      Object masterKeyValues, VariantHolder<Object> headerRecordSet,
      VariantHolder<String> sysMsg) {
    // Lists the participants of one TFR with unit codes, names, control unit and receiving
    // warehouse. The header's UNIT_HIER_ID picks one of two queries: without it a participant
    // appears only when SYS_UNIT_OWNER lists it under the header's vendor; with it a participant
    // appears only when it has a row in that hierarchy, and that row's HIERARCHY value is returned
    // too.
    boolean _success = false;

    try {
      String _docId = (String)docId;
      RecordSet _headerRS = (RecordSet)headerRecordSet.value;
      NamedStatement _ns = new NamedStatement(TxUnit.getConnection());
            
      // 获取单据对应的组织结构ID //
      String _unitHierId = null;
            
      _ns.prepare("SELECT UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
      _ns.setString("TFR_NUM", _docId);
            
      ResultSet _rs = _ns.executeQuery();
            
      if (_rs.next()) {
        _unitHierId = _rs.getString("UNIT_HIER_ID");
      }
            
      _rs.close();
            
      HashMap _fieldMap = new HashMap();

      _fieldMap.put("TFR_NUM", "A.TFR_NUM");
      _fieldMap.put("PTP_ID", "A.PTP_ID");
      _fieldMap.put("PTP_CODE", "B.UNIT_CODE");
      _fieldMap.put("PTP_NUM", "C.UNIT_NUM");
      _fieldMap.put("PTP_NAME", "B.UNIT_NAME");
      _fieldMap.put("PTP_TYPE", "A.PTP_TYPE");
      _fieldMap.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
      _fieldMap.put("CTRL_UNIT_CODE", "D.UNIT_CODE");
      _fieldMap.put("CTRL_UNIT_NAME", "D.UNIT_NAME");
      _fieldMap.put("PROD_PGP_NUM", "A.PROD_PGP_NUM");
      _fieldMap.put("SPCT_PGP_NUM", "A.SPCT_PGP_NUM");
      _fieldMap.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
      _fieldMap.put("DVD_PGP_NUM", "A.DVD_PGP_NUM");
            
      _fieldMap.put("FINISHED", "A.FINISHED");
            
      // Without a unit hierarchy the participants are ordered by code, else by their place in the hierarchy
      String _genericSql = _unitHierId == null ?
        "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS " +
        "CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED FROM " +
        "((((((SELECT A.VENDER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT B ON (A.PTP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.PTP_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) "
        : 
        "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS " +
        "CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED, " +
        "Z.HIERARCHY FROM (((((((SELECT A.UNIT_HIER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_HIER_ID = Z.UNIT_HIER_ID AND A.PTP_ID = Z.UNIT_ID)) INNER JOIN SYS_UNIT B ON (Z.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (Z.UNIT_ID = C.UNIT_ID AND " +
        "Z.OWNER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";
              
      // RCV_WAREH_NUM comes from SYS_UNIT_OWNER where the participant owns the warehouse, so it is
      // null when that link is missing.
      ProvideHelper.composeSql(_ns, _genericSql,
        "A.TFR_NUM = :TFR_NUM", "", "",
        _unitHierId == null ? "B.UNIT_CODE" : "Z.HIERARCHY, B.UNIT_CODE", masterKeyValues, _fieldMap);
      _ns.setString("TFR_NUM", _docId);

      ResultSet _rs2 = _ns.executeQuery();

      RecordSetHelper.loadFromResultSet(_rs2, _headerRS);
      _ns.close();
      _success = true;
    } catch (Exception _e) {
      ExceptionFormat.format(_e, sysMsg);
    }

    return _success;
  }

  public boolean listDetailScope(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    // Lists the TFR_DTL_SCP rows of one TFR owned by the session's OWNER_ID, with product codes
    // from a LEFT OUTER JOIN to PRODUCT that yields null PROD_ID where no product matches; pIn is
    // the caller's filter and pOut.value the RecordSet to fill.
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //get detail records
      String sql =
          "SELECT A.TFR_NUM, C.PROD_ID, "
          + "C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, "
          + "B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.PROD_PGP_NUM ";

      sql = sql + "FROM" +
          " (((TFR_DTL_SCP A INNER JOIN" +
          " TFR D" +
          " ON" +
          " (A.TFR_NUM = D.TFR_NUM))" +
          " INNER JOIN" +
          " PROD_CLS B" +
          " ON(A.PROD_CLS_ID = B.PROD_CLS_ID))" +
          " LEFT OUTER JOIN" +
          " PRODUCT C" +
          " ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND"+
          " A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND"+
          " A.SPEC_ID = C.SPEC_ID))"+
          " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND D.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "";
      String options = "C.PROD_CODE, B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
          exclude_expr, options, filterSpecifier, null);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  public boolean flushDetailScope(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    // Saves TFR_DTL_SCP deltas after the header guard used by the other flushes, with TFR_DTL_SCP
    // as the table looked up in CHECKED_TRADE_FAIR_UPDATABLE_DATA, and returns the saved deltas in
    // pOut. Failures mark rollback.
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = WaiterFactory.getWaiter(SysParameterHome.class).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_DTL_SCP");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      // 'T' twice admits only a checked header; 'T' and 'F' admit either state.
      stmt.setString("CHECKED_2",
                     contains ? "T" : "F");
      stmt.setString("CLOSED",
                     "F");

      // Zero rows mean the header is not this owner's, is deleted or closed, or has a CHECKED
      // value outside the list.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_DTL_SCP";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;

      helper.save( (DeltaRecordSet) deltaRecordSet);
      stmt.close();
      DeltaRecordSet ds = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, ds);

      pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean listDeliveryDate(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    // Lists the TFR_DTL_DVD rows of one TFR owned by the session's OWNER_ID, with DVD_PGP_NUM,
    // delivery date and wave, and product codes from a LEFT OUTER JOIN that yields null PROD_ID
    // where no product matches.
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //get detail records
      String sql =
          "SELECT A.TFR_NUM, C.PROD_ID, "
          + "C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, "
          + "B.PROD_NAME, A.COLOR_ID, A.EDITION, A.SPEC_ID, "
          + "A.DVD_PGP_NUM, A.DELIV_DATE, A.WAVE_NUM "
          + "FROM"
          + " (((TFR_DTL_DVD A INNER JOIN"
          + " TFR D"
          + " ON"
          + " (A.TFR_NUM = D.TFR_NUM))"
          + " INNER JOIN"
          + " PROD_CLS B"
          + " ON(A.PROD_CLS_ID = B.PROD_CLS_ID))"
          + " LEFT OUTER JOIN"
          + " PRODUCT C"
          + " ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND"
          + " A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND"
          + " A.SPEC_ID = C.SPEC_ID))"
          + " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND D.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "";
      String options = "C.PROD_CODE, B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
          exclude_expr, options, filterSpecifier, null);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  public boolean flushDeliveryDate(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    // Saves TFR_DTL_DVD deltas after the header guard, with TFR_DTL_DVD as the table looked up in
    // CHECKED_TRADE_FAIR_UPDATABLE_DATA, and returns the saved deltas in pOut. Failures mark
    // rollback.
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = WaiterFactory.getWaiter(SysParameterHome.class).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_DTL_DVD");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      stmt.setString("CHECKED_2",
                     contains ? "T" :
                     "F");
      stmt.setString("CLOSED",
                     "F");

      // Zero rows stop the flush with MSG_DOC_IS_NOT_VALID before any delta is saved.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_DTL_DVD";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;
      helper.save( (DeltaRecordSet) deltaRecordSet);
      stmt.close();
      DeltaRecordSet ds = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, ds);

      pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean flushWave(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    // Saves TFR_WAVE deltas after the header guard, with TFR_WAVE as the table looked up in
    // CHECKED_TRADE_FAIR_UPDATABLE_DATA, and returns the saved deltas in pOut. Failures mark
    // rollback.
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = WaiterFactory.getWaiter(SysParameterHome.class).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_WAVE");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      stmt.setString("CHECKED_2",
                     contains ? "T" :
                     "F");
      stmt.setString("CLOSED",
                     "F");

      // Zero rows stop the flush with MSG_DOC_IS_NOT_VALID before any wave delta is saved.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_WAVE";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;
      helper.save( (DeltaRecordSet) deltaRecordSet);
       stmt.close();
       DeltaRecordSet ds = new DeltaRecordSet();
       RecordSetHelper.saveToDeltaRecordSet(drs, ds);

       pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean listWave(Object pKey, Object pIn, VariantHolder<Object> pOut,
                          VariantHolder<String> pError) {
    // Lists the TFR_WAVE rows of one TFR owned by the session's OWNER_ID; ffmap lets the caller's
    // filter name the wave columns by their field names.
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // maps field names to their qualified columns
      Map ffmap = new HashMap();
      ffmap.put("TFR_NUM", "A.TFR_NUM");
      ffmap.put("WAVE_NUM", "A.WAVE_NUM");
      ffmap.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
      ffmap.put("FROM_DATE", "A.FROM_DATE");
      ffmap.put("TO_DATE", "A.TO_DATE");

      String sql =
          "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, "
          + "A.SW_NUM, A.FROM_DATE, A.TO_DATE ";

      sql = sql + "FROM" +
          " (TFR_WAVE A INNER JOIN" +
          " TFR B" +
          " ON" +
          " (A.TFR_NUM = B.TFR_NUM))" +
          " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND B.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "A.WAVE_NUM,A.WAVE_PGP_NUM";
      String options = "";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
          exclude_expr, options, filterSpecifier, ffmap);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  public boolean listSpecPercentage(Object pKey, Object pIn, VariantHolder<Object> pOut,
                                    VariantHolder<String> pError) {
    // Lists the TFR_SPCT default ratios of one TFR owned by the session's OWNER_ID, ordered by
    // group, category, gender, spec scope and spec.
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //get detail records
      String sql =
          "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, "
          + "A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, "
          + "A.SPEC_ID, A.BEST_RTO, A.MAX_RTO, "
          + "A.MIN_RTO "
          + "FROM"
          + " (TFR_SPCT A INNER JOIN"
          + " TFR B"
          + " ON"
          + " (A.TFR_NUM = B.TFR_NUM))"
          + " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND B.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "";
      String options = "A.SPCT_PGP_NUM, "+
          "A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, "+"A.SPEC_ID";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
                               exclude_expr, options, filterSpecifier, null);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  public boolean flushSpecPercentage(Object pKey, Object pIn, VariantHolder<Object> pOut,
                                                  VariantHolder<String> pError) {
    // Saves TFR_SPCT default ratio deltas after the header guard, with TFR_SPCT as the table
    // looked up in CHECKED_TRADE_FAIR_UPDATABLE_DATA, and returns the saved deltas in pOut.
    // Failures mark rollback.
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = WaiterFactory.getWaiter(SysParameterHome.class).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_SPCT");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      stmt.setString("CHECKED_2",
                     contains ? "T" :
                     "F");
      stmt.setString("CLOSED",
                     "F");

      // Zero rows stop the flush with MSG_DOC_IS_NOT_VALID before any ratio delta is saved.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_SPCT";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;

      helper.save( (DeltaRecordSet) deltaRecordSet);
      stmt.close();
      DeltaRecordSet ds = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, ds);

      pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Saves spec-percentage deltas for one participant row of a trade fair document. Returns false
   * and rolls back on any failure, with the formatted error in message.
   */
  public boolean flushParticipantSpecPercentage(Object tfrNum, String ptpType,
      BigDecimal ptpId, String ordType, Object deltas,
      VariantHolder<Object> result, VariantHolder<String> message) {
    // Runs three guards before saving: an update on the header alone must hit exactly one row of
    // this owner, the header is read back through the SalesFairHome waiter to learn CHECKED, and a
    // second update requires it not deleted or closed with a CHECKED value that depends on
    // TFR_PTP_SPCT being listed. The participant row must then exist. Row states are remapped by
    // FUD before ResolveHelper saves into TFR_PTP_SPCT with the four participant key columns.
    try {
      String num = (String) tfrNum;
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String value = sysParameterHome
          .getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

      String[] updatableDatas = value.split(";");
      ArrayList<String> updatableDataList = new ArrayList<String>();

      for (String str : updatableDatas) {
        updatableDataList.add(str);
      }

      boolean tfrPtpSpctUpdatable = updatableDataList
          .contains("TFR_PTP_SPCT");

      NamedStatement statement = new NamedStatement(TxUnit
          .getConnection());

      // 相关单据的锁定方法
      statement
          .prepare("UPDATE TFR SET CHECKED = CHECKED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM");
      statement.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID"));
      statement.setString("TFR_NUM", num);

      // The first guard has no status condition, so its only job is to prove exactly one header of
      // this owner exists and to take its row lock.
      if (statement.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("TFR"), num));
      }

      SalesFairHome salesFairHome = WaiterFactory
          .getWaiter(SalesFairHome.class);

      VariantHolder tfrRecords = new VariantHolder();
      tfrRecords.value = new TransientRecordSet();

      boolean getTfr = salesFairHome.get(num, tfrRecords, message);

      if (!getTfr) {
        throw new Exception(message.value);
      } else {
        // An unchecked header always needs CHECKED 'F' and passes; a checked header needs 'T',
        // which it only gets when TFR_PTP_SPCT is listed, so without that listing the second
        // update matches nothing and MSG_DOC_IS_NOT_VALID is thrown.
        boolean isChecked = BoolStr.getBoolean(((RecordSet) tfrRecords.value).getRecord(0).getField("CHECKED").getString());
        String checked = "F";
        if (isChecked){
          if (tfrPtpSpctUpdatable){
            checked = "T";
          }else{
            checked = "F";
          }
        }

        // 校验单据状态(未删除、未关闭、审核标志符合)
        statement
            .prepare("UPDATE TFR SET CHECKED = CHECKED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
        statement
            .setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
                .getSession().getContext().getTopic(
                    "OWNER_ID"));
        statement.setString("TFR_NUM", num);
        statement.setString("DELETED", "F");
        statement.setString("CHECKED", checked);
        statement.setString("CLOSED", "F");

        if (statement.executeUpdate() != 1) {
          throw new IllogicException(MessageFormat.format(DataModel
              .getDefault()
              .getSentence("MSG_DOC_IS_NOT_VALID"),
              DataModel.getDefault().getCaption("TFR"), num));
        }
      }

      // The participant key must exist in TFR_PTP; a count of 0 gives MSG_DOC_IS_NOT_VALID naming
      // the participant id.
      statement.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP " +
              "WHERE TFR_NUM = :TFR_NUM " +
              "AND PTP_TYPE = :PTP_TYPE " +
              "AND PTP_ID = :PTP_ID " +
              "AND ORD_TYPE = :ORD_TYPE");
      statement.setString("TFR_NUM", num);
      statement.setString("PTP_TYPE", ptpType);
      statement.setBigDecimal("PTP_ID", ptpId);
      statement.setString("ORD_TYPE", ordType);

      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        if (rs.getInt("CNT") <= 0){
          throw new IllogicException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_DOC_IS_NOT_VALID"),
              new Object[] {
                  DataModel.getDefault().getCaption("TFR_PTP"),
                  ptpId }));
        }
      }

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "TFR_PTP_SPCT";
      helper.option = 1;
      DeltaRecordSet deltaRecordSet = (DeltaRecordSet) deltas;
      String flag = "";
      // FUD, from listParticipantSpecPercentage, is 'T' when the participant already has its own
      // ratio row. State 1 rows become state 0. A state 2 row keeps its state when FUD is true and
      // becomes state 1 otherwise, the state paired with the add permission elsewhere in this
      // class, so an edited default is saved for the participant. A state 3 row keeps its state
      // when FUD is true and becomes state 0 otherwise.
      for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
        if (deltaRecordSet.getState(i) == 1)
          deltaRecordSet.setState(i, 0);
        else if (deltaRecordSet.getState(i) == 2) {
          if (BoolStr.getBoolean(deltaRecordSet.getNewRecord(i)
              .getField("FUD").getString())) {
          } else {
            deltaRecordSet.setState(i, 1);
          }
        } else if (deltaRecordSet.getState(i) == 3) {
          if (BoolStr.getBoolean(deltaRecordSet.getNewRecord(i)
              .getField("FUD").getString())) {
          } else {
            deltaRecordSet.setState(i, 0);
          }
        }
      }

      // All four participant key columns are supplied as foreign key values, so saved rows belong
      // to this participant.
      HashMap<String, Object> m = new HashMap<String, Object>();
      m.put("TFR_NUM", num);
      m.put("PTP_TYPE",ptpType);
      m.put("PTP_ID",ptpId);
      m.put("ORD_TYPE",ordType);
      helper.foreignKeyValues = m;

      helper.save(deltaRecordSet);

      statement.close();

      // After the save every returned row is marked FUD 'T', so a later flush of the same rows
      // takes the FUD-true branches above.
      for (int j = 0; j < deltaRecordSet.recordCount(); j++) {
        if (!deltaRecordSet.getNewRecord(j).getField("FUD").getString()
            .equals("T")) {
          deltaRecordSet.getNewRecord(j).getField("FUD")
              .setString("T");
        }
      }

      DeltaRecordSet afterUpdate = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, afterUpdate);

      result.value = afterUpdate;
      return true;
    } catch (Exception _ex) {
      ExceptionFormat.format(_ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

}
