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
import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sales.supplyquota.homeintf.SupplyQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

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

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
      SalesReturnContractWaiter.class.getPackage().getName() + ".Res");

  /**
   * Callback from the purchase side when the vendee reuses its contract. The input is the RTC
   * number. The source return is re-settled only for a non-intermediate contract; an intermediate
   * contract is left alone.
   */
  public boolean vendeeReused(Object input,
    VariantHolder<String> error) {
    try {
      String num = (String) input;
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT A.UNIT_ID, A.SRC_NUM, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD " +
        "FROM SRC A INNER JOIN RTC B ON " +
        "(A.RTC_NUM = B.RTC_NUM) " +
        "WHERE A.RTC_NUM = :RTC_NUM");

      statement.setString("RTC_NUM", num);

      ResultSet rs = statement.executeQuery();

      // Assumes an SRC row exists for this RTC number; with no row, the getters throw and the call
      // fails with a rollback.
      rs.next();
      BigDecimal unitid = rs.getBigDecimal("UNIT_ID");
      String srcnum = rs.getString("SRC_NUM");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object input2[] = new Object[2];
      input2[0] = unitid;
      input2[1] = srcnum;

      if (!isSrItmd && !isPrItmd) {
        if (!this.settleSourceReturn(input2, error)) {
          throw new Exception(error.value);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Callback from the purchase side for a vendee close; mirrors vendeeReused but settles the sales
   * return.
   */
  public boolean vendeeClosed(Object input,
    VariantHolder<String> error) {
    try {
      String num = (String) input;
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT A.UNIT_ID, A.SRC_NUM, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD " +
        "FROM SRC A INNER JOIN RTC B ON " +
        "(A.RTC_NUM = B.RTC_NUM) " +
        "WHERE A.RTC_NUM = :RTC_NUM");

      statement.setString("RTC_NUM", num);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal unitid = rs.getBigDecimal("UNIT_ID");
      String srcnum = rs.getString("SRC_NUM");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object input2[] = new Object[2];
      input2[0] = unitid;
      input2[1] = srcnum;

      if (!isSrItmd && !isPrItmd) {
        if (!this.settleSalesReturn(input2, error)) {
          throw new Exception(error.value);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Callback from the purchase side for a vendee abolish; a non-intermediate contract is abolished
   * through its source.
   */
  public boolean vendeeAbolished(Object input,
    VariantHolder<String> error) {
    try {
      String num = (String) input;
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT A.UNIT_ID, A.SRC_NUM, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD " +
        "FROM SRC A INNER JOIN RTC B ON " +
        "(A.RTC_NUM = B.RTC_NUM) " +
        "WHERE A.RTC_NUM = :RTC_NUM");

      statement.setString("RTC_NUM", num);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal unitid = rs.getBigDecimal("UNIT_ID");
      String srcnum = rs.getString("SRC_NUM");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object input2[] = new Object[2];
      input2[0] = unitid;
      input2[1] = srcnum;

      if (!isSrItmd && !isPrItmd) {
        if (!this.abolishBySource(input2, error)) {
          throw new Exception(error.value);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Closes a sales return contract given {unitId, srcNum}. Order: lock, privilege check,
   * intermediate check, progress change, settlement, purchase-side close, message, audit. Any
   * failure formats error, marks the transaction for rollback and returns false. With output1
   * null, the reloaded document is skipped.
   */
  public boolean close(Object input,
                       VariantHolder<Object> output1,
                       VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitid = (BigDecimal) ( (Object[]) input)[0];
      String srcnum = (String) ( (Object[]) input)[1];
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // No-op update: locks the row and checks that it is not suspended.
      statement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
          "SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);
      statement.setString("SUSPENDED", "F");

      // Zero rows means the document does not exist or is suspended; either way closing is
      // refused.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      // Reads the contract state only after the row is locked, so the checks below cannot race a
      // concurrent close or reuse.
      statement.prepare("SELECT A.RTC_NUM, B.VDR_WAREH_ID, " +
                        "B.PRC_GEN, B.VENDEE_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, " +
                        "B.ITMD_RTC_NUM " +
                        "FROM (SRC A INNER JOIN RTC B ON " +
                        "(A.RTC_NUM = B.RTC_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");

      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);

      ResultSet rs = statement.executeQuery();

      // Assumes the join returns a row; the locking update above already proved that the SRC row
      // exists.
      rs.next();
      String rtcnum = rs.getString("RTC_NUM");
      BigDecimal vendeeid = rs.getBigDecimal("VENDEE_ID");
      boolean prcgen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal warehousid = rs.getBigDecimal("VDR_WAREH_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      rs.close();

      SysParameterHome sph =
          WaiterFactory.
          getWaiter(SysParameterHome.class);

      SysUserPaHome supah = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      // The privilege field setting decides which id, or which combination of ids, the user must
      // hold the close privilege for.
      String fieldName = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");

      if (fieldName.equals("VENDEE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            vendeeid,
            error)) {
          throw new Exception(error.value);
        }
      }
      else if (fieldName.equals("WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            warehousid,
            error)) {
          throw new Exception(error.value);
        }
      }
      else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            vendeeid,
            error) ||
            !supah.validate(
                null,
                "SALES_RETURN_CONTRACT_CLOSE",
                warehousid,
                error)) {
          throw new Exception(error.value);
        }
      }
      else {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            vendeeid,
            error) &&
            !supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            warehousid,
            error)) {
          throw new Exception(error.value);
        }
      }

      // A non-intermediate contract that points at an intermediate contract can close only after
      // that intermediate contract is already closed ("CL").
      if (!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        statement.prepare(
            "SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");

        statement.setString("RTC_NUM", itmdRtcNum);

        ResultSet rtcResult = statement.executeQuery();

        rtcResult.next();

        if (!rtcResult.getString("PROGRESS").equals("CL")) {
          rtcResult.close();

          throw new IllogicException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                  DataModel.getDefault().getCaption("SRC"), srcnum));
        }
      }

      // The close succeeds only for a checked ("CK"), multi-implementation, uncancelled contract
      // with no deliveries or receipts in progress; zero updated rows means one of these
      // conditions failed.
      statement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE " +
                        "RTC_NUM = :RTC_NUM AND " +
                        "TASKS_IN_DELIV = 0 AND " +
                        "TASKS_IN_RCV = 0 AND " +
                        "PROGRESS = :PROGRESS  AND " +
                        "MULTI_IMPL = :MULTI_IMPL AND " +
                        "CANCELLED = :CANCELLED");

      statement.setString("RTC_NUM", rtcnum);
      statement.setString("MULTI_IMPL", "T");
      statement.setString("PROGRESS", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CL");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      if (!this.settleSalesReturn(input, error)) {
        throw new Exception(error.value);
      }

      // When the contract generated the matching purchase return contract (PRC_GEN), that side is
      // closed in the same transaction; a failure there rolls back this close as well.
      if (prcgen) {
        boolean bHasPasskey = supah.hasPasskey();

        try {
          // A passkey is granted so the purchase-side call can act on the vendee's documents,
          // which the current user may have no privilege for.
          supah.grantPasskey();

          // The purchase-side close runs as the vendee unit, so the session owner is switched to
          // the vendee id for the duration of that call.
          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", vendeeid);

          PurchaseReturnContractHome prch =
              WaiterFactory.getWaiter(
              PurchaseReturnContractHome.class);

          if (!prch.venderClosed(rtcnum, error)) {
            throw new Exception(error.value);
          }
        }
        finally {
          // The passkey is revoked only if this method granted it; a caller that already held one
          // keeps it after this call returns.
          if (!bHasPasskey) {
            supah.revokePasskey();
          }

          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", unitid);
        }
      }

      SysMessageHome smh = WaiterFactory.getWaiter(
          SysMessageHome.class);

      smh.broadcast("SALES_RETURN_CONTRACT_CLOSED",
                    unitid,
                    vendeeid,
                    new Object[] {srcnum},
                    "UNIT_ID=" + unitid + ";SRC_NUM=" + srcnum);

      Object auditParam[] = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          srcnum};
      SysAuditHome sah =
          WaiterFactory.getWaiter(SysAuditHome.class);

      sah.audit(null, "SALES_RETURN_CONTRACT_CLOSE", auditParam);

      if (output1 == null) {
        return true;
      }

      SalesReturnContractHome srch = WaiterFactory.getWaiter(SalesReturnContractHome.class);

      return srch.get(input, output1, error);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses a close, moving progress from "CL" back to "CK" and stamping the operator and time.
   * It follows the same lock, privilege and intermediate checks as close, then re-settles the
   * source return and reopens the purchase side.
   */
  public boolean reuse(Object input,
                       VariantHolder<Object> output1,
                       VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitid = (BigDecimal) ( (Object[]) input)[0];
      String srcnum = (String) ( (Object[]) input)[1];
      SysInformationHome sih = WaiterFactory.
          getWaiter(SysInformationHome.class);
      // The timestamp comes from the system information service rather than the local clock, so
      // OP_TIME is the same for all clients.
      Date now = sih.now();
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // A no-op update that locks the row and rejects a suspended or missing document before
      // anything else is read.
      statement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
          "SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);
      statement.setString("SUSPENDED", "F");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      statement.prepare("SELECT A.RTC_NUM, B.PRC_GEN, B.VDR_WAREH_ID, " +
                        "B.VENDEE_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, " +
                        "B.ITMD_RTC_NUM " +
                        "FROM (SRC A INNER JOIN RTC B ON " +
                        "(A.RTC_NUM = B.RTC_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND " +
                        "A.SRC_NUM = :SRC_NUM");
      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);

      ResultSet rs =  statement.executeQuery();

      rs.next();
      String rtcnum = rs.getString("RTC_NUM");
      BigDecimal vendeeid = rs.getBigDecimal("VENDEE_ID");
      boolean prcgen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal warehousid = rs.getBigDecimal("VDR_WAREH_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      rs.close();

      SysParameterHome sph =
          WaiterFactory.
          getWaiter(SysParameterHome.class);

      SysUserPaHome supah = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      String fieldName = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");

      if (fieldName.equals("VENDEE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            vendeeid,
            error)) {
          throw new Exception(error.value);
        }
      }
      else if (fieldName.equals("WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            warehousid,
            error)) {
          throw new Exception(error.value);
        }
      }
      else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            vendeeid,
            error) ||
            !supah.validate(
                null,
                "SALES_RETURN_CONTRACT_REUSE",
                warehousid,
                error)) {
          throw new Exception(error.value);
        }
      }
      else {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            vendeeid,
            error) &&
            !supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            warehousid,
            error)) {
          throw new Exception(error.value);
        }
      }

      if (!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        statement.prepare(
            "SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");

        statement.setString("RTC_NUM", itmdRtcNum);

        ResultSet rtcResult = statement.executeQuery();

        rtcResult.next();

        if (!rtcResult.getString("PROGRESS").equals("CL")) {
          rtcResult.close();

          throw new IllogicException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                  DataModel.getDefault().getCaption("SRC"), srcnum));
        }
      }

      // Unlike close, reuse does not require MULTI_IMPL or zero tasks in delivery or receipt; it
      // needs only a closed, uncancelled contract.
      statement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
                        "OPR_ID = :OPR_ID, " +
                        "OP_TIME = :OP_TIME WHERE " +
                        "RTC_NUM = :RTC_NUM AND " +
                        "PROGRESS = :PROGRESS AND " +
                        "CANCELLED = :CANCELLED");

      statement.setString("RTC_NUM", rtcnum);
      statement.setString("PROGRESS", "CL");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CK");
      statement.setBigDecimal("OPR_ID", (BigDecimal)
        WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      statement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      // Settlement runs after the progress change so it sees the contract as checked again.
      if (!this.settleSourceReturn(input, error)) {
        throw new Exception(error.value);
      }

      if (prcgen) {
        boolean bHasPasskey = supah.hasPasskey();

        try {
          supah.grantPasskey();

          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", vendeeid);

          PurchaseReturnContractHome prch =
              WaiterFactory.getWaiter(
              PurchaseReturnContractHome.class);

          if (!prch.venderReused(rtcnum, error)) {
            throw new Exception(error.value);
          }
        }
        finally {
          if (!bHasPasskey) {
            supah.revokePasskey();
          }

          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", unitid);
        }
      }

      // Unlike close, reuse broadcasts no message; only the audit entry is written.
      Object auditParam[] = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          srcnum};
      SysAuditHome sah =
          WaiterFactory.getWaiter(SysAuditHome.class);

      sah.audit(null, "SALES_RETURN_CONTRACT_REUSE", auditParam);

      if (output1 == null) {
        return true;
      }

      SalesReturnContractHome srch = WaiterFactory.getWaiter(SalesReturnContractHome.class);

      return srch.get(input, output1, error);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts the contracts waiting on an action, matched by the action's name suffix, for the unit
   * at input[1], not input[0]. It also returns the marshalled filter so the caller can list the
   * same rows. Any exception yields false, with count left unset and no rollback.
   */
  public boolean enquireTodo(Object input,
                             String action,
                             BigDecimal conditionValues[],
                             VariantHolder<Integer> count,
                             VariantHolder<String> conditionFilter,
                             VariantHolder<String> year) {

    try {
      BigDecimal unitid = (BigDecimal) ( (Object[]) input)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));

      if (action.endsWith("TO_CONFIRM")) {
        ConditionLeafNode cn = new ConditionLeafNode("PROGRESS",
            22, "=");
        cn.setString("PG");
        tree.addChildLast(tree.getRoot(), cn);
      }
      else if (action.endsWith("TO_CHECK")) {
        ConditionJointNode orJoint = new ConditionJointNode("OR");
        tree.addChildLast(tree.getRoot(), orJoint);

        ConditionLeafNode cnCN = new ConditionLeafNode("PROGRESS",
            22, "=");
        cnCN.setString("CN");
        tree.addChildLast(orJoint, cnCN);

        ConditionLeafNode cnEK = new ConditionLeafNode("PROGRESS",
            22, "=");
        cnEK.setString("EK");
        tree.addChildLast(orJoint, cnEK);
       }
      else if (action.endsWith("TO_CLOSE")) {
        ConditionLeafNode progressCK = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressCK.setString("CK");
        tree.addChildLast(tree.getRoot(), progressCK);

        ConditionLeafNode multiImpl = new ConditionLeafNode("MULTI_IMPL",
            22, "=");
        multiImpl.setString("T");
        tree.addChildLast(tree.getRoot(), multiImpl);
      }
      else {
        ConditionLeafNode cn = new ConditionLeafNode("PROGRESS",
            22, "ISN");
        tree.addChildLast(tree.getRoot(), cn);
      }

      ConditionLeafNode cnCancelled = new ConditionLeafNode("CANCELLED",
          22, "=");
      cnCancelled.setString("F");
      tree.addChildLast(tree.getRoot(), cnCancelled);

      ConditionLeafNode cnSuspended = new ConditionLeafNode("SUSPENDED",
          22, "=");
      cnSuspended.setString("F");
      tree.addChildLast(tree.getRoot(), cnSuspended);

      // Optional vendee restriction; a null or empty array means every vendee is counted.
      if (conditionValues != null && conditionValues.length > 0) {
        ConditionJointNode orJoint = new ConditionJointNode("OR");
        tree.addChildLast(tree.getRoot(), orJoint);

        for (int i = 0; i < conditionValues.length; i++) {
          ConditionLeafNode cn = new ConditionLeafNode("VENDEE_ID",
              1, "=");
          cn.setNumber(conditionValues[i]);
          tree.addChildLast(orJoint, cn);
        }
      }

      HashMap filter = new HashMap();
      filter.put("filter", tree);

      String countSql =
          "SELECT COUNT(*) AS CNT FROM SRC A " +
          "INNER JOIN RTC B ON " +
          "(A.RTC_NUM = B.RTC_NUM)";

      ProvideHelper.composeSql(ns,
                               countSql,
                               "A.UNIT_ID = :UNIT_ID",
                               "",
                               "",
                               "",
                               filter,
                               null);

      ns.setBigDecimal("UNIT_ID", unitid);

      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        count.value = rs.getInt("CNT");
      }
      else {
        count.value = 0;
      }

      ns.close();
      // The filter is marshalled after the query so the caller receives exactly the tree that
      // produced the count.
      conditionFilter.value = new String(tree.marshal());

      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean receive(Object key, Object initData, VariantHolder<String> Message) {

    try {
      BigDecimal ownerId =
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String srcNum = (String) ((Object[]) key)[1];
      final RecordSet dtl = ((RecordSet[]) initData)[0];
      final RecordSet bxi = ((RecordSet[]) initData)[1];

      final NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // This is a no-op update that checks the receipt exists and is not suspended. It should also
      // hold the row lock for the rest of the transaction. Zero affected rows means the document
      // is missing or suspended, so receiving is refused.
      st
          .prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("SRC_NUM", srcNum);
      st.setString("SUSPENDED", "F");
      if (st.executeUpdate() == 0) {
        throw new IllogicException(java.text.MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), DataModel
            .getDefault().getCaption("SRC"), srcNum));
      }

      st
          .prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_INVD, B.VDR_WAREH_ID, B.MULTI_IMPL, B.TRAN_UNIT_ID, B.PSC_NUM, "
              + "B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.RTC_TYPE, B.BXI_ENABLED, B.PRC_GEN, B.SPL_ENABLED, B.IS_CMS, B.SRC_DOC_TYPE, "
              + "B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.TTL_VAL, $IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS OLD_RCV_VAL, "
              + "B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.END_RTC_NUM FROM "
              + "(SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND A.SUSPENDED = :SUSPENDED");

      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("SRC_NUM", srcNum);
      st.setString("SUSPENDED", "F");
      ResultSet rs = st.executeQuery();

      if (rs.next()) {
        String rtcNum = rs.getString("RTC_NUM");
        String rtcType = rs.getString("RTC_TYPE");
        boolean prcGen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
        BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
        final BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
        boolean isBxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));

        boolean accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
        BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
        final String rtnAccSite = rs.getString("RTN_ACC_SITE");
        final boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));

        BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
        final BigDecimal oldRcvValue = rs.getBigDecimal("OLD_RCV_VAL");
        final BigDecimal ttlValue = rs.getBigDecimal("TTL_VAL");

        if (vdrWarehId == null) {
          vdrWarehId = venderId;
        }
        String pscNum = rs.getString("PSC_NUM");

        boolean isMultiImplemented =
            BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
        String execRtcNum = rs.getString("EXEC_RTC_NUM");
        boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
        final BigDecimal vdrFscalUnitId =
            rs.getBigDecimal("VDR_FSCL_UNIT_ID");
        final BigDecimal vdeFscalUnitId =
            rs.getBigDecimal("VDE_FSCL_UNIT_ID");
        final BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
        final String srcDocType = rs.getString("SRC_DOC_TYPE");
        final String srcDocNum = rs.getString("SRC_DOC_NUM");
        final BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
        boolean sisNum = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));
        final String acountType =
            BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CM" : "SP";
        boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
        boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
        String itmdNum = rs.getString("ITMD_RTC_NUM");
        String endNume = rs.getString("END_RTC_NUM");

        rs.close();
        st
            .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV = TASKS_IN_RCV - 1 "
                + "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");

        st.setString("RTC_NUM", rtcNum);
        // A contract with a single implementation and no execution contract moves from RG to RD.
        // Any other contract must already be in CK and stays there. Both paths reduce TASKS_IN_RCV
        // by one. Zero rows means the progress had already changed or the contract was cancelled.
        if (!isMultiImplemented && execRtcNum == null) {
          st.setString("NEW_PROGRESS", "RD");
          st.setString("PROGRESS", "RG");
        } else {
          st.setString("NEW_PROGRESS", "CK");
          st.setString("PROGRESS", "CK");
        }
        st.setString("CANCELLED", "F");
        if (st.executeUpdate() == 0) {
          throw new IllogicException(java.text.MessageFormat.format(DataModel
              .getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), DataModel
              .getDefault().getCaption("SRC"), srcNum));
        }

        SysParameterHome sph =
            WaiterFactory.getWaiter(SysParameterHome.class);
        String productEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
        // Edition pricing applies only when PRODUCT_GLOBAL_EDITION is non-empty and the pattern
        // table enables it for SRC. The empty check comes first, so the table is not consulted
        // when no edition is configured.
        boolean docEditionEnabled =
            productEdition.length() <= 0 ? false : BoolStr
                .getBoolean(new PatternedCodeTable(sph
                    .getValue("DOC_GLOBAL_EDITION_ENABLED")).get(new String[] {
                    "SRC" }, null));

        ResolveHelper rsh = new ResolveHelper();
        Map<String, String> rm = new HashMap<String, String>();

        rsh.db = TxUnit.getConnection();

        rsh.table = "RTC_DTL";

        Map<String, Object> pk = new HashMap<String, Object>();
        pk.put("RTC_NUM", rtcNum);
        rsh.foreignKeyValues = pk;

        final Map<String, Object> initValues = new HashMap<String, Object>();

        // This listener gives unit prices to receipt lines that have no RTC_DTL row yet. Lines
        // inserted this way start with zero ordered QTY, VAL, TAX and MKV.
        class DetailAdapter extends ResolveAdapter {

          NamedStatement pst;
          ResultSet prs;
          RecordSet dtl1;
          BigDecimal prodClsId1;
          BigDecimal colorId1;
          BigDecimal specId1;
          SalesPriceHome sph;
          RetailPriceHome rph;
          VariantHolder<PriceValue> pvh;
          PriceValue sprice;
          PriceValue rprice;
          VariantHolder<String> Message;

          public DetailAdapter() throws Exception {
            pst = new NamedStatement(TxUnit.getConnection());
            pst
                .prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
            dtl1 = null;
            prodClsId1 = null;
            colorId1 = null;
            specId1 = null;
            sph =
                WaiterFactory
                    .getWaiter(SalesPriceHome.class);
            rph =
                WaiterFactory
                    .getWaiter(RetailPriceHome.class);
            pvh = new VariantHolder<PriceValue>();
            sprice = new PriceValue();
            rprice = new PriceValue();
            Message = new VariantHolder<String>();
          }

          @Override
          public boolean beforeInsert(Record newRec) throws DataException {
            try {
              pst.setBigDecimal("PROD_ID",
                  newRec.getField("PROD_ID").getNumber());
              prs = pst.executeQuery();
              if (prs.next()) {
                prodClsId1 = prs.getBigDecimal("PROD_CLS_ID");
                colorId1 = prs.getBigDecimal("COLOR_ID");
                specId1 = prs.getBigDecimal("SPEC_ID");
              } else {
                prodClsId1 = null;
                colorId1 = null;
                specId1 = null;
              }
              prs.close();

              // The zero values are reset before every insert because initValues is shared with
              // ResolveHelper. Price keys from the previous row are overwritten further down.
              initValues.put("VAL", BigDecimal.ZERO);
              initValues.put("QTY", BigDecimal.ZERO);
              initValues.put("TAX", BigDecimal.ZERO);
              initValues.put("MKV", BigDecimal.ZERO);

              // 启用版次时，优先沿用本单中同款同色同规格的全局版次价格
              if (docEditionEnabled) {
                // The same-edition lines of this contract are loaded only once per adapter and
                // reused for every inserted row.
                if (dtl1 == null) {
                  NamedStatement stex1 = new NamedStatement(TxUnit.getConnection());

                  stex1
                      .prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                          + "WHERE A.RTC_NUM = :RTC_NUM AND B.EDITION = :EDITION");
                  stex1.setString("RTC_NUM", rtcNum);
                  stex1.setString("EDITION", productEdition);

                  ResultSet frs = stex1.executeQuery();
                  dtl1 = new RecordSet();
                  RecordSetHelper.loadFromResultSet(frs, dtl1);
                  stex1.close();
                }
                // A line of the current edition with the same class, colour and spec supplies its
                // prices as they stand. This keeps one price per style, colour and spec across
                // editions, and skips the price lookups.
                int rec =
                    dtl1.locate(0, new String[] { "PROD_CLS_ID", "COLOR_ID",
                        "SPEC_ID" }, new Object[] { prodClsId1, colorId1,
                        specId1 }, 0);
                if (rec >= 0) {
                  Record device = dtl1.getRecord(rec);
                  initValues.put("UNIT_PRICE",
                      device.getField("UNIT_PRICE").getNumber());
                  initValues.put("DISC_RATE",
                      device.getField("DISC_RATE").getNumber());
                  initValues.put("FNL_PRICE",
                      device.getField("FNL_PRICE").getNumber());
                  initValues.put("TAX_RATE",
                      device.getField("TAX_RATE").getNumber());
                  initValues.put("MK_UNIT_PRICE",
                      device.getField("MK_UNIT_PRICE").getNumber());
                  return false;
                }
              }

              // Without an edition match, a new line is allowed only when SPL_ENABLED is set and
              // the product exists. Otherwise the receipt is rejected.
              if (!sisNum || prodClsId1 == null) {
                throw new IllogicException(java.text.MessageFormat.format(
                    resourceBundle.getString("MSG_DOC_IS_NOT_SPL_ENABLED"),
                    DataModel.getDefault().getCaption("SRC"), srcNum));
              } else {
                // Prices are fetched again only when the product class changes from the previous
                // row. Rows of the same class reuse sprice and rprice. Both lookups must succeed
                // before either cached value is replaced.
                if (!prodClsId1.equals(sprice.prodClsId)) {
                  if (!sph.get(venderId, vendeeId, acountType, rtcType,
                      prodClsId1, pvh, Message)) {
                    throw new Exception(Message.value);
                  }
                  sprice = pvh.value;

                  // The retail price is looked up at the vender under Global.GLOBAL_ID with type
                  // PB. Its final price becomes MK_UNIT_PRICE.
                  if (!rph.get(venderId, Global.GLOBAL_ID, "PB", prodClsId1,
                      pvh, Message)) {
                    throw new Exception(Message.value);
                  }
                  rprice = pvh.value;
                }
              }

              initValues.put("UNIT_PRICE", sprice.unitPrice);
              initValues.put("DISC_RATE", sprice.discountRate);
              initValues.put("FNL_PRICE", sprice.finalPrice);
              initValues.put("TAX_RATE", sprice.taxRate);
              initValues.put("MK_UNIT_PRICE", rprice.finalPrice);
              return false;
            } catch (Exception e) {
              throw new DataException(e.getMessage());
            }
          }

        }

        rsh.listener = new DetailAdapter();
        rsh.initValues = initValues;
        rsh.map = rm;

        // The received quantities in dtl are written into the RCV_* columns. The listed ordered
        // fields only seed new rows through initValues.
        rm.put("RCV_QTY", "QTY");
        rm.put("RCV_VAL", "VAL");
        rm.put("RCV_TAX", "TAX");
        rm.put("RCV_MKV", "MKV");

        rsh.fillIn(dtl, new String[] { "QTY", "VAL", "TAX", "MKV" }, null);
        // The map is cleared so that the box step below starts from its own mapping.
        rm.clear();
        ResolveHelper.Aggregate[] aggr =
            new ResolveHelper.Aggregate[] {
                new ResolveHelper.Aggregate(
                    0, "RCV_QTY", "TTL_RCV_QTY"),
                new ResolveHelper.Aggregate(
                    0, "RCV_VAL", "TTL_RCV_VAL"),
                new ResolveHelper.Aggregate(
                    0, "RCV_TAX", "TTL_RCV_TAX"),
                new ResolveHelper.Aggregate(
                    0, "RCV_MKV", "TTL_RCV_MKV") };
        // Each RCV_* column is summed into the matching TTL_RCV_* total on RTC after the details
        // are written. The later value delta relies on TTL_RCV_VAL being current here.
        rsh.aggregate(aggr, "RTC");

        if (isBxiEnabled) {

          class BxiAdapter extends ResolveAdapter {

            public BxiAdapter() throws Exception {

            }

            @Override
            public boolean beforeInsert(Record newRec) throws DataException {
              try {
                // New box rows get zero ordered BOX. Only the received boxes come from bxi.
                initValues.put("BOX", BigDecimal.ZERO);
                return false;
              } catch (Exception e) {
                throw new DataException(e.getMessage());
              }
            }
          }

          rsh.listener = new BxiAdapter();
          rsh.table = "RTC_BXI";

          rm.put("RCV_BOX", "QTY");

          rsh.fillIn(bxi, new String[] { "QTY" }, null);
          rm.clear();
          aggr =
              new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                  0, "RCV_BOX", "TTL_RCV_BOX") };
          rsh.aggregate(aggr, "RTC");
        }

        // 超量接收检查
        if (!sisNum) {
          // A line is over-received when RCV_QTY - QTY > QTY * EXBL_RATE. For example, QTY 100,
          // rate 0.05 and RCV_QTY 106 gives 6 > 5, which is rejected. Lines with zero QTY are
          // skipped by the query.
          st
              .prepare("SELECT C.PROD_ID, C.PROD_CODE FROM ((RTC A "
                  + "INNER JOIN RTC_DTL B "
                  + "ON (A.RTC_NUM = B.RTC_NUM))"
                  + "INNER JOIN PRODUCT C " + "ON (B.PROD_ID = C.PROD_ID))"
                  + "WHERE A.RTC_NUM = :RTC_NUM AND B.QTY <> 0 "
                  + "AND (B.RCV_QTY - B.QTY > B.QTY * A.EXBL_RATE) ");
          st.setString("RTC_NUM", rtcNum);
          rs = st.executeQuery();

          ArrayList<String> selected = new ArrayList<String>();
          while (rs.next()) {
            String product =
                rs.getString("PROD_CODE");
            // Only products present in this receipt are reported. Excess left by earlier receipts
            // on other products does not block this one.
            int rec =
                dtl.locate(0, "PROD_ID",
                    rs.getBigDecimal("PROD_ID"), 0);
            if (rec >= 0) {
              selected.add(product);
            }
          }
          rs.close();

          if (selected != null && selected.size() > 0) {
            StringBuffer msg =
                new StringBuffer(
                    resourceBundle.getString("MSG_RCV_QTY_EXCEEDS_LIMIT"));
            String[] rows = selected.toArray(new String[0]);
            Arrays.sort(rows);
            // Product codes are sorted and listed ten per line, separated by commas, with a line
            // break before each group of ten.
            for (int i = 0; i < rows.length; i++) {
              if (i % 10 == 0) {
                msg.append(System.getProperty("line.separator"));
              }
              if (i % 10 != 0) {
                msg.append(", ");
              }
              msg.append(rows[i]);
            }
            throw new IllogicException(java.text.MessageFormat.format(msg
                .toString(), DataModel.getDefault().getCaption("SRC"), srcNum));
          }
        }

        // When enabled, sdmrEnable ends up true only if some quantity is still outstanding. It
        // then decides below between keeping the receipt open (registering pending stock, booking
        // partially, re-registering the task) and finishing it.
        boolean sdmrEnable =
            BoolStr.getBoolean(sph
                .getValue("SALES_RETURN_CONTRACT_SDMR_ENABLED"));
        if (sdmrEnable) {
          // In edition mode without VDE_INVD, outstanding lines of other editions count first.
          // When none exist, the grouped query below is used.
          if (docEditionEnabled && !vdeInvd) {
            st
                .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                    + "WHERE A.RTC_NUM = :RTC_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
            st.setString("RTC_NUM", rtcNum);
            st.setString("EDITION", productEdition);

            ResultSet tRs = st.executeQuery();
            sdmrEnable = tRs.next() && tRs.getInt("CNT") > 0;
            tRs.close();
            if (!sdmrEnable) {
              // This counts current-edition lines whose QTY is still more than the over-receipt on
              // other editions of the same class, colour and spec. For example, QTY 10 with 4
              // excess received on an older edition still counts, because 10 > 4.
              st
                  .prepare("SELECT COUNT(*) AS CNT FROM "
                      + "(SELECT A.PROD_ID FROM "
                      + "((RTC_DTL A "
                      + "INNER JOIN PRODUCT B "
                      + "ON (A.PROD_ID = B.PROD_ID)) "
                      + "INNER JOIN RTC_DTL A2 "
                      + "ON (A.RTC_NUM = A2.RTC_NUM)) "
                      + "INNER JOIN PRODUCT B2 "
                      + "ON (A2.PROD_ID = B2.PROD_ID) "
                      + "WHERE A.RTC_NUM = :RTC_NUM "
                      + "AND B.EDITION = :EDITION "
                      + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
                      + "AND B.COLOR_ID = B2.COLOR_ID "
                      + "AND B.SPEC_ID = B2.SPEC_ID "
                      + "GROUP BY A.PROD_ID, A.QTY "
                      + "HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
              st.setString("RTC_NUM", rtcNum);
              st.setString("EDITION", productEdition);

              ResultSet gRs = st.executeQuery();
              sdmrEnable = gRs.next() && gRs.getInt("CNT") > 0;
              gRs.close();
            }
          } else {
            // With VDE_INVD the expected amount is DELIV_QTY, otherwise QTY. Only lines that have
            // delivered something are counted.
            st
                .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL "
                    + "WHERE RTC_NUM = :RTC_NUM AND DELIV_QTY > 0 AND "
                    + (vdeInvd ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)"
                        : "QTY")
                    + " > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
            st.setString("RTC_NUM", rtcNum);

            ResultSet tRs = st.executeQuery();
            sdmrEnable = tRs.next() && tRs.getInt("CNT") > 0;
            tRs.close();
          }
        }

        SalesContractHome sch =
            WaiterFactory
                .getWaiter(SalesContractHome.class);
        // The linked sales contract receives the same initData in the same transaction. Its
        // failure rolls back everything.
        if (pscNum != null) {
          if (!sch.returnReceive(pscNum, initData, Message)) {
            throw new Exception(
                Message.value);
          }
        }

        // 协议退货额度控制
        if (!isSrItmd && !isPrItmd) {
          if (rtnaInvd) {
            new RecordSet();
            SalesAgreementHome sah =
                WaiterFactory
                    .getWaiter(SalesAgreementHome.class);
            VariantHolder vh = new VariantHolder();
            vh.value =
                new RecordSet[] { new RecordSet(), null, null, null };
            if (!sah.getByVender(vendeeId, vh, Message)) {
              throw new Exception(Message.value);
            }
            String rtnCtrl =
                ((RecordSet[]) vh.value)[0].getRecord(0).getField("RTN_CTRL")
                    .getString();
            if (rtnCtrl.equals("Q")) {
              SalesRtqQuotaHome srqh =
                  WaiterFactory
                      .getWaiter(SalesRtqQuotaHome.class);

              RecordSet rqtaDtl =
                  RecordSetHelper.aggregateRecordSet(dtl,
                      new String[] { "PROD_CLS_ID" }, new String[] { "QTY" });
              // Under multiple implementation the consumed quantity is frozen as a negative
              // amount, which releases only this part. Otherwise the whole freeze for this receipt
              // is released. The quota is consumed afterwards in both cases.
              if (isMultiImplemented) {
                RecordSet rqtaDtlm = (RecordSet) rqtaDtl.clone();
                for (int j = 0; j < rqtaDtlm.recordCount(); j++) {
                  rqtaDtlm.getRecord(j).getField("QTY").setNumber(
                      rqtaDtlm.getRecord(j).getField("QTY").getNumber()
                          .negate());
                }
                if (!srqh.freeze(vendeeId, "SRC", unitId, srcNum, rqtaDtlm,
                    Message)) {
                  throw new Exception(Message.value);
                }
              } else {
                if (!srqh.defreeze(vendeeId, "SRC", unitId, srcNum, Message)) {
                  throw new Exception(Message.value);
                }
              }
              if (!srqh.consume(vendeeId, rqtaDtl, Message)) {
                throw new Exception(Message.value);
              }
            } else if (rtnCtrl.equals("V")) {
              SalesRtvQuotaHome srvh =
                  WaiterFactory
                      .getWaiter(SalesRtvQuotaHome.class);

              st.prepare("SELECT TTL_RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
              st.setString("RTC_NUM", rtcNum);
              rs = st.executeQuery();
              rs = st.executeQuery();
              rs.next();
              BigDecimal ttlRcvValue = rs.getBigDecimal("TTL_RCV_VAL");
              rs.close();
              if (ttlRcvValue == null) {
                ttlRcvValue = BigDecimal.ZERO;
              }
              // This is the value received in this call. For example, an old total of 1000 and a
              // new total of 1600 gives 600.
              BigDecimal rqtaDtlm = ttlRcvValue.subtract(oldRcvValue);

              if (isMultiImplemented) {
                if (!srvh.freeze(vendeeId, "SRC", unitId, srcNum,
                    rqtaDtlm.negate(), Message)) {
                  throw new Exception(Message.value);
                }
              } else {
                if (!srvh.defreeze(vendeeId, "SRC", unitId, srcNum, Message)) {
                  throw new Exception(Message.value);
                }
              }
              if (!srvh.consume(vendeeId, rqtaDtlm, Message)) {
                throw new Exception(Message.value);
              }
            }
          }
        }

        // 按用户组累计供货额度
        if (!isSrItmd && !isPrItmd) {

          // Received quantities per product class are added to every user group the receiving unit
          // belongs to. A unit in no group adds nothing.
          st.prepare("SELECT UG_ID FROM SYS_UG_DTL WHERE MBR_ID = :MBR_ID");
          st.setBigDecimal("MBR_ID", unitId);
          RecordSet ugs = new RecordSet();
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ugs);
          st
              .prepare("SELECT C.PROD_CLS_ID, SUM($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY "
                  + "FROM ((RTC_DTL A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM)) "
                  + "LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
                  + "WHERE B.UNIT_ID = :UNIT_ID AND B.SRC_NUM = :SRC_NUM "
                  + "GROUP BY C.PROD_CLS_ID ");
          st.setBigDecimal("UNIT_ID", unitId);
          st.setString("SRC_NUM", srcNum);
          RecordSet usrDtl = new RecordSet();
          RecordSetHelper.loadFromResultSet(st.executeQuery(), usrDtl);
          SupplyQuotaHome sqh =
              WaiterFactory
                  .getWaiter(SupplyQuotaHome.class);
          for (int g = 0; g < ugs.recordCount(); g++) {
            if (!sqh.accumulate(unitId, ugs.getRecord(g).getField("UG_ID")
                .getNumber(), usrDtl, Message)) {
              throw new Exception(Message.value);
            }
          }
        }

        // 登记或注销待处理库存
        if (!isSrItmd && !isPrItmd) {

          // IT is used when VDE_INVD is set, otherwise EP. The same type is used when registering
          // and when deregistering.
          String stockType = null;
          if (vdeInvd) {
            stockType = "IT";
          } else {
            stockType = "EP";
          }
          if (isBxiEnabled) {
            AssortedStockHome assh =
                WaiterFactory
                    .getWaiter(AssortedStockHome.class);
            // A finished receipt removes its pending stock. An open one registers what is still
            // pending, from bxi or dtl.
            if (!isMultiImplemented && !sdmrEnable) {
              if (!assh.deregisterPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, Message)) {
                throw new Exception(Message.value);
              }
            } else {
              if (!assh.registerPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, bxi, true, Message)) {
                throw new Exception(Message.value);
              }
            }
          } else {
            StockHome sh =
                WaiterFactory.getWaiter(StockHome.class);
            if (!isMultiImplemented && !sdmrEnable) {
              if (!sh.deregisterPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, Message)) {
                throw new Exception(Message.value);
              }
            } else {
              if (!sh.registerPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, dtl, true, Message)) {
                throw new Exception(Message.value);
              }
            }
          }
        }

        // 登记接收数量与单据数量的差异
        RecordSet supplyDtlt = new RecordSet();
        // Differences between received and ordered amounts are registered only when the receipt is
        // final. Zero differences are filtered out.
        if (!isSrItmd && !isPrItmd && !isMultiImplemented && !sdmrEnable) {
          if (isBxiEnabled) {
            st
                .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY FROM RTC_BXI "
                    + "WHERE RTC_NUM = :RTC_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
            st.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), supplyDtlt);
            SupplyBxiHome sbh =
                WaiterFactory
                    .getWaiter(SupplyBxiHome.class);
            if (!sbh.register(unitId, "SRC", srcNum, supplyDtlt, Message)) {
              throw new Exception(Message.value);
            }
          } else {
            st
                .prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM "
                    + "AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
            st.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), supplyDtlt);
            SupplyHome sh =
                WaiterFactory.getWaiter(SupplyHome.class);
            if (!sh.register(unitId, "SRC", srcNum, supplyDtlt, Message)) {
              throw new Exception(Message.value);
            }
          }
        }

        // 往来账记账
        if (((isSrItmd || isPrItmd) && sph.getValue(
            "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
            || (!isSrItmd
                && !isPrItmd
                && itmdNum != null && sph.getValue(
                "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))
            || (!isSrItmd && !isPrItmd && itmdNum == null)) {
          String potmcm =
              sph.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");

          // In transit control mode T, the transit unit is the counter party when one is set.
          final BigDecimal fsclUnitId =
              ((tranUnitId != null) && (potmcm.equals("T"))) ? tranUnitId
                  : vdeFscalUnitId;

          // Booking needs two different fiscal units and ACC_ENABLED.
          if (vdrFscalUnitId != null && fsclUnitId != null
              && vdrFscalUnitId.compareTo(fsclUnitId) != 0 && accEnabled) {
            final CurrentAccountBookerHome cabh =
                WaiterFactory
                    .getWaiter(CurrentAccountBookerHome.class);
            final String eventType = "RV";
            final String accountSubType = null;
            final Date bookDate =
                WaiterFactory
                    .getWaiter(SysInformationHome.class).date();

            if (!isMultiImplemented && !sdmrEnable) {
              if (!cabh.revoke(vdrFscalUnitId, Global.GLOBAL_ID, bookDate,
                  "SRC", unitId, srcNum, eventType, accountSubType, "",
                  Message)) {
                throw new Exception(Message.value);
              }
            } else {
              BigDecimal accountId =
                  getCurrentAccountId(vdrFscalUnitId, fsclUnitId);
              if (accountId != null) {
                // 按本次接收金额的变化计算折让金额
                BigDecimal accVal2 = BigDecimal.ZERO;

                st
                    .prepare("SELECT $IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
                st.setString("RTC_NUM", rtcNum);

                rs = st.executeQuery();
                rs = st.executeQuery();
                rs.next();
                BigDecimal rcvValue = rs.getBigDecimal("RCV_VAL");
                rs.close();
                final BigDecimal oldStmtVal = oldRcvValue;
                final BigDecimal stmtVal = rcvValue;

                if (accVal == null) {
                  accVal = BigDecimal.ZERO;
                }

                // For CK the allowance is prorated over the total value. For example, old 0, new
                // 500, ACC_VAL 100 and TTL_VAL 1000 give (0-500)*100/1000 = -50.00. A zero TTL_VAL
                // leaves 0 and nothing is booked. For DD the allowance is the received value
                // change itself, rounded to cents.
                if (rtnAccSite.equals("CK")) {
                  if (ttlValue.compareTo(BigDecimal.ZERO) != 0) {
                    accVal2 = oldStmtVal.subtract(stmtVal).multiply(accVal)//
                        .divide(ttlValue, 2, BigDecimal.ROUND_HALF_UP);
                  }
                } else if (rtnAccSite.equals("DD")) {
                  accVal2 =
                      new BigDecimal(oldStmtVal.doubleValue()
                          - stmtVal.doubleValue()).setScale(2,
                          BigDecimal.ROUND_HALF_UP);
                }
                if (accVal2.compareTo(BigDecimal.ZERO) != 0) {
                  if (!cabh.accredit(vdrFscalUnitId,
                      accountId,
                      bookDate,
                      "SRC",
                      unitId,
                      srcNum,
                      eventType,
                      accountSubType,
                      BigDecimal.ZERO,
                      accVal2,
                      "",
                      Message)) {
                    throw new Exception(Message.value);
                  }
                }
              }
            }
          }
        }

        if (prcGen) {
          SysUserPaHome userpa =
              WaiterFactory.getWaiter(SysUserPaHome.class);
          boolean bh = userpa.hasPasskey();
          // The purchase side runs with the vendee as owner and with a passkey. Both are restored
          // in finally even if the call fails, and a passkey held beforehand is kept.
          try {
            userpa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                vendeeId);
            PurchaseReturnContractHome prch =
                WaiterFactory
                    .getWaiter(PurchaseReturnContractHome.class);
            if (!prch.venderReceived(rtcNum, initData, Message)) {
              throw new Exception(Message.value);
            }
          } finally {
            if (!bh)
              userpa.revokePasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                unitId);
          }
        } else {
          // Without a generated purchase contract, what was received counts as delivered, both on
          // lines and on totals.
          st
              .prepare("UPDATE RTC_DTL SET DELIV_QTY = RCV_QTY,"
                  + "DELIV_VAL = RCV_VAL, " + "DELIV_TAX = RCV_TAX,"
                  + "DELIV_MKV = RCV_MKV " + "WHERE RTC_NUM = :RTC_NUM");
          st.setString("RTC_NUM", rtcNum);
          st.executeUpdate();

          st.prepare("UPDATE RTC_BXI SET DELIV_BOX = RCV_BOX "
              + "WHERE RTC_NUM = :RTC_NUM");
          st.setString("RTC_NUM", rtcNum);
          st.executeUpdate();

          st
              .prepare("UPDATE RTC SET TTL_DELIV_QTY = TTL_RCV_QTY,"
                  + "TTL_DELIV_VAL = TTL_RCV_VAL,"
                  + "TTL_DELIV_TAX = TTL_RCV_TAX,"
                  + "TTL_DELIV_MKV = TTL_RCV_MKV,"
                  + "TTL_DELIV_BOX = TTL_RCV_BOX "
                  + "WHERE RTC_NUM = :RTC_NUM");
          st.setString("RTC_NUM", rtcNum);
          st.executeUpdate();
        }

        if (srcDocType != null
            && srcDocUnitId != null
            && srcDocUnitId.compareTo(venderId) == 0
            && srcDocType.equals("RGO")) {
          Object[] docKey = new Object[] { srcDocUnitId, srcDocNum };
          RegulationOrderHome rsh1 =
              WaiterFactory
                  .getWaiter(RegulationOrderHome.class);
          if (!rsh1.transferUnitReceived(docKey, initData, Message)) {
            throw new Exception(Message.value);
          }
        }

        // 判断是否需要自动关闭
        boolean close = false;
        if (BoolStr.getBoolean(sph
            .getValue("RTC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"))) {
          if (isMultiImplemented) {
            st
                .prepare("SELECT TASKS_IN_DELIV, TASKS_IN_RCV FROM RTC "
                    + "WHERE RTC_NUM = :RTC_NUM");
            st.setString("RTC_NUM", rtcNum);
            rs = st.executeQuery();
            rs.next();
            BigDecimal tasksInDeliv = rs.getBigDecimal("TASKS_IN_DELIV");
            BigDecimal tasksInRcv;
            tasksInRcv = rs.getBigDecimal("TASKS_IN_RCV");
            rs.close();
            // Auto close is considered only after no delivery or receiving tasks remain. The
            // counts then check for outstanding quantity, using the same edition logic as above.
            if (tasksInDeliv.intValue() == 0 && tasksInRcv.intValue() == 0) {
              int count = 0;
              if (docEditionEnabled) {
                st
                    .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTC_NUM = :RTC_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
                st.setString("RTC_NUM", rtcNum);
                st.setString("EDITION", productEdition);

                ResultSet tRs = st.executeQuery();
                if (tRs.next()) {
                  count = tRs.getInt("CNT");
                }
                tRs.close();
                if (count == 0) {
                  st
                      .prepare("SELECT COUNT(*) AS CNT FROM "
                          + "(SELECT A.PROD_ID FROM "
                          + "((RTC_DTL A "
                          + "INNER JOIN PRODUCT B "
                          + "ON (A.PROD_ID = B.PROD_ID)) "
                          + "INNER JOIN RTC_DTL A2 "
                          + "ON (A.UNIT_ID = A2.UNIT_ID AND A.RTC_NUM = A2.RTC_NUM)) "
                          + "INNER JOIN PRODUCT B2 "
                          + "ON (A2.PROD_ID = B2.PROD_ID) "
                          + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTC_NUM = :RTC_NUM "
                          + "AND B.EDITION = :EDITION "
                          + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
                          + "AND B.COLOR_ID = B2.COLOR_ID "
                          + "AND B.SPEC_ID = B2.SPEC_ID "
                          + "GROUP BY A.PROD_ID, A.QTY "
                          + "HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
                  st.setString("RTC_NUM", rtcNum);
                  st.setString("EDITION", productEdition);

                  ResultSet gRs = st.executeQuery();
                  if (gRs.next()) {
                    count = gRs.getInt("CNT");
                  }
                  gRs.close();
                }
              } else {
                st
                    .prepare("SELECT COUNT(1) AS CNT FROM RTC_DTL "
                        + "WHERE RTC_NUM = :RTC_NUM AND QTY > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
                st.setString("RTC_NUM", rtcNum);

                ResultSet tRs = st.executeQuery();
                if (tRs.next()) {
                  count = tRs.getInt("CNT");
                }
                tRs.close();
              }
              if (count == 0) {
                VariantHolder<Object> vh = new VariantHolder<Object>();
                vh.value = new TransientRecordSet[] { new TransientRecordSet(),
                    null, null, null };
                if (!WaiterFactory
                    .getWaiter(SalesReturnContractHome.class).close(key, vh,
                    Message)) {
                  throw new Exception(
                      Message.value);
                }
                close = true;
              }
            }
          }
        }

        // 判断是否需要生成配送差异任务
        if (!isSrItmd && !isPrItmd) {

          // A difference event is raised only for finished, single-implementation receipts with a
          // generated purchase contract where delivered and received quantities differ. A missing
          // warehouse is taken from the effective stock bill of the peer for D and of this receipt
          // for R.
          if (!sdmrEnable) {
            st
                .prepare("SELECT B.DR_DIFF_JGD, B.VDE_WAREH_ID, B.VDR_WAREH_ID FROM "
                    + "((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))INNER JOIN "
                    + "RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))WHERE "
                    + "A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND "
                    + "B.PRC_GEN = :PRC_GEN AND B.MULTI_IMPL = :MULTI_IMPL AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("SRC_NUM", srcNum);
            st.setString("PRC_GEN", "T");
            st.setString("MULTI_IMPL", "F");
            rs = st.executeQuery();
            if (rs.next()) {
              TdfEventHome eventHome =
                  WaiterFactory
                      .getWaiter(TdfEventHome.class);
              Object[] eventKey =
                  new Object[] { (BigDecimal) ((Object[]) getPeerKey(key))[0],
                      getPeerType(), (String) ((Object[]) getPeerKey(key))[1],
                      unitId, "SRC", srcNum };

              Map parameters = new HashMap();

              BigDecimal deliv_warehId = rs.getBigDecimal("VDE_WAREH_ID");
              BigDecimal vdr_warehId = rs.getBigDecimal("VDR_WAREH_ID");

              String drDiffJgd = rs.getString("DR_DIFF_JGD");

              rs.close();

              parameters.put("DR_DIFF_JGD", drDiffJgd);

              if (deliv_warehId == null) {

                st
                    .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
                st.setBigDecimal("SRC_DOC_UNIT_ID",
                    (BigDecimal) eventKey[0]);
                st.setString("SRC_DOC_TYPE", (String) eventKey[1]);
                st.setString("SRC_DOC_NUM", (String) eventKey[2]);
                st.setString("DR_TYPE", "D");
                st.setString("EFFECTIVE", "T");
                ResultSet rsWarehId = st.executeQuery();
                if (rsWarehId.next()) {
                  deliv_warehId = rsWarehId.getBigDecimal("WAREH_ID");
                }
                rsWarehId.close();

              }
              if (vdr_warehId == null) {
                st
                    .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
                st.setBigDecimal("SRC_DOC_UNIT_ID",
                    (BigDecimal) eventKey[3]);
                st.setString("SRC_DOC_TYPE", (String) eventKey[4]);
                st.setString("SRC_DOC_NUM", (String) eventKey[5]);
                st.setString("DR_TYPE", "R");
                st.setString("EFFECTIVE", "T");
                ResultSet rsWarehId = st.executeQuery();
                if (rsWarehId.next()) {
                  vdr_warehId = rsWarehId.getBigDecimal("WAREH_ID");
                }

                rsWarehId.close();
              }

              parameters.put("DELIV_WAREH_ID", deliv_warehId);

              parameters.put("RCV_WAREH_ID", vdr_warehId);

              if (!eventHome.register(eventKey, parameters, Message)) {
                throw new Exception(Message.value);
              }
            }

          }
        }

        if (!isSrItmd && !isPrItmd) {
          if (itmdNum != null) {
            st.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
            st.setString("RTC_NUM", itmdNum);
            rs = st.executeQuery();
            rs.next();
            final BigDecimal peerUnitId = rs.getBigDecimal("UNIT_ID");
            final String peerSrcNum = rs.getString("SRC_NUM");
            rs.close();
            final SalesReturnContractHome srch =
                WaiterFactory
                    .getWaiter(SalesReturnContractHome.class);
            Object[] key1 = new Object[] { peerUnitId, peerSrcNum };
            // The intermediate receipt is received under its own unit as owner. The original owner
            // is restored afterwards.
            try {
              // 改变“操作者”记录账户所属机构
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  peerUnitId);
              if (!srch.receive(key1, initData, Message)) {
                throw new Exception(Message.value);
              }
            } finally {
              // 恢复“操作者”账户所属机构
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  ownerId);
            }
          }
        }

        if (!isSrItmd && !isPrItmd) {
          if (isMultiImplemented) {
            // An open multi-implementation receipt keeps its receiving task while deliveries still
            // exceed receipts. With VDE_INVD and nothing outstanding, the task is removed. Without
            // VDE_INVD the task is always re-registered.
            if (endNume == null) {
              if (!close) {
                boolean strue = false;
                if (vdeInvd) {
                  st
                      .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
                  st.setString("RTC_NUM", rtcNum);
                  ResultSet tRs = st.executeQuery();
                  if (!tRs.next() || tRs.getInt("CNT") <= 0) {
                    strue = true;
                  }
                  tRs.close();
                }
                if (strue) {
                  deregisterReceivingTask(key);
                } else {
                  registerReceivingTask(key, false);
                }
              }
            }
          } else if (sdmrEnable) {
            // A single-implementation receipt with outstanding quantity goes back to DD or CK so
            // that it can be received again.
            st
                .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM");
            st.setString("RTC_NUM", rtcNum);
            st.setString("NEW_PROGRESS", vdeInvd ? "DD" : "CK");
            st.executeUpdate();
            registerReceivingTask(key, false);
          }
        }

        // 生成执行单
        if (endNume != null) {
          st
              .prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.DOC_DATE, B.MULTI_IMPL, "
                  + "B.IS_CMS, B.VDE_WAREH_ID, B.VENDER_ID, B.VDR_WAREH_ID, B.TTL_QTY, "
                  + "B.TTL_VAL, B.REMARKS FROM (PRC A  "
                  + "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                  + "WHERE B.RTC_NUM = :RTC_NUM ");
          st.setString("RTC_NUM", endNume);
          rs = st.executeQuery();
          if (rs.next()) {
            BigDecimal execUnitId =
                rs.getBigDecimal("UNIT_ID");
            String execNum =
                rs.getString("PRC_NUM");
            BigDecimal wid =
                rs.getBigDecimal("VDE_WAREH_ID");
            Map<String, Object> dtlMap = new HashMap<String, Object>();
            dtlMap.put("AUTO_EXEC", "F");
            dtlMap.put("WAREH_ID", wid);
            dtlMap.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            dtlMap.put("DELIV_MODE",//
                BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CDPR"
                    : "PURT");
            dtlMap.put("RCV_UNIT_ID", rs.getBigDecimal("VENDER_ID"));
            dtlMap.put("RCV_WAREH_ID", rs.getBigDecimal("VDR_WAREH_ID"));
            dtlMap.put("MULTI_IMPL", rs.getString("MULTI_IMPL"));
            dtlMap.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
            dtlMap.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
            dtlMap.put("REMARKS", rs.getString("REMARKS"));
            rs.close();
            GoodsDeliveryTaskHome gdth =
                WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            if (!gdth.register(unitId, "PRC", execUnitId,//
                execNum, (HashMap) dtlMap, Message)) {
              throw new Exception(
                  Message.value);
            }
            // First a manual delivery task is registered for the execution contract. It is then
            // generated automatically from this receipt's details, using the latest fiscal date of
            // its effective stock bill.
            VariantHolder vh = new VariantHolder();
            dtlMap.clear();
            dtlMap.put("WAREH_ID", wid);
            st
                .prepare("SELECT FSCL_DATE FROM STB WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND EFFECTIVE = :EFFECTIVE ORDER BY FSCL_DATE DESC");
            st.setString("SRC_DOC_TYPE", "SRC");
            st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
            st.setString("SRC_DOC_NUM", srcNum);
            st.setString("EFFECTIVE", "T");
            rs = st.executeQuery();
            if (rs.next()) {
              dtlMap.put("FSCL_DATE", rs.getDate("FSCL_DATE"));
            }
            rs.close();
            dtlMap.put("AUTO_EXEC", "T");
            dtlMap.put("DTL", dtl);
            if (isBxiEnabled) {
              dtlMap.put("BXI", bxi);
            }
            if (!gdth.generate("PRC", execUnitId,//
                execNum, (HashMap) dtlMap, vh, Message))
              throw new Exception(
                  Message.value);
          }
        }

        st.close();

        WaiterFactory.getWaiter(SysMessageHome.class)
            .broadcast("SALES_RETURN_CONTRACT_RECEIVED", unitId, vendeeId,
                new Object[] { srcNum }, "UNIT_ID=" + unitId + ";SRC_NUM="
                    + srcNum);

        return true;
      } else {
        throw new IllogicException(java.text.MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), DataModel
            .getDefault().getCaption("SRC"), srcNum));
      }
    } catch (Exception e) {
      // Every failure is reported through Message and marks the whole transaction for rollback,
      // including calls to other waiters.
      ExceptionFormat.format(e, Message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean check(Object request, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      Object[] param = (Object[]) request;
      BigDecimal unitId = (BigDecimal) param[0];      // 当前单位ID
      String srcNum = (String) param[1];              // 客户退货通知单号

      SysInformationHome sysInformationHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      Date nowTimestamp = sysInformationHome.now();
      Date today = sysInformationHome.date();

      // The notice is stamped first and only while it is not suspended. Zero rows means it
      // does not exist for this unit or is suspended, and the whole check stops before
      // anything else changes.
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // 审核客户退货通知单
      ns.prepare("UPDATE SRC SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
             "WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM " +
             "AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setTimestamp("CHK_TIME", new Timestamp(nowTimestamp.getTime()));
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
         DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
         DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      ns.prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.PROGRESS, B.VDR_WAREH_ID, "+
          "B.MULTI_IMPL, B.RTNA_INVD," +
          "B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, "+
          "B.VENDEE_ID, C.PRC_NUM, B.VDE_INVD, "+
          "B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.ACC_VAL, "+
          "B.BXI_ENABLED, B.PRC_GEN, B.ACC_ENABLED, B.RTN_ACC_SITE, "+
          "B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.END_RTC_NUM, "+
          "B.TRAN_UNIT_ID, B.PSC_REQD, B.PSC_NUM, B.END_UNIT_ID, B.END_WAREH_ID "+
          "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
          "LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))" +
             "WHERE A.UNIT_ID = :UNIT_ID " +
             "AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ResultSet rs = ns.executeQuery();

      // The notice was just updated in this transaction, so the joined row is assumed to
      // exist. The left join to PRC leaves PRC_NUM null when no purchase return contract
      // exists yet.
      rs.next();

      String rtcNum = rs.getString("RTC_NUM");
      boolean isGenerate = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      String progress = rs.getString("PROGRESS");
      String accountSite = rs.getString("RTN_ACC_SITE");
      boolean isBxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean isInvoiceable = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
      boolean isEnableAccounting = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
      BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
      boolean isVdeInvoiceable = BoolStr.getBoolean(rs.getString("VDE_INVD"));
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      String srcDocNum = rs.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
      BigDecimal vderFinanceUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFinanceUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal transitUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      String endRtcNum = rs.getString("END_RTC_NUM");
      boolean pscReqd = BoolStr.getBoolean(rs.getString("PSC_REQD"));
      String pscNum = rs.getString("PSC_NUM");
      BigDecimal endUnitId = rs.getBigDecimal("END_UNIT_ID");
      BigDecimal endWarehId = rs.getBigDecimal("END_WAREH_ID");

      rs.close();

      // 验证权限
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

      // SALES_DATA_PRIVILEGE_FIELD chooses which data the user must hold the check privilege
      // on. "VENDEE AND WAREHOUSE" requires both, and any other value accepts either one.
      // Only the "VENDEE" and "WAREHOUSE" values check a single field.
      if (salesDataPrivilegeField.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vendeeId, message)) {
          throw new Exception(message.value);
        }
      } else if (salesDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vdrWarehId, message)) {
          throw new Exception(message.value);
        }
      } else if (salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vendeeId, message)
          || !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vdrWarehId, message)) {
          throw new Exception(message.value);
        }
      } else {
        // Both validations here must fail before the check is refused. message holds
        // whatever the second call left in it.
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vendeeId, message)
          && !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vdrWarehId, message)) {
          throw new Exception(message.value);
        }
      }

      String newProgress;
      String effective;
      // Only a contract still in progress "CN" that has already generated a purchase return
      // contract moves to "RK" and stays ineffective; every other case becomes "CK" and
      // effective at once. Later steps key off newProgress, so this choice decides whether
      // the regulation order is notified and whether a receiving task is registered.
      if (progress.equals("CN") && isGenerate) {
        newProgress = "RK";
        effective = "F";
      } else {
        newProgress = "CK";
        effective = "T";
      }

      // 审核客户退货合同
      ns.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
          "EFFECTIVE = :EFFECTIVE " +
          "WHERE RTC_NUM = :RTC_NUM " +
          "AND PROGRESS IN (:PROG_1, :PROG_2) " +
          "AND CANCELLED = :CANCELLED");
      ns.setString("NEW_PROGRESS", newProgress);
      ns.setString("EFFECTIVE", effective);
      ns.setString("RTC_NUM", rtcNum);
      ns.setString("PROG_1", "CN");
      ns.setString("PROG_2", "EK");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
         DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
         DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      // 如果是从调剂单生成的客户退货通知单，则通知调剂单发货方已审核
      if (srcDocType != null && srcDocUnitId != null
        && srcDocUnitId.compareTo(venderId) == 0
        && srcDocType.equals("RGO")
        && newProgress.equals("CK")
        ) {

        Object[] regOrderKey = new Object[]{
          srcDocUnitId, srcDocNum};
        if (!WaiterFactory
            .getWaiter(RegulationOrderHome.class).
            deliveryUnitChecked(regOrderKey, message)) {
          throw new Exception(message.value);
        }
      }

      // The PSC limit is checked after the progress update, so the sums also count this
      // contract, which has just become effective. A contract left at "RK" is ineffective
      // and drops out of these sums.
      if(pscReqd) {
        // 检查退货数量是否超出关联的PSC
        String err = "";

        if(isBxiEnabled) {
          ProductBxiHome productBxiHome = WaiterFactory
              .getWaiter(ProductBxiHome.class);

          // Each row is a box group whose effective, uncancelled return total exceeds
          // the PSC delivered boxes. A group missing from PSC_BXI counts as delivered
          // zero, so its whole total is over. For example, 12 boxes returned against 10
          // delivered reports 2.
          ns.prepare("SELECT B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, "
              + "A.CR_BOX "
              + "- $IIF$(C.PROD_CLS_ID IS NULL, 0, C.DELIV_BOX) AS OVER_BOX "
              + "FROM (((SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
              + "SUM(B.BOX) AS CR_BOX "
              + "FROM (RTC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) "
              + "WHERE A.PSC_NUM = :PSC_NUM "
              + "AND A.EFFECTIVE = '" + "T" + "' "
              + "AND A.CANCELLED = '" + "F" + "' "
              + "GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) A "
              + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + "LEFT OUTER JOIN PSC_BXI C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND "
              + "A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)) "
              + "WHERE C.PROD_CLS_ID IS NULL OR " + "A.CR_BOX" + " > C.DELIV_BOX");
          ns.setString("PSC_NUM", pscNum);
          rs = ns.executeQuery();
          while (rs.next()) {
            Object[] prodClsId = new Object[] {
                rs.getString("PROD_CLS_CODE"),
                rs.getBigDecimal("COLOR_ID"),
                rs.getString("EDITION"),
                rs.getString("EGN_STR")
            };
            if (err.length() > 0) {
              err += "\n";
            }
            err += MessageFormat.format(resourceBundle.getString("MSG_BOX_OVER_THAN_PSC"),
                productBxiHome.getDescription(prodClsId),
                DataModel.getDefault().getCaption("PSC"), rs.getBigDecimal("OVER_BOX"));
          }
          rs.close();
          // Every exceeding group is collected first and the error is thrown once, so
          // the user sees all the lines together.
          if (err.length() > 0) {
            throw new Exception(err);
          }
        }
                
        // The same over-limit test is run per product on detail quantities. It also runs
        // when box mode is enabled, so both limits must hold.
        ns.prepare("SELECT B.PROD_CODE, A.CR_QTY " + "- $IIF$(C.PROD_ID IS NULL, " + "0, C.DELIV_QTY) AS OVER_QTY "
            + "FROM (((SELECT A.PSC_NUM, B.PROD_ID, " + "SUM(B.QTY) AS CR_QTY "
            + "FROM (RTC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) " + "WHERE A.PSC_NUM = :PSC_NUM "
            + "AND A.EFFECTIVE = '" + "T" + "' " + "AND A.CANCELLED = '" + "F" + "' "
            + "GROUP BY A.PSC_NUM, B.PROD_ID) A " + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
            + "LEFT OUTER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_ID = C.PROD_ID)) "
            + "WHERE C.PROD_ID IS NULL OR " + "A.CR_QTY" + " > C.DELIV_QTY");
        ns.setString("PSC_NUM", pscNum);
        rs = ns.executeQuery();
        err = "";
        while (rs.next()) {
          if (err.length() > 0) {
            err += "\n";
          }
          err += MessageFormat.format(resourceBundle.getString("MSG_QTY_OVER_THAN_PSC"),
              rs.getString("PROD_CODE"),
              DataModel.getDefault().getCaption("PSC"), rs.getBigDecimal("OVER_QTY"));
        }
        rs.close();
        if (err.length() > 0) {
          throw new Exception(err);
        }
            
      }

      // 冻结客户的退货额度
      if(!isSrItmd && !isPrItmd) {
        if (isInvoiceable) {
          SalesAgreementHome salesAgreementHome = WaiterFactory.getWaiter(SalesAgreementHome.class);
          VariantHolder salesAgreementHolder = new VariantHolder();
          RecordSet[] rcdsArray = new RecordSet[4];
          rcdsArray[0] = new RecordSet();
          salesAgreementHolder.value = rcdsArray;
                        
          if (!salesAgreementHome.getByVender(vendeeId, salesAgreementHolder, message)) {
            throw new Exception(message.value);
          }
          // RTN_CTRL on the vendee's sales agreement picks the quota kind. "Q" freezes
          // quantity per product class, "V" freezes the contract total value, and any
          // other value freezes nothing. Record 0 is read without a check, so a vendee
          // with no agreement record fails here.
          String rtnCtrl = ((RecordSet[]) salesAgreementHolder.value)[0].getRecord(0).getField("RTN_CTRL").getString();
          if(rtnCtrl.equals("Q")) {
            RecordSet recordset = new RecordSet();

            // 从数据库中获取合同中的产品分类及其数量
            ns.prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY FROM ( RTC_DTL A INNER JOIN PRODUCT B "
                + "ON (A.PROD_ID = B.PROD_ID))" + "WHERE A.RTC_NUM = :RTC_NUM GROUP BY B.PROD_CLS_ID ");
            ns.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordset);

            if (!(WaiterFactory
                .getWaiter(SalesRtqQuotaHome.class)
                .freeze(vendeeId, "SRC", unitId, srcNum, recordset,
                    message))) {
              throw new Exception(message.value);
            }
          } else if(rtnCtrl.equals("V")) {
            ns.prepare("SELECT TTL_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
            ns.setString("RTC_NUM", rtcNum);
            ns.executeQuery();
            ResultSet rsSR = ns.executeQuery();
            rsSR.next();
            BigDecimal ttlVal = rsSR.getBigDecimal("TTL_VAL");
            rsSR.close();
            if (!WaiterFactory.getWaiter(SalesRtvQuotaHome.class)
                  .freeze(vendeeId, "SRC", unitId, srcNum, ttlVal, message)) {
              throw new Exception(message.value);
            }
          }
        }
      }

      RecordSet rstSet = new RecordSet();

      if(!isSrItmd && !isPrItmd) {
        if(isBxiEnabled) {
          // 合同产品分类、颜色、版次、EGN_STR、SAT_ID、单位数量及手数
          ns.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
              + "A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM RTC_BXI A "
              + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.RTC_NUM = :RTC_NUM");
          ns.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rstSet);

          // 登记待处理库存
          if (!WaiterFactory.getWaiter(AssortedStockHome.class)
              .registerPending((vdrWarehId == null ? venderId
                  : vdrWarehId), "EP", "SRC", unitId, srcNum,
                      rstSet, false, message)) {
            throw new Exception(message.value);
          }

          // 登记供应量
          if (!WaiterFactory.getWaiter(SupplyBxiHome.class)
              .register(unitId, "SRC", srcNum, rstSet, message)) {
            throw new Exception(message.value);
          }

        }
        else {
          // 合同产品及数量
          ns.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A "
              + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
              + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
              + "WHERE A.RTC_NUM = :RTC_NUM ");
          ns.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rstSet);

          // 登记待处理库存
          if (!WaiterFactory.getWaiter(StockHome.class)
              .registerPending((vdrWarehId == null || vdrWarehId
                  .compareTo(BigDecimal.ZERO) == 0 ? venderId
                  : vdrWarehId), "EP",
                  "SRC", unitId, srcNum, rstSet,
                  false, message)) {
            throw new Exception(message.value);
          }

          // 登记供应量
          if (!WaiterFactory.getWaiter(SupplyHome.class)
              .register(unitId, "SRC", srcNum, rstSet,
                      message)) {
            throw new Exception(message.value);
          }
        }
      }

      // 记账
      if (vderFinanceUnitId == null) {
        vderFinanceUnitId = new BigDecimal(venderId.intValue());
      }
      if (vdeFinanceUnitId == null) {
        vdeFinanceUnitId = new BigDecimal(vendeeId.intValue());
      }

      // Intermediate contracts book the money when INTERMEDIATE_PS_MONEY_CONTROLLER is "I".
      // Plain contracts book it when they have no intermediate contract, or when they have
      // one and the setting is "E". This way a chain is booked at only one level.
      if (((isSrItmd || isPrItmd) 
          && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
        || ((!isSrItmd && !isPrItmd) 
          && itmdRtcNum != null && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))
        || ((!isSrItmd && !isPrItmd) && itmdRtcNum == null)
      ) {
        BigDecimal cntrlUnitId;
        String ctrlMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        // The transit unit takes the counter-party's place only when one is set and
        // TRANSIT_PS_MONEY_CONTROL_MODE is "T".
        if (transitUnitId != null && ctrlMode.equals("T"))
          cntrlUnitId = transitUnitId;
        else 
          cntrlUnitId = vdeFinanceUnitId;
                        
        if (cntrlUnitId != null 
          && vderFinanceUnitId.compareTo(cntrlUnitId) != 0) {
          if (isEnableAccounting && accountSite.equals("CK")) {
            BigDecimal currentAccountingBookId = getCurrentAccountId(vderFinanceUnitId, cntrlUnitId);
            if (currentAccountingBookId != null) {
              CurrentAccountBookerHome CurrentAccountBookerHome = WaiterFactory
                  .getWaiter(CurrentAccountBookerHome.class);
              String transType;
              String transSubType;
              transType = "RV";
              transSubType = null;
              if(accVal == null) {
                accVal = BigDecimal.ZERO;
              }
              // A null or zero amount is skipped, so no empty booking is written.
              if (accVal.compareTo(BigDecimal.ZERO) != 0) {
                if (!CurrentAccountBookerHome.accredit(vderFinanceUnitId,
                    currentAccountingBookId, today,
                    "SRC", unitId, srcNum,
                    transType, transSubType, BigDecimal.ZERO,
                    accVal, "", message)) {
    
                  throw new Exception(message.value);
                }
              }
            }
          }
        }
      }

      // 已生成采购退货合同时，以客户身份通知其已审核
      if (isGenerate) {
        // The purchase return contract is notified as the vendee. A passkey is granted and
        // OWNER_ID is switched to the vendee for the call. The finally block revokes only
        // a passkey granted here and always restores OWNER_ID to this unit, even when the
        // call fails.
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);

          if (!WaiterFactory.getWaiter(PurchaseReturnContractHome.class)
              .venderChecked(rtcNum, message)) {
            throw new Exception(message.value);
          }
        } finally {
          if (!hasPasskey) {
            sysUserPaHome.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
      }

      // 注册接收任务
      if (!isSrItmd && !isPrItmd && !isVdeInvoiceable
          && newProgress.equals("CK") && (endRtcNum == null)
          && (srcDocType == null || !srcDocType.equals("RGO"))
        ) {
        registerReceivingTask(request, null);
      }

      // 生成执行合同
      ns.prepare("SELECT PROGRESS, EXEC_RTC_NUM, END_RTC_NUM FROM RTC WHERE RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", rtcNum);
      ResultSet rcdset = ns.executeQuery();
      rcdset.next();
      String progress1 = rcdset.getString("PROGRESS");
      String execRtcNum = rcdset.getString("EXEC_RTC_NUM");
      String endRtc = rcdset.getString("END_RTC_NUM");
      rcdset.close();
      if ((isSrItmd || isPrItmd) && progress1.equals("CK")&& (execRtcNum == null)) {
        VariantHolder variantHolder = new VariantHolder();

        if (!WaiterFactory.getWaiter(RtContractHome.class)
            .generateExecutiveContract(rtcNum, variantHolder, message)) {
          throw new Exception(message.value);
        }
      }

      // 如果配置为自动转发，且合同已审核并未转发，则生成转发合同
      String autoForward = sysParameterHome.getValue("SALES_RETURN_CONTRACT_AUTO_FORWARD");
      // Auto-forward sends a copy to END_UNIT_ID with the current vendor warehouse as the
      // receiving warehouse. The null END_RTC_NUM check keeps a contract from being
      // forwarded twice.
      if (progress1.equals("CK") && endUnitId != null
          && BoolStr.getBoolean(autoForward)
          && endRtc == null) {
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();
          SalesReturnContractHome salesReturnContractHome = WaiterFactory.getWaiter(SalesReturnContractHome.class);
                    
          HashMap mmap = new HashMap();
          VariantHolder outputHolder = new VariantHolder();
          mmap.put("PROGRESS", "CK");
          mmap.put("VENDER_ID", endUnitId);
          mmap.put("VDR_WAREH_ID", endWarehId);
          mmap.put("VDE_WAREH_ID", vdrWarehId);
                    
          if (!salesReturnContractHome.generatePrc(request, mmap, outputHolder, message)) {
            throw new Exception(message.value);
          }
        } finally {
          if (!hasPasskey) {
            sysUserPaHome.revokePasskey();
          }
        }
      }

      WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".check",
          request);

      // 发送消息
      SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
      smh.broadcast("SALES_RETURN_CONTRACT_CHECKED", unitId, vendeeId, new Object[] {srcNum},
        "UNIT_ID=" + unitId + ";SRC_NUM=" + srcNum);

      // 记录审计日志
      Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), srcNum};
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "SALES_RETURN_CONTRACT_CHECK", auditArgs);

      // Without a result holder the method returns true. Otherwise the outcome depends on
      // loading the checked contract into result.
      return (result == null ? true : WaiterFactory
          .getWaiter(SalesReturnContractHome.class).get(request,
          result, message));
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Confirms one sales return document. ids must be an Object[] holding the unit id (BigDecimal)
   * at index 0 and SRC_NUM (String) at index 1. Any failure ends in a rollback and returns
   * false, with the text in message. When result is non-null, it is filled with the reloaded
   * document.
   */
  public boolean confirm(final java.lang.Object ids,
               final VariantHolder<Object> result,
               final VariantHolder<String> message) throws
      RemoteException {
    try {
      final java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ( (Object[])
          ids)[
          0]; //NONNLS
      final String SRC_NUM = (String)( (Object[]) ids)[1]; //NONNLS

      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      //update 为更新表头锁
      statement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " + //NONNLS
          "SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED"); //NONNLS
      statement.setBigDecimal("UNIT_ID", UNIT_ID); //NONNLS
      statement.setString("SRC_NUM", SRC_NUM); //NONNLS
      statement.setString("SUSPENDED", "F"); //NONNLS
      // Writing SUSPENDED to itself changes nothing, but it locks the header row for the
      // rest of the transaction. It matches no row if the document is missing or suspended,
      // and confirmation stops there.
      if (statement.executeUpdate() == 0) {
        // The same message key is used for a missing document and for a suspended one.
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence(
                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                    DataModel.
                                    getDefault().
                                    getCaption("SRC"), SRC_NUM));
      }
      //检查买方、卖方
      statement.prepare(
          "SELECT B.VENDEE_ID, B.VDE_WAREH_ID, B.VENDER_ID, " + //NONNLS
          "B.VDR_WAREH_ID, B.ACC_ENABLED, B.RTN_ACC_SITE, A.RTC_NUM, " + //NONNLS
          "B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.SRC_DOC_UNIT_ID, B.PRC_AUTO_GEN, " + //NONNLS
          "B.PRC_GEN, B.BXI_ENABLED, B.TTL_VAL, C.ACC_RATE, B.TRAN_UNIT_ID " + //NONNLS
          "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" + //NONNLS
          "LEFT OUTER JOIN RTC_TYPE C ON (B.RTC_TYPE = C.RTC_TYPE))" + //NONNLS
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM"); //NONNLS
      statement.setBigDecimal("UNIT_ID", UNIT_ID); //NONNLS
      statement.setString("SRC_NUM", SRC_NUM); //NONNLS
      ResultSet Rs = statement.executeQuery();
      Rs.next();
      final String RTC_NUM = Rs.getString("RTC_NUM"); //NONNLS
      final boolean PRC_AUTO_GEN = BoolStr.getBoolean(Rs.getString(
          "PRC_AUTO_GEN")); //NONNLS
      final boolean PRC_GEN = BoolStr.getBoolean(Rs.getString("PRC_GEN")); //NONNLS
      final boolean BXI_ENABLED = BoolStr.getBoolean(Rs.getString("BXI_ENABLED")); //NONNLS
      final java.math.BigDecimal VDR_WAREH_ID = Rs.getBigDecimal("VDR_WAREH_ID"); //NONNLS
      final java.math.BigDecimal VENDER_ID = Rs.getBigDecimal("VENDER_ID"); //NONNLS
      final java.math.BigDecimal VENDEE_ID = Rs.getBigDecimal("VENDEE_ID"); //NONNLS

      final String SRC_DOC_TYPE = Rs.getString("SRC_DOC_TYPE"); //NONNLS
      final String SRC_DOC_NUM = Rs.getString("SRC_DOC_NUM"); //NONNLS
      final java.math.BigDecimal SRC_DOC_UNIT_ID = Rs.getBigDecimal(
          "SRC_DOC_UNIT_ID"); //NONNLS
      final boolean ACC_ENABLED = BoolStr.getBoolean(Rs.getString("ACC_ENABLED")); //NONNLS
      final String RTN_ACC_SITE = Rs.getString("RTN_ACC_SITE"); //NONNLS
      final BigDecimal TTL_VAL = Rs.getBigDecimal("TTL_VAL"); //NONNLS
      BigDecimal ACC_RATE = Rs.getBigDecimal("ACC_RATE"); //NONNLS
      final BigDecimal TRAN_UNIT_ID = Rs.getBigDecimal("TRAN_UNIT_ID");
      Rs.close();
      // When a transfer unit is set, it must differ from both the vender and the vendee. A
      // null TRAN_UNIT_ID skips this rule.
      if (TRAN_UNIT_ID != null && (TRAN_UNIT_ID.equals(VENDER_ID) || TRAN_UNIT_ID.equals(VENDEE_ID))) {
        throw new Exception(resourceBundle.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
      }
      final SysParameterHome sysParameter = WaiterFactory.getWaiter(
              SysParameterHome.class);
      final SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.
          class);
      final String SALES_DATA_PRIVILEGE_FIELD = sysParameter.getValue(
          "SALES_DATA_PRIVILEGE_FIELD"); //NONNLS
      if (SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE")) { //NONNLS
        if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                    VENDEE_ID, message)) {
          // On failure, validate leaves its reason in message, and that reason is raised
          // as the error.
          throw new Exception(message.value);
        }
      }
      else if (SALES_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) { //NONNLS
        if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                    VDR_WAREH_ID, message)) {
          throw new Exception(message.value);
        }
      }
      else if (SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE AND WAREHOUSE")) { //NONNLS
        // Both checks must pass. Because || short-circuits, a vendee failure skips the
        // warehouse check and leaves its message in place.
        if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                    VENDEE_ID, message) ||
          !sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                    VDR_WAREH_ID, message)) {
          throw new Exception(message.value);
        }
      }
      else if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                     VENDEE_ID, message) &&
           !sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                     VDR_WAREH_ID, message)) {
        throw new Exception(message.value);
      }
      // This only applies when the return came from a rejection slip. The slip's accepted
      // quantity per product must equal the quantity on this contract, and any row with a
      // nonzero difference blocks confirmation.
      if (SRC_DOC_TYPE != null && SRC_DOC_TYPE.equals("RCR")) { //NONNLS
        //检查拒收条数量是否不等于退货申请数量
        statement.prepare(
            "SELECT * FROM (SELECT A.ACPT_QTY -$IIF$(B.QTY IS  NULL, 0, B.QTY) AS DIFF_QTY FROM RCR_DTL A " + //NONNLS
            "LEFT OUTER JOIN RTC_DTL B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID " + //NONNLS
            "AND A.RCR_NUM = :RCR_NUM AND  B.RTC_NUM = :RTC_NUM )A WHERE A.DIFF_QTY <> 0"); //NONNLS
        statement.setBigDecimal("UNIT_ID", SRC_DOC_UNIT_ID); //NONNLS
        statement.setString("RCR_NUM", SRC_DOC_NUM); //NONNLS
        statement.setString("RTC_NUM", RTC_NUM); //NONNLS
        final java.sql.ResultSet rsc = statement.executeQuery();
        if (rsc.next()) {
          rsc.close();
          throw new Exception(resourceBundle.getString(
              "MSG_RCR_DTL_ACPT_QTY_MUST_BE_EQUATE_RTC_DTL_QTY"));
        }
        rsc.close();
      }
      //检查是否环球版
      final String PRODUCT_GLOBAL_EDITION = sysParameter.getValue(
          "PRODUCT_GLOBAL_EDITION"); //NONNLS
      // This is a per-document-type flag looked up under the "SRC" key of a patterned
      // parameter.
      final boolean DOC_GLOBAL_EDITION_ENABLED = BoolStr.getBoolean(new
          PatternedCodeTable(sysParameter.getValue(
          "DOC_GLOBAL_EDITION_ENABLED")).
          get(new String[] {
            "SRC"}, //NONNLS
            null));
      // An empty PRODUCT_GLOBAL_EDITION turns the check off. Otherwise, if this document
      // type is not enabled for that edition, a single detail line on a product of that
      // edition blocks confirmation.
      if (PRODUCT_GLOBAL_EDITION.length() > 0 && !DOC_GLOBAL_EDITION_ENABLED) { //当前系统是环球版且此单据类型不允许环球版
        statement.prepare(
            "SELECT COUNT(*) AS CNT FROM RTC_DTL A " + //NONNLS
            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " + //NONNLS
            "WHERE A.RTC_NUM = :RTC_NUM AND B.EDITION = :EDITION"); //NONNLS
        statement.setString("RTC_NUM", RTC_NUM); //NONNLS
        statement.setString("EDITION", PRODUCT_GLOBAL_EDITION); //NONNLS
        Rs = statement.executeQuery();
        // COUNT(*) always returns one row. The next() test only guards the read.
        if (Rs.next() && Rs.getInt("CNT") > 0) { //NONNLS
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("SRC"), SRC_NUM));
        }
      }
      //检查是否需要清零明细单据行
      final boolean DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED = BoolStr.
          getBoolean(new PatternedCodeTable(sysParameter.getValue(
          "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).
                 get(new String[] {
            "SRC"}, //NONNLS
                   null));
      //检查是否需要检查空明细
      final boolean DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED = BoolStr.
          getBoolean(new PatternedCodeTable(sysParameter.getValue(
          "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
                 get(new String[] {
            "SRC"}, //NONNLS
                   null));
      // Zero-quantity lines and zero-box packing rows are deleted before the empty-detail
      // check. With both parameters on, a document whose lines are all zero is therefore
      // rejected as empty.
      if (DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED) {
        //清零明细
        statement.prepare("DELETE FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM AND QTY = 0"); //NONNLS
        statement.setString("RTC_NUM", RTC_NUM); //NONNLS
        statement.executeUpdate();
        //清零包装信息
        statement.prepare("DELETE FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND BOX = 0"); //NONNLS
        statement.setString("RTC_NUM", RTC_NUM); //NONNLS
        statement.executeUpdate();
      }

      if (DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED) {
        statement.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM"); //NONNLS
        statement.setString("RTC_NUM", RTC_NUM); //NONNLS
        final java.sql.ResultSet rsc = statement.executeQuery();
        int rc = 0;
        if (rsc.next()) {
          rc = rsc.getInt("CNT"); //NONNLS
        }
        rsc.close();
        if (rc <= 0) {
          message.value = MessageFormat.format(DataModel.getDefault().
              getSentence(
                  "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                             DataModel.getDefault().
                             getCaption("SRC"), SRC_NUM);
          // message.value is set before the throw. ExceptionFormat then formats the same
          // text again into message.
          throw new Exception(message.value);
        }
      }
      BigDecimal ACC_VAL = null;
      // ACC_VAL stays null unless accounting is enabled for this site value. A null ACC_VAL
      // is written to RTC as is.
      if (ACC_ENABLED && RTN_ACC_SITE.equals("CK")) {
        //获取合同
        if (ACC_RATE == null) {
          final SalesAgreementHome salesAgreement = WaiterFactory.getWaiter(SalesAgreementHome.class);
          VariantHolder rhRs = new VariantHolder();
          RecordSet[] sets = new RecordSet[4];
          sets[0] = new RecordSet();
          rhRs.value = sets;
          if (!salesAgreement.getByVender(VENDEE_ID, rhRs, message)) {
            throw new Exception(message.value);
          }
          RecordSet rs = ((RecordSet[]) rhRs.value)[0];
          ACC_RATE = rs.getRecord(0).getField("RTN_ACC_RATE").getNumber(); //NONNLS
        }
        // The product is computed in double and then rounded half-up to 2 decimals. For
        // example, TTL_VAL 1000 with ACC_RATE 0.05 gives 50.00. Binary rounding of the
        // double can shift values that sit exactly on a half cent.
        ACC_VAL = new java.math.BigDecimal(TTL_VAL.doubleValue() *
                           ACC_RATE.doubleValue()).
              setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
      }
      // The update only matches while PROGRESS is still "PG" and the contract is not
      // cancelled. It works as both the state check and the transition, so a second confirm
      // finds 0 rows and fails.
      statement.prepare(
          "UPDATE RTC SET PROGRESS = :NEW_PROGRESS, ACC_VAL = :ACC_VAL WHERE RTC_NUM = :RTC_NUM " + //NONNLS
          "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED"); //NONNLS
      statement.setString("RTC_NUM", RTC_NUM); //NONNLS
      statement.setString("PROGRESS", "PG"); //NONNLS
      statement.setString("CANCELLED", "F"); //NONNLS
      statement.setString("NEW_PROGRESS", "CN"); //NONNLS
      statement.setBigDecimal("ACC_VAL", ACC_VAL); //NONNLS
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence(
                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                    DataModel.
                                    getDefault().
                                    getCaption("SRC"), SRC_NUM));
      }

      //更新拒收条的执行状态
      if (SRC_DOC_TYPE != null && SRC_DOC_TYPE.equals("RCR")) { //NONNLS
        // The source rejection slip moves to "EX" in the same transaction. If the slip row
        // is not found, the whole confirmation is rolled back.
        statement.prepare(
            "UPDATE RCR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " + //NONNLS
            "AND RCR_NUM = :RCR_NUM "); //NONNLS
        statement.setBigDecimal("UNIT_ID", SRC_DOC_UNIT_ID); //NONNLS
        statement.setString("RCR_NUM", SRC_DOC_NUM); //NONNLS
        statement.setString("NEW_PROGRESS", "EX"); //NONNLS
        if (statement.executeUpdate() == 0) {
          throw new IllogicException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_DOC_CAN_NOT_BE_EXECUTED"),
                                      DataModel.
                                      getDefault().
                                      getCaption("RCR"),
                                      SRC_DOC_NUM));
        }
      }

      //账套设置
      java.math.BigDecimal VDR_FSCL_UNIT_ID = null;
      java.math.BigDecimal VDE_FSCL_UNIT_ID = null;
      // temp is reused. The vendee record is read first, and the company lookup on line 297
      // then overwrites it.
      VariantHolder temp = new VariantHolder();
      temp.value = new RecordSet();
      final com.jalratro.crosslink.sales.document.homeintf.VendeeHome
          vendeeHome =
          WaiterFactory.getWaiter(com.jalratro.crosslink.sales.document.homeintf.
                      VendeeHome.class);
      if (!vendeeHome.get(new Object[] {
                VENDEE_ID, VENDER_ID}, temp, message)) {
        throw new Exception(message.value);
      }
      // When the fiscal unit field is null, the id stays null and null is written to RTC.
      if (!( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
        isNull()) {
        VDE_FSCL_UNIT_ID = ( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
                   getNumber();
      }

      final com.jalratro.crosslink.document.homeintf.CompanyHome
          companyHome =
          WaiterFactory.getWaiter(com.jalratro.crosslink.document.homeintf.
                      CompanyHome.class);
      if (!companyHome.get(VENDER_ID, temp, message)) {
        throw new Exception(message.value);
      }
      if (!( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
        isNull()) {
        VDR_FSCL_UNIT_ID = ( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
                   getNumber();
      }

      // This runs after the progress update, so 0 rows here means the RTC row itself is
      // gone.
      statement.prepare(
          "UPDATE RTC SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID, VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID WHERE " + //NONNLS
          "RTC_NUM = :RTC_NUM "); //NONNLS
      statement.setString("RTC_NUM", RTC_NUM); //NONNLS
      statement.setBigDecimal("VDE_FSCL_UNIT_ID", VDE_FSCL_UNIT_ID); //NONNLS
      statement.setBigDecimal("VDR_FSCL_UNIT_ID", VDR_FSCL_UNIT_ID); //NONNLS
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence(
                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                    DataModel.
                                    getDefault().
                                    getCaption("SRC"), SRC_NUM));
      }
      // Packing rows are compared against detail quantities after the zero-line cleanup
      // above, so deleted rows do not count.
      if (BXI_ENABLED) { //检查包装数量
        DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
            "RTC_BXI", //NONNLS
            "RTC_DTL", //NONNLS
            new String[] {
            "RTC_NUM"}, //NONNLS
            new Object[] {
            RTC_NUM}, new String[] {
            "BOX"}, //NONNLS
            new String[] {
            "QTY"}); //NONNLS

      }
      // The matching purchase return contract is confirmed on the buyer's side. For that
      // call, OWNER_ID is switched to VENDEE_ID and a passkey is granted so the buyer-side
      // privilege checks pass. This only happens when it is enabled and has not already been
      // done.
      if (!PRC_GEN && PRC_AUTO_GEN) { //自动确认采购退货合同
        final boolean __hasPasskey = sysUserPa.hasPasskey();
        try {
          sysUserPa.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic(
              "OWNER_ID"
              , VENDEE_ID); //NOTR
                    
          final PurchaseReturnContractHome purchaseReturnContractHome =
              WaiterFactory.getWaiter(
              com.jalratro.
              crosslink.purchase.
              order.homeintf.
              PurchaseReturnContractHome.
              class);
          if (!purchaseReturnContractHome.confirmCandidate(RTC_NUM,
              new
              VariantHolder(), message)) {
            throw new Exception(message.value);
          }
          }finally{
           // The passkey is revoked only if this method granted it. A passkey the caller
           // already held survives the nested call.
           if (!__hasPasskey) {
             sysUserPa.revokePasskey();
           }
           // The finally block always resets the OWNER_ID topic to UNIT_ID, not to the
           // value it held before, so later calls in this session run as the selling
           // unit again.
           WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);
           }
      }
      // Extension hooks registered for this method's name receive the same ids. They run
      // after all updates and inside the same transaction, so an exception there rolls
      // everything back.
      WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".confirm", ids); //NOTR
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
          "SALES_RETURN_CONTRACT_CONFIRMED", UNIT_ID, VENDEE_ID,
          new Object[] {
          SRC_NUM}, "UNIT_ID=" + UNIT_ID + ";SRC_NUM=" + SRC_NUM); //NONNLS
      // With a null result the reload is skipped and true is returned. Otherwise the return
      // value is whatever the get call returns.
      return
          (result == null) ? true :
          WaiterFactory.getWaiter(SalesReturnContractHome.class).get(ids,
          result, message);
    } catch (Exception e) {
      // Every exception, including IllogicException, becomes message text and a rollback.
      // Callers see false, never an exception.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean modify(Object key, Object param,
      VariantHolder<Object> lastKey, VariantHolder<Object> result,
      VariantHolder<String> error) throws RemoteException {
    try {
      DeltaRecordSet masterRs = ((DeltaRecordSet[]) param)[0];
      DeltaRecordSet detailRs = ((DeltaRecordSet[]) param)[1];
      DeltaRecordSet bxiRs = ((DeltaRecordSet[]) param)[2];
      DeltaRecordSet afRs = ((DeltaRecordSet[]) param)[3];

      if ((masterRs.recordCount() != 1)
          || (masterRs.getState(0) != 2)) {
        throw new IllegalArgumentException();
      }

      SysParameterHome paramHome = WaiterFactory
          .getWaiter(SysParameterHome.class);

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();

      BigDecimal vendeeId = masterRs
          .getNewRecord(0).getField("VENDEE_ID").getNumber();

      BigDecimal oldProId = null;

      String nRtcNum = (String) ((Object[]) key)[1];

      String rtcNum = null;

      if (lastKey.value == null) {
        lastKey.value = key;
      } else {
        oldProId = (BigDecimal) ((Object[]) lastKey.value)[0];

        String oRtcNum = (String) ((Object[]) lastKey.value)[1];

        // Key changed: if the unit id or the document number differs from the stored key,
        // the SRC key and its SRC_AC children are renamed before anything else is saved
        // under the new key.
        if ((((BigDecimal) ((Object[]) key)[0]).compareTo(oldProId) != 0)
            || (!nRtcNum.equals(oRtcNum))) {
          rh.table = "SRC";
          rh.childTables = new String[] { "SRC_AC" };
          rh.changeKey(key, lastKey.value);

          // When document numbers are unique across types, the RTC number follows the
          // SRC number, so the RTC key and its PRC, RTC_DTL and RTC_BXI children are
          // renamed too, and rtcNum keeps the old value for the rest of the method.
          if (BoolStr.getBoolean(paramHome
              .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
            rh.table = "RTC";
            rh.childTables = new String[] { "PRC", "RTC_DTL",
                "RTC_BXI" };
            rh.changeKey(nRtcNum, oRtcNum);
            rtcNum = oRtcNum;

            // A generated purchase return contract is keyed by vendee and number, so
            // its PRC row and PRC_AC children are renamed with the same number change.
            if (BoolStr.getBoolean(masterRs
                .getOldRecord(0).getField("PRC_GEN")
                .getString())) {
              rh.table = "PRC";
              rh.childTables = new String[] { "PRC_AC" };
              rh.changeKey(new Object[] { vendeeId, nRtcNum },
                  new Object[] { vendeeId, oRtcNum });
            }
          }

          // Cleared so later saves through the same helper do not cascade into child
          // tables.
          rh.childTables = null;
        }
      }

      // From here on oldProId and oRtcNum hold the stored key: for a first call it equals
      // key, otherwise the values read before the rename.
      oldProId = (BigDecimal) ((Object[]) lastKey.value)[0];

      String oRtcNum = (String) ((Object[]) lastKey.value)[1];

      if (rtcNum == null) {
        rtcNum = masterRs.getOldRecord(0).getField("RTC_NUM")
            .getString();
      }

      masterRs.getNewRecord(0).getField("RTC_NUM").setString(rtcNum);

      // Only the owning unit in the session may modify the document; a mismatch aborts with
      // no message.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
          .equals(oldProId)) {
        throw new IllegalArgumentException();
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Locks the document row and checks that it is not suspended
      ns.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");

      ns.setBigDecimal("UNIT_ID", oldProId);
      ns.setString("SRC_NUM", oRtcNum);
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() != 1) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("SRC"),
                oRtcNum));
      }

      // The shared RTC row must still be in progress "PG" and not cancelled; the no-op
      // update also locks it.
      ns.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");

      ns.setString("RTC_NUM", rtcNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() != 1) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("SRC"),
                oRtcNum));
      }

      Date now = WaiterFactory
          .getWaiter(SysInformationHome.class).now();

      // Once a purchase return contract has been generated, the vendee is fixed, so any new
      // vendee is discarded in favour of the old one.
      if (BoolStr.getBoolean(masterRs.getOldRecord(0).getField("PRC_GEN")
          .getString())) {
        masterRs.getNewRecord(0).getField("VENDEE_ID")
            .copyFrom(masterRs.getOldRecord(0).getField("VENDEE_ID"));
      }

      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      String fieldName = paramHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
      BigDecimal vdrWarehId = masterRs
          .getNewRecord(0).getField("VDR_WAREH_ID").getNumber();
      // SALES_DATA_PRIVILEGE_FIELD picks which data the user needs rights on: vendee,
      // warehouse, both, or, for any other value, at least one of the two.
      if (fieldName.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vendeeId, error))
        {
          throw new Exception(error.value);
        }
      } else if (fieldName.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vdrWarehId, error))
        {
          throw new Exception(error.value);
        }
      } else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vendeeId, error)) || (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vdrWarehId,
          error))) {
          throw new Exception(error.value);
        }
      } else {
        if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vendeeId, error)) && (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vdrWarehId,
          error))) {
          throw new Exception(error.value);
        }
      }
      VariantHolder domain = new VariantHolder();
      domain.value = null;

      // Whether the vendee has a domain decides VDE_INVD; without one the purchase side
      // cannot be generated or checked automatically, so both flags are forced to "F".
      boolean ido = WaiterFactory
          .getWaiter(SysDomainHome.class).get(vendeeId, domain,
          error);

      masterRs.getNewRecord(0).getField("VDE_INVD")
          .setString(BoolStr.getString(ido));

      if (!ido) {
        masterRs.getNewRecord(0).getField("PRC_AUTO_GEN")
            .setString("F");
        masterRs.getNewRecord(0).getField("PRC_AUTO_CHK")
            .setString("F");
      }

      if (masterRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
        masterRs.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      masterRs.getNewRecord(0).getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession()
                  .getContext().getTopic("USER_ID"));
      masterRs.getNewRecord(0).getField("OPR_CODE")
          .setString(
              (String) WaiterFactory.getSession()
                  .getContext().getTopic("USER_CODE"));
      masterRs.getNewRecord(0).getField("OPR_NAME")
          .setString(
              (String) WaiterFactory.getSession()
                  .getContext().getTopic("USER_NAME"));
      masterRs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // An empty expiry date gets a default from PSC_DEFAULT_VALID_PERIOD counted from
      // today's date part; a blank parameter leaves it empty.
      if (masterRs.getNewRecord(0).getField("EXPD_DATE").isNull()) {
        String defValidPeriod = paramHome.getValue(
            "PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();

        String validPeriod = (String) null;

        if (defValidPeriod.length() > 0) {
          java.sql.Date invalidDate = null;

          invalidDate = new java.sql.Date(DateUtilities.skip(
              DateUtilities.getDateSection(now),
              defValidPeriod, true).getTime());

          masterRs.getNewRecord(0).getField("EXPD_DATE")
              .setDate(invalidDate);
        }
      }

      rh.table = "RTC";
      rh.option = 1;

      HashMap fk = new HashMap();

      fk.put("RTC_NUM", rtcNum);

      rh.foreignKeyValues = fk;
      // The master delta is saved twice, first to RTC and then to SRC; these fields are
      // omitted from the RTC save because they are owned elsewhere or track delivery and
      // receipt.
      rh.omitFields = new String[] { "VENDER_ID", "VDR_INVD",
          "SRC_AUTO_GEN", "SRC_GEN", "SRC_AUTO_CHK",
          "TASKS_IN_DELIV", "TASKS_IN_RCV", "TTL_DELIV_QTY",
          "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
          "TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX",
          "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID",
          "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
          "CANCELLED", "ST_RTC_NUM", "END_RTC_NUM" };

      rh.save(masterRs);

      // The same map object is reused: clearing and refilling it changes foreignKeyValues in
      // place for each later save.
      fk.clear();

      fk.put("UNIT_ID", oldProId);
      fk.put("SRC_NUM", oRtcNum);

      rh.foreignKeyValues = fk;
      // omitFields from the RTC save is still in effect here.
      rh.table = "SRC";

      rh.save(masterRs);

      // After detail rows are saved, RTC totals are summed from RTC_DTL and copied back into
      // the master record so the returned delta shows them.
      if (detailRs.recordCount() > 0) {
        rh.table = "RTC_DTL";
        rh.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL",
            "DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL",
            "RCV_TAX", "RCV_MKV" };

        fk.clear();

        fk.put("RTC_NUM", rtcNum);

        rh.save(detailRs);

        ResolveHelper.Aggregate[] ag = new ResolveHelper.Aggregate[4];

        ag[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        ag[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
        ag[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
        ag[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");

        Object[] ret = rh.aggregate(ag, "RTC");

        if (masterRs.recordCount() == 1) {
          masterRs.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) ret[0]);

          masterRs.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) ret[1]);

          masterRs.getNewRecord(0).getField("TTL_TAX")
              .setNumber((BigDecimal) ret[2]);

          masterRs.getNewRecord(0).getField("TTL_MKV")
              .setNumber((BigDecimal) ret[3]);
        }
      }

      // Box rows are saved with the EigenStringHome listener attached, which is removed
      // right after so it does not apply to later saves.
      if (bxiRs.recordCount() > 0) {
        rh.table = "RTC_BXI";
        rh.omitFields = new String[] { "DELIV_BOX", "RCV_BOX" };

        fk.clear();

        fk.put("RTC_NUM", rtcNum);

        rh.listener = WaiterFactory
            .getWaiter(EigenStringHome.class).getResolveListener();

        rh.save(bxiRs);

        rh.listener = null;

        ResolveHelper.Aggregate[] ag = new ResolveHelper.Aggregate[1];

        ag[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

        Object[] ret = rh.aggregate(ag, "RTC");

        if (masterRs.recordCount() == 1) {
          masterRs.getNewRecord(0).getField("TTL_BOX")
              .setNumber((BigDecimal) ret[0]);
        }
      }

      // SRC_AF rows belong to the SRC document, keyed by unit and SRC number rather than the
      // RTC number.
      if (afRs.recordCount() > 0) {
        rh.table = "SRC_AF";

        fk.clear();

        fk.put("UNIT_ID", oldProId);
        fk.put("SRC_NUM", oRtcNum);

        rh.save(afRs);
      }

      DeltaRecordSet[] ret = new DeltaRecordSet[4];

      ret[0] = new DeltaRecordSet();
      ret[1] = new DeltaRecordSet();
      ret[2] = new DeltaRecordSet();
      ret[3] = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(masterRs, ret[0]);

      RecordSetHelper.saveToDeltaRecordSet(detailRs, ret[1]);

      RecordSetHelper.saveToDeltaRecordSet(bxiRs, ret[2]);

      RecordSetHelper.saveToDeltaRecordSet(afRs, ret[3]);

      result.value = ret;

      // Extension hooks run with the stored key, after all saves but before the purchase
      // contract sync.
      WedgeManager.run(SalesReturnContractWaiter.class.getName()
          + ".modify", lastKey.value);

      Object[] keys = (Object[]) getPeerKey(key);

      BigDecimal prcUnitId = null;

      String prcNum = (String) null;

      if (keys != null) {
        prcUnitId = (BigDecimal) keys[0];

        prcNum = (String) keys[1];
      }

      // When the return type changes, the generated purchase return contract follows it
      if ((prcUnitId != null) && (prcNum != null)) {
        String oldSrcType = masterRs.getOldRecord(0)
            .getField("SRC_TYPE").getString();

        if (!masterRs.getNewRecord(0).getField("SRC_TYPE")
            .getString().equals(oldSrcType)) {
          String rtcType = masterRs.getNewRecord(0)
              .getField("RTC_TYPE").getString();

          ns.prepare("SELECT PRC_TYPE, PR_BRDG_MODE, AC_REQD FROM PRC_TYPE  WHERE RTC_TYPE = :RTC_TYPE ");

          ns.setString("RTC_TYPE", rtcType);

          ResultSet rs = ns.executeQuery();

          if (rs.next()) {
            String prcType = rs.getString("PRC_TYPE");

            String prBrdgMode = rs.getString("PR_BRDG_MODE");

            String acReqd = rs.getString("AC_REQD");

            rs.close();

            ns.prepare("UPDATE PRC SET PRC_TYPE = :PRC_TYPE, PR_BRDG_MODE = :PR_BRDG_MODE, AC_REQD = :AC_REQD WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
            ns.setString("PRC_TYPE", prcType);
            ns.setString("PR_BRDG_MODE", prBrdgMode);
            ns.setString("AC_REQD", acReqd);
            ns.setBigDecimal("UNIT_ID", prcUnitId);
            ns.setString("PRC_NUM", prcNum);

            ns.executeUpdate();
          } else {
            throw new Exception(MessageFormat
                .format(
                    resourceBundle
                        .getString("MSG_PRC_TYPE_NOT_EXISTS"),
                    new Object[] { rtcType }));
          }
        }
      }
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
    }

    TxUnit.setRollback();

    return false;
  }

  /**
   * Deletes a sales return contract keyed by {unit id, SRC number}, releasing the shared RTC row
   * and, where it was generated automatically, the vendee's purchase return contract.
   */
  public boolean remove(Object key, VariantHolder<String> error)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];

      String srcNum = (String) ((Object[]) key)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Locks the document row and checks that it is not suspended
      ns.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() != 1) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                DataModel.getDefault().getCaption("SRC"),
                srcNum));
      }

      ns.prepare("SELECT A.RTC_NUM, B.VDR_WAREH_ID, B.PRC_AUTO_GEN, B.PRC_GEN, B.VENDEE_ID, B.END_RTC_NUM, C.PRC_NUM FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);

      ResultSet rs = ns.executeQuery();

      // The lock above proved the SRC row exists, so the join yields a row; PRC_NUM is null
      // when no purchase contract is linked.
      rs.next();

      String rtcNum = rs.getString("RTC_NUM");

      boolean hasAutoGen = BoolStr.getBoolean(rs
          .getString("PRC_AUTO_GEN"));

      boolean gen = BoolStr
          .getBoolean(rs.getString("PRC_GEN"));

      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");

      String prcNum = rs.getString("PRC_NUM");

      String endRtcNum = rs.getString("END_RTC_NUM");

      rs.close();
      SysParameterHome paramHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      String fieldName = paramHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
      if (fieldName.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", vendeeId, error))
        {
          throw new Exception(error.value);
        }
      } else if (fieldName.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", warehId, error))
        {
          throw new Exception(error.value);
        }
      } else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", vendeeId, error)) || (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", warehId, error))) {
          throw new Exception(error.value);
        }
      } else {
        if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", vendeeId, error)) && (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", warehId, error))) {
          throw new Exception(error.value);
        }
      }
      // Deletion is allowed in progress "PG" or "CN" only; SRC_GEN is reset to "F" so the
      // RTC may get a new sales contract.
      ns.prepare("UPDATE RTC SET SRC_GEN = :SRC_GEN WHERE RTC_NUM = :RTC_NUM AND (PROGRESS = :PROGRESS1 OR PROGRESS = :PROGRESS2 ) AND CANCELLED = :CANCELLED");

      ns.setString("RTC_NUM", rtcNum);
      ns.setString("PROGRESS1", "PG");
      ns.setString("PROGRESS2", "CN");
      ns.setString("CANCELLED", "F");
      ns.setString("SRC_GEN", "F");

      if (ns.executeUpdate() != 1) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                DataModel.getDefault().getCaption("SRC"),
                srcNum));
      }

      if (endRtcNum != null) {
        ns.prepare("UPDATE RTC SET END_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
        ns.setString("RTC_NUM", rtcNum);
        ns.executeUpdate();
      }

      ns.prepare("DELETE FROM SRC_AF WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ns.executeUpdate();

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "SRC";

      rh.removeByKey(key);

      // Removes the automatically generated purchase return contract on behalf of the vendee
      if ((hasAutoGen) && (gen)) {
        boolean hasPasskey = sysUserPaHome.hasPasskey();

        try {
          sysUserPaHome.grantPasskey();

          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", vendeeId);

          if (!WaiterFactory
              .getWaiter(PurchaseReturnContractHome.class).remove(
              new Object[] { vendeeId, prcNum }, error)) {
            throw new Exception(error.value);
          }
        } finally {
          if (!hasPasskey) {
            sysUserPaHome.revokePasskey();
          }

          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", unitId);
        }
      }

      // Without a generated purchase contract nothing else refers to the RTC, so its
      // details, box rows and header are deleted; otherwise the RTC stays.
      if (!gen) {
        ns.prepare("DELETE FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM");
        ns.setString("RTC_NUM", rtcNum);
        ns.executeUpdate();
        ns.prepare("DELETE FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM");
        ns.setString("RTC_NUM", rtcNum);
        ns.executeUpdate();
        ns.prepare("DELETE FROM RTC WHERE RTC_NUM = :RTC_NUM");
        ns.setString("RTC_NUM", rtcNum);
        ns.executeUpdate();
      }

      // A linked downstream purchase contract found through END_RTC_NUM is detached, not
      // removed.
      if (endRtcNum != null) {
        PurchaseReturnContractHome purchaseHome = WaiterFactory
            .getWaiter(PurchaseReturnContractHome.class);
        Object purchaseKey = purchaseHome.getKeyByInnerId(endRtcNum);
        if (!purchaseHome.detach(purchaseKey, error)) {
          throw new Exception(error.value);
        }
      }
      Object[] arguments = new Object[2];
      arguments[0] = WaiterFactory.getSession().getContext()
          .getTopic("OWNER_CODE");
      arguments[1] = srcNum;
      SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SALES_RETURN_CONTRACT_DELETE",
          arguments);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
    }

    TxUnit.setRollback();

    return false;
  }

  /**
   * Settles the RTC behind one SRC: freezes return quota, registers pending stock and supply,
   * books the returned value and re-links related contracts. Returns false with the message in
   * param_errMsg and marks the transaction for rollback on any failure.
   */
  private boolean settleSourceReturn(Object param_srcKey,
      VariantHolder<String> param_errMsg) {
    try {
      // Kept so the owner topic can be put back after it is switched for a linked contract
      // further down.
      BigDecimal topicOwnerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      NamedStatement ps;
      ResultSet rsDoc;
      ResultSet rsLnk;
      ResultSet rsFound;

      // param_srcKey must be an Object[] of { unit id, SRC number }; any other shape fails
      // with a cast exception that the catch block turns into a rollback.
      BigDecimal contractUnitId = (BigDecimal) ((Object[]) param_srcKey)[0];
      String contractNum = (String) ((Object[]) param_srcKey)[1];

      ps = new NamedStatement(TxUnit.getConnection());
      ps.prepare("SELECT A.RTC_NUM, "
          + "B.VENDER_ID, "
          + "B.VDR_WAREH_ID, "
          + "B.RTNA_INVD, "
          + "B.VENDEE_ID, "
          + "B.VDE_INVD, "
          + "B.IS_SR_ITMD, "
          + "B.IS_PR_ITMD, "
          + "B.ITMD_RTC_NUM, "
          + "B.EXEC_RTC_NUM, "
          + "B.END_RTC_NUM, "
          + "B.TRAN_UNIT_ID, "
          + "B.VDR_FSCL_UNIT_ID, "
          + "B.VDE_FSCL_UNIT_ID, "
          + "B.BXI_ENABLED, "
          + "B.ACC_ENABLED, "
          + "B.RTN_ACC_SITE, "
          + "$IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, "
          + "B.TTL_VAL, "
          + "$IIF$(B.TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL "
          + "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
          + "WHERE A.UNIT_ID = :UNIT_ID "
          + "AND A.SRC_NUM = :SRC_NUM");
      ps.setBigDecimal("UNIT_ID", contractUnitId);
      ps.setString("SRC_NUM", contractNum);

      rsDoc = ps.executeQuery();

      // The result of next() is ignored, so an SRC with no matching RTC fails on the first
      // getString and ends in the catch block.
      rsDoc.next();
      String rtcNum = rsDoc.getString("RTC_NUM");

      boolean bxiEnabled = BoolStr.getBoolean(rsDoc
          .getString("BXI_ENABLED"));

      boolean vdrInvd = BoolStr
          .getBoolean(rsDoc.getString("RTNA_INVD"));
      BigDecimal vdeId = rsDoc.getBigDecimal("VENDEE_ID");
      BigDecimal vdrWarehId = rsDoc.getBigDecimal("VDR_WAREH_ID");
      // Without a separate vendor warehouse, stock is posted against the vendor itself.
      if (vdrWarehId == null) {
        vdrWarehId = rsDoc.getBigDecimal("VENDER_ID");
      }
      BigDecimal vdrUnitId = rsDoc
          .getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeUnitId = rsDoc
          .getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal transitUnitId = rsDoc
          .getBigDecimal("TRAN_UNIT_ID");

      boolean accrecEnabled = BoolStr.getBoolean(rsDoc
          .getString("ACC_ENABLED"));
      String accSite = rsDoc.getString("RTN_ACC_SITE");
      BigDecimal rcvVal = rsDoc.getBigDecimal("RCV_VAL");
      BigDecimal ttlVal = rsDoc.getBigDecimal("TTL_VAL");
      BigDecimal accTdn = rsDoc.getBigDecimal("ACC_VAL");

      boolean deliInvd = BoolStr
          .getBoolean(rsDoc.getString("VDE_INVD"));
      boolean isSrItmd = BoolStr.getBoolean(rsDoc
          .getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rsDoc
          .getString("IS_PR_ITMD"));
      String mediaRtnNum = rsDoc.getString("ITMD_RTC_NUM");
      String sourceRtnNum = rsDoc.getString("EXEC_RTC_NUM");
      String finalRtnNum = rsDoc.getString("END_RTC_NUM");

      rsDoc.close();

      // freeze return quota
      if (!isSrItmd && !isPrItmd && vdrInvd) {
        SalesAgreementHome cuc = WaiterFactory
            .getWaiter(SalesAgreementHome.class);
        VariantHolder agrExtract = new VariantHolder();
        RecordSet[] agrs = new RecordSet[4];
        agrs[0] = new RecordSet();
        agrExtract.value = agrs;

        // A failed lookup throws its own message so the whole settlement rolls back.
        if (!cuc.getByVender(vdeId, agrExtract, param_errMsg)) {
          throw new Exception(param_errMsg.value);
        }

        // Assumes the agreement lookup returned at least one record; "Q" freezes by
        // quantity per product class, "V" by value, and any other value freezes nothing.
        String quotaType = ((RecordSet[]) agrExtract.value)[0]
            .getRecord(0).getField("RTN_CTRL").getString();

        if (quotaType.equals("Q")) {

          RecordSet quotaPreArgs = new RecordSet();

          ps
              .prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY- $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)) AS QTY FROM ( "
                  + "RTC_DTL A INNER JOIN PRODUCT B "
                  + "ON (A.PROD_ID = B.PROD_ID))"
                  + "WHERE A.RTC_NUM = :RTC_NUM "
                  + "GROUP BY B.PROD_CLS_ID ");
          // The statement has no UNIT_ID parameter; only RTC_NUM selects the rows.
          ps.setBigDecimal("UNIT_ID", contractUnitId);
          ps.setString("RTC_NUM", rtcNum);

          RecordSetHelper.loadFromResultSet(ps.executeQuery(),
              quotaPreArgs);

          SalesRtqQuotaHome quotaHome = WaiterFactory
              .getWaiter(SalesRtqQuotaHome.class);
          if (!quotaHome.freeze(vdeId, "SRC", contractUnitId,
              contractNum, quotaPreArgs, param_errMsg)) {
            throw new Exception(param_errMsg.value);
          }

        } else if (quotaType.equals("V")) {
          // Remaining value is total minus received, rounded half up to 2 places, e.g.
          // 150.00 - 40.25 = 109.75. It goes through double, so very large or finely
          // scaled values can lose precision before rounding.
          BigDecimal swpRtnVal = (new BigDecimal(ttlVal.doubleValue()
              - rcvVal.doubleValue())).setScale(2,
              BigDecimal.ROUND_HALF_UP);

          SalesRtvQuotaHome quotaHome = WaiterFactory
              .getWaiter(SalesRtvQuotaHome.class);
          if (!quotaHome.freeze(vdeId, "SRC", contractUnitId,
              contractNum, swpRtnVal, param_errMsg)) {
            throw new Exception(param_errMsg.value);
          }
        }
      }

      // drain stock
      // ----------------------------------------
      RecordSet prodArgs = new RecordSet();

      // Stock and supply are touched only by a direct return; intermediate legs skip this
      // block.
      if (!isSrItmd && !isPrItmd) {
        if (bxiEnabled) {

          // BXI
          AssortedStockHome stkHome = WaiterFactory
              .getWaiter(AssortedStockHome.class);

          String boxCol = "";
          String boxBusiType = "";

          // update EP
          if (deliInvd)
            boxCol = "A.DELIV_BOX";
          else
            boxCol = "A.RCV_BOX";

          ps
              .prepare("SELECT A.PROD_CLS_ID, "
                  + "B.STK_ADOPTED, "
                  + "A.COLOR_ID, "
                  + "A.EDITION, "
                  + "A.EGN_STR, "
                  + "A.SAT_ID, "
                  + "A.UNIT_QTY, "
                  + "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY "
                  + "FROM RTC_BXI A INNER JOIN PROD_CLS B "
                  + "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                  + "WHERE A.RTC_NUM = :RTC_NUM "
                  + "AND (A.BOX - $IIF$("
                  + boxCol
                  + " IS NULL, 0, "
                  + boxCol
                  + ")) <> 0");

          ps.setString("RTC_NUM", rtcNum);

          RecordSetHelper.loadFromResultSet(ps
              .executeQuery(), prodArgs);

          // The false argument is passed through unchanged in all three registerPending
          // calls.
          if (!stkHome.registerPending(vdrWarehId, "EP", "SRC",
              contractUnitId, contractNum, prodArgs, false,
              param_errMsg)) {
            throw new Exception(param_errMsg.value);
          }

          // update IT
          if (deliInvd) {
            ps
                .prepare("SELECT A.PROD_CLS_ID, "
                    + "B.STK_ADOPTED, "
                    + "A.COLOR_ID, "
                    + "A.EDITION, "
                    + "A.EGN_STR, "
                    + "A.SAT_ID, "
                    + "A.UNIT_QTY, "
                    + "($IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY "
                    + "FROM RTC_BXI A INNER JOIN PROD_CLS B "
                    + "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                    + "WHERE A.RTC_NUM = :RTC_NUM "
                    + "AND ($IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");

            ps.setString("RTC_NUM", rtcNum);

            // Reuses prodArgs; each load is assumed to replace the previous rows
            // rather than add to them.
            RecordSetHelper.loadFromResultSet(ps
                .executeQuery(), prodArgs);

            if (!stkHome.registerPending(vdrWarehId, "IT",
                "SRC", contractUnitId, contractNum,
                prodArgs, false, param_errMsg)) {
              throw new Exception(param_errMsg.value);
            }
          }

          // update REAL

          ps.prepare("SELECT A.PROD_CLS_ID, "
              + "A.COLOR_ID, "
              + "A.EDITION, "
              + "A.EGN_STR, "
              + "A.SAT_ID, "
              + "A.UNIT_QTY, "
              + "(A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY "
              + "FROM RTC_BXI A "
              + "WHERE A.RTC_NUM = :RTC_NUM "
              + "AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");

          SupplyBxiHome sypHome = WaiterFactory
              .getWaiter(SupplyBxiHome.class);

          ps.setString("RTC_NUM", rtcNum);

          RecordSetHelper.loadFromResultSet(ps
              .executeQuery(), prodArgs);

          if (!sypHome.register(contractUnitId, "SRC",
              contractNum, prodArgs, param_errMsg))
            throw new Exception(param_errMsg.value);

        }

        else {

          StockHome stkHome = WaiterFactory
              .getWaiter(StockHome.class);

          String qtyCol = "";
          String qtyBusiType = "";

          // update EP
          if (deliInvd)
            qtyCol = "A.DELIV_QTY";
          else
            qtyCol = "A.RCV_QTY";

          ps
              .prepare("SELECT A.PROD_ID, "
                  + "C.STK_ADOPTED, "
                  + "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY "
                  + "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
                  + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                  + "WHERE A.RTC_NUM = :RTC_NUM "
                  + "AND (A.QTY - $IIF$("
                  + qtyCol
                  + " IS NULL, 0, "
                  + qtyCol
                  + ")) <> 0");

          ps.setString("RTC_NUM", rtcNum);

          RecordSetHelper.loadFromResultSet(ps
              .executeQuery(), prodArgs);

          if (!stkHome.registerPending(vdrWarehId, "EP", "SRC",
              contractUnitId, contractNum, prodArgs, false,
              param_errMsg)) {
            throw new Exception(param_errMsg.value);
          }

          // update IT
          if (deliInvd) {
            ps
                .prepare("SELECT A.PROD_ID, "
                    + "C.STK_ADOPTED, "
                    + "($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY "
                    + "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
                    + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "WHERE A.RTC_NUM = :RTC_NUM "
                    + "AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
            ps.setString("RTC_NUM", rtcNum);

            RecordSetHelper.loadFromResultSet(ps
                .executeQuery(), prodArgs);

            if (!stkHome.registerPending(vdrWarehId, "IT",
                "SRC", contractUnitId, contractNum,
                prodArgs, false, param_errMsg)) {
              throw new Exception(param_errMsg.value);
            }
          }

          // update REAL

          ps.prepare("SELECT A.PROD_ID, (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY "
              + "FROM RTC_DTL A "
              + "WHERE A.RTC_NUM = :RTC_NUM "
              + "AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");

          ps.setString("RTC_NUM", rtcNum);

          RecordSetHelper.loadFromResultSet(ps
              .executeQuery(), prodArgs);

          SupplyHome sypHome = WaiterFactory
              .getWaiter(SupplyHome.class);

          if (!sypHome.register(contractUnitId, "SRC",
              contractNum, prodArgs, param_errMsg))
            throw new Exception(param_errMsg.value);

        }
      }

      // book the returned value on the current account
      SysParameterHome sysParaHome = WaiterFactory
          .getWaiter(SysParameterHome.class);

      // Booking applies to an intermediate leg when the money controller is "I", to a direct
      // return that has an intermediate contract when it is "E", and always to a direct
      // return with no intermediate contract.
      if ((((isSrItmd || isPrItmd) && sysParaHome.getValue(
          "INTERMEDIATE_PS_MONEY_CONTROLLER")
          .equals("I")) ||
          (!isSrItmd
              && !isPrItmd
              && (mediaRtnNum != null) && sysParaHome.getValue(
              "INTERMEDIATE_PS_MONEY_CONTROLLER")
              .equals("E")))
          || (!isSrItmd && !isPrItmd && (mediaRtnNum == null))) {

        String transitCtrlMode = sysParaHome
            .getValue("TRANSIT_PS_MONEY_CONTROL_MODE");

        // in transit mode "T" the transit unit takes the vendee's place
        BigDecimal transitUnitId2 = (transitUnitId != null && transitCtrlMode
            .equals("T")) ? transitUnitId : vdeUnitId;

        // Booking happens only between two different fiscal units, with accounting enabled
        // and the return booked at site "CK"; accSite being null here raises an exception.
        if (vdrUnitId != null && transitUnitId2 != null
            && vdrUnitId.compareTo(transitUnitId2) != 0
            && accrecEnabled && accSite.equals("CK")) {
          BigDecimal vdrAccountId = getCurrentAccountId(
              vdrUnitId, transitUnitId2);

          if (vdrAccountId != null) {

            CurrentAccountBookerHome bookerHome = WaiterFactory
                .getWaiter(CurrentAccountBookerHome.class);
            SysInformationHome sysInfoHome = WaiterFactory
                .getWaiter(SysInformationHome.class);

            Date opnDate = sysInfoHome.date();
            String busiType = "RV";
            String sumMemo = null;

            BigDecimal bySubmitValue = BigDecimal.ZERO;
            BigDecimal byValue = BigDecimal.ZERO;

            if (accTdn == null)
              accTdn = BigDecimal.ZERO;

            // Books the unreceived share of the accounted value, e.g. total 200,
            // received 50, accounted 120 gives (200-50)*120/200 = 90.00. A zero total
            // skips the division and books nothing.
            if (ttlVal.compareTo(BigDecimal.ZERO) != 0) {
              byValue = ((ttlVal.subtract(rcvVal)).multiply(accTdn)).divide(ttlVal, 2, BigDecimal.ROUND_HALF_UP);
            }

            // A zero amount is not booked at all.
            if (byValue.compareTo(BigDecimal.ZERO) != 0) {
              if (!bookerHome.accredit(vdrUnitId,
                  vdrAccountId, opnDate, "SRC",
                  contractUnitId, contractNum, busiType,
                  sumMemo, bySubmitValue, byValue, "",
                  param_errMsg)) {
                throw new Exception(param_errMsg.value);
              }
            }

          }
        }
      }

      if (!isSrItmd && !isPrItmd) {

        ps
            .prepare("SELECT A.RTC_NUM "
                + "FROM SRC A INNER JOIN RTC B "
                + "ON (A.RTC_NUM = B.RTC_NUM) "
                + "WHERE A.UNIT_ID = :UNIT_ID  "
                + "AND A.SRC_NUM = :SRC_NUM "
                + "AND B.PRC_GEN = :PRC_GEN "
                + "AND B.EFFECTIVE = :EFFECTIVE ");

        ps.setBigDecimal("UNIT_ID", contractUnitId);
        ps.setString("SRC_NUM", contractNum);
        ps.setString("PRC_GEN", "T");
        ps.setString("EFFECTIVE", "T");

        rsFound = ps.executeQuery();

        // Only an effective contract whose prices are generated owns a transfer event,
        // which is deregistered against its peer.
        if (rsFound.next()) // am the source
        {
          TdfEventHome teh = WaiterFactory
              .getWaiter(TdfEventHome.class);

          if (!teh.deregister(new Object[] {
              (BigDecimal) ((Object[]) getPeerKey(param_srcKey))[0],
              getPeerType(),
              (String) ((Object[]) getPeerKey(param_srcKey))[1],
              contractUnitId, "SRC", contractNum },
              param_errMsg))
            throw new Exception(param_errMsg.value);
        }
        rsFound.close();

        boolean registReceTsk = true;

        // The receiving task is registered only when no final return contract follows.
        if (registReceTsk && (finalRtnNum == null)) {
          registerReceivingTask(param_srcKey, Boolean.valueOf(false));
        }

        // matches only when the contract is already closed
        ps
            .prepare("UPDATE RTC "
                + "SET PROGRESS = PROGRESS "
                + "WHERE RTC_NUM = :RTC_NUM "
                + "AND PROGRESS = :PROGRESS");

        ps.setString("RTC_NUM", rtcNum);
        ps.setString("PROGRESS", "CL");

        if (finalRtnNum != null) {
          if (ps.executeUpdate() != 0) {
            SysUserPaHome spu = WaiterFactory
                .getWaiter(SysUserPaHome.class);
            // The passkey is granted for the purchase-side reuse and revoked
            // afterwards, unless the user already held it before.
            boolean hasPK = spu.hasPasskey();
            try {
              spu.grantPasskey();

              PurchaseReturnContractHome prch = WaiterFactory
                  .getWaiter(PurchaseReturnContractHome.class);

              Object pk = prch.getKeyByInnerId(rtcNum);

              if (!prch.reuse(pk, null, param_errMsg))
                throw new Exception(param_errMsg.value);
            } finally {
              if (!hasPK)
                spu.revokePasskey();
            }
          }
        }

      } else // re-execute the linked sales return contract
      {

        // For an intermediate leg, the SRC that owns the executing return contract is
        // looked up and re-executed; if none is found nothing more happens.
        ps.prepare("SELECT UNIT_ID, SRC_NUM "
            + "FROM SRC "
            + "WHERE RTC_NUM = :RTC_NUM");

        ps.setString("RTC_NUM", sourceRtnNum);

        rsLnk = ps.executeQuery();

        BigDecimal srcUnitId = null;
        String srcNum = null;

        if (rsLnk.next()) {
          srcUnitId = rsLnk.getBigDecimal("UNIT_ID");
          srcNum = rsLnk.getString("SRC_NUM");
        }

        rsLnk.close();

        if (srcNum != null) {
          SalesReturnContractHome src = WaiterFactory
              .getWaiter(SalesReturnContractHome.class);

          Object key = new Object[] { srcUnitId, srcNum };

          // switch the owner to the linked contract's unit
          try {
						
          // The linked SRC belongs to another unit, so reuse runs under that unit as
          // owner; the finally block restores the original owner even when reuse fails.
          WaiterFactory.getSession().getContext().registerTopic(
              "OWNER_ID", srcUnitId);

          // All four slots are filled with empty record sets before being handed to
          // reuse.
          RecordSet[] postRequisite = new RecordSet[4];
          postRequisite[0] = new RecordSet();
          postRequisite[1] = new RecordSet();
          postRequisite[2] = new RecordSet();
          postRequisite[3] = new RecordSet();

          VariantHolder preAids = new VariantHolder();
          preAids.value = postRequisite;

          if (!src.reuse(key, preAids, param_errMsg))
            throw new Exception(param_errMsg.value);
          } finally {
            // restore the owner
              WaiterFactory.getSession().getContext().registerTopic(
                "OWNER_ID", topicOwnerId);
          }

        }
      }

      ps.close();
			
      return true;
    } catch (Exception ex) {
      // Every failure, including failures reported by other waiters, lands here: the message
      // is written to param_errMsg and the transaction is rolled back.
      ExceptionFormat.format(ex, param_errMsg);
      TxUnit.setRollback();
    }

    return false;

  }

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

      GoodsReceivingTaskHome waiter = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);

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

  /*	Key Array	[0]		UNIT_ID	BigDecimal	*/
  /*	Key Array	[1]		SRC_NUM	String		*/
  private void deregisterReceivingTask(Object keyArray)
    throws Exception {
    BigDecimal id = (BigDecimal) ((Object []) keyArray)[0];
    String num = (String) ((Object []) keyArray)[1];
        
    // The statement is closed only on the normal path. If deregister fails, the exception
    // skips close.
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        
    ns.prepare("SELECT C.OWNER_ID AS RCV_UNIT_ID " +
      "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
        "LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID) " +
      "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
    ns.setBigDecimal("UNIT_ID", id);
    ns.setString("SRC_NUM", num);
        
    ResultSet rs = ns.executeQuery();
        
    // With no matching SRC row, no task is deregistered and nothing fails.
    if (rs.next()) {
      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      // When the vendor warehouse has no owner, or there is no warehouse, the task is
      // deregistered under this contract's own unit.
      if (rcvUnitId == null) {
        rcvUnitId = id;
      }
      rs.close();
            
      GoodsReceivingTaskHome home = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
            
      VariantHolder message = new VariantHolder();
            
      if (!home.deregister(rcvUnitId, "SRC", id, num, message)) {
        throw new Exception((String) message.value);
      }
    }
        
    ns.close();
  }

  /*	Key Array	[0]		UNIT_ID	BigDecimal	*/
  /*	Key Array	[1]		SRC_NUM	String		*/
  private boolean settleSalesReturn(Object keyArray,
    VariantHolder<String> message) {
    try {
      // Saved before any work so the finally block near the end can put OWNER_ID back after
      // it is switched to the executing contract's unit.
      BigDecimal savedOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      BigDecimal id = (BigDecimal) ((Object []) keyArray)[0];
      String num = (String) ((Object []) keyArray)[1];
            
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	
      ns.prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VDR_WAREH_ID, B.VENDEE_ID, " +
        "B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.RTNA_INVD, B.BXI_ENABLED, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.END_RTC_NUM " +
        "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", id);
      ns.setString("SRC_NUM", num);
	        
      ResultSet rs = ns.executeQuery();
	        
      // The row is assumed to exist. If it does not, reading from the cursor raises, and the
      // catch turns that into a rollback and a false return.
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
      BigDecimal vdeeId = rs.getBigDecimal("VENDEE_ID");
	        
      // When the RTC names no vendor warehouse, the vendor ID itself is used as the stock
      // location for pending deregistration.
      BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
      if (vdrWarehId == null) {
        vdrWarehId = rs.getBigDecimal("VENDER_ID");
      }
	        
      BigDecimal vdrFsclUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFsclUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
	        
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      String execRtcNum = rs.getString("EXEC_RTC_NUM");
      String endRtcNum = rs.getString("END_RTC_NUM");
            
      rs.close();
	        
      // Return quota is released only for a direct contract, one that is not intermediate on
      // either side, with RTNA_INVD set. The vendee's agreement decides whether the "Q" or
      // "V" quota applies; any other RTN_CTRL releases nothing.
      if ((!isSrItmd) && (!isPrItmd) && rtnaInvd) {
        SalesAgreementHome salesAgreementHome = WaiterFactory.getWaiter(
            SalesAgreementHome.class);
	        	
        VariantHolder page = new VariantHolder();
        // getByVender expects a four-slot page array whose first record set is created by
        // the caller. Only record 0 of that set is read.
        RecordSet[] pages = new RecordSet[4];
        pages[0] = new RecordSet();
        page.value = pages;
	            
        if (!salesAgreementHome.getByVender(vdeeId, page, message)) {
          throw new Exception(message.value);
        }
	            
        String rtnCtrl = ((RecordSet[]) page.value)[0].getRecord(0).getField("RTN_CTRL").getString();
	            
        if (rtnCtrl.equals("Q")) {
          SalesRtqQuotaHome salesRtqQuotaHome = WaiterFactory.getWaiter(
            SalesRtqQuotaHome.class);
		        	
          if (!salesRtqQuotaHome.defreeze(vdeeId, "SRC", id, num, message)) {
            throw new Exception(message.value);
          }
        } else if (rtnCtrl.equals("V")) {
          SalesRtvQuotaHome salesRtvQuotaHome = WaiterFactory.getWaiter(
            SalesRtvQuotaHome.class);
		        	
          if (!salesRtvQuotaHome.defreeze(vdeeId, "SRC", id, num, message)) {
            throw new Exception(message.value);
          }
        }
      }
	        
      RecordSet rcs = new RecordSet();
            
      // Stock, supply and receiving-task bookkeeping applies only to the direct contract;
      // intermediate contracts skip it.
      if ((!isSrItmd) && (!isPrItmd)) {
        if (bxiEnabled) {
          AssortedStockHome home = WaiterFactory.getWaiter(AssortedStockHome.class);
		            
          // Both pending registrations, "EP" and "IT", are removed for this contract
          // before the received-minus-shipped difference is registered as supply.
          if (!home.deregisterPending(vdrWarehId, "EP", "SRC", id, num, message)) {
            throw new Exception(message.value);
          }
          if (!home.deregisterPending(vdrWarehId, "IT", "SRC", id, num, message)) {
            throw new Exception(message.value);
          }
			        
          // QTY is received boxes minus shipped boxes, with missing receipts taken as 0.
          // For example, 3 boxes shipped and none received gives -3. Rows with a zero
          // difference are left out.
          ns.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, " +
              "$IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY " +
            "FROM RTC_BXI " +
            "WHERE RTC_NUM = :RTC_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
          ns.setString("RTC_NUM", rtcNum);
	                
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rcs);
		            
          SupplyBxiHome supplyBxiHome = WaiterFactory.getWaiter(
              SupplyBxiHome.class);
			            
            if (!supplyBxiHome.register(id, "SRC", num, rcs, message)) {
              throw new Exception(message.value);
            }

        } else {
          StockHome home = WaiterFactory.getWaiter(StockHome.class);
		            
          if (!home.deregisterPending(vdrWarehId, "EP", "SRC", id, num, message)) {
            throw new Exception(message.value);
          }
          if (!home.deregisterPending(vdrWarehId, "IT", "SRC", id, num, message)) {
            throw new Exception(message.value);
          }
			        
          // Same difference per product. For example, QTY 10 with RCV_QTY 8 gives -2.
          ns.prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY " +
            "FROM RTC_DTL A " +
            "WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
          ns.setString("RTC_NUM", rtcNum);
	                
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rcs);
		            
          SupplyHome supplyHome = WaiterFactory.getWaiter(
              SupplyHome.class);
			            
            if (!supplyHome.register(id, "SRC", num, rcs, message)) {
              throw new Exception(message.value);
            }
        }
	            
        // The receiving task is deregistered last, after stock and supply are settled.
        deregisterReceivingTask(keyArray);
      }
	        
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
				
      // Revocation runs in three cases: an intermediate contract when the controller
      // parameter is "I", a non-intermediate contract that has an intermediate RTC when it
      // is "E", and a contract with no intermediate RTC regardless of the parameter.
      if ((isSrItmd || isPrItmd) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")
          || !isSrItmd && !isPrItmd && (itmdRtcNum != null) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")
          || !isSrItmd && !isPrItmd && (itmdRtcNum == null)) {
        // Revoke FSCL_BK
				
        String transitMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
	            
        BigDecimal atoaId = null;
	            
        // In transit mode "T", with a transit unit present, the counter party is the
        // transit unit; otherwise it is the vendee's fiscal unit.
        if (tranUnitId != null && transitMode.equals("T")) {
          atoaId = tranUnitId;
        } else {
          atoaId = vdeFsclUnitId;
        }
	            
        // Nothing is revoked when either fiscal unit is missing or both sides are the same
        // unit, because there is no current account between a unit and itself.
        if (vdrFsclUnitId != null && atoaId != null && vdrFsclUnitId.compareTo(atoaId) != 0) {
          CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory.getWaiter(
              CurrentAccountBookerHome.class);
	                
          SysInformationHome sysInformationHome =
            WaiterFactory.getWaiter(SysInformationHome.class);
	                
          Date sysDate = sysInformationHome.date();
	                
          if (!currentAccountBookerHome.revoke(vdrFsclUnitId, Global.GLOBAL_ID, sysDate,
              "SRC", id, num, "RV", null, "", message)) {
            throw new Exception(message.value);
          }
        }
      }
				
      if ((!isSrItmd) && (!isPrItmd)) {
        // The query finds whether any RTC line was delivered in a quantity different from
        // what was received. One matching row is enough to register a single TDF event.
        ns.prepare("SELECT B.DR_DIFF_JGD, B.VDE_WAREH_ID, B.VDR_WAREH_ID " +
            "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
              "INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))" +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND B.PRC_GEN = :PRC_GEN AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
            "<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
        ns.setBigDecimal("UNIT_ID", id);
        ns.setString("SRC_NUM", num);
        ns.setString("PRC_GEN", "T");
				
        rs = ns.executeQuery();
					
        if (rs.next()) {
          TdfEventHome tdfEventHome = WaiterFactory.getWaiter(TdfEventHome.class);

          // The event source is the peer document in slots 0 to 2, followed by this SRC
          // in slots 3 to 5. The warehouse lookups below rely on that order.
          Object []src = new Object[] {
              ((BigDecimal) ((Object []) getPeerKey(keyArray))[0]),
              getPeerType(),
              ((String) ((Object []) getPeerKey(keyArray))[1]),
              id,
              "SRC",
              num
            };
                    
          BigDecimal delivWarehId = null;
          BigDecimal rcvWarehId = null;
                    
          HashMap tdf = new HashMap();
					
          delivWarehId = rs.getBigDecimal("VDE_WAREH_ID");
          rcvWarehId = rs.getBigDecimal("VDR_WAREH_ID");
					
          tdf.put("DR_DIFF_JGD", rs.getString("DR_DIFF_JGD"));
					
          rs.close();
					
          // With no vendee warehouse on the RTC, the latest effective delivery ("D")
          // record of the peer document is used; the value stays null if there is none.
          if (delivWarehId == null) {
            ns.prepare("SELECT WAREH_ID " +
                "FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID " +
                "AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
                "AND SRC_DOC_NUM = :SRC_DOC_NUM " +
                "AND DR_TYPE= :DR_TYPE " +
                "AND EFFECTIVE = :EFFECTIVE " +
                "ORDER BY  OP_TIME DESC");
            ns.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) src[0]);
            ns.setString("SRC_DOC_TYPE", (String) src[1]);
            ns.setString("SRC_DOC_NUM", (String) src[2]);
            ns.setString("DR_TYPE", "D");
            ns.setString("EFFECTIVE", "T");
	                    
            ResultSet dRs = ns.executeQuery();
	                    
            if (dRs.next()) {
              delivWarehId = dRs.getBigDecimal("WAREH_ID");
            }
	                    
            dRs.close();
          }
	                
          // Likewise, the receiving warehouse falls back to the latest effective receipt
          // ("R") record of this SRC.
          if (rcvWarehId == null) {
            ns.prepare("SELECT WAREH_ID " +
                "FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID " +
                "AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
                "AND SRC_DOC_NUM = :SRC_DOC_NUM " +
                "AND DR_TYPE= :DR_TYPE " +
                "AND EFFECTIVE = :EFFECTIVE " +
                "ORDER BY  OP_TIME DESC");
            ns.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) src[3]);
            ns.setString("SRC_DOC_TYPE", (String) src[4]);
            ns.setString("SRC_DOC_NUM", (String) src[5]);
            ns.setString("DR_TYPE", "R");
            ns.setString("EFFECTIVE", "T");
	                    
            ResultSet dRs = ns.executeQuery();
	                    
            if (dRs.next()) {
              rcvWarehId = dRs.getBigDecimal("WAREH_ID");
            }
	                    
            dRs.close();
          }
	                
          tdf.put("DELIV_WAREH_ID", delivWarehId);
          tdf.put("RCV_WAREH_ID", rcvWarehId);
                    
          if (!tdfEventHome.register(src, tdf, message)) {
            throw new Exception(message.value);
          }
					
        }
      }
	        	
      if ((!isSrItmd) && (!isPrItmd)) {
        // Close PRC
		        
        ns.prepare("UPDATE RTC " +
          "SET PROGRESS = PROGRESS " +
          "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
        ns.setString("RTC_NUM", rtcNum);
        ns.setString("PROGRESS", "CK");
				
        // The update is executed only when endRtcNum is non-null, because &&
        // short-circuits.
        if (endRtcNum != null && ns.executeUpdate() != 0) {
          SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
              SysUserPaHome.class);
		            
          // The passkey is granted only for the purchase-side close. The finally block
          // revokes it only if the user did not already hold it, so an existing grant
          // survives.
          boolean hasPasskey = sysUserPaHome.hasPasskey();
		            
          try {
            sysUserPaHome.grantPasskey();
	        	        
            PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(
                PurchaseReturnContractHome.class);
	        	    	
            if (!purchaseReturnContractHome.close(purchaseReturnContractHome.getKeyByInnerId(rtcNum),
                null, message)) {
              throw new Exception(message.value);
            }        

          } finally {
            if (!hasPasskey) {
              sysUserPaHome.revokePasskey();
            }
          }
        }
      } else {
        // Intermediate contract: close the sales return contract of the executing RTC
	        	
        ns.prepare("SELECT UNIT_ID, SRC_NUM " +
          "FROM SRC " +
          "WHERE RTC_NUM = :RTC_NUM");
        ns.setString("RTC_NUM", execRtcNum);
        rs = ns.executeQuery();
        // next() is not checked. If no SRC refers to execRtcNum, reading from the cursor
        // raises and the catch below rolls back.
        rs.next();
        BigDecimal execSrcUnitId = rs.getBigDecimal("UNIT_ID");
        String execSrcNum = rs.getString("SRC_NUM");
        rs.close();

        SalesReturnContractHome salesReturnContractHome =
            WaiterFactory.getWaiter(SalesReturnContractHome.class);
	        	
        Object[] setSrProgressEndKeyArray = new Object[] {execSrcUnitId, execSrcNum};
	        	
        try {
          // The nested close runs under the owner unit of the executing contract. The
          // finally block restores the saved owner even when the close fails.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", execSrcUnitId);
		    		
          VariantHolder msgRsp = new VariantHolder();
          // close expects a four-slot record set holder for its response.
          msgRsp.value = new RecordSet[] {new RecordSet(), new RecordSet(),
            new RecordSet(), new RecordSet()
              };
		        	
          if (!salesReturnContractHome.close(setSrProgressEndKeyArray, msgRsp, message)) {
            throw new Exception(message.value);
          }
        } finally {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", savedOwnerId);
        }
      }
            
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Key is Object[]{unit id, SRC number}. Returns true on success; on any failure it writes the
   * message into errorn, marks the transaction for rollback and returns false.
   */
  private boolean abolishBySource(Object key, VariantHolder<String> errorn) {
    NamedStatement stat = null;

    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String srcNum = (String) ((Object[]) key)[1];

      // Get information of current record
      stat = new NamedStatement(TxUnit.getConnection());
      stat.prepare(
          "SELECT A.RTC_NUM, B.VENDER_ID, B.VDR_WAREH_ID, B.RTNA_INVD, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.VENDEE_ID, B.BXI_ENABLED, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.END_RTC_NUM, B.PROGRESS FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("SRC_NUM", srcNum);
      ResultSet src = stat.executeQuery();
      // The result of next() is not checked, so a key with no matching SRC/RTC row fails on the
      // first getString and lands in the catch block.
      src.next();
      boolean bxiEnabled = BoolStr.getBoolean(src.getString("BXI_ENABLED"));
      boolean rtnaInvd = BoolStr.getBoolean(src.getString("RTNA_INVD"));
      BigDecimal customerId = src.getBigDecimal("VENDEE_ID");
      BigDecimal vdrWarehId = src.getBigDecimal("VDR_WAREH_ID");
      // When the contract has no vendor warehouse, the vendor id itself is used as the warehouse
      // for deregistering the pending stock.
      if (vdrWarehId == null) {
        vdrWarehId = src.getBigDecimal("VENDER_ID");
      }
      String rtcNum = src.getString("RTC_NUM");
      BigDecimal vdrFscalUnitId = src.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFscalUnitId = src.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = src.getBigDecimal("TRAN_UNIT_ID");
      String srcDocType = src.getString("SRC_DOC_TYPE");
      BigDecimal srcDocUnitId = src.getBigDecimal("SRC_DOC_UNIT_ID");
      String srcDocNum = src.getString("SRC_DOC_NUM");
      // in/out mark the contract as an intermediate link on the sales or purchase side. Quota,
      // pending stock, supply and receiving-task steps run only when neither is set.
      boolean in = BoolStr.getBoolean(src.getString("IS_SR_ITMD"));
      boolean out = BoolStr.getBoolean(src.getString("IS_PR_ITMD"));
      String itmdRtcNum = src.getString("ITMD_RTC_NUM");
      String endRtcNum = src.getString("END_RTC_NUM");
      src.close();

      // An SRC raised from an RGO can be abolished only if that RGO is cancelled. If the RGO row
      // is missing, the check is skipped.
      if (srcDocType != null && srcDocType.equals("RGO")) {
        // Get information of RGO
        stat.prepare("SELECT CANCELLED FROM RGO WHERE UNIT_ID = :UNIT_ID AND RGO_NUM = :RGO_NUM");
        stat.setBigDecimal("UNIT_ID", srcDocUnitId);
        stat.setString("RGO_NUM", srcDocNum);
        ResultSet rgo = stat.executeQuery();
        if (rgo.next()) {
          if (!BoolStr.getBoolean(rgo.getString("CANCELLED"))) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("SRC"), srcNum));
          }
        }
        rgo.close();
      }

      // Defreeze quota
      if (!in && !out && rtnaInvd) {
        SalesAgreementHome salesAgreementHome = WaiterFactory.getWaiter(SalesAgreementHome.class);
        VariantHolder saRS = new VariantHolder();
        saRS.value = new RecordSet[4];
        ((RecordSet[])saRS.value)[0] = new RecordSet();
        // Slot 0 of the four-slot array receives the customer's sales agreement. Record 0 must
        // exist, and its RTN_CTRL must be non-null.
        if (!salesAgreementHome.getByVender(customerId, saRS, errorn)) {
          throw new Exception(errorn.value);
        }
        String rtnCtrl = (((RecordSet[]) saRS.value)[0]).getRecord(0).getField("RTN_CTRL").getString();
        // "Q" and "V" select which quota ledger was frozen. Any other value leaves the quota
        // untouched.
        if (rtnCtrl.equals("Q")) {
          SalesRtqQuotaHome salesRtqQuotaHome = WaiterFactory.getWaiter(SalesRtqQuotaHome.class);
          if (!salesRtqQuotaHome.defreeze(customerId, "SRC", unitId, srcNum, errorn)) {
            throw new Exception(errorn.value);
          }
        } else if (rtnCtrl.equals("V")) {
          SalesRtvQuotaHome salesRtvQuotaHome = WaiterFactory.getWaiter(SalesRtvQuotaHome.class);
          if (!salesRtvQuotaHome.defreeze(customerId, "SRC", unitId, srcNum, errorn)) {
            throw new Exception(errorn.value);
          }
        }
      }

      // Deregister pendings and supplies
      if (!in && !out) {
        // The stock and supply ledgers must be the ones the SRC was registered in: assorted stock
        // and BXI supply when BXI is enabled, plain ones otherwise.
        if (bxiEnabled) {
          AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
          if (!assortedStockHome.deregisterPending(vdrWarehId, "EP", "SRC", unitId, srcNum, errorn)) {
            throw new Exception(errorn.value);
          }
          SupplyBxiHome supplyBxiHome = WaiterFactory.getWaiter(SupplyBxiHome.class);
          if (!supplyBxiHome.deregister(unitId, "SRC", srcNum, errorn)) {
            throw new Exception(errorn.value);
          }
        } else {
          StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
          if (!stockHome.deregisterPending(vdrWarehId, "EP",  "SRC", unitId, srcNum, errorn)) {
            throw new Exception(errorn.value);
          }
          SupplyHome supplyHome = WaiterFactory.getWaiter(SupplyHome.class);
          if (!supplyHome.deregister(unitId, "SRC", srcNum, errorn)) {
            throw new Exception(errorn.value);
          }
        }
      }

      // Deregister in transit fiscal account
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

      // A fiscal in-transit revoke is needed in three cases: an intermediate contract under
      // controller "I", an end contract that has an intermediate under "E", or a plain contract
      // with no intermediate.
      int processed = 0;
      if ((in || out) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) processed = 1;
      if (!in && !out && itmdRtcNum != null && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) processed = 1;
      if (!in && !out && itmdRtcNum == null) processed = 1;

      if (processed == 1) {
        String controlMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        // Under mode "T" the transit unit is the counterparty when one is set. Otherwise the
        // vendee fiscal unit is used. The revoke happens only when both units are known and
        // differ, e.g. 10 vs 20 revokes, 10 vs 10 does not.
        BigDecimal unitId2 = tranUnitId != null && controlMode.equals("T") ? tranUnitId : vdeFscalUnitId;
        if (vdrFscalUnitId != null && unitId2 != null && vdrFscalUnitId.compareTo(unitId2) != 0) {
          CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
          SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
          Date date = sysInformationHome.date();
          if (!currentAccountBookerHome.revoke(vdrFscalUnitId, Global.GLOBAL_ID, date, "SRC", unitId, srcNum, "RV", null, "", errorn)) {
            throw new Exception(errorn.value);
          }
        }
      }

      if (!in && !out) {
        deregisterReceivingTask(key);
      }

      // This contract forwards to an end contract, so the linked PRC is detached before the link
      // is cleared. If no PRC row is found, prcNum stays null and is passed as is.
      if (endRtcNum != null && endRtcNum.length() > 0) {
        // Get PRC
        String prcNum = null;
        stat.prepare("SELECT A.PRC_NUM FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
        stat.setString("RTC_NUM", endRtcNum);
        ResultSet prc = stat.executeQuery();
        if (prc.next()) {
          prcNum = prc.getString("PRC_NUM");
        }
        prc.close();
        // Detach PRC
        PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
        if(!purchaseReturnContractHome.detach(new Object[]{unitId, prcNum}, errorn)) {
          throw new Exception(errorn.value);
        }

        // Set END_RTC_NUM = null
        stat.prepare("UPDATE RTC SET END_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
        stat.setString("RTC_NUM", rtcNum);
        stat.executeUpdate();

        // Auto-forward handling
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        if (BoolStr.getBoolean(sysParameterHome.getValue("SALES_RETURN_CONTRACT_AUTO_FORWARD"))) {
          // This no-op update both tests that the end contract is not cancelled and takes a row
          // lock on it. Exactly one updated row means it is still live.
          stat.prepare("UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
          stat.setString("RTC_NUM", endRtcNum);
          stat.setString("CANCELLED", "F");
          if (stat.executeUpdate() == 1) {
            String savepoint = (String) WaiterFactory.getEnv("RT_AUTO_FORWARD_SAVEPOINT");
            // The savepoint environment value names an end contract already being forwarded.
            // Skipping it stops the PRC abolish from re-entering the same chain.
            if (savepoint == null || !savepoint.equals(endRtcNum)) {
              boolean hasPasskey = sysUserPaHome.hasPasskey();
              try {
                // A passkey is granted so the PRC abolish is allowed. The finally block revokes it
                // only if this call granted it, leaving a caller's own passkey in place.
                sysUserPaHome.grantPasskey();
                if (!purchaseReturnContractHome.abolish(new Object[]{unitId, prcNum}, null, errorn)) {
                  throw new Exception(errorn.value);
                }
              } finally {
                if (!hasPasskey) {
                  sysUserPaHome.revokePasskey();
                }
              }
            }
          }
        }
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorn);
    }
    // Reached only from the catch block, since the success path returns earlier.
    TxUnit.setRollback();
    return false;
  }

  /**
   * Returns null when precheck reports that the account book exists. Otherwise it returns the
   * CA_ID of the first current account of type PS_CA_TYPE for this book and customer. Throws with
   * the callee's message on failure.
   */
  private BigDecimal getCurrentAccountId(BigDecimal abId, BigDecimal costumerId) throws Exception{
    VariantHolder errorn = new VariantHolder();
    AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);

    VariantHolder existance = new VariantHolder();
    if (!accountBookHome.precheck(abId, null, existance, errorn)) {
      throw new Exception((String)errorn.value);
    }
    if (((java.lang.Boolean)existance.value).booleanValue()) return null;

    SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
    String caType = sysParameterHome.getValue("PS_CA_TYPE");

    CurrentAccountHome currentAccountHome = WaiterFactory.getWaiter(CurrentAccountHome.class);
    VariantHolder currentAccountRS = new VariantHolder();
    currentAccountRS.value = new RecordSet();
    if(!currentAccountHome.getByUnit(abId, costumerId, caType, currentAccountRS, errorn)) {
      throw new Exception((String)errorn.value);
    }
    // Assumes getByUnit returned at least one record.
    return ((RecordSet)currentAccountRS.value).getRecord(0).getField("CA_ID").getNumber();
  }

  /**
   * 取得记录集结构，包括主表、明细表及相关信息。
   *
   * @out recordSets 各记录集的结构。
   */
  public boolean getStructure(VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // When the caller passes no array, four fresh record sets are created so every
      // structure is filled; a caller-supplied array must hold at least four entries in the
      // order header, detail, BXI, application fee, or the casts and indexing below fail and
      // the method returns false.
      if (recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet()
        };
      }
      RecordSet rsHeader = ((RecordSet[]) recordSetsHolder.value)[0];
      RecordSet rsDetail = ((RecordSet[]) recordSetsHolder.value)[1];
      RecordSet rsBXI = ((RecordSet[]) recordSetsHolder.value)[2];
      RecordSet rsAppFee = ((RecordSet[]) recordSetsHolder.value)[3];
      // One statement on the transaction connection is re-prepared for each record set in
      // turn; each query is executed and loaded before the next prepare replaces it.
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // A null entry in the array skips that query, so a caller can ask for only some of the
      // structures.
      if (rsHeader != null) {
        // The header joins one return-contract row with its RTC row; every other lookup is
        // a LEFT OUTER JOIN, so a missing unit, warehouse, person or category only yields
        // null name and code columns instead of dropping the row. The join order follows
        // the nested parentheses and must stay balanced when a join is added.
        statement.prepare(
        "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, " +
        "A.SRC_NUM, A.RTC_NUM, A.SRC_TYPE, B.DOC_DATE, " +
        "B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, " +
        "B.IS_PR_ITMD, B.PSC_REQD, B.PSC_NUM, Z.SLC_NUM, " +
        "B.MULTI_IMPL, B.TASKS_IN_DELIV,  B.TASKS_IN_RCV, " +
        "U.PSA_CTLR, B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, " +
        "F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, " +

        "B.VDE_FSCL_UNIT_ID, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
        "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, B.ST_UNIT_ID, " +

        "S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, " +
        "B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, " +

        "H.UNIT_NAME AS ST_WAREH_NAME, B.VDE_WAREH_ID, " +
        "V.UNIT_NUM AS VDE_WAREH_NUM, " +

        "W.UNIT_NAME AS VDE_WAREH_NAME, B.SPL_ENABLED, " +
        "B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, " +
        "B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
        "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, " +

        "X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, " +
        "B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, " +

        "T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, " +
        "D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, " +

        "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, " +
        "Y.UNIT_NAME AS VDR_WAREH_NAME, B.SRC_AUTO_GEN, " +

        "B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, " +
        "B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, " +

        "B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, " +
        "B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, " +
        "B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, " +

        "B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, " +
        "B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, " +
        "B.TTL_TAX, B.TTL_MKV, B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, " +
        "B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, " +
        "B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, " +

        "B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, " +
        "J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, " +

        "B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, " +
        "B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, " +
        "A.CHKR_ID,  " +

        "K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, " +
        "A.CHK_TIME, A.SUSPENDED, A.AF_REQD, A.AF_BND, " +
        "A.AF_BNDR_ID, P.PRSNL_NUM AS AF_BNDR_NUM, " +

        "O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, " +

        "A.PR_FWDD,  B.PRC_ATTR_1, B.PRC_ATTR_2, " +
        "B.SRC_ATTR_1, B.SRC_ATTR_2  " +

        "FROM ((((((((((((((((((((((((((((SRC A INNER JOIN " +
        "RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN " +
        "SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN " +

        "SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID " +
        "AND B.END_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID " +
        "AND B.VENDEE_ID = R.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = " +
        "G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN " +
        "SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN " +

        "SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID " +
        "AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN " +
        "SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN " +

        "SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) LEFT OUTER JOIN " +
        "SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) LEFT OUTER JOIN " +
        "SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) " +
        "LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID " +
        "AND B.ST_UNIT_ID = S2.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT S ON " +
        "(B.ST_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T2 " +
        "ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))  " +
        "LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID " +
        "AND B.VDE_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON " +
        "(B.VDE_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER X " +
        "ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID))  " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID " +
        "AND B.TRAN_UNIT_ID = X2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y2 " +
        "ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) LEFT OUTER JOIN VENDEE U ON " +
        "(B.VENDER_ID = U.OWNER_ID " +
        "AND B.VENDEE_ID = U.VENDEE_ID)) LEFT OUTER JOIN SLC Z ON " +
        "(B.PSC_NUM = Z.PSC_NUM)) WHERE 1 = 2");
        // WHERE 1 = 2 matches no row, so only the column layout of the query is loaded
        // into the record set; the select lists define the structure callers get back, and
        // adding, removing or renaming a column here changes that structure.
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsHeader);
      }
      if (rsDetail != null) {
        statement.prepare(
        "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
        "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, " +
        "D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, " +
        "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, " +
        "B.MK_UNIT_PRICE, B.QTY, B.VAL,  B.TAX, B.MKV, B.DELIV_QTY, " +
        "B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, " +
        "B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS " +
        "FROM (((SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) " +
        "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
        "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
        "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsDetail);
      }
      // The price, tax and market-value columns of this set come from RTC_DTL grouped by
      // return contract and product class, taking MAX of each value, so a class shows one
      // row of prices even when it has several products.
      if (rsBXI != null) {
        // The G join takes the unit id from the text after the first '@' in EGN_STR and
        // converts it to a number; when EGN_STR has no '@' the key is NULL, so
        // BXI_UNIT_CODE and BXI_UNIT_NAME stay empty. For example, "X@12" joins unit 12.
        statement.prepare(
        "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
        "C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, " +
        "B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, " +
        "E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, " +
        "G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX, " +
        "B.RCV_BOX, B.REMARKS, " +

        "D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, " +
        "D.MK_UNIT_PRICE, D.TAX, D.MKV  " +

        "FROM (((((SRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) " +
        "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +

        "LEFT OUTER JOIN  (SELECT  A.RTC_NUM, B.PROD_CLS_ID,  " +
        "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
        "MAX(A.DISC_RATE) AS DISC_RATE,  " +
        "MAX(A.FNL_PRICE) AS FNL_PRICE, " +
        "MAX(A.TAX_RATE) AS TAX_RATE, " +
        "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE,  " +
        "MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV  " +
        "FROM RTC_DTL A INNER JOIN PRODUCT B ON " +
        "(A.PROD_ID = B.PROD_ID)  " +
        "GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D  " +
        "ON (B.RTC_NUM = D.RTC_NUM AND  " +
        "B.PROD_CLS_ID = D.PROD_CLS_ID))  " +

        "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  " +

        "LEFT OUTER JOIN SYS_UNIT G ON " +
        "(G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, " +
        "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, " +
        "$STRLEN$(B.EGN_STR))), NULL))) WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsBXI);
      }
      // Application fees are linked by both UNIT_ID and SRC_NUM, unlike the other sets,
      // which are linked by RTC_NUM.
      if (rsAppFee != null) {
        statement.prepare(
        "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
        "B.APP_FEE FROM ((SRC A INNER JOIN " +
        "SRC_AF B ON (A.UNIT_ID = B.UNIT_ID AND A.SRC_NUM = B.SRC_NUM)) " +
        "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
        "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsAppFee);
      }
      return true;
    } catch (Exception ex) {
      // Every failure, including a bad holder array or an SQL error, ends here rather than
      // propagating, so RemoteException is not raised for these cases.
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  // Loads a sales return contract: header, product details, bxi lines and app fees.
  public boolean get(Object criteria, VariantHolder<Object> recordSets, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
      String srcNum = (String) ((Object[]) criteria)[1];
      // Four record sets are created only when the caller passed a holder with no value, in
      // the order header, detail, bxi, app fee; a caller supplying its own array must keep
      // that order and length.
      if (recordSets != null && recordSets.value == null) {
        recordSets.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
      }
      // A null holder means existence is checked only and no rows are loaded.
      RecordSet rs = (recordSets != null) ? ((RecordSet[]) recordSets.value)[0] : null;
      RecordSet dtl = (recordSets != null) ? ((RecordSet[]) recordSets.value)[1] : null;
      RecordSet bxi = (recordSets != null) ? ((RecordSet[]) recordSets.value)[2] : null;
      RecordSet af = (recordSets != null) ? ((RecordSet[]) recordSets.value)[3] : null;
      boolean rtn = false;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, A.SRC_NUM, A.RTC_NUM, A.SRC_TYPE, B.DOC_DATE, B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, B.IS_PR_ITMD, B.PSC_REQD, B.PSC_NUM, Z.SLC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV,  B.TASKS_IN_RCV, U.PSA_CTLR, B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, B.VDE_FSCL_UNIT_ID, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, A.AF_REQD, A.AF_BND, A.AF_BNDR_ID, P.PRSNL_NUM AS AF_BNDR_NUM, O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, A.PR_FWDD,  B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2  FROM ((((((((((((((((((((((((((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) LEFT OUTER JOIN VENDEE U ON (B.VENDER_ID = U.OWNER_ID AND B.VENDEE_ID = U.VENDEE_ID)) LEFT OUTER JOIN SLC Z ON (B.PSC_NUM = Z.PSC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ResultSet rrs = ns.executeQuery();
      String prcSite = null;
      boolean vdeInvd = false;
      // With a record set the header is loaded into it and existence is its row count;
      // without one, only the first row is read and the cursor is closed here.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rrs, rs);
        rtn = (rs.recordCount() > 0);
        if (rtn) {
          // PRC_SITE and VDE_INVD are read from the first header row only; the query is
          // keyed by unit and number, so at most one contract row is expected.
          prcSite = rs.getRecord(0).getField("PRC_SITE").getString();
          vdeInvd = BoolStr.getBoolean(rs.getRecord(0).getField("VDE_INVD").getString());
        }
      } else {
        rtn = rrs.next();
        if (rtn) {
          prcSite = rrs.getString("PRC_SITE");
          vdeInvd = BoolStr.getBoolean(rrs.getString("VDE_INVD"));
        }
        rrs.close();
      }
      BigDecimal stbUnitId = null;
      String stbNum = null;
      // The delivered-price lookup runs only when PRC_SITE is "DL" and VDE_INVD reads true;
      // otherwise stbUnitId and stbNum stay null and the detail and bxi queries below take
      // their plain form without DELIV_* price columns.
      if (prcSite != null && prcSite.equals("DL") && vdeInvd) {
        // Finds, per stock unit, the highest STB_NUM among STB rows raised from this
        // contract's PRC documents whose GDN has reached progress "DD" and which are not
        // cancelled. Only the first grouped row is read, so if several units qualify,
        // which one is used depends on row order.
        ns.prepare("SELECT C.UNIT_ID, MAX(C.STB_NUM) AS STB_NUM FROM (((SRC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN STB C ON (C.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.UNIT_ID = C.SRC_DOC_UNIT_ID AND B.PRC_NUM = C.SRC_DOC_NUM)) INNER JOIN GDN D ON (C.UNIT_ID = D.UNIT_ID AND C.STB_NUM = D.GDN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND D.PROGRESS = :PROGRESS AND C.CANCELLED = :CANCELLED GROUP BY C.UNIT_ID");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("SRC_NUM", srcNum);
        ns.setString("PROGRESS", "DD");
        ns.setString("CANCELLED", "F");
        ns.setString("SRC_DOC_TYPE", "PRC");
        rrs = ns.executeQuery();
        if (rrs.next()) {
          stbUnitId = rrs.getBigDecimal("UNIT_ID");
          stbNum = rrs.getString("STB_NUM");
        }
      }
      if (dtl != null) {
        // Both values must be present to join STB_DTL; the branch chosen here decides
        // whether the dtl record set carries DELIV_UNIT_PRICE, DELIV_DISC_RATE and
        // DELIV_FNL_PRICE, so callers see a different column layout depending on the price
        // site.
        if (stbUnitId != null && stbNum != null) {
          // Each DELIV_* column falls back to the contract's own price when no STB_DTL
          // row matches the product, so a product missing from the stock document still
          // shows a delivered price equal to its contract price.
          ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
              "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL,  B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS, $IIF$(E.PROD_ID IS NULL, B.UNIT_PRICE, E.UNIT_PRICE) AS DELIV_UNIT_PRICE,  $IIF$(E.PROD_ID IS NULL, B.DISC_RATE, E.DISC_RATE) AS DELIV_DISC_RATE,  $IIF$(E.PROD_ID IS NULL, B.FNL_PRICE, E.FNL_PRICE) AS DELIV_FNL_PRICE  FROM (((SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  LEFT OUTER JOIN STB_DTL E  ON (E.UNIT_ID = :STB_UNIT_ID AND E.STB_NUM = :STB_NUM AND B.PROD_ID = E.PROD_ID)",
              "D"))).append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
          ns.setBigDecimal("STB_UNIT_ID", stbUnitId);
          ns.setString("STB_NUM", stbNum);
        } else {
          // Unlike the branch above, the appended WHERE has no leading space and relies
          // on the closing parenthesis of the FROM clause to separate it; adding text
          // after that parenthesis in the extended SQL must keep a separator.
          ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
              "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL,  B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS FROM (((SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",
              "D"))).append("WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
        }
        // UNIT_ID and SRC_NUM are bound after prepare in both branches because each
        // prepare replaces the earlier statement and its parameters.
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("SRC_NUM", srcNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtl);
      }
      if (bxi != null) {
        if (stbUnitId != null && stbNum != null) {
          // The per-class subquery takes MAX of each price over all products of a class,
          // so a bxi line shows one price even when its products are priced differently;
          // DELIV_* follows the same per-product fallback to contract prices before the
          // MAX.
          ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
              "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, D.DELIV_UNIT_PRICE, D.DELIV_DISC_RATE, D.DELIV_FNL_PRICE  FROM (((((SRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN  (SELECT  A.RTC_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV, MAX($IIF$(C.UNIT_PRICE IS NULL, A.UNIT_PRICE, C.UNIT_PRICE)) AS DELIV_UNIT_PRICE, MAX($IIF$(C.DISC_RATE IS NULL, A.DISC_RATE, C.DISC_RATE)) AS DELIV_DISC_RATE, MAX($IIF$(C.FNL_PRICE IS NULL, A.FNL_PRICE, C.FNL_PRICE)) AS DELIV_FNL_PRICE FROM (RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN STB_DTL C ON (C.UNIT_ID = :STB_UNIT_ID AND C.STB_NUM = :STB_NUM AND A.PROD_ID = C.PROD_ID) GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D ON (B.RTC_NUM = D.RTC_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))  LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ",
              "C"))).append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
          ns.setBigDecimal("STB_UNIT_ID", stbUnitId);
          ns.setString("STB_NUM", stbNum);
        } else {
          ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
              "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV  FROM (((((SRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN  (SELECT  A.RTC_NUM, B.PROD_CLS_ID,  MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,  MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE,  MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV  FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)  GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D  ON (B.RTC_NUM = D.RTC_NUM AND  B.PROD_CLS_ID = D.PROD_CLS_ID))  LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ",
              "C"))).append("WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
        }
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("SRC_NUM", srcNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxi);
      }
      // App fees are joined on unit and source number directly, not through RTC_NUM as the
      // other detail queries are.
      if (af != null) {
        ns.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_FEE FROM ((SRC A INNER JOIN SRC_AF B ON (A.UNIT_ID = B.UNIT_ID AND A.SRC_NUM = B.SRC_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("SRC_NUM", srcNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), af);
      }
      // A missing contract is not an error: the detail sets are still queried and come back
      // empty, the message names the document and number, and false is returned.
      if (!rtn)
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            new Object[] { DataModel.getDefault().getCaption("SRC"), srcNum });
      return rtn;
    } catch (Exception e) {
      // Any failure, including a ClassCastException from a criteria array that is not a
      // BigDecimal and a String, is wrapped into a RemoteException with the formatted cause.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public boolean list(Object filter, VariantHolder<Object> dataHolder, VariantHolder<String> message) throws RemoteException {
    try {       
      RecordSet rs = (RecordSet)dataHolder.value;        	
      HashMap map = new HashMap();
      map.put("UNIT_ID", "A.UNIT_ID");
      map.put("UNIT_CODE", "C.UNIT_CODE");
      map.put("UNIT_NAME", "C.UNIT_NAME");
      map.put("VENDER_ID", "B.VENDER_ID");
      map.put("SRC_NUM", "A.SRC_NUM");
      map.put("RTC_NUM", "A.RTC_NUM");
      map.put("SRC_TYPE", "A.SRC_TYPE");
      map.put("DOC_DATE", "B.DOC_DATE");
      map.put("RTC_TYPE", "B.RTC_TYPE");
      map.put("PSC_REQD", "B.PSC_REQD");
      map.put("PSC_NUM", "B.PSC_NUM");
      map.put("SLC_NUM", "Z.SLC_NUM");
      map.put("MULTI_IMPL", "B.MULTI_IMPL");
      map.put("TASKS_IN_DELIV", "B.TASKS_IN_DELIV");
      map.put("TASKS_IN_RCV", "B.TASKS_IN_RCV");
      map.put("VENDEE_ID", "B.VENDEE_ID");
      map.put("VENDEE_CODE", "F.UNIT_CODE"); 
      map.put("VENDEE_NAME", "F.UNIT_NAME");
      map.put("VENDEE_NUM", "R.UNIT_NUM");
      map.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
      map.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE"); 
      map.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");
      map.put("ST_UNIT_ID", "B.ST_UNIT_ID");
      map.put("ST_UNIT_NUM", "S2.UNIT_CODE");
      map.put("ST_UNIT_NAME", "S.UNIT_NAME");
      map.put("ST_WAREH_ID", "B.ST_WAREH_ID");
      map.put("ST_WAREH_NUM", "G.UNIT_NUM");
      map.put("ST_WAREH_NAME", "H.UNIT_NAME");
      map.put("VDE_WAREH_ID", "B.VDE_WAREH_ID");
      map.put("VDE_WAREH_NUM", "V.UNIT_NUM");
      map.put("VDE_WAREH_NAME", "W.UNIT_NAME");
      map.put("SPL_ENABLED", "B.SPL_ENABLED");
      map.put("EXBL_RATE", "B.EXBL_RATE");
      map.put("VDE_INVD", "B.VDE_INVD");
      map.put("PRC_AUTO_GEN", "B.PRC_AUTO_GEN");
      map.put("PRC_GEN", "B.PRC_GEN");
      map.put("PRC_AUTO_CHK", "B.PRC_AUTO_CHK");
      map.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
      map.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
      map.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");
      map.put("END_UNIT_ID", "B.END_UNIT_ID");
      map.put("END_UNIT_NUM", "T2.UNIT_NUM");
      map.put("END_UNIT_NAME", "T.UNIT_NAME");
      map.put("END_WAREH_ID", "B.END_WAREH_ID");
      map.put("END_WAREH_NUM", "D.UNIT_NUM");
      map.put("END_WAREH_NAME", "E.UNIT_NAME");     
      map.put("VDR_WAREH_ID", "B.VDR_WAREH_ID");
      map.put("VDR_WAREH_NUM", "X.UNIT_NUM");
      map.put("VDR_WAREH_NAME", "Y.UNIT_NAME");
      map.put("TRAN_UNIT_ID", "B.TRAN_UNIT_ID");
      map.put("TRAN_UNIT_NUM", "X2.UNIT_NUM");
      map.put("TRAN_UNIT_NAME", "Y2.UNIT_NAME");        	
      map.put("SRC_AUTO_GEN", "B.SRC_AUTO_GEN");
      map.put("SRC_AUTO_CHK", "B.SRC_AUTO_CHK");        	
      map.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
      map.put("PRC_SITE", "B.PRC_SITE");        	
      map.put("REQD_DATE", "B.REQD_DATE");
      map.put("IS_CMS", "B.IS_CMS");
      map.put("RTNA_INVD", "B.RTNA_INVD");
      map.put("ACC_ENABLED", "B.ACC_ENABLED");
      map.put("RTN_ACC_SITE", "B.RTN_ACC_SITE");    
      map.put("ACC_VAL", "B.ACC_VAL"); 
      map.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
      map.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");           	
      map.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");      
      map.put("PROD_CAT_ID", "B.PROD_CAT_ID");	
      map.put("PROD_CAT_NAME", "Q.PROD_CAT_NAME");
      map.put("RTN_TYPE", "B.RTN_TYPE");
      map.put("EXPD_DATE", "B.EXPD_DATE");
      map.put("DELIV_MTHD", "B.DELIV_MTHD");
      map.put("DELIV_PSTD", "B.DELIV_PSTD");
      map.put("DELIV_PVN", "B.DELIV_PVN");
      map.put("DELIV_CTY", "B.DELIV_CTY");
      map.put("DELIV_DIST", "B.DELIV_DIST");
      map.put("DELIV_ADDR", "B.DELIV_ADDR");
      map.put("RCVR_NAME", "B.RCVR_NAME");
      map.put("RCVR_TEL_NUM", "B.RCVR_TEL_NUM");
      map.put("BXI_ENABLED", "B.BXI_ENABLED");
      map.put("TTL_QTY", "B.TTL_QTY");
      map.put("TTL_BOX", "B.TTL_BOX");
      map.put("TTL_VAL", "B.TTL_VAL");
      map.put("TTL_TAX", "B.TTL_TAX");
      map.put("TTL_MKV", "B.TTL_MKV");
      map.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
      map.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
      map.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
      map.put("TTL_DELIV_TAX", "B.TTL_DELIV_TAX");
      map.put("TTL_DELIV_MKV", "B.TTL_DELIV_MKV");
      map.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
      map.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
      map.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
      map.put("TTL_RCV_TAX", "B.TTL_RCV_TAX");
      map.put("TTL_RCV_MKV", "B.TTL_RCV_MKV");
      map.put("OPR_ID", "B.OPR_ID");
      map.put("OPR_CODE", "J.PRSNL_CODE");
      map.put("OPR_NAME", "J.FULL_NAME"); 	
      map.put("OP_TIME", "B.OP_TIME");    
      map.put("ST_RTC_NUM", "B.ST_RTC_NUM");  
      map.put("END_RTC_NUM", "B.END_RTC_NUM");  
      map.put("EFFECTIVE", "B.EFFECTIVE");
      map.put("PROGRESS", "B.PROGRESS");
      map.put("CANCELLED", "B.CANCELLED");
      map.put("REMARKS", "B.REMARKS");
      map.put("CHKR_ID", "A.CHKR_ID");
      map.put("CHKR_NUM", "K.PRSNL_NUM");
      map.put("CHKR_NAME", "L.FULL_NAME");
      map.put("CHK_TIME", "A.CHK_TIME");
      map.put("SUSPENDED", "A.SUSPENDED");        	
      map.put("AF_REQD", "A.AF_REQD");
      map.put("AF_BND", "A.AF_BND"); 
      map.put("AF_BNDR_ID", "A.AF_BNDR_ID");
      map.put("AF_BNDR_NUM", "P.PRSNL_NUM");
      map.put("AF_BNDR_NAME", "O.FULL_NAME");
      map.put("AF_BND_TIME", "A.AF_BND_TIME");
      map.put("PR_FWDD", "A.PR_FWDD");        	         	
      map.put("PRC_ATTR_1", "B.PRC_ATTR_1");
      map.put("PRC_ATTR_2", "B.PRC_ATTR_2");
      map.put("SRC_ATTR_1", "B.SRC_ATTR_1");
      map.put("SRC_ATTR_2", "B.SRC_ATTR_2");
      // The returned value is compared with equals below, so a null value makes the
      // privilege branch fail and the call return false through the catch block.
      String vendeeDataPrivilegeField = WaiterFactory
          .getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Every query is limited to the owner unit taken from the session, which is bound to
      // :UNIT_ID just before execution.
      StringBuffer whereSB = new StringBuffer(" A.UNIT_ID = :UNIT_ID");
      VariantHolder matchAll = new VariantHolder();
      VariantHolder ValueList = new VariantHolder();
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The OWNER_ID topic of the session context is the unit whose contracts are listed; it
      // fills the :UNIT_ID parameter below.
      BigDecimal allUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // A failed privilege lookup ends the method through the catch block, with the message
      // text becoming the exception text.
      if (!sysUserPa.examine(null, "SALES_RETURN_CONTRACT_VIEW", matchAll, ValueList, message)) {
        throw new Exception(message.value);
      }
      // The IN lists are built only when the privilege check reports that the user may not
      // see everything; ValueList then holds the allowed unit ids, which are joined into the
      // SQL text rather than bound as parameters.
      if (!((Boolean) (matchAll.value))) { // 如果不能查看所有客户/仓库
        BigDecimal[] unitIDs = (BigDecimal[]) (ValueList.value);
          // whereSB always starts with the unit condition, so this test is always true
          // here and the privilege clause is always joined with AND.
          if (whereSB.length() > 0) {
            whereSB.append(" AND ");
          }
          StringBuffer idJoint = new StringBuffer();
          // The ids are joined with commas and no spaces, so ids 101, 102 and 205 give
          // "101,102,205" inside the IN clause.
          for (int i = 0; i < unitIDs.length; i++) {
            if (i > 0) {
              idJoint.append(",");
            }
            idJoint.append(unitIDs[i]);
          }
          // The outer parentheses keep the OR branch from binding with the rest of the
          // filter. Without them, "A AND B.VENDEE_ID IN (...) OR B.VDR_WAREH_ID IN (...)"
          // would let rows from other units through on the OR side.
          whereSB.append("(");
          // The system parameter picks which column the privilege list limits. "VENDEE"
          // limits the vendee, "WAREHOUSE" the vendor warehouse, "VENDEE AND WAREHOUSE"
          // requires both, and any other value falls through to the last branch, where
          // either one is enough.
          if (vendeeDataPrivilegeField.equals("VENDEE")){
            whereSB.append("B.VENDEE_ID IN (");
            whereSB.append(idJoint + ")");
          }else if (vendeeDataPrivilegeField.equals("WAREHOUSE")){
            whereSB.append("B.VDR_WAREH_ID IN (");
            whereSB.append(idJoint + ")");
          }else if (vendeeDataPrivilegeField.equals("VENDEE AND WAREHOUSE")){
            whereSB.append("B.VENDEE_ID IN (");
            whereSB.append(idJoint + ") ");
            whereSB.append("AND B.VDR_WAREH_ID IN (");
            whereSB.append(idJoint + ")");
          }else{
            whereSB.append("B.VENDEE_ID IN (");
            whereSB.append(idJoint + ") ");
            whereSB.append("OR B.VDR_WAREH_ID IN (");
            whereSB.append(idJoint + ")");
          }
          whereSB.append(")");
        }
      VariantHolder startingDate = new VariantHolder();
      // The starting date limits how far back a user may see documents; when it is null, no
      // date limit is added.
      if (!sysUserPa.getStartingDate(null, startingDate, message)) {
        throw new Exception(message.value);
      }
      if (startingDate.value != null) { // 如果起始日期不为 null
        if (whereSB.length() > 0) {
          whereSB.append(" AND ");
        }
        // The date is formatted as yyyyMMdd, so a starting date of 5 March 2021 gives the
        // literal '20210305'. $STRTODATE$ is left in the SQL text as written.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        whereSB
            .append("(B.DOC_DATE >= $STRTODATE$('" + sdf.format(((Date) (startingDate.value))) + "'))");
      }
      // The map turns field names used in the filter into qualified source columns, so the
      // filter can name a field such as VENDEE_CODE and get F.UNIT_CODE. SRC A is inner
      // joined to RTC B and to SYS_UNIT C, so a row appears only when both exist. Every
      // other join is a left outer join, so a missing lookup only leaves its code or name
      // empty. The results are ordered by A.SRC_NUM.
      ProvideHelper.composeSql(
        ns,
        "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, A.SRC_NUM, A.RTC_NUM, "
         + "A.SRC_TYPE, B.DOC_DATE, B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, B.IS_PR_ITMD, "
         + "B.PSC_REQD, B.PSC_NUM, Z.SLC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV, "
         + " B.TASKS_IN_RCV, U.PSA_CTLR, "
         + "B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, "
         + "B.VDE_FSCL_UNIT_ID, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, "
         + "B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, "
         + "B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, "
         + "B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, "
         + "B.SPL_ENABLED, "
         + "B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, "
         + "B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, "
         + "B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, "
         + "B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, "
         + "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, "
         + "B.SRC_AUTO_GEN, "
         + "B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, "
         + "B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, "
         + "B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, "
         + "B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, "
         + "B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, "
         + "B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, "
         + "B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, "
         + "A.AF_REQD, A.AF_BND, A.AF_BNDR_ID, P.PRSNL_NUM AS AF_BNDR_NUM, O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, A.PR_FWDD, "
         + " B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 "
         + " FROM   "
         + "((((((((((((((((((((((((((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
         + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) "				
         + " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " 
         + " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " 
         + " LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) "
         + " LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) "
         + " LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) "				 
         + " LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) "		
         + " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) "	
         + " LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) "
         + " LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) "		
         + " LEFT OUTER JOIN VENDEE U ON (B.VENDER_ID = U.OWNER_ID AND B.VENDEE_ID = U.VENDEE_ID)) "		
         + "LEFT OUTER JOIN SLC Z ON (B.PSC_NUM = Z.PSC_NUM))",
        whereSB.toString(), "", "", "A.SRC_NUM", filter, map);				
      // The parameter is bound only after composeSql has built the statement, because the
      // named parameter has to exist in the composed SQL first.
      ns.setBigDecimal("UNIT_ID", allUnitId);
      ResultSet temp = ns.executeQuery();         	
      // The rows are loaded into the record set the caller passed in dataHolder, so the
      // caller has to supply a RecordSet there.
      RecordSetHelper.loadFromResultSet(temp, rs);            
  
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean add(Object argKey, Object argRecordSet,
      VariantHolder<Object> argKeyrcdVh, VariantHolder<Object> argRcsVh,
      VariantHolder<String> argMsgVh) throws RemoteException {
    try {
      DeltaRecordSet vrsRtc = ((DeltaRecordSet[]) argRecordSet)[0];
      DeltaRecordSet vrsRtcDtl = ((DeltaRecordSet[]) argRecordSet)[1];
      DeltaRecordSet vrsRtcBxi = ((DeltaRecordSet[]) argRecordSet)[2];
      DeltaRecordSet vrsSrcAf = ((DeltaRecordSet[]) argRecordSet)[3];

      // Exactly one header row in the inserted state is accepted; anything else is rejected
      // before any number is fetched.
      if (vrsRtc.recordCount() != 1 || vrsRtc.getState(0) != 1) {
        throw new java.lang.IllegalArgumentException();
      }

      BigDecimal vPsOwnerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // Operate privilege validation

      SysUserPaHome vSysUserPaWr = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome vSysParameterWr = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String vPrivilegeDataField = vSysParameterWr
          .getValue("SALES_DATA_PRIVILEGE_FIELD");
      BigDecimal vRtcWareaHId = vrsRtc.getNewRecord(0).getField(
          "VDR_WAREH_ID").getNumber();
      BigDecimal vRtcVendeeId = vrsRtc.getNewRecord(0).getField(
          "VENDEE_ID").getNumber();

      if (vPrivilegeDataField.equals("VENDEE")) {
        if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
            vRtcVendeeId, argMsgVh)) {
          throw new Exception(argMsgVh.value);
        }
      } else if (vPrivilegeDataField.equals("WAREHOUSE")) {
        if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
            vRtcWareaHId, argMsgVh)) {
          throw new Exception(argMsgVh.value);
        }
      } else if (vPrivilegeDataField.equals("VENDEE AND WAREHOUSE")) {
        if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
            vRtcVendeeId, argMsgVh)
            || !vSysUserPaWr.validate(null,
                "SALES_RETURN_CONTRACT_ADD", vRtcWareaHId,
                argMsgVh)) {
          throw new Exception(argMsgVh.value);
        }
      } else {

        // With no recognised setting, access to either the vendee or the warehouse is
        // enough; the combined setting above demands both.
        if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
            vRtcVendeeId, argMsgVh)
            && !vSysUserPaWr.validate(null,
                "SALES_RETURN_CONTRACT_ADD", vRtcWareaHId,
                argMsgVh)) {
          throw new Exception(argMsgVh.value);
        }
      }

      // PS document number generation .

      String vSrcNum = "";
      String vRtcNum;
      String vTMP_PARA;
      boolean vPS_DOCUMENT_UNIQUED_NUMBERED;

      vTMP_PARA = vSysParameterWr.getValue("PS_DOCUMENT_UNIQUED_NUMBERED");
      vPS_DOCUMENT_UNIQUED_NUMBERED = BoolStr.getBoolean(vTMP_PARA);

      SysRefNumberHome vSysRefNumberWr = WaiterFactory
          .getWaiter(SysRefNumberHome.class);

      vRtcNum = (String) vSysRefNumberWr.fetch("RTC_NUM",
          Global.GLOBAL_ID, 1);

      // The key is an array whose second slot, if set, is the caller's source number; the
      // first slot is not read.
      if (argKey != null && ((Object[]) argKey)[1] != null) {
        vSrcNum = (String) ((Object[]) argKey)[1];
        // With unique numbering the caller-supplied source number also becomes the
        // contract number, so the RTC_NUM fetched above goes unused in that case.
        if (vPS_DOCUMENT_UNIQUED_NUMBERED) {
          vRtcNum = vSrcNum;
        }
      } else {
        // Without a caller number, unique numbering reuses the contract number as the
        // source number, otherwise a separate SRC_NUM sequence is drawn per owner.
        if (vPS_DOCUMENT_UNIQUED_NUMBERED) {
          vSrcNum = vRtcNum;
        } else {
          vSrcNum = (String) vSysRefNumberWr.fetch("SRC_NUM",
              vPsOwnerId, 1);
        }
      }

      // The returned key is the owner ID paired with the source number, matching the UNIT_ID
      // and SRC_NUM keys used when saving.
      argKeyrcdVh.value = new Object[] { vPsOwnerId, vSrcNum };

      // Default values

      Date vSrcGenTime = WaiterFactory
          .getWaiter(SysInformationHome.class).now();

      if (vrsRtc.getNewRecord(0).getField("DOC_DATE").isNull()) {
        vrsRtc.getNewRecord(0).getField("DOC_DATE").setDate(vSrcGenTime);
      }

      vrsRtc.getNewRecord(0).getField("RTC_NUM").setString(vRtcNum);

      if (vrsRtc.getNewRecord(0).getField("VENDER_ID").isNull()) {
        vrsRtc.getNewRecord(0).getField("VENDER_ID").setNumber(
            vPsOwnerId);
      }

      // The warehouse falls back first to the vendee's CPD_RS_WAREH_ID and then to the
      // company's DFLT_RS_WAREH_ID; if both are null the field stays null.
      if (vrsRtc.getNewRecord(0).getField("VDR_WAREH_ID").isNull()) {
        VendeeHome vVendeeWr = WaiterFactory
            .getWaiter(VendeeHome.class);
        VariantHolder vRcsVhTmp = new VariantHolder();
        vRcsVhTmp.value = new TransientRecordSet();
        Object[] vVendeeKeyrcd = new Object[] {
            vrsRtc.getNewRecord(0).getField("VENDEE_ID")
                .getNumber(), vPsOwnerId };
        Record vVendeeRecord = null;

        if (vVendeeWr.get(vVendeeKeyrcd, vRcsVhTmp, argMsgVh)) {
          vVendeeRecord = ((RecordSet) vRcsVhTmp.value).getRecord(0);
          if (!vVendeeRecord.getField("CPD_RS_WAREH_ID").isNull()) {
            vrsRtc.getNewRecord(0).getField("VDR_WAREH_ID")
                .setNumber(
                    vVendeeRecord.getField("CPD_RS_WAREH_ID")
                        .getNumber());
          }
        }

        if (vVendeeRecord == null
            || vVendeeRecord.getField("CPD_RS_WAREH_ID").isNull()) {
          CompanyHome vCompanyWr = WaiterFactory
              .getWaiter(CompanyHome.class);
          vRcsVhTmp.value = new TransientRecordSet();
          // A failed company lookup aborts the whole add, while a failed vendee lookup
          // above only falls through to this company default.
          if (!vCompanyWr.get(vPsOwnerId, vRcsVhTmp, argMsgVh)) {
            throw new Exception(argMsgVh.value);
          }
          Record vRcdCompany = ((RecordSet) vRcsVhTmp.value)
              .getRecord(0);
          if (!vRcdCompany.getField("DFLT_RS_WAREH_ID").isNull()) {
            vrsRtc.getNewRecord(0).getField("VDR_WAREH_ID")
                .setNumber(
                    vRcdCompany.getField("DFLT_RS_WAREH_ID")
                        .getNumber());
          }
        }
      }

      if (vrsRtc.getNewRecord(0).getField("SRC_AUTO_GEN").isNull()) {
        vrsRtc.getNewRecord(0).getField("SRC_AUTO_GEN").setString("F");
      }
      if (vrsRtc.getNewRecord(0).getField("SRC_AUTO_CHK").isNull()) {
        vrsRtc.getNewRecord(0).getField("SRC_AUTO_CHK").setString("F");
      }
      // AF_BND is "T" exactly when attachment rows are supplied.
      vrsRtc.getNewRecord(0).getField("AF_BND").setString(
          BoolStr.getString(vrsSrcAf.recordCount() > 0));
			
			
      vrsRtc.getNewRecord(0).getField("PRC_GEN").setString("F");


      VariantHolder vRcsVhDomdId = new VariantHolder();
      vRcsVhDomdId.value = null;

      SysDomainHome vSysDomainWr = WaiterFactory
          .getWaiter(SysDomainHome.class);
      // The lookup result is used only as a flag; the returned domain record is not read.
      boolean vVendeeInvoiceDomain = vSysDomainWr.get(vRtcVendeeId,
          vRcsVhDomdId, argMsgVh);
      vrsRtc.getNewRecord(0).getField("VDE_INVD")
          .setString(BoolStr.getString(vVendeeInvoiceDomain));
			
      // When the vendee has no invoice domain the PRC flags are forced to "F"; otherwise any
      // value sent by the caller is kept.
      if (!vVendeeInvoiceDomain) {
        vrsRtc.getNewRecord(0).getField("PRC_AUTO_GEN").setString("F");
        vrsRtc.getNewRecord(0).getField("PRC_AUTO_CHK").setString("F");
      }

      vrsRtc.getNewRecord(0).getField("TASKS_IN_DELIV").setNumber(
          BigDecimal.ZERO);
      vrsRtc.getNewRecord(0).getField("TASKS_IN_RCV").setNumber(
          BigDecimal.ZERO);
      vrsRtc.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      vrsRtc.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      vrsRtc.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      vrsRtc.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
      vrsRtc.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);

      vrsRtc.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("USER_ID"));
      vrsRtc.getNewRecord(0).getField("OPR_CODE").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_CODE"));
      vrsRtc.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
      vrsRtc.getNewRecord(0).getField("OP_TIME").setTimestamp(vSrcGenTime);

      vrsRtc.getNewRecord(0).getField("EFFECTIVE").setString("F");
      vrsRtc.getNewRecord(0).getField("PROGRESS").setString("PG");
      vrsRtc.getNewRecord(0).getField("SUSPENDED").setString("F");
      vrsRtc.getNewRecord(0).getField("CANCELLED").setString("F");
      vrsRtc.getNewRecord(0).getField("PR_FWDD").setString("F");

      // Default expiration date

      if (vrsRtc.getNewRecord(0).getField("EXPD_DATE").isNull()) {
        // The parameter is trimmed and upper-cased; an empty value leaves EXPD_DATE null,
        // otherwise it is added as a span to the date part of the generation time.
        vTMP_PARA = vSysParameterWr.getValue("PSC_DEFAULT_VALID_PERIOD")
            .trim().toUpperCase();

        Object vSpanDays = null;
        if (vTMP_PARA.length() > 0) {
          java.sql.Date vDateTmp = new java.sql.Date(DateUtilities
              .skip(DateUtilities.getDateSection(vSrcGenTime),
                  vTMP_PARA, true).getTime());
          vrsRtc.getNewRecord(0).getField("EXPD_DATE")
              .setDate(vDateTmp);
        }
      }

      // Save record set(s)

      ResolveHelper vResolveHelper = new ResolveHelper();
      vResolveHelper.db = TxUnit.getConnection();
      vResolveHelper.table = "RTC";
      vResolveHelper.option = 1;

      HashMap vForeignKeyValues = new HashMap();
      vForeignKeyValues.put("UNIT_ID", vPsOwnerId);
      vForeignKeyValues.put("SRC_NUM", vSrcNum);
      vForeignKeyValues.put("VENDER_ID", vPsOwnerId);
      vForeignKeyValues.put("VDR_INVD", "T");
      vForeignKeyValues.put("SRC_GEN", "T");
      vResolveHelper.foreignKeyValues = vForeignKeyValues;

      vResolveHelper.omitFields = new String[] { "TTL_DELIV_QTY",
          "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
          "TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX",
          "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID",
          "CHK_TIME", "ST_RTC_NUM", "END_RTC_NUM" };

      // The same header record is saved twice, first into RTC and then into SRC; the foreign
      // key values (UNIT_ID, SRC_NUM, VENDER_ID, VDR_INVD, SRC_GEN) are applied to both
      // saves before they are cleared for the detail tables.
      vResolveHelper.save(vrsRtc);

      vResolveHelper.table = "SRC";
      vResolveHelper.save(vrsRtc);

      if (vrsRtcDtl.recordCount() > 0) {
        vResolveHelper.table = "RTC_DTL";
        vResolveHelper.omitFields = new String[] { "DELIV_QTY",
            "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY",
            "RCV_VAL", "RCV_TAX", "RCV_MKV" };

        // The map is shared with the helper, so clearing it here drops the header keys;
        // detail rows are keyed only by RTC_NUM.
        vForeignKeyValues.clear();
        vForeignKeyValues.put("RTC_NUM", vRtcNum);
        vResolveHelper.save(vrsRtcDtl);
        ResolveHelper.Aggregate[] vResolveAggregates = new ResolveHelper.Aggregate[4];
        vResolveAggregates[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        vResolveAggregates[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");
        vResolveAggregates[2] = new ResolveHelper.Aggregate(
            0, "TAX", "TTL_TAX");
        vResolveAggregates[3] = new ResolveHelper.Aggregate(
            0, "MKV", "TTL_MKV");

        // Totals are summed from the saved detail rows into the RTC header; the results
        // come back in the order of the aggregate array, QTY, VAL, TAX, MKV.
        Object[] vResolveResults = vResolveHelper.aggregate(
            vResolveAggregates, "RTC");

        // The header defaults above set these totals to zero, so they are overwritten here
        // only with the database aggregates, keeping the returned delta set in step with
        // the stored row.
        if (vrsRtc.recordCount() == 1) {
          vrsRtc.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) vResolveResults[0]);
          vrsRtc.getNewRecord(0).getField("TTL_VAL").setNumber(
              (BigDecimal) vResolveResults[1]);
          vrsRtc.getNewRecord(0).getField("TTL_TAX").setNumber(
              (BigDecimal) vResolveResults[2]);
          vrsRtc.getNewRecord(0).getField("TTL_MKV").setNumber(
              (BigDecimal) vResolveResults[3]);
        }
      }

      if (vrsRtcBxi.recordCount() > 0) {
        vResolveHelper.table = "RTC_BXI";
        vResolveHelper.omitFields = new String[] { "DELIV_BOX",
            "RCV_BOX" };
        vForeignKeyValues.clear();
        vForeignKeyValues.put("RTC_NUM", vRtcNum);

        EigenStringHome vEigenStringWr = WaiterFactory
            .getWaiter(EigenStringHome.class);
        // The listener is set only for the box rows and reset to null straight after, so
        // it does not fire on the SRC_AF save that follows.
        vResolveHelper.listener = vEigenStringWr.getResolveListener();
        vResolveHelper.save(vrsRtcBxi);
        vResolveHelper.listener = null;

        ResolveHelper.Aggregate[] vResolveAggregates = new ResolveHelper.Aggregate[1];
        vResolveAggregates[0] = new ResolveHelper.Aggregate(
            0, "BOX", "TTL_BOX");

        Object[] vResolveResults = vResolveHelper.aggregate(
            vResolveAggregates, "RTC");

        if (vrsRtc.recordCount() == 1) {
          vrsRtc.getNewRecord(0).getField("TTL_BOX").setNumber(
              (BigDecimal) vResolveResults[0]);
        }
      }

      if (vrsSrcAf.recordCount() > 0) {
        vResolveHelper.table = "SRC_AF";
        vForeignKeyValues.clear();
        vForeignKeyValues.put("UNIT_ID", vPsOwnerId);
        vForeignKeyValues.put("SRC_NUM", vSrcNum);
        vResolveHelper.save(vrsSrcAf);
      }

      // Update delta record set set(s).

      if (argRcsVh != null) {
        // Four delta sets are returned in the same order as the input array: header,
        // detail, box, attachment.
        DeltaRecordSet[] vRcss = { new DeltaRecordSet(),
            new DeltaRecordSet(), new DeltaRecordSet(),
            new DeltaRecordSet() };
        RecordSetHelper.saveToDeltaRecordSet(vrsRtc, vRcss[0]);
        RecordSetHelper.saveToDeltaRecordSet(vrsRtcDtl, vRcss[1]);
        RecordSetHelper.saveToDeltaRecordSet(vrsRtcBxi, vRcss[2]);
        RecordSetHelper.saveToDeltaRecordSet(vrsSrcAf, vRcss[3]);
        argRcsVh.value = vRcss;
      }
			
      // Extension hooks run only after every save has succeeded and receive the new key.
      WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".add", argKeyrcdVh.value);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, argMsgVh);
      // Any failure marks the transaction for rollback and reports the message through
      // argMsgVh rather than rethrowing.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * redos a sales return contract.
   * 
   * @param input an array of objects. Its first two elements are
   * UNIT_ID and SRC_NUM.
   * @param resultHolder output parameter. Put the return value into it. When
   * it is null, no return value will be fetched.
   * @param errorHolder output parameter receiving the error message.
   * @return true on success, false otherwise
   * @throws RemoteException
   */

  public boolean redo(Object input, VariantHolder<Object> resultHolder,
    VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // Gets the input values.

      BigDecimal unitId = (BigDecimal) ((Object[]) input)[0];
      String srcNum = (String) ((Object[]) input)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Locks the contract and checks that it is not suspended.

      statement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED "
              + "WHERE UNIT_ID = :UNIT_ID "
              + "AND SRC_NUM = :SRC_NUM "
              + "AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("SRC_NUM", srcNum);
      statement.setString("SUSPENDED", "F");
      // The no-op UPDATE both takes a row lock on the contract for the rest of the
      // transaction and proves it exists and is not suspended; zero rows means it is missing
      // or suspended.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
            .getDefault().getCaption("SRC"), srcNum));
      }

      // Checks the priviledge.

      statement.prepare(
          "SELECT A.RTC_NUM, B.PRC_AUTO_GEN, B.PRC_GEN, "
              + "B.VENDEE_ID, C.PRC_NUM, "
              + "B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, "
              + "B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.SRC_DOC_UNIT_ID, "
              + "B.VENDER_ID, B.VDR_WAREH_ID "
              + "FROM ((SRC A "
              + "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
              + "LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID "
              + "AND A.SRC_NUM = :SRC_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("SRC_NUM", srcNum);
      ResultSet rs = statement.executeQuery();
      // The contract row was just locked and found, so next() is not checked; a missing RTC
      // row would make the getters below throw and land in the rollback path.
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      String srcDocNum = rs.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
      BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      String execRtcNum = rs.getString("EXEC_RTC_NUM");
      String stRtcNum = rs.getString("ST_RTC_NUM");
      String endRtcNum = rs.getString("END_RTC_NUM");
      rs.close();

      // The privilege check runs after the lock so it is evaluated against the locked row's
      // data.
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      String privilegeField = sysParameterHome
          .getValue("SALES_DATA_PRIVILEGE_FIELD");
      // The parameter is compared directly, so a null value throws here and the redo fails
      // through the catch block.
      if (privilegeField.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_REDO", vendeeId, errorHolder))
          throw new Exception(errorHolder.value);
      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_REDO", vdrWarehId, errorHolder))
          throw new Exception(errorHolder.value);
      } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
        // Both privileges are required; the second check runs only if the first passes, so
        // errorHolder carries the message of whichever check failed.
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_REDO", vendeeId, errorHolder)
            || !sysUserPaHome.validate(null,
                "SALES_RETURN_CONTRACT_REDO", vdrWarehId,
                errorHolder))
          throw new Exception(errorHolder.value);
      } else {
        // Default rule when the parameter matches none of the named modes: either
        // privilege suffices, so the error is thrown only when both checks fail;
        // errorHolder then holds the message of the second check.
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_REDO", vendeeId, errorHolder)
            && !sysUserPaHome.validate(null,
                "SALES_RETURN_CONTRACT_REDO", vdrWarehId,
                errorHolder))
          throw new Exception(errorHolder.value);
      }

      // Sets the related RTC back in progress.

      statement
          .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS "
              + "WHERE RTC_NUM = :RTC_NUM "
              + "AND PROGRESS = :PROGRESS "
              + "AND CANCELLED = :CANCELLED");
      statement.setString("RTC_NUM", rtcNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PG");
      // The short-circuit matters: any non-null downstream contract number (intermediate,
      // execution, settlement or end) rejects the redo before the UPDATE runs, so RTC
      // progress changes only when none of them is set and the row is still confirmed ("CN")
      // and not cancelled.
      if ((itmdRtcNum != null) || (execRtcNum != null)
          || (stRtcNum != null) || (endRtcNum != null)
          || (statement.executeUpdate() == 0)) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
            .getDefault().getCaption("SRC"), srcNum));
      }

      // Confirm the related rcr.

      if (srcDocType != null && srcDocType.equals("RCR")) {
        // A return request this contract came from is set back to confirmed; no progress
        // condition is checked, so any existing row counts as success and only a missing
        // one fails.
        statement
            .prepare("UPDATE RCR SET PROGRESS = :NEW_PROGRESS "
                + "WHERE UNIT_ID = :UNIT_ID "
                + "AND RCR_NUM = :RCR_NUM ");
        statement.setBigDecimal("UNIT_ID", srcDocUnitId);
        statement.setString("RCR_NUM", srcDocNum);
        statement.setString("NEW_PROGRESS", "CN");
        if (statement.executeUpdate() == 0)
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("RCR"), srcDocNum));
      }

      // Checks if can redo the related vender's rgo.
      if (srcDocType != null && srcDocUnitId != null
          && srcDocUnitId.compareTo(venderId) == 0
          && srcDocType.equals("RGO")) {
        // Only applies when the source document is a return order of the vender itself; if
        // that order is still confirmed, the redo is refused.
        statement
            .prepare("SELECT PROGRESS FROM RGO "
                + "WHERE UNIT_ID = :UNIT_ID AND RGO_NUM = :RGO_NUM");
        statement.setBigDecimal("UNIT_ID", srcDocUnitId);
        statement.setString("RGO_NUM", srcDocNum);
        ResultSet rgoRs = statement.executeQuery();
        rgoRs.next();
        String progress = rgoRs.getString("PROGRESS");
        // A missing RGO row makes getString throw instead of passing this check.
        if (progress.equals("CN"))
          throw new IllogicException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
              DataModel.getDefault().getCaption("SRC"), srcNum));

      }

      //Run the wedge.
      WedgeManager.run(
          SalesReturnContractWaiter.class.getName() + ".redo",
          input);

      // Gets the result.

      return (resultHolder == null) ? true : WaiterFactory
          .getWaiter(SalesReturnContractHome.class).get(input,
          resultHolder, errorHolder);
    } catch (Exception ex) {
      // Every failure, including privilege and state checks, is reported through errorHolder
      // and marks the transaction for rollback, undoing the lock update and any progress
      // changes made so far.
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Key is Object[]{unit id (BigDecimal), SRC number (String)}. Steps run in a fixed order:
   * clear the check stamp, check privileges, roll back the linked RTC, then release quotas,
   * stock, supply, accounts and linked contracts. resultRef may be null to skip reloading the
   * record.
   */
  public boolean uncheck(Object key, VariantHolder<Object> resultRef, VariantHolder<String> errorRef) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String srcNum = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Only rows with SUSPENDED = "F" are cleared. A missing or suspended document updates
      // 0 rows and is rejected below.
      stmt.prepare("UPDATE SRC SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SRC_NUM", srcNum);
      stmt.setString("SUSPENDED", "F");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
          DataModel.getDefault().getCaption("SRC"), srcNum));

      stmt.prepare(
        "SELECT A.RTC_NUM, B.VENDER_ID, B.PROGRESS, B.VDR_WAREH_ID, B.MULTI_IMPL, B.RTNA_INVD, "
        + "B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.VENDEE_ID, C.PRC_NUM, B.VDE_INVD, "
        + "B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.PRC_GEN, B.IS_SR_ITMD, "
        + "B.IS_PR_ITMD, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.TRAN_UNIT_ID, B.END_RTC_NUM "
        + "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SRC_NUM", srcNum);

      ResultSet rs = stmt.executeQuery();

      // Assumes the SRC row and its RTC exist. With no row, the getters below throw and the
      // catch rolls back.
      rs.next();

      String rtcNum = rs.getString("RTC_NUM");
      boolean prcGen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      String progress = rs.getString("PROGRESS");
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
      boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
      boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      String srcDocNum = rs.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
      BigDecimal vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      boolean sRItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean pRItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String execRtcNum = rs.getString("EXEC_RTC_NUM");
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      String endRtcNum = rs.getString("END_RTC_NUM");

      rs.close();

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Picks the data-privilege basis: vendee, warehouse, or both. Any other value falls to
      // the last branch.
      String fieldName = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

      if (fieldName.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_UNCHECK", vendeeId, errorRef))
          throw new Exception(errorRef.value);

      } else if (fieldName.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_UNCHECK", vdrWarehId, errorRef))
          throw new Exception(errorRef.value);

      } else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        // Both checks must pass. Short-circuit means errorRef holds the message of the
        // first check that failed.
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_UNCHECK", vendeeId, errorRef) ||
          !sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_UNCHECK", vdrWarehId, errorRef))
          throw new Exception(errorRef.value);

      } else {
        // Any unlisted setting needs only one of the two checks to pass. It is rejected
        // only when both fail, so errorRef then holds the warehouse message.
        if (!sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_UNCHECK", vendeeId, errorRef) &&
          !sysUserPaHome.validate(null,
            "SALES_RETURN_CONTRACT_UNCHECK", vdrWarehId, errorRef))
          throw new Exception(errorRef.value);
      }

      String newProgress;

      // A contract at "CK" whose PRC was generated goes back to "EK". Every other case goes
      // back to "CN".
      if (progress.equals("CK") && prcGen)
        newProgress = "EK";
      else
        newProgress = "CN";

      // The update only succeeds while the RTC is at "RK" or "CK", is not cancelled, has no
      // delivery or receiving tasks in progress, and no detail has a nonzero delivered or
      // received quantity, with NULL counted as 0. Otherwise 0 rows change and uncheck is
      // refused.
      stmt.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE "
        + "WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) "
        + "AND CANCELLED = :CANCELLED AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 "
        + "AND NOT EXISTS (SELECT 1 FROM RTC_DTL WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM "
        + "AND ($IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 "
        + "OR $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
      stmt.setString("NEW_PROGRESS", newProgress);
      stmt.setString("EFFECTIVE", "F");
      stmt.setString("RTC_NUM", rtcNum);
      stmt.setString("PROG_1", "RK");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
          DataModel.getDefault().getCaption("SRC"), srcNum));

      // an intermediate contract can only be unchecked once its executive contract is back at "CN"
      if (sRItmd || pRItmd) {
        stmt.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
        stmt.setString("RTC_NUM", execRtcNum);
        rs = stmt.executeQuery();
        rs.next();

        if (!rs.getString("PROGRESS").equals("CN")) {
          rs.close();

          throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("SRC"), srcNum));
        }
      }

      // The regulation order is told about the uncheck only when it belongs to the vender
      // unit and the contract was at "CK". The same test guards deliveryUnitChecked in
      // vendeeChecked.
      if (srcDocType != null && srcDocUnitId != null &&
        srcDocUnitId.compareTo(venderId) == 0 &&
        srcDocType.equals("RGO") && progress.equals("CK")) {
        Object[] arrayOfObject1 = { srcDocUnitId, srcDocNum };

        RegulationOrderHome regOrderHome = WaiterFactory.getWaiter(RegulationOrderHome.class);
        if (!regOrderHome.deliveryUnitUnchecked(arrayOfObject1, errorRef))
          throw new Exception(errorRef.value);
      }

      // Return quotas frozen for this SRC are released only for non-intermediate contracts
      // with RTNA_INVD set. RTN_CTRL "Q" and "V" pick the quota kind; any other value
      // releases nothing.
      if (!sRItmd && !pRItmd && rtnaInvd) {
        SalesAgreementHome agreementHome = WaiterFactory.getWaiter(SalesAgreementHome.class);
        VariantHolder agRef = new VariantHolder();

        // getByVender fills the holder's array. Slot 0 is pre-created and read below, and
        // its first record is assumed to exist.
        agRef.value = new RecordSet[4];
        ((RecordSet[])agRef.value)[0] = new RecordSet();

        if (!agreementHome.getByVender(vendeeId, agRef, errorRef))
          throw new Exception(errorRef.value);

        String returnControl = ((RecordSet[])agRef.value)[0]
          .getRecord(0).getField("RTN_CTRL").getString();

        if (returnControl.equals("Q")) {
          SalesRtqQuotaHome rtqQuotaHome = WaiterFactory.getWaiter(SalesRtqQuotaHome.class);
          if (!rtqQuotaHome.defreeze(vendeeId, "SRC", unitId, srcNum, errorRef))
            throw new Exception(errorRef.value);

        } else if (returnControl.equals("V")) {
          SalesRtvQuotaHome rtvQuotaHome = WaiterFactory.getWaiter(SalesRtvQuotaHome.class);
          if (!rtvQuotaHome.defreeze(vendeeId, "SRC", unitId, srcNum, errorRef))
            throw new Exception(errorRef.value);
        }
      }

      if (!sRItmd && !pRItmd) {
        if (bxiEnabled) {
          AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);

          // Pending stock was registered against the vender warehouse. When no warehouse
          // is set, the vender id is used instead, so deregistration must use the same
          // fallback.
          if (!assortedStockHome.deregisterPending(
            vdrWarehId == null ? venderId : vdrWarehId, "EP", "SRC",
            unitId, srcNum, errorRef))
            throw new Exception(errorRef.value);

          SupplyBxiHome supplyHome = WaiterFactory.getWaiter(SupplyBxiHome.class);
          if (!supplyHome.deregister(unitId, "SRC", srcNum, errorRef))
            throw new Exception(errorRef.value);

        } else {
          StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);

          if (!stockHome.deregisterPending(
            vdrWarehId == null ? venderId : vdrWarehId, "EP", "SRC",
            unitId, srcNum, errorRef))
            throw new Exception(errorRef.value);

          SupplyHome supplyHome = WaiterFactory.getWaiter(SupplyHome.class);

          if (!supplyHome.deregister(unitId, "SRC", srcNum, errorRef))
            throw new Exception(errorRef.value);
        }
      }

      // Account entries are revoked in three cases: an intermediate contract when
      // INTERMEDIATE_PS_MONEY_CONTROLLER is "I"; an executive contract with an intermediate
      // one when the setting is "E"; and an executive contract with no intermediate one,
      // whatever the setting.
      if ((((sRItmd || pRItmd) && sysParameterHome
        .getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) ||
        (!(sRItmd || pRItmd) && itmdRtcNum != null && sysParameterHome
        .getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))) ||
        (!(sRItmd || pRItmd) && itmdRtcNum == null)) {

        String transitPsMoneyControlMode = sysParameterHome
          .getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        // With TRANSIT_PS_MONEY_CONTROL_MODE "T" and a transit unit present, the transit
        // unit is the counterparty. Otherwise the vendee fiscal unit is used.
        BigDecimal ctrlUnitId = (tranUnitId != null &&
          transitPsMoneyControlMode.equals("T"))?
            tranUnitId : vdeFscalUnitId;

        // Nothing is revoked when either fiscal unit is missing or both are the same unit.
        // For example, vender 5 and control unit 5 produce no revoke.
        if (vdrFscalUnitId != null && ctrlUnitId != null &&
          vdrFscalUnitId.compareTo(ctrlUnitId) != 0) {

          CurrentAccountBookerHome booker = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
          Date currDate = WaiterFactory.getWaiter(SysInformationHome.class).date();

          if (!booker.revoke(vdrFscalUnitId, Global.GLOBAL_ID, currDate,
            "SRC", unitId, srcNum, "RV", null, "", errorRef))
            throw new Exception(errorRef.value);
        }
      }

      // The receiving task is dropped only for non-intermediate contracts where the vendee
      // is not invoiced.
      if (!(sRItmd || pRItmd || vdeInvd))
        deregisterReceivingTask(key);

      if (prcGen) {
        // The passkey is granted for the cross-unit purchase-side call and revoked
        // afterwards only if the caller did not already hold it. The owner topic is
        // switched to the vendee for the call and then reset to unitId, even on failure.
        boolean saveHasPasskey = sysUserPaHome.hasPasskey();

        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);
          PurchaseReturnContractHome home = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
          if (!home.venderUnchecked(rtcNum, errorRef))
            throw new Exception(errorRef.value);
        } finally {
          if (!saveHasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
      }

      // Only an intermediate contract that was at "CK" has its executive contract removed.
      if ((sRItmd || pRItmd) && progress.equals("CK")) {
        RtContractHome contractHome = WaiterFactory.getWaiter(RtContractHome.class);
        if (!contractHome.removeExecutiveContract(rtcNum, errorRef))
          throw new Exception(errorRef.value);
      }

      String salesReturnContractAutoForward = sysParameterHome.getValue("SALES_RETURN_CONTRACT_AUTO_FORWARD");
      if (endRtcNum != null && endRtcNum.length() > 0 &&
        BoolStr.getBoolean(salesReturnContractAutoForward)) {

        // This update leaves the row unchanged. It returns 1 only when the end RTC exists
        // and is not cancelled, and it makes this transaction write to that row before the
        // end PRC is abolished.
        stmt.prepare(
          "UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
        stmt.setString("RTC_NUM", endRtcNum);
        stmt.setString("CANCELLED", "F");

        if (stmt.executeUpdate() == 1) {
          // endPrcNum stays null when the end RTC has no PRC; abolish then receives a
          // null number.
          String endPrcNum = null;

          stmt.prepare("SELECT A.PRC_NUM FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
          stmt.setString("RTC_NUM", endRtcNum);
          rs = stmt.executeQuery();
          if (rs.next()) {
            endPrcNum = rs.getString("PRC_NUM");
          }
          rs.close();

          // The environment variable exposes this RTC to the nested abolish. The
          // previous value is saved so nested or repeated calls see it restored
          // afterwards.
          String varName = "RT_AUTO_FORWARD_SAVEPOINT";
          String oldVal = (String) WaiterFactory.getEnv(varName);
          WaiterFactory.registerEnv("RT_AUTO_FORWARD_SAVEPOINT", rtcNum);

          boolean saveHasPasskey = sysUserPaHome.hasPasskey();

          try {
            sysUserPaHome.grantPasskey();

            PurchaseReturnContractHome home = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
            if (!home.abolish(new Object[] { unitId, endPrcNum }, null, errorRef))
              throw new Exception(errorRef.value);
          } finally {
            // The previous value is restored, or the variable is removed if there was
            // none, whether abolish succeeded or failed.
            if (oldVal != null)
              WaiterFactory.registerEnv(varName, oldVal);
            else
              WaiterFactory.deregisterEnv(varName);

            if (!saveHasPasskey)
              sysUserPaHome.revokePasskey();
          }
        }
      }

      // Wedges and audit run only after every step has succeeded.
      WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".uncheck", key);
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "SALES_RETURN_CONTRACT_UNCHECK",
        new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), srcNum});

      // With resultRef given, the result is the reloaded SRC. A failed reload makes the
      // method return false without a rollback here.
      return resultRef == null ? true :
        WaiterFactory.getWaiter(
          SalesReturnContractHome.class).get(key, resultRef, errorRef);
    } catch (Exception e) {
      ExceptionFormat.format(e, errorRef);
      TxUnit.setRollback();
    }

    return false;
  }

  /**
   * Key is the RTC number. resultRef doubles as the error holder. This method assumes exactly
   * one SRC is joined to the RTC.
   */
  public boolean vendeeChecked(Object key, VariantHolder<String> resultRef) {
    try {
      String rtcNum = (String)key;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare(
        "SELECT B.UNIT_ID, B.SRC_NUM, A.VENDER_ID, A.VENDEE_ID, A.SRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, "
        + "A.SRC_DOC_TYPE, A.SRC_DOC_NUM, A.SRC_DOC_UNIT_ID, A.IS_SR_ITMD, A.IS_PR_ITMD "
        + "FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM))"
        + "WHERE A.RTC_NUM = :RTC_NUM");
      stmt.setString("RTC_NUM", rtcNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      boolean autoCheck = BoolStr.getBoolean(rs.getString("SRC_AUTO_CHK"));
      String progress = rs.getString("PROGRESS");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
      String srcNum = rs.getString("SRC_NUM");
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      String srcDocNum = rs.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");

      rs.close();

      if (srcDocType != null && srcDocUnitId != null &&
        srcDocUnitId.compareTo(venderId) == 0 &&
        srcDocType.equals("RGO") && progress.equals("CK")) {
        Object[] arrayOfObject1 = { srcDocUnitId, srcDocNum };

        RegulationOrderHome regOrderHome = WaiterFactory.getWaiter(RegulationOrderHome.class);
        if (!regOrderHome.deliveryUnitChecked(arrayOfObject1, resultRef))
          throw new Exception(resultRef.value);
      }

      Object[] objArray = { unitId, srcNum };

      // Only a contract left at "EK" moves on. With auto-check enabled the SRC is checked at
      // once; otherwise the vendee unit receives a message keyed by unit and SRC number.
      if (progress.equals("EK")) {
        if (autoCheck) {
          SalesReturnContractHome salesReturnContractHome = WaiterFactory.getWaiter(SalesReturnContractHome.class);

          // A null result holder makes check skip reloading the record.
          if (!salesReturnContractHome.check(objArray, null, resultRef))
            throw new Exception(resultRef.value);
        } else {
          SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);

          messageHome.broadcast("SALES_RETURN_CONTRACT_VENDEE_CHECKED",
            unitId, vendeeId, new Object[] { srcNum },
            "UNIT_ID=" + unitId + ";SRC_NUM=" + srcNum);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, resultRef);
      TxUnit.setRollback();
    }

    return false;
  }

  /**
   * Links the SRC's RTC to an end RTC, given as value, and marks the SRC as forwarded. Both SRC
   * and end RTC rows must exist.
   */
  public boolean attach(Object key, Object value, VariantHolder<String> errorRef) {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String srcNum = (String)((Object[])key)[1];
      String endRtcNum = (String)value;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare("SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SRC_NUM", srcNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      String rtcNum = rs.getString("RTC_NUM");

      rs.close();

      // The end unit and warehouse are copied from the end RTC's vender side.
      stmt.prepare("SELECT VENDER_ID, VDR_WAREH_ID FROM RTC WHERE RTC_NUM = :RTC_NUM");
      stmt.setString("RTC_NUM", endRtcNum);

      ResultSet rs1 = stmt.executeQuery();

      rs1.next();

      BigDecimal vendorId = rs1.getBigDecimal("VENDER_ID");
      BigDecimal warehouseId = rs1.getBigDecimal("VDR_WAREH_ID");

      rs1.close();

      stmt.prepare("UPDATE RTC SET END_RTC_NUM = :END_RTC_NUM, END_UNIT_ID = :END_UNIT_ID, "
      + "END_WAREH_ID = :END_WAREH_ID WHERE RTC_NUM = :RTC_NUM");
      stmt.setString("END_RTC_NUM", endRtcNum);
      stmt.setBigDecimal("END_UNIT_ID", vendorId);
      stmt.setBigDecimal("END_WAREH_ID", warehouseId);
      stmt.setString("RTC_NUM", rtcNum);
      // The row count is not checked, so a missing RTC row is not reported here.
      stmt.executeUpdate();
      stmt.close();

      stmt.prepare("UPDATE SRC SET PR_FWDD = :PR_FWDD WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SRC_NUM", srcNum);
      stmt.setString("PR_FWDD", "T");
      stmt.executeUpdate();
      stmt.close();

      // Once forwarded, the receiving task for this SRC is no longer kept.
      deregisterReceivingTask(key);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorRef);
      TxUnit.setRollback();
    }

    return false;
  }

  /**
   * p_obj is an Object[] of {UNIT_ID as BigDecimal, SRC_NUM as String}.
   */
  public boolean detach(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      Object[] keyObject = (Object[]) p_obj;
      BigDecimal unitId = (BigDecimal) keyObject[0];
      String srcNum = (String) keyObject[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());

      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VDE_INVD, B.PROGRESS, B.SRC_DOC_TYPE FROM SRC A INNER JOIN RTC B ON " +
          "(A.RTC_NUM = B.RTC_NUM) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      ResultSet rs = namedStatement.executeQuery();
      // The result of next() is not checked, so a key with no joined RTC row fails on the first
      // getString and the transaction is rolled back.
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      Boolean isVendeeInvoiced = BoolStr.getBoolean(rs.getString("VDE_INVD")); //是否已开票
      String rtcProgress = rs.getString("PROGRESS");
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      rs.close();

      // Clears the link to the executing contract on the RTC joined to this SRC.
      namedStatement.prepare("UPDATE RTC SET END_RTC_NUM = NULL" + //清空执行合同号
                             " WHERE RTC_NUM = :RTC_NUM");
      namedStatement.setString("RTC_NUM", rtcNum);
      namedStatement.executeUpdate();
      namedStatement.close();

      // PR_FWDD is reset to 'F' unless the source document type is PRC, and a null type also
      // resets it.
      if(srcDocType == null || !srcDocType.equals("PRC")){
        namedStatement.prepare("UPDATE SRC SET PR_FWDD = :PR_FWDD" +
                               " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("SRC_NUM", srcNum);
        namedStatement.setString("PR_FWDD", "F");
        namedStatement.executeUpdate();
        namedStatement.close();
      }
      // A receiving task is registered again only when the contract is at CK and not yet invoiced.
      // rtcProgress must be non-null here, or this line throws and the whole detach rolls back.
      if(!isVendeeInvoiced.booleanValue() && rtcProgress.equals("CK")) {
        registerReceivingTask(p_obj, Boolean.valueOf(false));
      }
      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * p_obj is the RTC_NUM string. It is joined to its SRC to build the {UNIT_ID, SRC_NUM} key used
   * for uncheck.
   */
  public boolean vendeeUnchecked(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      String rtcNum = (String) p_obj;
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare("SELECT  B.UNIT_ID, B.SRC_NUM, A.VENDER_ID, A.SRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, A.SRC_DOC_TYPE, A.SRC_DOC_NUM, A.SRC_DOC_UNIT_ID, A.IS_SR_ITMD, A.IS_PR_ITMD "+
                             "FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM)) " +
                             "WHERE A.RTC_NUM = :RTC_NUM");

      namedStatement.setString("RTC_NUM", rtcNum);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      boolean autoCheck = BoolStr.getBoolean(resultSet.getString("SRC_AUTO_CHK"));
      String progress = resultSet.getString("PROGRESS");
      BigDecimal vendeeId = resultSet.getBigDecimal("VENDER_ID");
      BigDecimal unitId = resultSet.getBigDecimal("UNIT_ID");
      String num = resultSet.getString("SRC_NUM");
      String srcDocType = resultSet.getString("SRC_DOC_TYPE");
      String srcDocNum = resultSet.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId=resultSet.getBigDecimal("SRC_DOC_UNIT_ID");
      resultSet.close();

      if(srcDocType!=null && srcDocUnitId!=null){
        // Delivery is checked off on the regulation order only when that order belongs to the
        // vendee, its type is RGO and the contract is at RK.
        if(srcDocUnitId.compareTo(vendeeId)==0 && srcDocType.equals("RGO") && progress.equals("RK")){
          //调用RegulationOrderWaiter做出货核销
          RegulationOrderHome home=WaiterFactory.getWaiter(RegulationOrderHome.class);
          Object[] o_key=new Object[]{srcDocUnitId,srcDocNum};
          if(!home.deliveryUnitChecked(o_key,p_errMsg)){
            // On failure the callee has already filled p_errMsg. Rethrowing it routes through the
            // common handler, which marks the rollback.
            throw new Exception(p_errMsg.value);
          }
        }
      }

      Object[] o_keyObj=new Object[]{unitId,num};
      // A contract that was auto-checked is unchecked again, but only at RK. The home is fetched
      // through WaiterFactory rather than this, presumably so the call goes through the factory's
      // wrapping.
      if(autoCheck && progress.equals("RK")) {
        SalesReturnContractHome home = WaiterFactory.getWaiter(SalesReturnContractHome.class);
        if (!home.uncheck(o_keyObj, null, p_errMsg)) {
          throw new Exception(p_errMsg.value);
        }
      }

      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean startReceive(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      Object[] keyObject = (Object[]) p_obj;
      BigDecimal unitId = (BigDecimal) keyObject[0];
      String srcNum = (String) keyObject[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      namedStatement.setString("SUSPENDED", "F");
      // Guard: the no-op UPDATE matches a row only when the SRC exists under this unit and
      // SUSPENDED is 'F'. Zero affected rows means missing or suspended, and receiving is refused
      // before any RTC change.
      if(namedStatement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
                DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VDE_INVD, B.MULTI_IMPL, B.IS_SR_ITMD, " +
          "B.IS_PR_ITMD, B.ITMD_RTC_NUM " +
          "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      ResultSet rs = namedStatement.executeQuery();
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      boolean isVendeeInvoiced = BoolStr.getBoolean(rs.getString("VDE_INVD")); //是否已开票
      boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL")); //是否多次履行
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD")); //是否退货合同内部合同
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD")); //是否采购合同内部合同
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM"); //内部合同号
      rs.close();

      // Compare-and-set on PROGRESS: the row changes only if it is still in the expected state and
      // not cancelled. Zero rows means another transition won or the contract is cancelled. The
      // TASKS_IN_RCV counter moves only together with that state change.
      namedStatement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
                             "TASKS_IN_RCV = TASKS_IN_RCV + 1 " +
                             "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
      namedStatement.setString("RTC_NUM", rtcNum);
      // A multi-fulfilment contract stays at CK and only counts open receiving tasks. Otherwise CK
      // (or DD once the vendee is invoiced) moves to RG.
      if(multiImpl) {
        namedStatement.setString("NEW_PROGRESS", "CK");
        namedStatement.setString("PROGRESS", "CK");
      }
      else {
        namedStatement.setString("NEW_PROGRESS", "RG");
        if(isVendeeInvoiced) {
          namedStatement.setString("PROGRESS", "DD");
        }
        else {
          namedStatement.setString("PROGRESS", "CK");
        }
      }
      namedStatement.setString("CANCELLED","F");
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
            DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      //若是外部合同，则起动其内部合同的收货
      if(!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        SalesReturnContractHome home = WaiterFactory.
           getWaiter(SalesReturnContractHome.class);
       Object key = home.getKeyByInnerId(itmdRtcNum);
       if(!home.startReceive(key, p_errMsg)) {
         throw new Exception(p_errMsg.value);
       }
      }

      // Only an outer single-fulfilment contract drops its pending receiving task here. A
      // multi-fulfilment contract keeps it for later receipts.
      if(!isSrItmd && !isPrItmd && !multiImpl) {
        deregisterReceivingTask(p_obj);
      }
      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean stopReceive(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      Object[] keyObject = (Object[]) p_obj;
      BigDecimal unitId = (BigDecimal) keyObject[0];
      String srcNum = (String) keyObject[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      namedStatement.setString("SUSPENDED", "F");
      if(namedStatement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
                DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VDE_INVD, B.MULTI_IMPL, B.IS_SR_ITMD, " +
          "B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.END_RTC_NUM " +
          "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      ResultSet rs = namedStatement.executeQuery();
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      boolean isVendeeInvoiced = BoolStr.getBoolean(rs.getString("VDE_INVD")); //是否已开票
      boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL")); //是否多次履行
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD")); //是否退货合同内部合同
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD")); //是否采购合同内部合同
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM"); //内部合同号
      rs.close();

      // Mirror of startReceive: TASKS_IN_RCV is decremented and a single-fulfilment contract
      // returns from RG to DD if invoiced, else CK. Start and stop must stay symmetric or the
      // counter and PROGRESS drift apart.
      namedStatement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
                             "TASKS_IN_RCV = TASKS_IN_RCV - 1 " +
                             "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
      namedStatement.setString("RTC_NUM", rtcNum);
      if(multiImpl) {
        namedStatement.setString("NEW_PROGRESS", "CK");
        namedStatement.setString("PROGRESS", "CK");
      }
      else {
        namedStatement.setString("PROGRESS", "RG");
        if(isVendeeInvoiced) {
          namedStatement.setString("NEW_PROGRESS", "DD");
        }
        else {
          namedStatement.setString("NEW_PROGRESS", "CK");
        }
      }
      namedStatement.setString("CANCELLED", "F");
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
            DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      //若是外部合同，则停止其内部合同的收货
      if(!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        SalesReturnContractHome home = WaiterFactory.
           getWaiter(SalesReturnContractHome.class);
       Object key = home.getKeyByInnerId(itmdRtcNum);
       if(!home.stopReceive(key, p_errMsg)) {
         throw new Exception(p_errMsg.value);
       }
      }

      // Unlike startReceive, the task is registered again even for multi-fulfilment contracts.
      if(!isSrItmd && !isPrItmd) {
        registerReceivingTask(p_obj, Boolean.valueOf(false));
      }

      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Rolls back a receive on a sales return contract (SRC) and everything the receive fed:
   * contract progress and received totals, delivery notes, quotas, stock, supply, current
   * accounts and linked contracts. The key is {UNIT_ID, SRC_NUM}. The data is {detail record
   * set, box-item record set}, and the same data is passed on to the linked homes. On any
   * failure the message goes into errorHolder, the transaction is marked for rollback and false
   * is returned, so work already done by earlier steps is undone with it.
   */
  public boolean reverseReceive(Object key, Object data,
                  VariantHolder<String> errorHolder) {
    try {
      // The caller's OWNER_ID is kept here so it can be put back after the nested
      // reverseReceive on the intermediate contract, which switches the owner.
      BigDecimal topic_unit_id = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");
      BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      String src_num = (String) ((Object[]) key)[1];
      RecordSet detailRecordSet = ((RecordSet[]) data)[0];
      RecordSet bxiRecordSet = ((RecordSet[]) data)[1];

      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());

      // 锁定SRC回退单据状态
      namedStatement.prepare("UPDATE SRC SET " +
                   "SUSPENDED = SUSPENDED " + // 锁定行
                   "WHERE UNIT_ID = :UNIT_ID AND " +
                   "SRC_NUM = :SRC_NUM AND " +
                   "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unit_id);
      namedStatement.setString("SRC_NUM", src_num);
      namedStatement.setString("SUSPENDED", "F"); //$NON-NLS-1$
      // The no-op update takes a row lock, so two reversals of the same SRC run one after
      // the other. Zero rows means the SRC does not exist or is suspended.
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
            DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
            src_num));
      }

      // 取得RTC状态及其他信息
      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VENDER_ID, B.VDE_INVD, B.VDR_WAREH_ID," +
          " B.MULTI_IMPL, B.TRAN_UNIT_ID, B.PSC_NUM," + //$NON-NLS-1$
          " B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID,"+ //$NON-NLS-1$
          " B.BXI_ENABLED, B.PRC_GEN, B.VENDEE_ID,"+ //$NON-NLS-1$
          " B.PROGRESS, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID,"+ //$NON-NLS-1$
          " B.SRC_DOC_NUM, B.ACC_ENABLED," + //$NON-NLS-1$
          " B.RTNA_INVD, RTN_ACC_SITE,"+ //$NON-NLS-1$
          " B.TTL_VAL, B.TTL_DELIV_VAL," +
          " $IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS OLD_RCV_VAL," + //$NON-NLS-1$
          " ACC_VAL," + //$NON-NLS-1$
          " B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM,"+ //$NON-NLS-1$
          " B.EXEC_RTC_NUM, B.END_RTC_NUM"+ //$NON-NLS-1$
          " FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" + //$NON-NLS-1$
          "WHERE A.UNIT_ID = :UNIT_ID AND"+ //$NON-NLS-1$
          " A.SRC_NUM = :SRC_NUM AND"+ //$NON-NLS-1$
          " A.SUSPENDED = :SUSPENDED"); //$NON-NLS-1$
      namedStatement.setBigDecimal("UNIT_ID", unit_id);
      namedStatement.setString("SRC_NUM", src_num);
      namedStatement.setString("SUSPENDED", "F"); //$NON-NLS-1$
      java.sql.ResultSet resultSet = namedStatement.executeQuery();
      // No row means the SRC became suspended, or it has no matching RTC row.
      if (!resultSet.next()) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), //$NON-NLS-1$
            DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
            src_num));
      }
      String rtc_num = resultSet.getString("RTC_NUM"); //$NON-NLS-1$
      boolean prc_gen = BoolStr.getBoolean(resultSet.
                         getString("PRC_GEN")); //$NON-NLS-1$
      java.math.BigDecimal vender_id = resultSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
      java.math.BigDecimal vendee_id = resultSet.getBigDecimal("VENDEE_ID"); //$NON-NLS-1$
      boolean bxi_enabled = BoolStr.getBoolean(resultSet.getString(
          "BXI_ENABLED")); //$NON-NLS-1$
      boolean acc_enabled = BoolStr.getBoolean(resultSet.getString(
          "ACC_ENABLED")); //$NON-NLS-1$
      java.math.BigDecimal acc_val = resultSet.getBigDecimal("ACC_VAL"); //$NON-NLS-1$
      java.math.BigDecimal ttl_val = resultSet.getBigDecimal("TTL_VAL"); //$NON-NLS-1$
      java.math.BigDecimal ttl_deliv_val = resultSet.getBigDecimal(
          "TTL_DELIV_VAL"); //$NON-NLS-1$
      String rtn_acc_site = resultSet.getString("RTN_ACC_SITE"); //$NON-NLS-1$
      java.math.BigDecimal
          vdr_wareh_id = resultSet.getBigDecimal("VDR_WAREH_ID"); //$NON-NLS-1$
      // When no vendor warehouse is set, the vendor unit itself is used as the warehouse for
      // the stock registration further down.
      if (vdr_wareh_id == null) {
        vdr_wareh_id = vender_id;
      }

      String psc_num = resultSet.getString("PSC_NUM"); //$NON-NLS-1$
      boolean multi_impl = BoolStr.getBoolean(resultSet.getString(
          "MULTI_IMPL")); //$NON-NLS-1$
      boolean vde_invd = BoolStr.getBoolean(resultSet.getString(
          "VDE_INVD")); //$NON-NLS-1$
      java.math.BigDecimal vdr_fscal_unit_id = resultSet.getBigDecimal(
          "VDR_FSCL_UNIT_ID"); //$NON-NLS-1$
      java.math.BigDecimal vde_fscal_unit_id = resultSet.getBigDecimal(
          "VDE_FSCL_UNIT_ID"); //$NON-NLS-1$
      java.math.BigDecimal tran_unit_id = resultSet.getBigDecimal(
          "TRAN_UNIT_ID"); //$NON-NLS-1$
      java.math.BigDecimal old_rcv_val = resultSet.getBigDecimal(
          "OLD_RCV_VAL"); //$NON-NLS-1$
      String src_doc_type = resultSet.getString("SRC_DOC_TYPE"); //$NON-NLS-1$
      String src_doc_num = resultSet.getString("SRC_DOC_NUM"); //$NON-NLS-1$
      java.math.BigDecimal src_doc_unit_id = resultSet.getBigDecimal(
          "SRC_DOC_UNIT_ID"); //$NON-NLS-1$
      String progress = resultSet.getString("PROGRESS"); //$NON-NLS-1$
      boolean rtna_invd = BoolStr.getBoolean(resultSet.getString(
          "RTNA_INVD")); //$NON-NLS-1$
      boolean is_sr_itmd = BoolStr.getBoolean(resultSet.getString(
          "IS_SR_ITMD")); //$NON-NLS-1$
      boolean is_pr_itmd = BoolStr.getBoolean(resultSet.getString(
          "IS_PR_ITMD")); //$NON-NLS-1$
      String itmd_rtc_num = resultSet.getString("ITMD_RTC_NUM"); //$NON-NLS-1$
      String exec_rtc_num = resultSet.getString("EXEC_RTC_NUM"); //$NON-NLS-1$
      String end_rtc_num  = resultSet.getString("END_RTC_NUM"); //$NON-NLS-1$
      // The result set is closed before namedStatement is prepared again, because the
      // statement object is reused for every query below.
      resultSet.close();

      // 状态锁定
      namedStatement.prepare(
          "UPDATE RTC SET " + "PROGRESS = PROGRESS " + // 锁定行
          "WHERE RTC_NUM = :RTC_NUM AND " + "CANCELLED = :CANCELLED ");
      namedStatement.setString("RTC_NUM", rtc_num);
      namedStatement.setString("CANCELLED", "F");
      // This is a second no-op lock, on the RTC row. A cancelled contract updates zero rows
      // and cannot be reversed.
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
            DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
            src_num));
      }

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
          com.jalratro.workbench.config.homeintf.
          SysParameterHome.class);
      // The parameter widens which progress states a single-implementation contract may be
      // reversed from.
      boolean sdmrEnable = BoolStr.getBoolean(sysParameterHome.getValue(
          "SALES_RETURN_CONTRACT_SDMR_ENABLED")); //$NON-NLS-1$
      // A multi-implementation contract, or one with an execution contract, may only be
      // reversed from CK. Any other contract may be reversed from RD. It may also be
      // reversed from CK or DD, but only when SALES_RETURN_CONTRACT_SDMR_ENABLED is on.
      if (multi_impl || exec_rtc_num != null) {
        if (!progress.equals("CK")) {
          throw new IllogicException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
              DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
              src_num));
        }
      } else {
        if (!progress.equals("RD")) {
          if (!sdmrEnable ||
            (!progress.equals("CK") && !progress.equals("DD"))) {
            throw new IllogicException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
                DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
                src_num));
          }
        }
      }

      // 状态修改
      namedStatement.prepare(
          "UPDATE RTC SET PROGRESS = :NEW_PROGRESS," + //$NON-NLS-1$
          " TASKS_IN_RCV = TASKS_IN_RCV + 1 " + //$NON-NLS-1$
          "WHERE RTC_NUM = :RTC_NUM ");
      namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$
      // The progress goes back to CK for multi-implementation contracts and to RG otherwise.
      // TASKS_IN_RCV is incremented in both cases.
      if (multi_impl || exec_rtc_num != null) {
        namedStatement.setString("NEW_PROGRESS", "CK"); //$NON-NLS-1$
      } else {
        namedStatement.setString("NEW_PROGRESS", "RG"); //$NON-NLS-1$
      }
      namedStatement.executeUpdate();

      // Only a non-intermediate contract with an end contract does this step. It reverses
      // and then abolishes the effective delivery notes raised from that end purchase return
      // contract, newest fiscal date first.
      if (!is_sr_itmd && !is_pr_itmd && end_rtc_num != null) {
        com.jalratro.crosslink.logistics.delivering.homeintf.
        GoodsDeliveryNoteHome goodsDeliveryNoteHome =
        WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.
                    delivering.homeintf.
                    GoodsDeliveryNoteHome.class);

        namedStatement.prepare("SELECT STB_NUM FROM STB " +
                          "WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                          "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND " +
                          "SRC_DOC_NUM = :SRC_DOC_NUM AND " + //$NON-NLS-1$
                          "EFFECTIVE = :EFFECTIVE ORDER BY FSCL_DATE DESC");

        com.jalratro.crosslink.purchase.order.homeintf.
        PurchaseReturnContractHome purchaseReturnContractHome =
        WaiterFactory.getWaiter(com.jalratro.crosslink.purchase.
                    order.homeintf.
                    PurchaseReturnContractHome.class);

        Object endPrcKey = purchaseReturnContractHome.getKeyByInnerId(
            end_rtc_num);

        // The delivery notes belong to the end PRC, so they are looked up and handled
        // under that contract's unit, not this SRC's unit.
        namedStatement.setString("SRC_DOC_TYPE", "PRC");
        namedStatement.setBigDecimal("SRC_DOC_UNIT_ID",
             (BigDecimal)((Object [])endPrcKey)[0]);
        namedStatement.setString("SRC_DOC_NUM", 
           (String)((Object [])endPrcKey)[1]);
        namedStatement.setString("EFFECTIVE", "T");

        java.sql.ResultSet resultSet2 = namedStatement.executeQuery();
        java.math.BigDecimal stb_prod_id   = null;
        java.math.BigDecimal stb_qty       = null;
        // 一旦有不匹配的出库单，后续出库单均不再回退
        boolean              all_match     = true;

        while (resultSet2.next()) {
          String stb_num = resultSet2.getString("STB_NUM");
          if (stb_num != null) {
            VariantHolder data2 = new VariantHolder();
            RecordSet stbDetailRecordSet = new RecordSet();
            RecordSet[] rsa = new RecordSet[4];
            rsa[1] = stbDetailRecordSet;
            data2.value = rsa;
            if (!goodsDeliveryNoteHome.get(
                new Object[] {
                (BigDecimal) ((Object[]) endPrcKey)[0],
                stb_num
            },
                data2,
                errorHolder)) {
              throw new Exception(errorHolder.value);
            } else {
              stbDetailRecordSet = ((RecordSet[]) data2.value)[1];
              for (int i=0; i<detailRecordSet.recordCount(); ++i) {
        stb_prod_id = stbDetailRecordSet.getRecord(i).
          getField("PROD_ID").getNumber();
        stb_qty     = stbDetailRecordSet.getRecord(i).
          getField("QTY").getNumber();
        // A delivery line matches only when the detail set holds the same product with the
        // negated quantity. For example, a delivery quantity of 5 matches a detail row
        // with quantity -5. If any line has no match, all_match is cleared.
        if (detailRecordSet.locate(
                    0,
                    new String[] {
                    "PROD_ID",
                    "QTY"
                },
                    new Object[] {
                    stb_prod_id,
                    stb_qty.negate()
                },
                    0) < 0) {
                  all_match = false;
                  break;
                }
              }

              // A note is abolished only after its deliver has been reversed. A
              // failure in either step aborts the whole reversal.
              if (all_match) {
                if (!goodsDeliveryNoteHome.reverseDeliver(new Object[] {
                    (BigDecimal) ((Object[]) endPrcKey)[0],
                    stb_num
                }, null,
                                      errorHolder)) {
                  throw new Exception(errorHolder.value);
                } else {
                  if (!goodsDeliveryNoteHome.abolish(new Object[] {
                      (BigDecimal) ((Object[]) endPrcKey)[0],
                      stb_num
                  }, null,
                                     errorHolder)) {
                    throw new Exception(errorHolder.value);
                  }
                }
              }
            }
          }
        }
      }

      // 全量更新RTC_DTL收货数量字段
      com.jalratro.econnect.db.ResolveHelper resolveHelper = new
          ResolveHelper();
      HashMap fieldMap = new HashMap();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "RTC_DTL"; //$NON-NLS-1$
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("RTC_NUM", rtc_num);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.map = fieldMap;
      fieldMap.put("RCV_QTY", "QTY");//$NON-NLS-1$//$NON-NLS-2$
      fieldMap.put("RCV_VAL", "VAL");//$NON-NLS-1$//$NON-NLS-2$
      fieldMap.put("RCV_TAX", "TAX");//$NON-NLS-1$//$NON-NLS-2$
      fieldMap.put("RCV_MKV", "MKV");//$NON-NLS-1$//$NON-NLS-2$
      // fillIn overwrites the RCV_* columns of RTC_DTL from the QTY/VAL/TAX/MKV fields of
      // the incoming detail set. The rows are keyed to this contract by the RTC_NUM foreign
      // key.
      resolveHelper.fillIn(detailRecordSet,
                 new String[] {
                 "QTY", "VAL", "TAX", "MKV"
                 },
                 null);
      // The map is cleared because resolveHelper holds the same map object, and the
      // aggregate step must not see the fillIn mapping.
      fieldMap.clear();
      ResolveHelper.Aggregate[] aggrArray = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0,
                        "RCV_QTY", "TTL_RCV_QTY"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
          new ResolveHelper.Aggregate(0,
                        "RCV_VAL", "TTL_RCV_VAL"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
          new ResolveHelper.Aggregate(0,
                        "RCV_TAX", "TTL_RCV_TAX"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
          new ResolveHelper.Aggregate(0,
                        "RCV_MKV", "TTL_RCV_MKV") //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
      };
      // This recomputes TTL_RCV_* on RTC as sums over RTC_DTL. The totals stay consistent
      // with the detail rows just written.
      resolveHelper.aggregate(aggrArray, "RTC"); //$NON-NLS-1$
      // 全量更新RTC_BXI收货数量字段
      if (bxi_enabled) {
        // The helper keeps the RTC_NUM foreign key, so only the table and the mapping
        // change for the box-item rows.
        resolveHelper.table = "RTC_BXI"; //$NON-NLS-1$
        fieldMap.put("RCV_BOX", "QTY");//$NON-NLS-1$//$NON-NLS-2$
        resolveHelper.fillIn(bxiRecordSet, new String[] {"QTY"}, //$NON-NLS-1$
                   null);
        fieldMap.clear();
        aggrArray = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0,
            "RCV_BOX", "TTL_RCV_BOX") //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
        };
        resolveHelper.aggregate(aggrArray, "RTC"); //$NON-NLS-1$
      }

      // 订货单
      com.jalratro.crosslink.sales.order.homeintf.
      SalesContractHome
      salesContractHome =
      WaiterFactory.getWaiter(com.jalratro.crosslink.sales.order.
                      homeintf.SalesContractHome.class);
      if (psc_num != null) {
        // The linked sales contract gets the same data so it can undo its own return
        // receive.
        if (!salesContractHome.reverseReturnReceive(psc_num, data,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 是否冻结销售返货额度
      if (!is_sr_itmd && !is_pr_itmd && rtna_invd) {
        // 订货方协议
        RecordSet aggrRecordSet = new RecordSet();
        com.jalratro.crosslink.sales.document.homeintf.
        SalesAgreementHome
        salesSalesAgreementHome = WaiterFactory.
                  getWaiter(com.jalratro.crosslink.sales.
                      document.homeintf.
                      SalesAgreementHome.class);
        VariantHolder data3 = new VariantHolder();
        RecordSet[] rsa = new RecordSet[4];
        rsa[0] = new RecordSet();
        data3.value = rsa;
        if (!salesSalesAgreementHome.getByVender(vendee_id, data3,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }

        // The first agreement record of the vendee is used. getByVender must return at
        // least one record.
        String rtn_ctrl =
            ((RecordSet[]) data3.value)[0].getRecord(0).
            getField("RTN_CTRL").getString(); //$NON-NLS-1$

        if (rtn_ctrl.equals("Q")) { //$NON-NLS-1$
          com.jalratro.crosslink.sales.returnable.homeintf.
          SalesRtqQuotaHome
          salesSalesRtqQuotaHome =
          WaiterFactory.getWaiter(com.jalratro.crosslink.sales.
                          returnable.homeintf.
                          SalesRtqQuotaHome.class);
          // The quota is kept per product class, so the detail quantities are summed by
          // PROD_CLS_ID first.
          aggrRecordSet = RecordSetHelper.aggregateRecordSet(detailRecordSet, new String[] {"PROD_CLS_ID"}, new String[] {"QTY"});
          // A clone is consumed because aggrRecordSet is still needed for the freeze in
          // the multi-implementation branch.
          if (!salesSalesRtqQuotaHome.consume(vendee_id, (RecordSet)aggrRecordSet.clone(),
                         errorHolder)) {
            throw new Exception(errorHolder.value);
          }
          if (multi_impl) {
            if (!salesSalesRtqQuotaHome.freeze(vendee_id, "SRC",
                          unit_id, src_num, aggrRecordSet,
                          errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          } else {
            // A single-implementation contract freezes the whole remaining quantity
            // (QTY - RCV_QTY) per class, read back after the RCV_QTY rewrite above.
            namedStatement.prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY - A.RCV_QTY) AS QTY FROM ( RTC_DTL A " + //$NON-NLS-1$
                         "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" + //$NON-NLS-1$
                         "WHERE A.RTC_NUM = :RTC_NUM " + //$NON-NLS-1$ 
                         "GROUP BY B.PROD_CLS_ID "); //$NON-NLS-1$
            namedStatement.setString("RTC_NUM",rtc_num); //$NON-NLS-1$
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),aggrRecordSet);
            if (!salesSalesRtqQuotaHome.freeze(vendee_id, "SRC",
                          unit_id, src_num, aggrRecordSet,
                          errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          }

        } else {
          if (rtn_ctrl.equals("V")) { //$NON-NLS-1$
            com.jalratro.crosslink.sales.returnable.homeintf.
            SalesRtvQuotaHome
            salesSalesRtvQuotaHome =
            WaiterFactory.getWaiter(com.jalratro.crosslink.
                            sales.returnable.
                            homeintf.
                            SalesRtvQuotaHome.
                            class);
            // TTL_RCV_VAL is read again because the aggregate step has just changed
            // it. old_rcv_val holds the value from before the change.
            namedStatement.prepare(
                "SELECT TTL_RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
            namedStatement.setString("RTC_NUM", rtc_num);
            namedStatement.executeQuery();
            java.sql.ResultSet resultSet3 = namedStatement.
                executeQuery();
            resultSet3.next();
            java.math.BigDecimal rcv_val = resultSet3.
                getBigDecimal("TTL_RCV_VAL");
            resultSet3.close();

            if (rcv_val == null) {
              rcv_val = BigDecimal.ZERO;
            }
            // The delta is the received value that is being taken back. For example,
            // old 1000 and new 600 gives a delta of 400, and consume(-400) returns 400
            // to the value quota.
            BigDecimal rcv_delta_val = old_rcv_val.subtract(
                rcv_val);
            if (!salesSalesRtvQuotaHome.consume(vendee_id,
                rcv_delta_val.negate(), errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            if (multi_impl) {
              if (!salesSalesRtvQuotaHome.freeze(vendee_id, "SRC",
                  unit_id, src_num,
                  rcv_delta_val,
                  errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            } else {
              // A single-implementation contract freezes whatever of the total value
              // is not received any more, TTL_VAL - TTL_RCV_VAL.
              if (!salesSalesRtvQuotaHome.freeze(vendee_id, "SRC",
                  unit_id, src_num,
                  ttl_val.subtract(rcv_val),
                  errorHolder)) {
                throw new Exception(errorHolder.value);
              }
            }
          }
        }
      }

      // 增加供货组供货额度
      if (!is_sr_itmd && !is_pr_itmd) {
        namedStatement.prepare("SELECT UG_ID " + //$NON-NLS-1$
                         "FROM SYS_UG_DTL " + //$NON-NLS-1$
                         "WHERE MBR_ID = :MBR_ID"); //$NON-NLS-1$
        namedStatement.setBigDecimal("MBR_ID", unit_id); //$NON-NLS-1$
        RecordSet ugIdRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(namedStatement.
                            executeQuery(),
                            ugIdRecordSet);
        // The received quantity per product class is negated, so accumulate lowers the
        // supply quota by what had been counted on receive. The LEFT JOIN keeps products
        // without a PRODUCT row, under a null class.
        namedStatement.prepare("SELECT " + //$NON-NLS-1$
                         "C.PROD_CLS_ID," + //$NON-NLS-1$
                         " (0 - SUM($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY))) AS QTY " + //$NON-NLS-1$
                         "FROM ((RTC_DTL A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM)) " + //$NON-NLS-1$
                         "LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) " + //$NON-NLS-1$
                         "WHERE B.UNIT_ID = :UNIT_ID AND B.SRC_NUM = :SRC_NUM " + //$NON-NLS-1$
                         "GROUP BY C.PROD_CLS_ID "); //$NON-NLS-1$
        namedStatement.setBigDecimal("UNIT_ID", unit_id); //$NON-NLS-1$
        namedStatement.setString("SRC_NUM", src_num); //$NON-NLS-1$
        RecordSet rcvRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(namedStatement.
                            executeQuery(),
                            rcvRecordSet);
        com.jalratro.crosslink.sales.supplyquota.homeintf.
        SupplyQuotaHome
        supplyQuotaHome =
        WaiterFactory.getWaiter(com.jalratro.crosslink.sales.
                        supplyquota.homeintf.
                        SupplyQuotaHome.class);
        // The same set is accumulated once for every user group that the SRC unit belongs
        // to. A unit in no group changes nothing.
        for (int i = 0; i < ugIdRecordSet.recordCount(); i++) {
          if (!supplyQuotaHome.accumulate(unit_id,
                          ugIdRecordSet.getRecord(i).
                          getField("UG_ID").getNumber(),
                          rcvRecordSet, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
      }

      // 释放stock
      String delivery_mode = null;
      // An invoiced vendee (VDE_INVD) registers the stock with delivery mode IT, and any
      // other vendee with EP.
      if (vde_invd) {
        delivery_mode = "IT"; //$NON-NLS-1$
      } else {
        delivery_mode = "EP"; //$NON-NLS-1$
      }
      if (!is_sr_itmd && !is_pr_itmd) {
        if (bxi_enabled) { //$NON-NLS-1$
          com.jalratro.crosslink.logistics.stock.homeintf.
              AssortedStockHome assortedStockHome =
              WaiterFactory.getWaiter(com.jalratro.crosslink.
                  logistics.stock.homeintf.
                  AssortedStockHome.class);
          // A multi-implementation contract registers only the incoming rows, with true
          // as the flag. A single-implementation contract reloads the full box-item
          // quantities of the contract and passes false.
          if (multi_impl) {
            if (!assortedStockHome.registerPending(vdr_wareh_id,
                delivery_mode,
                "SRC", unit_id, src_num,
                bxiRecordSet, true, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          } else {
            bxiRecordSet = new RecordSet();
            namedStatement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, " +
                         "A.COLOR_ID," +
                         " A.EDITION," +
                         " A.EGN_STR," +
                         " A.SAT_ID," +
                         " A.UNIT_QTY," +
                         " A.BOX AS QTY " +
                         "FROM RTC_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                         "WHERE A.RTC_NUM = :RTC_NUM");
            namedStatement.setString("RTC_NUM", rtc_num);
            RecordSetHelper.loadFromResultSet(namedStatement.
                executeQuery(), bxiRecordSet);
            if (!assortedStockHome.registerPending(vdr_wareh_id,
                delivery_mode,
                "SRC", unit_id, src_num,
                bxiRecordSet, false,
                errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          }

        } else {
          com.jalratro.crosslink.logistics.stock.homeintf.StockHome
              stockHome =
              WaiterFactory.getWaiter(com.jalratro.crosslink.
                  logistics.stock.homeintf.StockHome.class);
          if (multi_impl) {
            if (!stockHome.registerPending(vdr_wareh_id,
                             delivery_mode, "SRC",
                             unit_id, src_num,
                             detailRecordSet,
                             true,
                             errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          } else {
            // The full detail quantities are read from RTC_DTL together with
            // STK_ADOPTED from the product class, in place of the incoming rows.
            RecordSet detailRecordSet2 = new RecordSet();
            namedStatement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY " +
                         "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                         "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                         "WHERE A.RTC_NUM = :RTC_NUM");
            namedStatement.setString("RTC_NUM", rtc_num);
            RecordSetHelper.loadFromResultSet(namedStatement.
                executeQuery(), detailRecordSet2);
            if (!stockHome.registerPending(vdr_wareh_id,
                             delivery_mode, "SRC",
                             unit_id, src_num,
                             detailRecordSet2, false,
                             errorHolder)) {
              throw new Exception(errorHolder.value);
            }
          }
        }
      }

      // 释还供货存量
      RecordSet supplyRecordSet = new RecordSet();

      // Supply is given back only for single-implementation, non-intermediate contracts.
      // Only rows with a non-zero remaining quantity are sent.
      if (!is_sr_itmd && !is_pr_itmd && !multi_impl) {
        if (bxi_enabled) { //$NON-NLS-1$
          namedStatement.prepare(
              "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, " +
              "UNIT_QTY, BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) AS QTY " +
              "FROM RTC_BXI " +
              "WHERE RTC_NUM = :RTC_NUM AND " +
              "(BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX)) <> 0");
          namedStatement.setString("RTC_NUM", rtc_num);
          RecordSetHelper.loadFromResultSet(namedStatement.
              executeQuery(), supplyRecordSet);
          com.jalratro.crosslink.sdbalance.balance.homeintf.
              SupplyHome
              balanceSupplyHome =
              WaiterFactory.getWaiter(com.jalratro.crosslink.
                  sdbalance.balance.homeintf.SupplyHome.class);
          if (!balanceSupplyHome.register(unit_id, "SRC", src_num,
                          supplyRecordSet, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        } else {
          namedStatement.prepare(
              "SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY " + //$NON-NLS-1$
              "FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND " + //$NON-NLS-1$
              "(A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0"); //$NON-NLS-1$
          namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$
          RecordSetHelper.loadFromResultSet(namedStatement.
              executeQuery(), supplyRecordSet);
          com.jalratro.crosslink.sdbalance.balance.homeintf.
              SupplyHome
              balanceSupplyHome =
              WaiterFactory.getWaiter(com.jalratro.crosslink.
                  sdbalance.balance.homeintf.SupplyHome.class);
          if (!balanceSupplyHome.register(unit_id, "SRC", src_num,
                          supplyRecordSet, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }

      }

      //调整应收帐款
      if (((is_sr_itmd || is_pr_itmd) && sysParameterHome.getValue(
          "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) || //$NON-NLS-1$//$NON-NLS-2$
          (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num != null &&
           sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))  || //$NON-NLS-1$//$NON-NLS-2$
          (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num == null)) {
        // Receivables are adjusted in three cases. The first is an intermediate contract
        // when the intermediate money controller parameter is I. The second is a contract
        // with an intermediate contract when that parameter is E. The third is a plain
        // contract with no intermediate contract.
        String tps_money_control_mode = sysParameterHome.getValue(
            "TRANSIT_PS_MONEY_CONTROL_MODE"); //$NON-NLS-1$

        java.math.BigDecimal accrediting_unit_id = null;
        // The transit unit is credited only when one exists and the transit money control
        // mode is T. Otherwise the vendee's fiscal unit is credited.
        if (tran_unit_id != null &&
          tps_money_control_mode.equals("T")) { //$NON-NLS-1$
          accrediting_unit_id = tran_unit_id;
        } else {
          accrediting_unit_id = vde_fscal_unit_id;
        }
        // Nothing is booked when either fiscal unit is missing, when both are the same
        // unit, or when accounting is disabled on the contract.
        if ( (vdr_fscal_unit_id != null) &&
          (accrediting_unit_id != null) &&
          (vdr_fscal_unit_id.compareTo(accrediting_unit_id) != 0) && acc_enabled) {
          java.math.BigDecimal acc_cat_id = getCurrentAccountId(vdr_fscal_unit_id,
              accrediting_unit_id);
          if (acc_cat_id != null) {
            com.jalratro.crosslink.finance.currentaccounting.
                homeintf.CurrentAccountBookerHome
                currentAccountBookerHome =
                WaiterFactory.getWaiter(com.jalratro.
                    crosslink.finance.currentaccounting.
                    homeintf.CurrentAccountBookerHome.class);
            String doc_type = "RV"; //$NON-NLS-1$
            String doc_sub_type = null;
            java.util.Date book_date = WaiterFactory.getWaiter(
                              com.jalratro.
                              workbench.homeintf.
                              SysInformationHome.
                              class).
                date();
            java.math.BigDecimal rcv_val = null;
            namedStatement.prepare(
                "SELECT $IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
            namedStatement.setString("RTC_NUM", rtc_num);
            namedStatement.executeQuery();
            java.sql.ResultSet rcvValSet = namedStatement.
                executeQuery();
            rcvValSet.next();
            rcv_val = rcvValSet.getBigDecimal("RCV_VAL");
            rcvValSet.close();
            java.math.BigDecimal credit = BigDecimal.ZERO;
            if (acc_val == null) {
              acc_val = BigDecimal.ZERO;
            }
            if (ttl_deliv_val == null) {
              ttl_deliv_val = BigDecimal.ZERO;
            }
            if (multi_impl) {
              if (rtn_acc_site.equals("CK")) {
                if (ttl_val.compareTo(BigDecimal.ZERO) != 0) {
                  // The credit is the share of the account value that matches
                  // the received value taken back. For example, old 1000, new
                  // 600, ACC_VAL 500 and TTL_VAL 2000 give 400 * 500 / 2000 =
                  // 100.00, rounded half-up to 2 places. A zero TTL_VAL leaves
                  // the credit at zero.
                  credit = old_rcv_val.subtract(
                      rcv_val).multiply(acc_val).divide(
                      ttl_val, 2, java.math.
                      BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                }
              } else if (rtn_acc_site.equals("DD")) {
                credit = old_rcv_val.subtract(rcv_val);
              }
            } else {
              // A single-implementation contract credits the whole account value
              // when accounting happens at CK, or the whole delivered value when it
              // happens at DD.
              if (rtn_acc_site.equals("CK")) {
                credit = acc_val;
              } else {
                if (rtn_acc_site.equals("DD")) {
                  credit = ttl_deliv_val;
                }
              }
            }

            // A zero credit books nothing, so unmatched RTN_ACC_SITE values pass
            // silently.
            if (credit.compareTo(BigDecimal.ZERO) != 0) {
              if (!currentAccountBookerHome.accredit(vdr_fscal_unit_id,
                  acc_cat_id, book_date,
                  "SRC", unit_id, src_num, //$NON-NLS-1$
                  doc_type, doc_sub_type,
                  BigDecimal.ZERO, credit, "", errorHolder)) { //$NON-NLS-1$
                throw new Exception(errorHolder.value);
              }
            }
          }
        }
      }

      // 采购退货合同由本单生成时，以订货方身份回退其收货
      if (prc_gen) {
        // The purchase side is reversed as the vendee. A passkey is granted, and OWNER_ID
        // is switched to the vendee for the duration of the call.
        SysUserPaHome userPasswordHome = WaiterFactory.getWaiter(
            com.jalratro.workbench.security.homeintf.
            SysUserPaHome.class);
        boolean hasPasskey = userPasswordHome.hasPasskey();
        try {
          userPasswordHome.grantPasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", vendee_id);
          com.jalratro.crosslink.purchase.order.homeintf.
              PurchaseReturnContractHome
              purchaseReturnContractHome =
              WaiterFactory.getWaiter(com.jalratro.
                  crosslink.purchase.order.homeintf.
                  PurchaseReturnContractHome.class);
          if (!purchaseReturnContractHome.
              venderReverseReceived(rtc_num, data, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        } finally {
          // The passkey is revoked only if it was not already held before this call, so
          // a caller's own passkey survives.
          if (!hasPasskey) {
            userPasswordHome.revokePasskey();
          }
          // OWNER_ID is put back to the SRC unit even when the purchase-side call
          // throws.
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", unit_id);
        }
      } else {
        // With no generated purchase contract, delivered figures are set equal to the
        // received figures on the details, box items and contract totals.
        namedStatement.prepare(
            "UPDATE RTC_DTL SET " + //$NON-NLS-1$
            "DELIV_QTY = RCV_QTY," + //$NON-NLS-1$ 
            "DELIV_VAL = RCV_VAL, " + //$NON-NLS-1$
            "DELIV_TAX = RCV_TAX," +
            "DELIV_MKV = RCV_MKV " + //$NON-NLS-1$ 
            "WHERE RTC_NUM = :RTC_NUM"); //$NON-NLS-1$ 
        namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$ 
        namedStatement.executeUpdate();
        namedStatement.prepare(
            "UPDATE RTC_BXI SET " + //$NON-NLS-1$
            "DELIV_BOX = RCV_BOX " + //$NON-NLS-1$ 
            "WHERE RTC_NUM = :RTC_NUM"); //$NON-NLS-1$ 
        namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$ 
        namedStatement.executeUpdate();
        namedStatement.prepare(
            "UPDATE RTC SET " + //$NON-NLS-1$
            "TTL_DELIV_QTY = TTL_RCV_QTY," + //$NON-NLS-1$ 
            "TTL_DELIV_VAL = TTL_RCV_VAL," + //$NON-NLS-1$ 
            "TTL_DELIV_TAX = TTL_RCV_TAX," + //$NON-NLS-1$
      "TTL_DELIV_MKV = TTL_RCV_MKV," +
            "TTL_DELIV_BOX = TTL_RCV_BOX " + //$NON-NLS-1$ 
            "WHERE RTC_NUM = :RTC_NUM"); //$NON-NLS-1$ 
        namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$ 
        namedStatement.executeUpdate();
      }

      // 上游单据为RGO且其单位为发货方时，回退其收货
      if (src_doc_type != null && src_doc_unit_id != null && src_doc_unit_id.compareTo(vender_id) == 0 && src_doc_type.equals("RGO")) {
        // An upstream regulation order is reversed only when it was issued by the vendor
        // unit itself.
        com.jalratro.crosslink.sales.regulation.homeintf.
        RegulationOrderHome
            regulationOrderHome =
            WaiterFactory.getWaiter(com.jalratro.crosslink.sales.
                        regulation.homeintf.
                        RegulationOrderHome.class);
        Object key2 = new Object[] {src_doc_unit_id, src_doc_num};
        if (!regulationOrderHome.transferUnitReverseReceived(key2, data,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 取消所有之前接收的货到履历
      if (!is_sr_itmd && !is_pr_itmd && progress.equals("RD")) {
        // Only a contract that was reversed from RD is handled here. Its arrival event is
        // deregistered when an effective, single-implementation generated purchase
        // contract exists.
        namedStatement.prepare(
            "SELECT A.RTC_NUM FROM SRC A " + //$NON-NLS-1$
            "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " + //$NON-NLS-1$
            "WHERE A.UNIT_ID = :UNIT_ID  " + //$NON-NLS-1$
            "AND A.SRC_NUM = :SRC_NUM " + //$NON-NLS-1$
            "AND B.PRC_GEN = :PRC_GEN " + //$NON-NLS-1$
            "AND B.MULTI_IMPL = :MULTI_IMPL " + //$NON-NLS-1$
            "AND B.EFFECTIVE = :EFFECTIVE "); //$NON-NLS-1$
        namedStatement.setBigDecimal("UNIT_ID", unit_id); //$NON-NLS-1$
        namedStatement.setString("SRC_NUM", src_num); //$NON-NLS-1$
        namedStatement.setString("PRC_GEN", "T"); //$NON-NLS-1$
        namedStatement.setString("MULTI_IMPL", "F"); //$NON-NLS-1$
        namedStatement.setString("EFFECTIVE", "T"); //$NON-NLS-1$
        java.sql.ResultSet idSet = namedStatement.executeQuery();
        if (idSet.next()) {
          com.jalratro.crosslink.logistics.monitor.homeintf.
              TdfEventHome
              tdfEventHome =
              WaiterFactory.getWaiter(com.jalratro.crosslink.
                  logistics.monitor.homeintf.TdfEventHome.class);

          // The key holds the peer document's unit, the peer type and the peer document
          // number, followed by this SRC's unit, type and number.
          Object key2 = new Object[] {(BigDecimal) ((Object[])getPeerKey(key))[0], getPeerType(),(String) ((Object[])getPeerKey(key))[1], unit_id, "SRC", src_num};
          if (!tdfEventHome.deregister(key2, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
        idSet.close();
      }
      // 回退中转退货合同的收货
      if (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num != null) {
        // The intermediate contract's SRC is found through its RTC_NUM. It is reversed
        // recursively under its own unit as OWNER_ID, and the caller's owner is restored
        // in finally.
        namedStatement.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
        namedStatement.setString("RTC_NUM", itmd_rtc_num);
        java.sql.ResultSet resultSet3 = namedStatement.executeQuery();
        resultSet3.next();
        java.math.BigDecimal is_unit_id = resultSet3.getBigDecimal(
            "UNIT_ID");
        String is_src_num = resultSet3.getString(
            "SRC_NUM");
        resultSet3.close();
        com.jalratro.crosslink.sales.order.homeintf.
        SalesReturnContractHome
        salesReturnContractHome =
        WaiterFactory.getWaiter(com.jalratro.crosslink.sales.order.
                    homeintf.SalesReturnContractHome.class);
        Object key2 = new Object[] {is_unit_id, is_src_num};
        try {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", is_unit_id);
          if (!salesReturnContractHome.reverseReceive(key2, data, errorHolder)) {
             throw new Exception(errorHolder.value);
          }
        } finally {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", topic_unit_id);
        }
      }

      // When a multi-implementation contract has no end contract and some line now has more
      // delivered than received, a receiving task is registered again.
      if (!is_sr_itmd && !is_pr_itmd && multi_impl && vde_invd) {
        boolean register_flag = false;
        if (end_rtc_num == null) {
          namedStatement.prepare(
            "SELECT COUNT(*) AS CNT FROM RTC_DTL " +
            "WHERE RTC_NUM = :RTC_NUM " +
            "AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
          namedStatement.setString("RTC_NUM", rtc_num);
          java.sql.ResultSet resultSet3 = namedStatement.executeQuery();
          if (resultSet3.next() && resultSet3.getInt("CNT") > 0) {
            register_flag = true;
          }
          resultSet3.close();

          if (register_flag) {
            registerReceivingTask(key, Boolean.valueOf(false));
          }
        }
      }

      // A single-implementation contract with no end contract that was not at RD drops its
      // receiving task.
      if (!is_pr_itmd && !is_sr_itmd && !multi_impl && end_rtc_num == null && !progress.equals("RD")) {
          deregisterReceivingTask(key);
      }

      return true;
    } catch (Exception e) {
      // Any failure, including those reported through errorHolder by the homes called above,
      // is formatted into errorHolder and rolls back the whole transaction.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Marks the source document as suspended ("F" to "T") and suspends its receiving task. It then
   * writes an audit entry and, if rtcH is given, reloads the contract into it. context must be
   * an Object[] holding {unitId, srcNum}.
   */
  public boolean suspend(Object context, VariantHolder<Object> rtcH,
      VariantHolder<String> errH) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) context)[0];
      String srcNum = (String) ((Object[]) context)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 更新单据暂停标志
      ns.prepare("UPDATE SRC SET SUSPENDED = :NEW_SUSPENDED"
          + " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_SUSPENDED", "T");
      // A row count of 0 means the document does not exist or is already suspended.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            new Object[] { DataModel.getDefault().getCaption("SRC"),
                srcNum }));
      }

      // 获取机构编码、进货编码、仓库编码
      ns.prepare("SELECT A.RTC_NUM, B.VDR_WAREH_ID, B.VENDEE_ID,"
          + " C.OWNER_ID AS RCV_UNIT_ID FROM"
          + " ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
          + " LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID))"
          + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      String rtcNum = rs.getString("RTC_NUM");
      BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      // If the vendor warehouse has no owner, or there is no warehouse, the receiving task
      // is addressed to the document's own unit.
      if (rcvUnitId == null) {
        rcvUnitId = unitId;
      }
      rs.close();

      // 用户权限验证

      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      String privilegeField = sysParameterHome
          .getValue("SALES_DATA_PRIVILEGE_FIELD");
      // privilegeField must not be null, or equals throws and the operation is rolled back.
      if (privilegeField.equals("VENDEE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_SUSPEND", vendeeId, errH)) {
          throw new Exception(errH.value);
        }
      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_SUSPEND", warehId, errH)) {
          throw new Exception(errH.value);
        }
      } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_SUSPEND", vendeeId, errH)
            || !userPaHome.validate(null,
                "SALES_RETURN_CONTRACT_SUSPEND", warehId, errH)) {
          throw new Exception(errH.value);
        }
      } else {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_SUSPEND", vendeeId, errH)
            && !userPaHome.validate(null,
                "SALES_RETURN_CONTRACT_SUSPEND", warehId, errH)) {
          throw new Exception(errH.value);
        }
      }

      // 更新进货合同进度

      ns.prepare("UPDATE RTC SET PROGRESS = PROGRESS"
          + " WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED"
          + " AND PROGRESS <> :PROGRESS ");
      ns.setString("RTC_NUM", rtcNum);
      ns.setString("CANCELLED", "F");
      ns.setString("PROGRESS", "RD");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            new Object[] { DataModel.getDefault().getCaption("SRC"),
                srcNum }));
      }

      ns.close();
      // 调用GoodsReceivingTaskHome接口的suspend()方法
      if (!WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class).suspend(rcvUnitId,
          "SRC", unitId, srcNum, null, errH)) {
        throw new Exception(errH.value);
      }

      Object[] settings = {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), srcNum };
      SysAuditHome auditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SALES_RETURN_CONTRACT_SUSPEND", settings);

      // When rtcH is null, no reload is done and the call reports success.
      return rtcH == null ? true : WaiterFactory
          .getWaiter(SalesReturnContractHome.class).get(context,
          rtcH, errH);
    } catch (Exception e) {
      ExceptionFormat.format(e, errH);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverse of suspend: sets SUSPENDED from "T" back to "F" and resumes the receiving task. It
   * uses the same context layout and rollback behaviour.
   */
  public boolean resume(Object context, VariantHolder<Object> rtcH,
      VariantHolder<String> errH) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) context)[0];
      String srcNum = (String) ((Object[]) context)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 更新单据暂停标志
      ns.prepare("UPDATE SRC SET SUSPENDED = :NEW_SUSPENDED"
          + " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ns.setString("SUSPENDED", "T");
      ns.setString("NEW_SUSPENDED", "F");
      // A row count of 0 means the document does not exist or is not currently suspended.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            new Object[] { DataModel.getDefault().getCaption("SRC"),
                srcNum }));
      }

      // 获取机构编码、进货编码、仓库编码
      ns.prepare("SELECT B.VDR_WAREH_ID, B.VENDEE_ID,"
          + " C.OWNER_ID AS RCV_UNIT_ID FROM"
          + " ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
          + " LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID))"
          + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      if (rcvUnitId == null) {
        rcvUnitId = unitId;
      }
      rs.close();
      ns.close();

      // 用户权限验证

      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      String privilegeField = sysParameterHome
          .getValue("SALES_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("VENDEE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_RESUME", vendeeId, errH)) {
          throw new Exception(errH.value);
        }
      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_RESUME", warehId, errH)) {
          throw new Exception(errH.value);
        }
      } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_RESUME", vendeeId, errH)
            || !userPaHome.validate(null,
                "SALES_RETURN_CONTRACT_RESUME", warehId, errH)) {
          throw new Exception(errH.value);
        }
      } else {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_RESUME", vendeeId, errH)
            && !userPaHome.validate(null,
                "SALES_RETURN_CONTRACT_RESUME", warehId, errH)) {
          throw new Exception(errH.value);
        }
      }

      if (!WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class)
          .resume(rcvUnitId, "SRC", unitId, srcNum, errH)) {
        throw new Exception(errH.value);
      }

      Object[] settings = {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), srcNum };

      SysAuditHome auditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SALES_RETURN_CONTRACT_RESUME", settings);

      return rtcH == null ? true : WaiterFactory
          .getWaiter(SalesReturnContractHome.class).get(context,
          rtcH, errH);
    } catch (Exception e) {
      ExceptionFormat.format(e, errH);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Abolishes the return contract of an unsuspended source document. It marks the contract
   * cancelled and not effective, abolishes the source side when needed, and notifies the
   * purchase side when a purchase contract was generated.
   */
  public boolean abolish(Object context, VariantHolder<Object> rtcH,
      VariantHolder<String> errH) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) context)[0];
      String srcNum = (String) ((Object[]) context)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 更新单据暂停状态
      ns.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED"
          + " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            new Object[] { DataModel.getDefault().getCaption("SRC"),
                srcNum }));
      }

      // 获取机构编码、销售仓库编码、采购标志、采购编码、销售标志、采购标志
      ns.prepare("SELECT A.RTC_NUM, B.PRC_GEN, B.VDR_WAREH_ID, B.VENDEE_ID,"
          + " B.IS_SR_ITMD, B.IS_PR_ITMD FROM"
          + " (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
          + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SRC_NUM", srcNum);

      ResultSet rs = ns.executeQuery();
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      boolean prcGen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
      boolean srItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean prItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));

      rs.close();

      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // 用户权限验证
      String privilegeField = sysParameterHome
          .getValue("SALES_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("VENDEE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_ABOLISH", vendeeId, errH)) {
          throw new Exception(errH.value);
        }
      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_ABOLISH", warehId, errH)) {
          throw new Exception(errH.value);
        }
      } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_ABOLISH", vendeeId, errH)
            || !userPaHome.validate(null,
                "SALES_RETURN_CONTRACT_ABOLISH", warehId, errH)) {
          throw new Exception(errH.value);
        }
      } else {
        if (!userPaHome.validate(null,
            "SALES_RETURN_CONTRACT_ABOLISH", vendeeId, errH)
            && !userPaHome.validate(null,
                "SALES_RETURN_CONTRACT_ABOLISH", warehId, errH)) {
          throw new Exception(errH.value);
        }
      }

      // 更新退货合同废弃状态

      ns.prepare("UPDATE RTC SET CANCELLED = :NEW_CANCELLED,"
          + " EFFECTIVE = :NEW_EFFECTIVE"
          + " WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5)"
          + " AND CANCELLED = :CANCELLED AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0"
          + " AND NOT EXISTS (SELECT 1 FROM RTC_DTL WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM"
          + " AND ($IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 OR $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
      ns.setString("RTC_NUM", rtcNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("PROG_3", "CK");
      ns.setString("PROG_4", "EK");
      ns.setString("PROG_5", "RK");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_CANCELLED", "T");
      ns.setString("NEW_EFFECTIVE", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            new Object[] { DataModel.getDefault().getCaption("SRC"),
                srcNum }));
      }

      // Source-side abolish runs only when the contract is neither sales-intermediate nor
      // purchase-intermediate.
      if (!srItmd && !prItmd) {
        if (!abolishBySource(context, errH)) {
          throw new Exception(errH.value);
        }
      }
      // 如果生成采购合同，需要将其废弃
      if (prcGen) {
        // The vendor-side purchase return contract belongs to the vendee, so the purchase
        // side is called with a passkey and with OWNER_ID set to vendeeId. The prior
        // passkey state is saved first so the finally block can restore it.
        boolean hasPasskey = userPaHome.hasPasskey();
        try {
          userPaHome.grantPasskey();
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", vendeeId);
          if (!WaiterFactory
              .getWaiter(PurchaseReturnContractHome.class)
              .venderAbolished(rtcNum, errH)) {
            throw new Exception(errH.value);
          }
        } finally {
          // The passkey is revoked only if the caller did not already hold it before
          // this block, so a passkey granted further up the call chain survives this
          // call.
          if (hasPasskey != true) {
            userPaHome.revokePasskey();
          }
          // OWNER_ID is always set back to unitId here, even when venderAbolished fails,
          // so the rest of this transaction runs under the caller's own unit again.
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", unitId);
        }
      }

      // Extension hooks registered under this name run after all abolish steps, inside the
      // same transaction.
      WedgeManager.run(SalesReturnContractWaiter.class.getName()
          + ".abolish", context);

      Object[] settings = {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), srcNum };
      SysAuditHome auditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SALES_RETURN_CONTRACT_ABOLISH", settings);
      return rtcH == null ? true : WaiterFactory
          .getWaiter(SalesReturnContractHome.class).get(context,
          rtcH, errH);
    } catch (Exception e) {
      ExceptionFormat.format(e, errH);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean listCandidate(final Object filter,
      final VariantHolder<Object> resultHolder,
      final VariantHolder<String> errorMessage) throws RemoteException {
    try {
      // Get RecordSet
      final RecordSet records = (RecordSet) resultHolder.value;
      // Field map
      final HashMap fieldMap = new HashMap();
      fieldMap.put("RTC_NUM", "A.RTC_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
      fieldMap.put("VENDEE_NUM", "B1.UNIT_NUM");
      fieldMap.put("VENDEE_NAME", "B.UNIT_NAME");
      fieldMap.put("VDE_WAREH_ID", "A.VDE_WAREH_ID");
      fieldMap.put("VDE_WAREH_NUM", "E.UNIT_NUM ");
      fieldMap.put("VDE_WAREH_NAME", "F.UNIT_NAME");
      fieldMap.put("VDR_WAREH_ID", "A.VDR_WAREH_ID");
      fieldMap.put("VDR_WAREH_NUM", "C.UNIT_NUM");
      fieldMap.put("VDR_WAREH_NAME", "D.UNIT_NAME");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_BOX", "A.TTL_BOX");
      fieldMap.put("TTL_VAL", "A.TTL_VAL");
      fieldMap.put("TTL_TAX", "A.TTL_TAX");
      fieldMap.put("TTL_MKV", "A.TTL_MKV");
      fieldMap.put("REMARKS", "A.REMARKS");
      // Candidate list SQL
      final String SQL =
          "SELECT A.RTC_NUM, A.DOC_DATE, A.VENDEE_ID, B1.UNIT_NUM AS VENDEE_NUM, B.UNIT_NAME AS VENDEE_NAME, "
              +
              "A.VDR_WAREH_ID, C.UNIT_NUM AS VDR_WAREH_NUM, D.UNIT_NAME AS VDR_WAREH_NAME, "
              +
              "A.VDE_WAREH_ID, E.UNIT_NUM AS VDE_WAREH_NUM, F.UNIT_NAME AS VDE_WAREH_NAME, "
              +
              "A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.REMARKS "
              +
              "FROM ((((((RTC A  LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDER_ID = B1.OWNER_ID AND A.VENDEE_ID = B1.UNIT_ID)) "
              +
              "LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) "
              +
              "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.OWNER_ID AND A.VDR_WAREH_ID = C.UNIT_ID)) "
              +
              "LEFT OUTER JOIN SYS_UNIT D ON (A.VDR_WAREH_ID = D.UNIT_ID)) "
              +
              "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.VENDEE_ID = E.OWNER_ID AND A.VDE_WAREH_ID = E.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT F ON (A.VDE_WAREH_ID = F.UNIT_ID))";
      String WHERE =
          " A.VENDER_ID = :VENDER_ID AND A.VDR_INVD = :VDR_INVD AND " +
          "A.SRC_GEN = :SRC_GEN AND A.PROGRESS = :PROGRESS AND " +
          "A.CANCELLED = :CANCELLED";

      // 建立连接与查询
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      final String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class).
          getValue("SALES_DATA_PRIVILEGE_FIELD");
      // Restrict rows to the units the user may view
      StringBuffer otherWhere = new StringBuffer();
      VariantHolder<Object> vhBVisible = new VariantHolder<Object>();
      VariantHolder<Object> vhKeys = new VariantHolder<Object>();
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          examine(null, "SALES_RETURN_CONTRACT_VIEW", (VariantHolder) vhBVisible, (VariantHolder) vhKeys, errorMessage)){
        throw new Exception(errorMessage.value);
      }
      // When bVisible is true the user sees all units and no extra restriction is added.
      Boolean bVisible = (Boolean) vhBVisible.value;
      if (!bVisible.booleanValue()){
        BigDecimal[] keys = ((BigDecimal[])vhKeys.value);
        if (otherWhere.length() > 0) {
          otherWhere.append(" AND ");
        }

        StringBuffer where = new StringBuffer();

        // Keys are joined into a comma list, e.g. {3, 17} gives "3,17". An empty key array
        // yields "IN ()".
        for (int i = 0; i < keys.length; i++) {
          if (i > 0) {
            where.append(",");
          }
          where.append(keys[i]);
        }
        otherWhere.append("(");
        // Each privilege mode must match the one used in confirmCandidate, or a user could
        // list contracts they cannot confirm. Any unrecognised value falls back to
        // allowing a row whose vendee or warehouse is visible.
        if (privilegeField.equals("VENDEE")){
          otherWhere.append("A.VENDEE_ID IN (");
          otherWhere.append(where + ")");
        } else if (privilegeField.equals("WAREHOUSE")){
          otherWhere.append("A.VDR_WAREH_ID IN (");
          otherWhere.append(where + ")");
        } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
          otherWhere.append("A.VENDEE_ID IN (");
          otherWhere.append(where + ") ");
          otherWhere.append("AND A.VDR_WAREH_ID IN (");
          otherWhere.append(where + ")");
        } else {
          otherWhere.append("A.VENDEE_ID IN (");
          otherWhere.append(where + ") ");
          otherWhere.append("OR A.VDR_WAREH_ID IN (");
          otherWhere.append(where + ")");
        }
        otherWhere.append(")");
        // The fragment ends with "AND" because the fixed WHERE clause is appended directly
        // after it; without the trailing AND the two conditions would run together.
        otherWhere.append(" AND");
      }

      ProvideHelper.composeSql(stmt, SQL, otherWhere.toString() + WHERE,
          "", "",
          "A.RTC_NUM", filter, fieldMap);
      // Set host ID
      stmt.setBigDecimal("VENDER_ID",
                 (BigDecimal) WaiterFactory.getSession().
                 getContext().getTopic("OWNER_ID"));
      // VDR_INVD = 'T'
      stmt.setString("VDR_INVD", "T");
      // SRC_GEN为假，未生成对应的SRC
      stmt.setString("SRC_GEN", "F");
      // PROGRESS = 'CN'
      stmt.setString("PROGRESS", "CN");
      // CANCELLED = 'F'
      stmt.setString("CANCELLED", "F");
      // Fill data
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

      return true;
    } catch (final Exception e) {
      ExceptionFormat.format(e, errorMessage);
      // Any failure marks the transaction for rollback, so the SRC_GEN claim and partial
      // inserts in the same unit are undone.
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean confirmCandidate(final Object key,
                  final VariantHolder<Object> result,
                  final VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      // 生成SRC
      // 建立连接
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ResultSet res = null;

      // 更新RTC，并锁定；如果已生成对应的SRC，那么此更新语句不会成功
      final String RTC_NUM = (String) key;
      stmt.prepare("UPDATE RTC SET SRC_GEN = :NEW_SRC_GEN WHERE RTC_NUM " +
             "= :RTC_NUM AND PROGRESS = :PROGRESS AND " +
             "VDR_INVD = :VDR_INVD AND SRC_GEN = :SRC_GEN");
      stmt.setString("NEW_SRC_GEN", "T");
      // RTC_NUM
      stmt.setString("RTC_NUM", RTC_NUM);
      // PROGRESS = 'CN'
      stmt.setString("PROGRESS", "CN");
      // Vendor Invoiced = 真
      stmt.setString("VDR_INVD", "T");
      // SRC_GEN = 假
      stmt.setString("SRC_GEN", "F");
      // The update only matches while SRC_GEN is 'F', so it claims the contract; a second
      // confirm of the same RTC updates zero rows and fails here instead of inserting a
      // duplicate SRC.
      if (stmt.executeUpdate() == 0){
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
            DataModel.getDefault().getCaption("RTC"), RTC_NUM,
            DataModel.getDefault().getCaption("SRC")));
      }
      // Query RTC for VENDER_ID and related...
      stmt.prepare(
          "SELECT A.VENDER_ID, A.VDR_WAREH_ID, A.VENDEE_ID, B.SRC_TYPE, B.SR_BRDG_MODE, B.AF_REQD " +
          "FROM RTC A LEFT OUTER JOIN SRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE) WHERE RTC_NUM = :RTC_NUM");
      // RTC_NUM
      stmt.setString("RTC_NUM", RTC_NUM);
      // VENDEE_ID 和 SRC_TYPE
      res = stmt.executeQuery();
      // The row is expected to exist because the update above just matched it by RTC_NUM.
      res.next();
      final BigDecimal VENDER_ID = res.getBigDecimal("VENDER_ID");
      final BigDecimal VDR_WAREH_ID = res.getBigDecimal("VDR_WAREH_ID");
      final BigDecimal VENDEE_ID = res.getBigDecimal("VENDEE_ID");
      final String SRC_TYPE = res.getString("SRC_TYPE");
      final String SR_BRDG_MODE = res.getString("SR_BRDG_MODE");
      final String AF_REQD = res.getString("AF_REQD");
      res.close();
      // A null VENDER_ID means the RTC row was not found, so generation is rejected with the
      // same message as a failed claim.
      if (VENDER_ID == null){
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
            DataModel.getDefault().getCaption("RTC"), RTC_NUM,
            DataModel.getDefault().getCaption("SRC")));
      }
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String privilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(privilegeField.equals("VENDEE")){
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VENDEE_ID, errorMessage)){
            throw new Exception(errorMessage.value);
        }
      } else if(privilegeField.equals("WAREHOUSE")){
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VDR_WAREH_ID, errorMessage)){
            throw new Exception(errorMessage.value);
        }
      } else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
        // Both the vendee and the warehouse must validate; the second check runs only if
        // the first passes.
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VENDEE_ID, errorMessage) ||
            !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VDR_WAREH_ID, errorMessage)){
            throw new Exception(errorMessage.value);
        }
      } else{
        // Fallback mode: the check fails only when neither the vendee nor the warehouse
        // validates, mirroring the OR filter in listCandidate.
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VENDEE_ID, errorMessage) &&
            !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VDR_WAREH_ID, errorMessage)){
            throw new Exception(errorMessage.value);
        }
      }
       // 校验VENDER是否允许该SRC类别
      if (!WaiterFactory.getWaiter(
          UnitBusinessTypeHome.class).validate(VENDER_ID, "SRC",
          SRC_TYPE,
          errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      // 生成对应SRC
      SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.
          class);
      String SRC_NUM = "";
      // When document numbers are shared, the SRC reuses the RTC number; otherwise a new
      // number is drawn per vender.
      if (BoolStr.getBoolean(sysParameterHome.getValue(
          "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
        SRC_NUM = RTC_NUM;
      }
      else {
        SRC_NUM = (String) srnh.fetch("SRC_NUM", VENDER_ID, 1);
      }
      // The result holds the new SRC key as {UNIT_ID, SRC_NUM}, the same shape getPeerKey
      // expects as innerKey.
      result.value = new Object[] {VENDER_ID, SRC_NUM};
      // 添加SRC头
      stmt.prepare(
          "INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM, SRC_TYPE, SR_BRDG_MODE, SUSPENDED, AF_REQD, AF_BND, PR_FWDD) "
          +
          "VALUES (:UNIT_ID, :SRC_NUM, :RTC_NUM, :SRC_TYPE, :SR_BRDG_MODE, :SUSPENDED, :AF_REQD, :AF_BND, :PR_FWDD)");
      // UNIT_ID
      stmt.setBigDecimal("UNIT_ID", VENDER_ID);
      // SRC_NUM
      stmt.setString("SRC_NUM", SRC_NUM);
      // RTC_NUM
      stmt.setString("RTC_NUM", RTC_NUM);
      // SRC_TYPE
      stmt.setString("SRC_TYPE", SRC_TYPE);
      // SR_BRDG_MODE
      if (SR_BRDG_MODE == null) {
        // A missing SRC_TYPE row leaves the bridge mode null, so 'D' is used as the
        // default.
        stmt.setString("SR_BRDG_MODE", "D");
      } else {
        stmt.setString("SR_BRDG_MODE", SR_BRDG_MODE);
      }
      // SUSPENDED = F
      stmt.setString("SUSPENDED", "F");
      // AF_REQD
      if (SRC_TYPE == null) {
        stmt.setString("AF_REQD", "F");
      } else {
        stmt.setString("AF_REQD", AF_REQD);
      }
      // AF_BND = F
      stmt.setString("AF_BND", "F");
      // PR_FWDD = F
      stmt.setString("PR_FWDD", "F");
      stmt.executeUpdate();

      return true;
    } catch (final Exception e) {
      ExceptionFormat.format(e, errorMessage);
      // Rolling back here also releases the SRC_GEN claim made at the start, so the contract
      // can be confirmed again.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The peer document of a sales return contract is a purchase return contract.
   */
  public String getPeerType() throws RemoteException {
    return "PRC";
  }

  /**
   * Maps an SRC key {UNIT_ID, SRC_NUM} to its RTC and then to the purchase-side key for that
   * RTC.
   */
  public Object getPeerKey(final Object innerKey) throws RemoteException {
    try {
      //取出UNIT_ID和SRC_NUM
      BigDecimal UNIT_ID = (BigDecimal)((Object[])innerKey)[0];
      String SRC_NUM = (String)((Object[])innerKey)[1];
      //建立连接
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      //查询SRC
      stmt.prepare("SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
      stmt.setBigDecimal("UNIT_ID",UNIT_ID);
      stmt.setString("SRC_NUM",SRC_NUM);
      ResultSet res = stmt.executeQuery();
      res.next();
      final String RTC_NUM = res.getString("RTC_NUM");
      return WaiterFactory.getWaiter(PurchaseReturnContractHome.class).getKeyByInnerId((Object)RTC_NUM);
    }
    catch (final Exception e) {
      // Any failure, including a missing SRC row or a key of the wrong shape, is reported as
      // null rather than as an error.
      return null;
    }
  }

  /**
   * Looks up the SRC generated from an RTC; returns null when none exists or on any error.
   */
  public Object getKeyByInnerId(final Object innerId) throws RemoteException {
    try {
      // RTC_NUM
      final String RTC_NUM = (String) innerId;
      //建立连接
      Object[] key = null;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      //查询SRC_NUM
      stmt.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
      stmt.setString("RTC_NUM", RTC_NUM);
      final ResultSet res = stmt.executeQuery();
      // Only the first row is used if several SRC rows share an RTC_NUM.
      if (res.next()) {
        final BigDecimal UNIT_ID = res.getBigDecimal("UNIT_ID");
        final String SRC_NUM = res.getString("SRC_NUM");
        key = new Object[] {UNIT_ID, SRC_NUM};
      }
      res.close();
      stmt.close();
      return key;
    } catch (final Exception e) {
      return null;
    }
  }

  @Override
  public boolean vendeeDelivered(Object key, Object info, VariantHolder<String> errInfo) {
    try {
      String rtcNum = (String) key;
      RecordSet dtl = ((RecordSet[]) info)[0];
      RecordSet bxi = ((RecordSet[]) info)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT  B.UNIT_ID, B.SRC_NUM, A.MULTI_IMPL, A.VENDER_ID, A.BXI_ENABLED, A.VDR_FSCL_UNIT_ID, A.VDE_FSCL_UNIT_ID"
          + ", A.TRAN_UNIT_ID, A.ACC_ENABLED, A.RTN_ACC_SITE, A.VDR_WAREH_ID, A.SRC_DOC_TYPE, A.SRC_DOC_NUM"
          + ", A.SRC_DOC_UNIT_ID, A.IS_SR_ITMD, A.IS_PR_ITMD, A.END_RTC_NUM"
          + " FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM))"
          + "WHERE A.RTC_NUM = :RTC_NUM");
      stmt.setString("RTC_NUM", rtcNum);
      ResultSet rs = stmt.executeQuery();
      // The result of next() is not checked, so a contract with no matching SRC row fails on
      // the first read. It is then reported through errInfo with a rollback.
      rs.next();
      boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
      BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
      String srcNum = rs.getString("SRC_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      boolean isBxiInvolved = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean isAccountProcessable = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
      String returnSite = rs.getString("RTN_ACC_SITE");
      BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
      BigDecimal vdrFiscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFiscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      // When the contract names no vender warehouse, the vender id itself is used as the
      // warehouse.
      if (warehId == null) {
        warehId = venderId;
      }
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      String srcDocNum = rs.getString("SRC_DOC_NUM");
      String endRtcNum = rs.getString("END_RTC_NUM");
      BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();
      Object[] src = new Object[] { unitId, srcNum };
      // 库存处理
      if (isSrItmd || isPrItmd) {
        // 不处理
      } else if (isBxiInvolved) {
        AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
        // Goods go in transit ("IT") for the full detail. The expected ("EP") pending is
        // kept and updated only for split delivery; otherwise it is cleared, since
        // everything is now in transit.
        if (!assortedStockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, bxi, false, errInfo)) {
          throw new Exception(errInfo.value);
        }
        if (multiImpl) { // 分次到货
          if (!assortedStockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, bxi, true, errInfo)) {
            throw new Exception(errInfo.value);
          }
        } else {
          if (!assortedStockHome.deregisterPending(warehId, "EP", "SRC", unitId, srcNum, errInfo)) {
            throw new Exception(errInfo.value);
          }
        }
      } else {
        StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
        if (!stockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, dtl, false, errInfo)) {
          throw new Exception(errInfo.value);
        }
        if (multiImpl) { // 分次到货
          if (!stockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, dtl, true, errInfo)) {
            throw new Exception(errInfo.value);
          }
        } else {
          if (!stockHome.deregisterPending(warehId, "EP", "SRC", unitId, srcNum, errInfo)) {
            throw new Exception(errInfo.value);
          }
        }
      }
      // 如果有厂商出入库联动 且出入库联动厂商开启走供应商财务费用控制，则走出入库联动厂商账户
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String transMoneyMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
      BigDecimal actVdeId;
      // The transit unit's account is used only when such a unit exists and the system
      // parameter is exactly "T". A null parameter value would throw here and roll back the
      // transaction.
      if (tranUnitId != null && transMoneyMode.equals("T")) {
        actVdeId = tranUnitId;
      } else {
        actVdeId = vdeFiscalUnitId;
      }
      // /// 财务处理
      if (isSrItmd || isPrItmd) {
        // 集团内部供销不处理
      } else if (vdrFiscalUnitId != null && actVdeId != null && vdrFiscalUnitId.compareTo(actVdeId) != 0 && isAccountProcessable) {
        if (returnSite.equals("DD")) {
          BigDecimal actCurrentId = getCurrentAccountId(vdrFiscalUnitId, actVdeId);
          if (actCurrentId != null) {
            CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
            String ivcMetaCode = "RV";
            String ivcNum = null;
            Date ivcDate = WaiterFactory.getWaiter(SysInformationHome.class).date();
            stmt.prepare("SELECT $IIF$(TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS DELIV_VAL," + " $IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL" + " FROM RTC WHERE RTC_NUM = :RTC_NUM");
            stmt.setString("RTC_NUM", rtcNum);
            stmt.executeQuery();
            rs = stmt.executeQuery();
            rs.next();
            BigDecimal delivVal = rs.getBigDecimal("DELIV_VAL");
            BigDecimal rcvVal = rs.getBigDecimal("RCV_VAL");
            rs.close();
            if (multiImpl) {
              // 抹挂账信息并重新挂账
              if (!currentAccountBookerHome.revoke(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, "", errInfo)) {
                throw new Exception(errInfo.value);
              }
              // 根据收发关系重新挂账
              if (!currentAccountBookerHome.accredit(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, BigDecimal.ZERO, delivVal.subtract(rcvVal), "", errInfo)) {
                throw new Exception(errInfo.value);
              }
            } else {
              // 按发货金额挂账
              if (!currentAccountBookerHome.accredit(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, BigDecimal.ZERO, delivVal, "", errInfo)) {
                throw new Exception(errInfo.value);
              }
            }
          }
        }
      }
      // A linked regulation order is notified only when the source document is an "RGO"
      // issued by this same vender.
      if (srcDocType != null && srcDocUnitId != null && srcDocUnitId.compareTo(venderId) == 0 && srcDocType.equals("RGO")) {
        RegulationOrderHome regulationOrderHome = WaiterFactory.getWaiter(RegulationOrderHome.class);
        Object[] reg = new Object[] { srcDocUnitId, srcDocNum };
        if (!regulationOrderHome.deliveryUnitDelivered(reg, info, errInfo)) {
          throw new Exception(errInfo.value);
        }
      }
      // /// 处理入库单
      if (isSrItmd || isPrItmd) {
        // 内部供销不处理
      } else {
        boolean isNeedImport = false;
        if (!multiImpl) {
          isNeedImport = true;
        } else {
          // Rows where the delivered quantity is above the received quantity still await
          // receipt. Null quantities count as 0, so a row with 3 delivered and nothing
          // received is counted.
          stmt.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM" + " AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
          stmt.setString("RTC_NUM", rtcNum);
          rs = stmt.executeQuery();
          if (rs.next() && rs.getInt("CNT") > 0) {
            isNeedImport = true;
          }
          rs.close();
        }
        if (isNeedImport || endRtcNum != null) {
          // Passing null leaves the task flag at its default. When an end contract
          // exists, false is passed because a receipt note is generated right below.
          registerReceivingTask(src, endRtcNum == null ? null : false);
        }
        if (endRtcNum != null) { // 是否要直接生成入库单
          // The warehouse is read again through SRC rather than reusing warehId, because
          // warehId may have fallen back to the vender id. A null VDR_WAREH_ID is passed
          // on as it stands.
          stmt.prepare("SELECT B.VDR_WAREH_ID " + " FROM RTC B INNER JOIN SRC A ON (A.RTC_NUM = B.RTC_NUM)" + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("SRC_NUM", srcNum);
          rs = stmt.executeQuery();
          if (rs.next()) {
            HashMap<String, Object> factors = new HashMap<String, Object>();
            factors.put("WAREH_ID", rs.getBigDecimal("VDR_WAREH_ID"));
            rs.close();
            factors.put("AUTO_EXEC", "T");
            factors.put("DTL", dtl);
            if (isBxiInvolved) {
              factors.put("BXI", bxi);
            }
            // The generated note is executed automatically ("AUTO_EXEC" = "T"). Any
            // failure here rolls back the whole delivery, including the stock and
            // account entries made above.
            if (!WaiterFactory.getWaiter(GoodsReceivingTaskHome.class).generate("SRC", unitId, srcNum, factors, new VariantHolder(), errInfo)) {
              throw new Exception(errInfo.value);
            }
          }
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errInfo);
      // Every failure marks the shared transaction for rollback, so partial stock or account
      // changes made earlier in the method are not kept.
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean vendeeReverseDelivered(Object key, Object info, VariantHolder<String> errInfo) {
    try {
      String rtcNum = (String) key;
      RecordSet dtl = ((RecordSet[]) info)[0];
      RecordSet bxi = ((RecordSet[]) info)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT  B.UNIT_ID, B.SRC_NUM, A.MULTI_IMPL, A.VENDER_ID, A.BXI_ENABLED, A.ACC_ENABLED, A.RTN_ACC_SITE"
          + ", A.TRAN_UNIT_ID, A.VDR_WAREH_ID, A.SRC_DOC_TYPE, A.SRC_DOC_NUM, A.SRC_DOC_UNIT_ID, A.VDR_FSCL_UNIT_ID, A.VDE_FSCL_UNIT_ID"
          + ", A.IS_SR_ITMD, A.IS_PR_ITMD, A.END_RTC_NUM "
          + "FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM))"
          + "WHERE A.RTC_NUM = :RTC_NUM");
      stmt.setString("RTC_NUM", rtcNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
      BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
      String srcNum = rs.getString("SRC_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      boolean isBxiInvolved = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean isAccountProcessable = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
      String returnSite = rs.getString("RTN_ACC_SITE");
      BigDecimal vdrFiscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFiscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
      if (warehId == null) {
        warehId = venderId;
      }
      String endRtcNum = rs.getString("END_RTC_NUM");
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      String srcDocNum = rs.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();
      Object[] src = new Object[] { unitId, srcNum };
      // 库存处理
      AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
      StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
      if (isSrItmd || isPrItmd) {
        // 内部供销，不处理
      } else if (multiImpl) {
        if (isBxiInvolved) {
          if (!assortedStockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, bxi, true, errInfo)) {
            throw new Exception(errInfo.value);
          }
          if (!assortedStockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, bxi, false, errInfo)) {
            throw new Exception(errInfo.value);
          }
        } else {
          if (!stockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, dtl, true, errInfo)) {
            throw new Exception(errInfo.value);
          }
          if (!stockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, dtl, false, errInfo)) {
            throw new Exception(errInfo.value);
          }
        }
      } else { // 不分次到货
        // For a single delivery the whole contract detail, not the incoming dtl, is
        // reloaded from the database as the "EP" pending. That restores the expected
        // quantity as it was before delivery.
        RecordSet unlikelyDtl = new RecordSet();
        if (isBxiInvolved) {
          if (!assortedStockHome.deregisterPending(warehId, "IT", "SRC", unitId, srcNum, errInfo)) {
            throw new Exception(errInfo.value);
          }
          // BOX is aliased to QTY so the box rows carry the same quantity field the
          // stock service reads.
          stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR" + ", A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY" + " FROM RTC_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)" + " WHERE A.RTC_NUM = :RTC_NUM");
          stmt.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), unlikelyDtl);
          if (!assortedStockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, unlikelyDtl, false, errInfo)) {
            throw new Exception(errInfo.value);
          }
        } else {
          if (!stockHome.deregisterPending(warehId, "IT", "SRC", unitId, srcNum, errInfo)) {
            throw new Exception(errInfo.value);
          }
          stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY" + " FROM ((RTC_DTL A" + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.RTC_NUM = :RTC_NUM");
          stmt.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), unlikelyDtl);
          if (!stockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, unlikelyDtl, false, errInfo)) {
            throw new Exception(errInfo.value);
          }
        }
      }
      // 如果有厂商出入库联动 且出入库联动厂商开启走供应商财务费用控制，则走出入库联动厂商账户
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String transMoneyMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
      BigDecimal actVdeId;
      if (tranUnitId != null && transMoneyMode.equals("T")) {
        actVdeId = tranUnitId;
      } else {
        actVdeId = vdeFiscalUnitId;
      }
      // /// 财务处理
      if (isSrItmd || isPrItmd) {
        // 内部供销不处理
      } else if (vdrFiscalUnitId != null && actVdeId != null && vdrFiscalUnitId.compareTo(actVdeId) != 0 && isAccountProcessable) {
        if (returnSite.equals("DD")) {
          BigDecimal actCurrentId = getCurrentAccountId(vdrFiscalUnitId, actVdeId);
          if (actCurrentId != null) {
            CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
            String ivcMetaCode = "RV";
            String ivcNum = null;
            Date ivcDate = WaiterFactory.getWaiter(SysInformationHome.class).date();
            stmt.prepare("SELECT $IIF$(TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS DELIV_VAL,"
                + "$IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
            stmt.setString("RTC_NUM", rtcNum);
            stmt.executeQuery();
            rs = stmt.executeQuery();
            rs.next();
            BigDecimal delivVal = rs.getBigDecimal("DELIV_VAL");
            BigDecimal rcvVal = rs.getBigDecimal("RCV_VAL");
            rs.close();
            if (multiImpl) {
              // 抹挂账信息并重新挂账
              if (!currentAccountBookerHome.revoke(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, "", errInfo)) {
                throw new Exception(errInfo.value);
              }
              // 根据收发关系重新挂账
              if (!currentAccountBookerHome.accredit(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, BigDecimal.ZERO, delivVal.subtract(rcvVal), "", errInfo)) {
                throw new Exception(errInfo.value);
              }
            } else {
              // 不分次到货 抹挂账
              if (!currentAccountBookerHome.revoke(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, "", errInfo)) {
                throw new Exception(errInfo.value);
              }
            }
          }
        }
      }
      // /// 处理入库单
      if (!isSrItmd && !isPrItmd) {
        boolean isNeedImport = false;
        if (!multiImpl) {
          isNeedImport = true;
        } else {
          stmt.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM" + " AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
          stmt.setString("RTC_NUM", rtcNum);
          rs = stmt.executeQuery();
          if (rs.next() && rs.getInt("CNT") > 0) {
          } else {
            isNeedImport = true;
          }
          rs.close();
        }
        if (isNeedImport) {
          // The receiving task is dropped when the contract is not split-delivery, or
          // when no detail row still has delivered quantity above received quantity.
          // That is the opposite of the delivery test, which keeps the task while rows
          // remain open.
          deregisterReceivingTask(src);
        }
      }
      if (srcDocType != null && srcDocUnitId != null && srcDocUnitId.compareTo(venderId) == 0 && srcDocType.equals("RGO")) {
        RegulationOrderHome regulationOrderHome = WaiterFactory.getWaiter(RegulationOrderHome.class);
        Object[] reg = new Object[] { srcDocUnitId, srcDocNum };
        if (!regulationOrderHome.deliveryUnitReverseDelivered(reg, info, errInfo)) {
          throw new Exception(errInfo.value);
        }
      }
      // /// 反入库
      if (!isSrItmd && !isPrItmd && endRtcNum != null) {
        GoodsReceiptNoteHome goodsReceiptNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
        // Only effective receipts raised from this SRC are picked up, newest fiscal date
        // first, so the latest one is reversed first.
        stmt.prepare("SELECT STB_NUM FROM STB WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM"
            + " AND EFFECTIVE = :EFFECTIVE ORDER BY FSCL_DATE DESC");
        stmt.setString("SRC_DOC_TYPE", "SRC");
        stmt.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
        stmt.setString("SRC_DOC_NUM", srcNum);
        stmt.setString("EFFECTIVE", "T");
        rs = stmt.executeQuery();
        String stbNum;
        // ok is set once before the loop and is never reset, so after one receipt fails to
        // match, no later receipt in the result is reversed.
        boolean ok = true;
        while (rs.next()) {
          stbNum = rs.getString("STB_NUM");
          if (stbNum != null) {
            VariantHolder<Object> holder = new VariantHolder<Object>();
            holder.value = new RecordSet[4];
            ((RecordSet[]) holder.value)[1] = new RecordSet();
            Object[] stb = new Object[] { unitId, stbNum };
            if (!goodsReceiptNoteHome.get(stb, holder, errInfo)) {
              throw new Exception(errInfo.value);
            }
            RecordSet stbDtl = ((RecordSet[]) holder.value)[1];
            // The loop runs over the count of dtl but indexes stbDtl by the same i, so
            // both sets are assumed to line up row for row. Every row must find a
            // match in dtl with the same PROD_ID and the negated QTY, for example a
            // receipt row of 5 needs a delivery row of -5. One miss clears ok.
            for (int i = 0; i < dtl.recordCount(); i++) {
              if (dtl.locate(0, new String[] { "PROD_ID", "QTY" }, new Object[] { stbDtl.getRecord(i).getField("PROD_ID").getNumber(), stbDtl.getRecord(i).getField("QTY").getNumber().negate() }, 0) < 0) {
                ok = false;
                break;
              }
            }
            if (ok) {
              // Reverse receiving comes before abolishing, so stock is taken back
              // out before the note stops being effective.
              if (!goodsReceiptNoteHome.reverseReceive(stb, null, errInfo)) {
                throw new Exception(errInfo.value);
              }
              if (!goodsReceiptNoteHome.abolish(stb, null, errInfo)) {
                throw new Exception(errInfo.value);
              }
            }
          }
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errInfo);
      TxUnit.setRollback();
      return false;
    }
  }

  // Generates a purchase return contract from a sales return contract,
  // copying its header, lines and details and pricing the lines.
  public boolean generatePrc(Object input, Object option,
      VariantHolder<Object> output, VariantHolder<String> message)
      throws RemoteException {
    try {
      // The input is [unit id, SRC number]. It is passed unchanged to hSrc.get and
      // hSrc.attach, so that layout must be kept.
      Object[] cnt = (Object[]) input;
      BigDecimal unitId = (BigDecimal) cnt[0];
      String srcNum = (String) cnt[1];
      HashMap opt = (HashMap) option;

      BigDecimal venderId = (BigDecimal) opt.get("VENDER_ID");
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      // This no-op update locks the sales return row and checks that it exists and is not
      // suspended. Zero rows means it is missing or suspended, so generation stops.
      stat.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("SRC_NUM", srcNum);
      stat.setString("SUSPENDED", "F");
      if (stat.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault()
                    .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                new Object[] {
                    DataModel.getDefault().getCaption(
                        "SRC"), srcNum }));
      }

      SalesReturnContractHome hSrc = WaiterFactory
          .getWaiter(SalesReturnContractHome.class);
      VariantHolder vGetSrc = new VariantHolder();
      vGetSrc.value = new RecordSet[] { new RecordSet(),
          new RecordSet(), new RecordSet(), new RecordSet() };
      if (!hSrc.get(input, vGetSrc, message)) {
        throw new Exception(message.value);
      }
      RecordSet src = ((RecordSet[]) vGetSrc.value)[0];
      RecordSet ssc = ((RecordSet[]) vGetSrc.value)[1];
      RecordSet st = ((RecordSet[]) vGetSrc.value)[2];
      RecordSet eadj = ((RecordSet[]) vGetSrc.value)[3];

      String transactionType = BoolStr
          .getBoolean(src.getRecord(0).getField("IS_CMS").getString())
          ? "CM"
          : "SP";
      // The sales return's vender is the party buying back on the purchase side, so it is
      // used below as the vendee.
      BigDecimal vendeeId = src.getRecord(0).getField("VENDER_ID")
          .getNumber();
      String rtcNum = src.getRecord(0).getField("RTC_NUM").getString();
      String rtcType = src.getRecord(0).getField("RTC_TYPE").getString();
      // This locks the linked RTC row in the same way. It also requires that the RTC is at
      // progress "CK", not cancelled, and has no END_RTC_NUM; otherwise the sales return is
      // reported as not valid.
      stat.prepare(
          "UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND END_RTC_NUM IS NULL ");
      stat.setString("PROGRESS", "CK");
      stat.setString("RTC_NUM", rtcNum);
      stat.setString("CANCELLED", "F");
      if (stat.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault()
                    .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                new Object[] {
                    DataModel.getDefault().getCaption(
                        "SRC"), srcNum }));
      }

      String psaCtlr = null;
      stat.prepare(
          "SELECT PSA_CTLR FROM VENDER WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID ");
      stat.setBigDecimal("VENDER_ID", venderId);
      stat.setBigDecimal("OWNER_ID", vendeeId);
      ResultSet rs;
      rs = stat.executeQuery();
      if (rs.next()) {
        psaCtlr = rs.getString("PSA_CTLR");
      }
      rs.close();

      String isCms = null;
      // The PSA default for IS_CMS is looked up only when a PSA controller is found for this
      // vender and owner.
      if (psaCtlr != null) {
        stat.prepare(
            "SELECT DFLT_IS_CMS FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR ");
        stat.setBigDecimal("VENDER_ID", venderId);
        stat.setBigDecimal("VENDEE_ID", vendeeId);
        stat.setString("PSA_CTLR", psaCtlr);
        rs = stat.executeQuery();
        if (rs.next()) {
          isCms = rs.getString("DFLT_IS_CMS");
        }
        rs.close();
      }

      stat.prepare(
          "SELECT B.PRC_TYPE, C.PR_BRDG_MODE, D.IS_CMS FROM (((RTC A LEFT OUTER JOIN PRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE)) LEFT OUTER JOIN PRC C ON (A.RTC_NUM = C.RTC_NUM)) LEFT OUTER JOIN RTC_TYPE D ON (A.RTC_TYPE = D.RTC_TYPE)) WHERE A.RTC_NUM = :RTC_NUM");
      stat.setString("RTC_NUM", rtcNum);
      rs = stat.executeQuery();
      // The RTC row was locked above, so one row is expected. The outer joins can still give
      // null type, mode or IS_CMS.
      rs.next();
      String prcType = rs.getString("PRC_TYPE");
      String prBrdgMode = rs.getString("PR_BRDG_MODE");
      // IS_CMS from the RTC type is used only when no PSA default was found. The PSA value
      // has priority.
      if (isCms == null) {
        isCms = rs.getString("IS_CMS");
      }
      rs.close();

      PurchaseReturnContractHome hPrc = WaiterFactory
          .getWaiter(PurchaseReturnContractHome.class);
      VariantHolder prcStr = new VariantHolder();
      prcStr.value = new RecordSet[] { new RecordSet(), new RecordSet(),
          new RecordSet(), new RecordSet() };
      DeltaRecordSet[] dsAddPrc = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet() };
      if (!hPrc.getStructure(prcStr, message)) {
        throw new Exception(message.value);
      }
      RecordSet prc = ((RecordSet[]) prcStr.value)[0];
      RecordSet psc = ((RecordSet[]) prcStr.value)[1];
      RecordSet sad = ((RecordSet[]) prcStr.value)[2];
      RecordSet ead = ((RecordSet[]) prcStr.value)[3];

      HashMap map = new HashMap();
      map.put("VENDER_ID", null);
      map.put("VDR_FSCL_UNIT_ID", null);
      map.put("VDR_WAREH_ID", null);
      // The map renames fields while copying: the source VENDER_ID becomes VENDEE_ID and
      // VDR_FSCL_UNIT_ID becomes VDE_FSCL_UNIT_ID. The vender-side fields are then set from
      // the option map.
      map.put("VENDEE_ID", "VENDER_ID");
      map.put("VDE_FSCL_UNIT_ID", "VDR_FSCL_UNIT_ID");
      map.put("VDE_WAREH_ID", null);
      map.put("CANCELLED", null);
      map.put("SRC_DOC_TYPE", null);
      map.put("SRC_DOC_UNIT_ID", null);
      map.put("SRC_DOC_NUM", null);
      map.put("ST_UNIT_ID", null);
      map.put("ST_WAREH_ID", null);
      map.put("END_UNIT_ID", null);
      map.put("END_WAREH_ID", null);
      Record r = prc.append();
      r.copyFrom(src.getRecord(0), map);
      r.getField("VENDER_ID").setNumber(venderId);
      r.getField("VDR_WAREH_ID")
          .setNumber((BigDecimal) opt.get("VDR_WAREH_ID"));
      r.getField("VDE_WAREH_ID")
          .setNumber((BigDecimal) opt.get("VDE_WAREH_ID"));
      r.getField("TRAN_UNIT_ID")
          .setNumber((BigDecimal) opt.get("TRAN_UNIT_ID"));
      r.getField("PRC_TYPE").setString(prcType);
      // The bridge mode falls back to "D" when the RTC has no PRC row.
      r.getField("PR_BRDG_MODE")
          .setString(prBrdgMode != null ? prBrdgMode : "D");
      r.getField("AC_REQD").setString("F");
      r.getField("AC_BND").setString("F");
      r.getField("SR_FWDD").setString("F");
      r.getField("SRC_AUTO_GEN").setString("T");
      r.getField("SRC_AUTO_CHK").setString("T");
      // IS_CMS is set only when one of the lookups gave a value, so otherwise the
      // structure's default is kept.
      if (isCms != null) {
        r.getField("IS_CMS").setString(isCms);
      }
      r.getField("PRC_ATTR_1").setString((String) opt.get("PRC_ATTR_1"));
      r.getField("PRC_ATTR_2").setString((String) opt.get("PRC_ATTR_2"));
      r.getField("SRC_ATTR_1").setString((String) opt.get("SRC_ATTR_1"));
      r.getField("SRC_ATTR_2").setString((String) opt.get("SRC_ATTR_2"));
      r.post();

      Object pcMethod = null;
      PriceValue pp = new PriceValue();
      PriceValue mkp = new PriceValue();

      BigDecimal vdrWarehId = (BigDecimal) opt.get("VDR_WAREH_ID");
      BigDecimal vdeWarehId = (BigDecimal) opt.get("VDE_WAREH_ID");
      BigDecimal priceSrcVenderId = null;
      BigDecimal priceSrcOwnerId = null;
      // This statement is prepared once and reused for every line in the loop. No other
      // prepare may run on stat inside the loop.
      stat.prepare(
          "SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
      VariantHolder vSalesPrice = new VariantHolder();
      vSalesPrice.value = new PriceValue();
      SalesPriceHome hSalesPrice = WaiterFactory
          .getWaiter(SalesPriceHome.class);
      VariantHolder vRetailPrice = new VariantHolder();
      vRetailPrice.value = new PriceValue();
      RetailPriceHome hRetailPrice = WaiterFactory
          .getWaiter(RetailPriceHome.class);
      String priceSource = WaiterFactory
          .getWaiter(SysParameterHome.class).getValue(
              "PSC_RETAIL_PRICE_SOURCE");
      // A price source of "R" takes the markup price from the vender and its warehouse. Any
      // other value takes it from the vendee and its warehouse, or from the global id when
      // no vendee warehouse was given.
      if ("R".equals(priceSource)) {
        priceSrcVenderId = venderId;
        priceSrcOwnerId = vdrWarehId;
      } else {
        priceSrcVenderId = vendeeId;
        priceSrcOwnerId = vdeWarehId == null
            ? Global.GLOBAL_ID
            : vdeWarehId;
      }
      for (int i = 0; i < ssc.recordCount(); i++) {
        Record rr = psc.append();
        rr.copyFrom(ssc.getRecord(i), null);
        stat.setBigDecimal("PROD_ID",
            rr.getField("PROD_ID").getNumber());
        rs = stat.executeQuery();
        rs.next();
        BigDecimal prodClsId = rs.getBigDecimal("PROD_CLS_ID");
        rs.close();
        // The sales price is fetched again only when the product class changes
        if (pp == null ||
            !(prodClsId.equals(pp.prodClsId))) {
          if (!hSalesPrice.get(venderId, vendeeId, transactionType,
              rtcType, prodClsId, vSalesPrice, message)) {
            throw new Exception(message.value);
          }
          pp = (PriceValue) vSalesPrice.value;
        }

        // When no retail price is found, MK_UNIT_PRICE and MKV are left null rather than
        // failing the whole contract.
        if (hRetailPrice.get(priceSrcVenderId, priceSrcOwnerId, "PB",
            prodClsId, vRetailPrice, message)) {
          mkp = (PriceValue) vRetailPrice.value;
        } else {
          mkp = null;
        }

        rr.getField("UNIT_PRICE").setNumber(pp.unitPrice);
        rr.getField("DISC_RATE").setNumber(pp.discountRate);
        rr.getField("FNL_PRICE").setNumber(pp.finalPrice);
        rr.getField("TAX_RATE").setNumber(pp.taxRate);

        if (mkp != null) {
          rr.getField("MK_UNIT_PRICE").setNumber(mkp.finalPrice);
        } else {
          rr.getField("MK_UNIT_PRICE").setNumber(null);
        }
        BigDecimal qty = rr.getField("QTY").getNumber();
        // VAL is the final price times the quantity, for example 10.00 × 3 = 30.00.
        rr.getField("VAL").setNumber(pp.finalPrice.multiply(qty));
        // Tax is taken out of the tax-inclusive value: VAL / (1 + rate) × rate. For
        // example, 113 at a rate of 0.13 gives 113 / 1.13 × 0.13 = 13.
        rr.getField("TAX")
            .setNumber(
                new BigDecimal(
                    rr.getField("VAL").getNumber()
                        .doubleValue()
                        / (1 + pp.taxRate
                            .doubleValue())
                        * pp.taxRate.doubleValue()));
        BigDecimal mkUnitPrice = rr.getField("MK_UNIT_PRICE").getNumber();
        rr.getField("MKV").setNumber(
            mkUnitPrice != null ? mkUnitPrice.multiply(qty) : null);
      }

      // Detail sets may be absent from the get result, so each is copied only when present.
      if (st != null) {
        for (int i = 0; i < st.recordCount(); i++) {
          sad.append().copyFrom(st.getRecord(i), null);
        }
      }
      if (eadj != null) {
        for (int i = 0; i < eadj.recordCount(); i++) {
          ead.append().copyFrom(eadj.getRecord(i), null);
        }
      }

      // Each working set is turned into a delta of new records in the order header, lines,
      // sad, ead, which is the order add expects.
      RecordSetHelper.saveToDeltaRecordSet(prc, dsAddPrc[0]);
      RecordSetHelper.saveToDeltaRecordSet(psc, dsAddPrc[1]);
      RecordSetHelper.saveToDeltaRecordSet(sad, dsAddPrc[2]);
      RecordSetHelper.saveToDeltaRecordSet(ead, dsAddPrc[3]);
      // The new contract is added and confirmed before anything is linked. A failure in
      // either step throws and rolls back.
      if (hPrc.add(null, dsAddPrc, output, null, message) &&
          hPrc.confirm(output.value, null, message)) {
        // Each contract is attached to the other's number: the sales return gets the new
        // RTC_NUM and the purchase return gets the original one.
        if (hSrc.attach(input, dsAddPrc[0].getNewRecord(0).getField("RTC_NUM").getString(),
            message) &&
            hPrc.attach(output.value, rtcNum, message)) {
          // SR_BRDG_MODE from the sales return is written to every SRC row sharing the
          // original RTC_NUM.
          stat.prepare(
              "UPDATE SRC SET SR_BRDG_MODE = :SR_BRDG_MODE WHERE RTC_NUM = :RTC_NUM");
          stat.setString("SR_BRDG_MODE",
              src.getRecord(0).getField("SR_BRDG_MODE").getString());
          stat.setString("RTC_NUM", rtcNum);
          stat.executeUpdate();

          // Check the new contract when the requested progress is "CK"
          if (opt.get("PROGRESS").toString().equals("CK")) {
            if (!hPrc.check(output.value, null, message)) {
              throw new Exception(message.value);
            }
          }
        } else {
          throw new Exception(message.value);
        }
      } else {
        throw new Exception(message.value);
      }
      stat.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Any failure marks the whole transaction for rollback, including the row locks and
      // the added contract, and returns false with the message filled in.
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean completeReceive(Object key,
    VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder)
    throws RemoteException {
  try {
    BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
    String srcNum = (String) ((Object[]) key)[1];
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    // The self-assignment changes no data; it only checks that the SRC row exists and is not
    // suspended, and it locks that row for the rest of the transaction. A zero row count means
    // the document is missing or suspended.
    statement.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");

    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("SRC_NUM", srcNum);
    statement.setString("SUSPENDED", "F");
    if (statement.executeUpdate() == 0) {
    throw new IllogicException(MessageFormat.format(DataModel
      .getDefault().getSentence(
        "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), DataModel
      .getDefault().getCaption("SRC"), srcNum));
    }

    statement
      .prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_INVD, B.VDR_WAREH_ID, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.RTNA_INVD, B.ACC_ENABLED, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("SRC_NUM", srcNum);
    ResultSet rtcRow = statement.executeQuery();
    rtcRow.next();
    String rtcNum = rtcRow.getString("RTC_NUM");
    BigDecimal venderId = rtcRow.getBigDecimal("VENDER_ID");
    BigDecimal vendeeId = rtcRow.getBigDecimal("VENDEE_ID");
    BigDecimal vdrWarehId = rtcRow.getBigDecimal("VDR_WAREH_ID");
    boolean bxiEnabled = BoolStr.getBoolean(rtcRow
      .getString("BXI_ENABLED"));
    boolean accEnabled = BoolStr.getBoolean(rtcRow
      .getString("ACC_ENABLED"));
    // Pending stock is kept against the vender warehouse, or against the vender itself when no
    // warehouse is set.
    BigDecimal stockWarehId = vdrWarehId;
    if (stockWarehId == null) {
    stockWarehId = venderId;
    }
    String execRtcNum = rtcRow.getString("EXEC_RTC_NUM");
    boolean vdeInvd = BoolStr.getBoolean(rtcRow.getString("VDE_INVD"));
    BigDecimal vdrFscalUnitId = rtcRow.getBigDecimal("VDR_FSCL_UNIT_ID");
    BigDecimal vdeFscalUnitId = rtcRow.getBigDecimal("VDE_FSCL_UNIT_ID");
    BigDecimal tranUnitId = rtcRow.getBigDecimal("TRAN_UNIT_ID");
    boolean isSrItmd = BoolStr.getBoolean(rtcRow.getString("IS_SR_ITMD"));
    boolean isPrItmd = BoolStr.getBoolean(rtcRow.getString("IS_PR_ITMD"));
    String itmdRtcNum = rtcRow.getString("ITMD_RTC_NUM");
    rtcRow.close();

    SysParameterHome sysParameter = WaiterFactory
      .getWaiter(SysParameterHome.class);

    String purchaseDataPrivilege = sysParameter
      .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
    SysUserPaHome sysUserPa = WaiterFactory
      .getWaiter(SysUserPaHome.class);

    // The PURCHASE_DATA_PRIVILEGE_FIELD parameter decides which ids must pass the privilege
    // check. The fallback branch needs only one of the vendee or the warehouse to pass, but
    // the "VENDEE AND WAREHOUSE" branch needs both.
    if (purchaseDataPrivilege.equals("VENDEE")) {
    if (!sysUserPa.validate(null,
      "SALES_RETURN_CONTRACT_CLOSE", vendeeId,
      errorHolder)) {
      throw new Exception(errorHolder.value);
    }
    } else if (purchaseDataPrivilege
      .equals("WAREHOUSE")) {
    if (!sysUserPa.validate(null,
      "SALES_RETURN_CONTRACT_CLOSE",
      vdrWarehId, errorHolder)) {
      throw new Exception(errorHolder.value);
    }
    } else if (purchaseDataPrivilege
      .equals("VENDEE AND WAREHOUSE")) {
    if (!sysUserPa.validate(null,
      "SALES_RETURN_CONTRACT_CLOSE", vendeeId,
      errorHolder)
      || !sysUserPa.validate(null,
        "SALES_RETURN_CONTRACT_CLOSE",
        vdrWarehId, errorHolder)) {
      throw new Exception(errorHolder.value);
    }
    } else {
    if (!sysUserPa.validate(null,
      "SALES_RETURN_CONTRACT_CLOSE", vendeeId,
      errorHolder)
      && !sysUserPa
        .validate(
          null,
          "SALES_RETURN_CONTRACT_CLOSE",
          vdrWarehId, errorHolder)) {
      throw new Exception(errorHolder.value);
    }
    }

    // Moving the contract to "RD" only works from the expected prior state: "DD" when the
    // vendee is invoiced, "CK" otherwise. The contract must also be uncancelled and effective.
    // If no row matches, the whole receive fails and is rolled back.
    statement
      .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
    statement.setString("RTC_NUM", rtcNum);
    statement.setString("NEW_PROGRESS", "RD");
    if (vdeInvd) {
    statement.setString("PROGRESS", "DD");
    } else {
    statement.setString("PROGRESS", "CK");
    }
    statement.setString("CANCELLED", "F");
    statement.setString("EFFECTIVE", "T");
    if (statement.executeUpdate() == 0) {
    throw new IllogicException(MessageFormat.format(DataModel
      .getDefault().getSentence(
        "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), DataModel
      .getDefault().getCaption("SRC"), srcNum));
    }

    // An intermediate contract may only complete once its executing contract has already
    // reached "RD".
    if ((isSrItmd || isPrItmd) && execRtcNum != null) {
    statement
      .prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
    statement.setString("RTC_NUM", execRtcNum);
    statement.setString("PROGRESS", "RD");
    ResultSet progressSet = statement.executeQuery();
    if (!progressSet.next()) {
      throw new IllogicException(MessageFormat.format(DataModel
        .getDefault().getSentence(
          "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
        DataModel.getDefault().getCaption("SRC"), srcNum));
    }
    progressSet.close();
    }

    SalesReturnContractHome returnContractHome = WaiterFactory
      .getWaiter(SalesReturnContractHome.class);
    // Pending stock deregistration and supply-difference registration happen only for direct
    // contracts, not intermediate ones.
    if (!isPrItmd && !isSrItmd) {
    deregisterReceivingTask(key);
    // Deregister pending
    String docType;
    if (vdeInvd) {
      docType = "IT";
    } else {
      docType = "EP";
    }
    if (bxiEnabled) {
      AssortedStockHome assortedStock = WaiterFactory
        .getWaiter(AssortedStockHome.class);
      if (!assortedStock.deregisterPending(stockWarehId, docType,
        "SRC", unitId, srcNum, errorHolder)) {
      throw new Exception(errorHolder.value);
      }
    } else {
      StockHome stock = WaiterFactory
        .getWaiter(StockHome.class);
      if (!stock.deregisterPending(stockWarehId, docType, "SRC",
        unitId, srcNum, errorHolder)) {
      throw new Exception(errorHolder.value);
      }
    }

    RecordSet records = new RecordSet();
    if (bxiEnabled) { // Register supply differences
      // Only lines where the received amount differs from the contracted amount are
      // registered. A null received value counts as zero, so for example a contracted BOX of
      // 5 with no receipt registers -5.
      statement
        .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
      statement.setString("RTC_NUM", rtcNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
        records);

      SupplyBxiHome supplyBxi = WaiterFactory
        .getWaiter(SupplyBxiHome.class);
      if (!supplyBxi.register(unitId, "SRC", srcNum, records,
        errorHolder)) {
      throw new Exception(errorHolder.value);
      }
    } else { // Register supply differences
      statement
        .prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
      statement.setString("RTC_NUM", rtcNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
        records);

      SupplyHome supply = WaiterFactory
        .getWaiter(SupplyHome.class);
      if (!supply.register(unitId, "SRC", srcNum, records,
        errorHolder)) {
      throw new Exception(errorHolder.value);
      }
    }
    }

    // Money is revoked in three cases: an intermediate contract when the controller parameter
    // is "I", a direct contract that has an intermediate contract when the parameter is "E",
    // or a direct contract with no intermediate contract at all. Every other combination skips
    // the revoke.
    if (((isSrItmd || isPrItmd) && sysParameter.getValue(
      "INTERMEDIATE_PS_MONEY_CONTROLLER").equals(
      "I"))
      || (!isSrItmd
        && !isPrItmd
        && itmdRtcNum != null
        && sysParameter
          .getValue(
            "INTERMEDIATE_PS_MONEY_CONTROLLER")
          .equals(
            "E"))
      || (!isSrItmd && !isPrItmd && itmdRtcNum == null)) {
    String transitControlMode = sysParameter
      .getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
    BigDecimal controlFscalUnitId;
    // The transit unit controls the money only when it is set and the mode is "T". Otherwise
    // the vendee fiscal unit controls it.
    if (!(tranUnitId == null || !transitControlMode
      .equals("T"))) {
      controlFscalUnitId = tranUnitId;
    } else {
      controlFscalUnitId = vdeFscalUnitId;
    }
    // A revoke is booked only when both fiscal units are known and differ, and accounting is
    // enabled for the contract.
    if ((vdrFscalUnitId != null && controlFscalUnitId != null && vdrFscalUnitId
      .compareTo(controlFscalUnitId) != 0)
      && accEnabled) {
      CurrentAccountBookerHome currentAccountBooker = WaiterFactory
        .getWaiter(CurrentAccountBookerHome.class);
      String revokeType = "RV";
      String revokeNote = null;
      Date date = WaiterFactory
        .getWaiter(SysInformationHome.class).date();
      if (!currentAccountBooker.revoke(vdrFscalUnitId,
        Global.GLOBAL_ID, date, "SRC", unitId, srcNum,
        revokeType, revokeNote, "", errorHolder)) {
      throw new Exception(errorHolder.value);
      }
    }
    }

    if (!isPrItmd && !isSrItmd) {
    // A difference event is raised only for price-generated, single-implementation contracts
    // where some line's delivered quantity is not equal to its received quantity. Only the
    // first matching row is read.
    statement
      .prepare("SELECT B.DR_DIFF_JGD, B.VDE_WAREH_ID, B.VDR_WAREH_ID FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
        + "INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND B.PRC_GEN = :PRC_GEN AND B.MULTI_IMPL = :MULTI_IMPL AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("SRC_NUM", srcNum);
    statement.setString("PRC_GEN", "T");
    statement.setString("MULTI_IMPL", "F");
    ResultSet drSet = statement.executeQuery();
    if (drSet.next()) {
      TdfEventHome tdfEvent = WaiterFactory
        .getWaiter(TdfEventHome.class);
      // The first three slots hold the peer document's unit, type and number, and the last
      // three hold this SRC document. The warehouse lookups below rely on this order.
      Object[] srcDocKeys = new Object[6];
      srcDocKeys[0] = (BigDecimal) ((Object[]) getPeerKey(key))[0];
      srcDocKeys[1] = getPeerType();
      srcDocKeys[2] = (String) ((Object[]) getPeerKey(key))[1];
      srcDocKeys[3] = unitId;
      srcDocKeys[4] = "SRC";
      srcDocKeys[5] = srcNum;

      HashMap map = new HashMap();
      BigDecimal delivWarehId = drSet
        .getBigDecimal("VDE_WAREH_ID");
      BigDecimal rcvWarehId = drSet.getBigDecimal("VDR_WAREH_ID");
      String drDiffJgd = drSet.getString("DR_DIFF_JGD");
      drSet.close();
      map.put("DR_DIFF_JGD", drDiffJgd);

      // When the contract has no vendee warehouse, it is taken from the effective delivery
      // ("D") record of the peer document.
      if (delivWarehId == null) {
      statement
        .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
      statement.setBigDecimal("SRC_DOC_UNIT_ID",
        (BigDecimal) srcDocKeys[0]);
      statement.setString("SRC_DOC_TYPE",
        (String) srcDocKeys[1]);
      statement.setString("SRC_DOC_NUM",
        (String) srcDocKeys[2]);
      statement.setString("DR_TYPE",
        "D");
      statement.setString("EFFECTIVE", "T");
      ResultSet warehSet = statement.executeQuery();
      if (warehSet.next()) {
        delivWarehId = warehSet.getBigDecimal("WAREH_ID");
      }
      warehSet.close();
      }
      // When the contract has no vender warehouse, it is taken from the effective receiving
      // ("R") record of this SRC document.
      if (rcvWarehId == null) {
      statement
        .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
      statement.setBigDecimal("SRC_DOC_UNIT_ID",
        (BigDecimal) srcDocKeys[3]);
      statement.setString("SRC_DOC_TYPE",
        (String) srcDocKeys[4]);
      statement.setString("SRC_DOC_NUM",
        (String) srcDocKeys[5]);
      statement.setString("DR_TYPE",
        "R");
      statement.setString("EFFECTIVE", "T");
      ResultSet warehSet = statement.executeQuery();
      if (warehSet.next()) {
        rcvWarehId = warehSet.getBigDecimal("WAREH_ID");
      }
      warehSet.close();
      }
      map.put("DELIV_WAREH_ID", delivWarehId);
      map.put("RCV_WAREH_ID", rcvWarehId);
      // The event is skipped when no receiving warehouse could be found. A missing delivery
      // warehouse does not stop it.
      if ((rcvWarehId != null)
        && (!tdfEvent.register(srcDocKeys, map, errorHolder))) {
      throw new Exception(errorHolder.value);
      }
    }
    } else {
    // For an intermediate contract, completing here restarts receiving on its linked contract.
    if (itmdRtcNum != null) {
      if (!returnContractHome.restartReceive(
        returnContractHome.getKeyByInnerId(itmdRtcNum),
        null, errorHolder)) {
      throw new Exception(errorHolder.value);
      }
    }
    }
    statement.close();
    // When no holder is given, the call returns success without loading the document.
    return (dataHolder == null ? true : returnContractHome.get(key,
      dataHolder, errorHolder));
  } catch (Exception e) {
    ExceptionFormat.format(e, errorHolder);
    TxUnit.setRollback();
    return false;
  }
  }

  public boolean restartReceive(Object record, VariantHolder<Object> result, VariantHolder<String> msg)
    throws RemoteException
  {
    try
    {
      BigDecimal unitId = (BigDecimal)((Object[])record)[0];
      String srcNum = (String)((Object[])record)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The no-op update matches only a non-suspended SRC row and takes its row lock, so a
      // missing or suspended document fails here before any other work starts.
      stmt.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SRC_NUM", srcNum);
      stmt.setString("SUSPENDED", "F");
      if(stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"), new Object[] {
          DataModel.getDefault().getCaption("SRC"), srcNum
        }));
      stmt.prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_INVD, B.VDR_WAREH_ID, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, $IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SRC_NUM", srcNum);
      ResultSet rs = stmt.executeQuery();
      // The first update already proved the SRC row exists, so the join is assumed to return
      // one row and next() is not checked.
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
      // Stock is booked against the vendor warehouse if one is set, otherwise against the
      // vendor itself.
      BigDecimal stkUnitId = vdrWarehId == null ? venderId : vdrWarehId;
      String execRtcNum = rs.getString("EXEC_RTC_NUM");
      boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
      BigDecimal vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      String rtnAccSite = rs.getString("RTN_ACC_SITE");
      BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
      rs.close();
      SysParameterHome sysParam = WaiterFactory.getWaiter(com.jalratro.workbench.config.homeintf.SysParameterHome.class);
      String prcDpf = sysParam.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);
      // The PURCHASE_DATA_PRIVILEGE_FIELD parameter decides which unit the user needs the
      // reuse privilege on. For an unrecognised value, a pass on either the vendee or the
      // warehouse is enough.
      if(prcDpf.equals("VENDEE"))
      {
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vendeeId, msg))
          throw new Exception(msg.value);
      } else
      if(prcDpf.equals("WAREHOUSE"))
      {
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vdrWarehId, msg))
          throw new Exception(msg.value);
      } else
      if(prcDpf.equals("VENDEE AND WAREHOUSE"))
      {
        if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vendeeId, msg) || !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vdrWarehId, msg))
          throw new Exception(msg.value);
      } else
      if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vendeeId, msg) && !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vdrWarehId, msg))
        throw new Exception(msg.value);
      // Only a contract that is effective, not cancelled and still at progress RD can be
      // moved back; zero updated rows means it has already moved on or was voided, and the
      // restart is refused.
      stmt.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
      stmt.setString("RTC_NUM", rtcNum);
      if(vdeInvd)
        stmt.setString("NEW_PROGRESS", "DD");
      else
        stmt.setString("NEW_PROGRESS", "CK");
      stmt.setString("PROGRESS", "RD");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");
      if(stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"), new Object[] {
          DataModel.getDefault().getCaption("SRC"), srcNum
        }));
      // For an intermediate contract, the executing contract must already be at the progress
      // expected for this restart (CK when the vendee is invoiced, DD otherwise); if it
      // isn't, the restart is rejected.
      if((isSrItmd || isPrItmd) && execRtcNum != null)
      {
        stmt.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
        stmt.setString("RTC_NUM", execRtcNum);
        stmt.setString("PROGRESS", vdeInvd ? "CK" : "DD");
        ResultSet rs2 = stmt.executeQuery();
        if(!rs2.next())
          throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), new Object[] {
            DataModel.getDefault().getCaption("SRC"), srcNum
          }));
        rs2.close();
      }
      SalesReturnContractHome thisHome = WaiterFactory.getWaiter(com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome.class);
      boolean simpleSrc = !isPrItmd && !isSrItmd;
      if(simpleSrc)
      {
        // The peer event is deregistered only for a plain contract flagged PRC_GEN = T,
        // MULTI_IMPL = F and EFFECTIVE = T.
        stmt.prepare("SELECT A.RTC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.UNIT_ID = :UNIT_ID  AND A.SRC_NUM = :SRC_NUM AND B.PRC_GEN = :PRC_GEN AND B.MULTI_IMPL = :MULTI_IMPL AND B.EFFECTIVE = :EFFECTIVE ");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SRC_NUM", srcNum);
        stmt.setString("PRC_GEN", "T");
        stmt.setString("MULTI_IMPL", "F");
        stmt.setString("EFFECTIVE", "T");
        ResultSet rs2 = stmt.executeQuery();
        if(rs2.next())
        {
          TdfEventHome tdfEventHome = WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome.class);
          if(!tdfEventHome.deregister(new Object[] {
(BigDecimal)((Object[])getPeerKey(record))[0], getPeerType(), (String)((Object[])getPeerKey(record))[1], unitId, "SRC", srcNum
}, msg))
            throw new Exception(msg.value);
        }
        rs2.close();
      }
      // The money step runs in three cases: an intermediate contract when the controller
      // parameter is I; a plain contract linked to an intermediate one when it is E; or a
      // plain contract with no intermediate link.
      if((isSrItmd || isPrItmd) && sysParam.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I") || !isSrItmd && !isPrItmd && itmdRtcNum != null && sysParam.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E") || !isSrItmd && !isPrItmd && itmdRtcNum == null)
      {
        Date curDate = WaiterFactory.getWaiter(com.jalratro.workbench.homeintf.SysInformationHome.class).date();
        String tpmcm = sysParam.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        // With transit money control set to T and a transit unit present, the transit unit
        // takes the money; otherwise the vendee fiscal unit does.
        BigDecimal psMoneyFscalUnitId = tranUnitId != null && tpmcm.equals("T") ? tranUnitId : vdeFscalUnitId;
        // Nothing is booked when both sides share one fiscal unit. vdrFscalUnitId is
        // compared without a null check, so it must be set whenever the other unit is.
        if(psMoneyFscalUnitId != null && vdrFscalUnitId.compareTo(psMoneyFscalUnitId) != 0)
          if(accEnabled && rtnAccSite.equals("CK"))
          {
            BigDecimal vdrAccUnitId = getCurrentAccountId(vdrFscalUnitId, psMoneyFscalUnitId);
            if(vdrAccUnitId != null)
            {
              CurrentAccountBookerHome accountBookerHome = WaiterFactory.getWaiter(com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome.class);
              String accVchType = "RV";
              String accNarr = null;
              if(accVal == null)
                accVal = BigDecimal.ZERO;
              // A zero value posts no voucher; a null value was already treated as
              // zero above.
              if(accVal.compareTo(BigDecimal.ZERO) != 0 && !accountBookerHome.accredit(vdrFscalUnitId, vdrAccUnitId, curDate, "SRC", unitId, srcNum, accVchType, accNarr, BigDecimal.ZERO, accVal, "", msg))
                throw new Exception(msg.value);
            }
          }
      }
      // An intermediate contract does not touch stock itself; it restarts receiving on its
      // intermediate contract through the home interface, and that call does its own stock
      // and supply registration.
      if(!simpleSrc)
      {
        if(itmdRtcNum != null)
          if(!thisHome.restartReceive(thisHome.getKeyByInnerId(itmdRtcNum), null, msg))
            throw new Exception(msg.value);
      } else
      {
        RecordSet stkData = new RecordSet();
        if(bxiEnabled)
        {
          // Box mode registers box quantities (BOX read as QTY) through the
          // assorted-stock and box supply services; otherwise the detail lines go
          // through plain stock and supply.
          stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM RTC_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.RTC_NUM = :RTC_NUM");
          stmt.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), stkData);
          AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome.class);
          // Both registrations use pending type EP for this SRC and pass the same rows,
          // so stock and supply stay in step.
          if(!assortedStockHome.registerPending(stkUnitId, "EP", "SRC", unitId, srcNum, stkData, false, msg))
            throw new Exception(msg.value);
          SupplyBxiHome supplyBxiHome = WaiterFactory.getWaiter(com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome.class);
          if(!supplyBxiHome.register(unitId, "SRC", srcNum, stkData, msg))
            throw new Exception(msg.value);
        } else
        {
          stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.RTC_NUM = :RTC_NUM ");
          stmt.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), stkData);
          StockHome stockHome = WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.StockHome.class);
          if(!stockHome.registerPending(stkUnitId, "EP", "SRC", unitId, srcNum, stkData, false, msg))
            throw new Exception(msg.value);
          SupplyHome supplyHome = WaiterFactory.getWaiter(com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome.class);
          if(!supplyHome.register(unitId, "SRC", srcNum, stkData, msg))
            throw new Exception(msg.value);
        }
      }
      // The receiving task is registered again only for a plain contract, after stock has
      // been registered.
      if(simpleSrc)
        registerReceivingTask(record, Boolean.valueOf(false));
      // A null result holder asks for a status only, as the nested intermediate call does;
      // otherwise the refreshed record is loaded.
      return result == null ? true : thisHome.get(record, result, msg);
    }
    catch(Exception e)
    {
      // Every failure is written into msg and the transaction is marked for rollback, so
      // earlier updates in this call are undone and the method returns false.
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
    }
    return false;
  }
}
