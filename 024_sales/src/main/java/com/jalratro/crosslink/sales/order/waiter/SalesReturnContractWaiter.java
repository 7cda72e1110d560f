package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

// Holds the SQL query texts used by the waiter, the resource bundle lookup, and the method that
// registers a goods receiving task for a sales return contract.
public class SalesReturnContractWaiter implements SalesReturnContractHome {
  /**
   * Header of a sales return contract with its owning unit. Most related units, warehouses and
   * people are left outer joined, so missing references come back as null names rather than
   * dropping the row.
   */
  private static final String headerQuery =
      "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, A.SRC_NUM, A.RTC_NUM, A.SRC_TYPE, " +
      "B.DOC_DATE, B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, B.IS_PR_ITMD, B.PSC_REQD, " +
      "B.PSC_NUM, Z.SLC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV,  B.TASKS_IN_RCV, " +
      "U.PSA_CTLR, B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, " +
      "F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, B.VDE_FSCL_UNIT_ID, " +
      "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
      "B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, " +
      "B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, " +
      "B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, " +
      "B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, " +
      "B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
      "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, " +
      "X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, " +
      "B.END_UNIT_ID, " +
      "T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, " +
      "B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, " +
      "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, " +
      "B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, " +
      "B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.SRC_DOC_TYPE, " +
      "B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, " +
      "B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, " +
      "B.DELIV_PVN, B.DELIV_CTY, B.DELIV_DIST, " +
      "B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, " +
      "B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, " +
      "B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, " +
      "B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, " +
      "B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, B.TTL_RCV_QTY, " +
      "B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, " +
      "B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, " +
      "J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, " +
      "B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, " +
      "B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, " +
      "B.REMARKS, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
      "A.SUSPENDED, A.AF_REQD, A.AF_BND, A.AF_BNDR_ID, " +
      "P.PRSNL_NUM AS AF_BNDR_NUM, O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, " +
      "A.PR_FWDD,  B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 " +
      " FROM ((((((((((((((((((((((((((((SRC A INNER JOIN RTC B " +
      "ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN SYS_UNIT C " +
      "ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN " +
      "SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID " +
      "AND A.CHKR_ID = K.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT N " +
      "ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) " +
      "LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID " +
      "AND B.ST_UNIT_ID = S2.UNIT_ID)) " +
      " LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID)) " +
      " LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) " +
      " LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) " +
      "LEFT OUTER JOIN VENDEE U " +
      "ON (B.VENDER_ID = U.OWNER_ID AND B.VENDEE_ID = U.VENDEE_ID)) LEFT OUTER JOIN SLC Z ON (B.PSC_NUM = Z.PSC_NUM))";
  /**
   * Detail lines of a contract, joined to product and product class. Inner joins drop any line
   * whose product or class row is missing.
   */
  private static final String detailQuery =
      "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
      "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, " +
      "C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, " +
      "B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, " +
      " B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, " +
      "B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, " +
      "B.REMARKS FROM (((SRC A INNER JOIN RTC_DTL B " +
      "ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C " +
      "ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D " +
      "ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";
  /**
   * Same as detailQuery, plus delivery prices taken from the STB_DTL line for the same product in
   * the bill given by STB_UNIT_ID and STB_NUM. If no such line exists, the contract's own price is
   * used.
   */
  private static final String detailDelivQuery =
      "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
      "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, " +
      "C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, " +
      "B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, " +
      " B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, " +
      "B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, " +
      "B.REMARKS, $IIF$(E.PROD_ID IS NULL, B.UNIT_PRICE, E.UNIT_PRICE) " +
      "AS DELIV_UNIT_PRICE,  $IIF$(E.PROD_ID IS NULL, B.DISC_RATE, E.DISC_RATE) " +
      "AS DELIV_DISC_RATE,  $IIF$(E.PROD_ID IS NULL, B.FNL_PRICE, E.FNL_PRICE) " +
      "AS DELIV_FNL_PRICE " +
      " FROM (((SRC A INNER JOIN RTC_DTL B " +
      "ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C " +
      "ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D " +
      "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
      " LEFT OUTER JOIN STB_DTL E " +
      " ON (E.UNIT_ID = :STB_UNIT_ID AND " +
      "E.STB_NUM = :STB_NUM AND " +
      "B.PROD_ID = E.PROD_ID)";
  /**
   * Box lines with prices aggregated per contract and product class. MAX picks one value when
   * products of a class carry different prices. The unit code is parsed from the text after '@' in
   * EGN_STR; with no '@' the unit join yields nulls.
   */
  private static final String bxiQuery =
      "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, " +
      "C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, " +
      "E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
      "B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, " +
      "D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV " +
      " FROM (((((SRC A INNER JOIN RTC_BXI B " +
      "ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN " +
      " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN " +
      " (SELECT  A.RTC_NUM, B.PROD_CLS_ID,  MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
      "MAX(A.DISC_RATE) AS DISC_RATE,  MAX(A.FNL_PRICE) AS FNL_PRICE, " +
      "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
      " MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV " +
      " FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
      " GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D " +
      " ON (B.RTC_NUM = D.RTC_NUM AND " +
      " B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
      " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
      " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = " +
      "$IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
  /**
   * Box query variant that also returns per class delivery prices, using the STB_DTL price when
   * present and falling back to the contract price otherwise.
   */
  private static final String bxiDelivQuery =
      "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, " +
      "C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, " +
      "E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
      "B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, " +
      "D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, " +
      "D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, " +
      "D.DELIV_UNIT_PRICE, D.DELIV_DISC_RATE, D.DELIV_FNL_PRICE " +
      " FROM (((((SRC A INNER JOIN RTC_BXI B " +
      "ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN " +
      " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN " +
      " (SELECT  A.RTC_NUM, B.PROD_CLS_ID, " +
      "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
      "MAX(A.DISC_RATE) AS DISC_RATE, " +
      "MAX(A.FNL_PRICE) AS FNL_PRICE, " +
      "MAX(A.TAX_RATE) AS TAX_RATE, " +
      "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
      "MAX(A.TAX) AS TAX, " +
      "MAX(A.MKV) AS MKV, " +
      "MAX($IIF$(C.UNIT_PRICE IS NULL, A.UNIT_PRICE, C.UNIT_PRICE)) AS DELIV_UNIT_PRICE, " +
      "MAX($IIF$(C.DISC_RATE IS NULL, A.DISC_RATE, C.DISC_RATE)) AS DELIV_DISC_RATE, " +
      "MAX($IIF$(C.FNL_PRICE IS NULL, A.FNL_PRICE, C.FNL_PRICE)) AS DELIV_FNL_PRICE" +
      " FROM (RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
      " LEFT OUTER JOIN STB_DTL C" +
      " ON (C.UNIT_ID = :STB_UNIT_ID AND " +
      "C.STB_NUM = :STB_NUM AND " +
      "A.PROD_ID = C.PROD_ID)" +
      " GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D" +
      " ON (B.RTC_NUM = D.RTC_NUM AND" +
      " B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
      " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
      " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = " +
      "$IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
  /**
   * Application fees per product class for a contract, keyed by the unit and the contract number.
   */
  private static final String appFeeQuery =
      "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
      "B.APP_FEE " +
      "FROM ((SRC A INNER JOIN SRC_AF B " +
      "ON (A.UNIT_ID = B.UNIT_ID AND " +
      "A.SRC_NUM = B.SRC_NUM)) INNER JOIN " +
      " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";
  /**
   * Messages are loaded from the Res bundle in this class's package.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
      SalesReturnContractWaiter.class.getPackage().getName() + ".Res");

  /**
   * Registers a goods receiving task for one return contract. obj must be an Object[] holding the
   * unit id (BigDecimal) at index 0 and the contract number (String) at index 1. If no contract
   * row matches, nothing is registered and no error is raised.
   */
  private void registerReceivingTask(Object obj, Boolean autoExec) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) obj)[0];
    String srcNum = (String) ((Object[]) obj)[1];

    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

    // The delivery and receipt totals are read with null mapped to 0 so the subtraction below has
    // numbers to work with.
    stmt.prepare(
        "SELECT B.DOC_DATE, B.MULTI_IMPL, B.VDE_INVD, B.IS_CMS, B.VDR_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID, " +
        "B.VENDEE_ID, B.VDE_WAREH_ID, B.TTL_QTY, B.TTL_VAL, $IIF$(B.TTL_DELIV_QTY IS NULL, 0, B.TTL_DELIV_QTY) AS TTL_DELIV_QTY, " +
        "$IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS TTL_DELIV_VAL, " +
        "$IIF$(B.TTL_RCV_QTY IS NULL, 0, B.TTL_RCV_QTY) AS TTL_RCV_QTY, " +
        "$IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS TTL_RCV_VAL, " +
        "B.REMARKS FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
        "LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID) " +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");

    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("SRC_NUM", srcNum);

    ResultSet rs = stmt.executeQuery();

    // Only the first row is used; the unit id and contract number together are expected to
    // identify one contract.
    if(rs.next()) {
      String multiImpl = rs.getString("MULTI_IMPL");

      HashMap taskData = new HashMap();

      taskData.put("WAREH_ID", rs.getBigDecimal("VDR_WAREH_ID"));
      taskData.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
      // Consignment returns (IS_CMS true) are received under mode CMSR; all others under SLRT.
      taskData.put("RCV_MODE", BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CMSR" : "SLRT");
      taskData.put("DELIV_UNIT_ID", rs.getBigDecimal("VENDEE_ID"));
      taskData.put("DELIV_WAREH_ID", rs.getBigDecimal("VDE_WAREH_ID"));
      taskData.put("MULTI_IMPL", multiImpl);

      BigDecimal ttlQty, ttlVal;

      // When VDE_INVD is true, the task expects what was actually delivered rather than the
      // contracted total. This keeps the receivable amount tied to the delivery side.
      if(BoolStr.getBoolean(rs.getString("VDE_INVD"))) {
        ttlQty = rs.getBigDecimal("TTL_DELIV_QTY");
        ttlVal = rs.getBigDecimal("TTL_DELIV_VAL");
      }
      else {
        ttlQty = rs.getBigDecimal("TTL_QTY");
        ttlVal = rs.getBigDecimal("TTL_VAL");
      }

      BigDecimal rcvQty = rs.getBigDecimal("TTL_RCV_QTY");
      BigDecimal rcvVal = rs.getBigDecimal("TTL_RCV_VAL");

      // Remaining quantity still to receive. The query maps null delivered and received totals to
      // 0, so with VDE_INVD set, 10 delivered and 4 received gives a task for 6. Without VDE_INVD
      // the contract TTL_QTY is used unmapped, so a null TTL_QTY would fail here.
      taskData.put("TTL_QTY", ttlQty.subtract(rcvQty));
      taskData.put("TTL_VAL", ttlVal.subtract(rcvVal));

      // AUTO_EXEC is only sent when the caller gave an explicit value. A null leaves the key
      // absent, so the receiving side applies its own default.
      if(autoExec != null) {
        taskData.put("AUTO_EXEC", BoolStr.getString(autoExec));
      }

      taskData.put("REMARKS", rs.getString("REMARKS"));

      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

      // A missing warehouse row, or a warehouse without an owner, leaves RCV_UNIT_ID null through
      // the left outer join. The task then falls back to the unit that owns the return contract.
      if(rcvUnitId == null) {
        rcvUnitId = unitId;
      }

      // The result set is closed before calling the receiving task waiter. The statement stays
      // open until the end, and is not closed if an exception is thrown before then.
      rs.close();

      GoodsReceivingTaskHome waiter = (GoodsReceivingTaskHome)WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);

      VariantHolder msgHolder = new VariantHolder();

      // A false result from register is turned into an exception carrying the message the waiter
      // put in msgHolder. This lets the surrounding transaction see the failure instead of going
      // on silently.
      if(!waiter.register(rcvUnitId, "SRC", unitId, srcNum, taskData, msgHolder)) {
        throw new Exception((String)msgHolder.value);
      }
    }

    stmt.close();
  }
}
