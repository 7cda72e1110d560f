package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server-side implementation of the purchase return contract home; each public method runs inside
 * the current TxUnit transaction and reports failure through the message holder instead of
 * throwing.
 */
public class PurchaseReturnContractWaiter
    implements PurchaseReturnContractHome {

  private static final ResourceBundle resourceBundle = ResourceBundle.
      getBundle(PurchaseReturnContractWaiter.class.getPackage().getName() +
                ".Res");

  // Checks a purchase return contract: updates its progress, registers stock
  // and money effects, and forwards the contract when configured.
  public boolean check(Object keys, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
    // Any failure from here on is formatted into message and the whole transaction is marked for
    // rollback, so partial updates made before a later step fails are never kept.
    try {
      // keys must be an Object[] of {unit id, PRC number}; any other shape fails with a cast error
      // that surfaces as a false return.
      BigDecimal unitId = (BigDecimal) ( (Object[]) keys)[0];
      String prcNum = (String) ( (Object[]) keys)[1];

      SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sysInformation.now();
      Date date = sysInformation.date();

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());

      // Stamping the checker first doubles as a state guard: a suspended or unknown PRC updates
      // zero rows and the check stops before anything else is touched.
      sql.prepare(
          "UPDATE PRC SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
      sql.setBigDecimal("CHKR_ID",
                        (BigDecimal) WaiterFactory.getSession().getContext().
                        getTopic("USER_ID"));
      sql.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      sql.setBigDecimal("UNIT_ID", unitId);
      sql.setString("PRC_NUM", prcNum);
      sql.setString("SUSPENDED", "F");
      if (sql.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("PRC"),
            prcNum));
      }

      ResultSet rs = null;
      String rtcNum = null;
      boolean bxiEnabled = false;
      boolean srcGen = false;
      String progress = null;
      BigDecimal vdeWarehId = null;
      BigDecimal vendeeId = null;
      BigDecimal vdrFscalUnitId = null;
      BigDecimal vdeFscalUnitId = null;
      BigDecimal tranUnitId = null;
      BigDecimal ttlVal = null;
      BigDecimal venderId = null;
      boolean rtnaInvd = false;
      boolean accEnabled = false;
      BigDecimal accVal = null;
      String rtnAccSite = null;
      boolean is_SR_ITMD = false;
      boolean is_PR_ITMD = false;
      String itmdRtcNum = null;
      boolean pscReqd = false;
      String pscNum = null;
      String stRtcNum = null;
      BigDecimal stUnitId = null;
      BigDecimal stWarehId = null;
      String srcDocType = null;
      // The SRC join is a left outer join, so contracts with no sales return contract still return
      // one row; only the first row is read, and a missing row makes rs.next() return false so the
      // field reads fail.
      sql.prepare(
          "SELECT B.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.BXI_ENABLED, B.VDR_INVD, B.TRAN_UNIT_ID, B.ACC_ENABLED, B.RTNA_INVD, RTN_ACC_SITE, B.SRC_GEN, B.PROGRESS, B.MULTI_IMPL, B.TTL_VAL, C.SRC_NUM, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, $IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.PSC_REQD, B.PSC_NUM, B.ST_RTC_NUM, B.ST_UNIT_ID, B.ST_WAREH_ID, B.SRC_DOC_TYPE FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
      sql.setBigDecimal("UNIT_ID", unitId);
      sql.setString("PRC_NUM", prcNum);
      rs = sql.executeQuery();
      rs.next();
      rtcNum = rs.getString("RTC_NUM");
      bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
      progress = rs.getString("PROGRESS");
      vdeWarehId = rs.getBigDecimal("VDE_WAREH_ID");
      vendeeId = rs.getBigDecimal("VENDEE_ID");
      vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      ttlVal = rs.getBigDecimal("TTL_VAL");
      venderId = rs.getBigDecimal("VENDER_ID");
      rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
      accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
      accVal = rs.getBigDecimal("ACC_VAL");
      rtnAccSite = rs.getString("RTN_ACC_SITE");
      is_SR_ITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      is_PR_ITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      pscReqd = BoolStr.getBoolean(rs.getString("PSC_REQD"));
      pscNum = rs.getString("PSC_NUM");
      stRtcNum = rs.getString("ST_RTC_NUM");
      stUnitId = rs.getBigDecimal("ST_UNIT_ID");
      stWarehId = rs.getBigDecimal("ST_WAREH_ID");
      srcDocType = rs.getString("SRC_DOC_TYPE");
      rs.close();

      SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class);
      String dataPrivilegeField = sysParameter.getValue(
          "PURCHASE_DATA_PRIVILEGE_FIELD");
      // The privilege rule depends on PURCHASE_DATA_PRIVILEGE_FIELD: VENDER or WAREHOUSE checks
      // one id, the combined value needs both, and any other value passes if either id validates.
      if (dataPrivilegeField.equals("VENDER")) {
        //Check 2nd level privilege
        if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", venderId,
                             message)) {
          throw new Exception(message.value);
        }
      }
      else if (dataPrivilegeField.equals("WAREHOUSE")) {
        //Check 2nd level privilege
        if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", vdeWarehId,
                             message)) {
          throw new Exception(message.value);
        }
      }
      else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        //Check 2nd level privilege
        if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", venderId,
                             message) ||
            !userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", vdeWarehId,
                             message)) {
          throw new Exception(message.value);
        }
      }
      else {
        //Check 2nd level privilege
        if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", venderId,
                             message) &&
            !userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", vdeWarehId,
                             message)) {
          throw new Exception(message.value);
        }
      }

      String newProgress;
      String effective;
      // A confirmed contract generated from a sales return contract only reaches executive check
      // and stays ineffective; every other check makes the contract effective.
      if (progress.equals("CN") && srcGen) {
        newProgress = "EK"; //Executive check
        effective = "F";
      }
      else {
        newProgress = "CK"; //Check
        effective = "T";
      }
      // The PROGRESS filter makes the check apply once: only confirmed or check-revoked,
      // uncancelled contracts move on, so a second check on the same contract fails here.
      sql.prepare(
          "UPDATE RTC SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      sql.setString("NEW_PROGRESS", newProgress);
      sql.setString("EFFECTIVE", effective);
      sql.setString("RTC_NUM", rtcNum);
      sql.setString("PROG_1", "CN"); //Confirm
      sql.setString("PROG_2", "RK"); //Revoke Check
      sql.setString("CANCELLED", "F");
      if (sql.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("PRC"),
            prcNum));
      }

      // This validation runs after the contract was made effective, so the sums below already
      // include this contract's own boxes and quantities.
      if (pscReqd) {
        String msg = "";

        //Validate box
        if (bxiEnabled) {
          ProductBxiHome productBxi = (ProductBxiHome) WaiterFactory.getWaiter(
              ProductBxiHome.class);
          // Lists each product class, color, edition and size-group key whose boxes on all
          // effective, uncancelled contracts for the PSC exceed delivered boxes, or that the PSC
          // lacks entirely; for example 12 requested against 10 delivered reports an over count of
          // 2.
          sql.prepare(
              "SELECT B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, A.CR_BOX - $IIF$(C.PROD_CLS_ID IS NULL, 0, C.DELIV_BOX) AS OVER_BOX FROM (((SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS CR_BOX FROM (RTC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.PSC_NUM = :PSC_NUM AND A.EFFECTIVE = '" + "T" +
              "' AND A.CANCELLED = '" + "F" +
              "' GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) A " +
              "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
              "LEFT OUTER JOIN PSC_BXI C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND " +
              "A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)) " +
              "WHERE C.PROD_CLS_ID IS NULL OR A.CR_BOX > C.DELIV_BOX");
          sql.setString("PSC_NUM", pscNum);
          rs = sql.executeQuery();
          while (rs.next()) {
            Object[] prodClsKey = new Object[] {
                rs.getString("PROD_CLS_CODE"),
                rs.getBigDecimal("COLOR_ID"),
                rs.getString("EDITION"),
                rs.getString("EGN_STR")};
            if (msg.length() > 0) {
              msg += "\n";
            }
            msg +=
                MessageFormat.format(resourceBundle.getString(
                "MSG_BOX_OVER_THAN_PSC"),
                                     productBxi.getDescription(prodClsKey),
                                     DataModel.getDefault().getCaption("PSC"),
                                     rs.getBigDecimal("OVER_BOX"));
          }
          rs.close();

          // Box overruns are reported and the check fails before quantities are examined, so the
          // quantity messages appear only once boxes are within limits.
          if (msg.length() > 0) {
            throw new Exception(msg);
          }
        }

        //Validate qty
        sql.prepare(
            "SELECT B.PROD_CODE, A.CR_QTY - $IIF$(C.PROD_ID IS NULL, 0, C.DELIV_QTY) AS OVER_QTY FROM (((SELECT A.PSC_NUM, B.PROD_ID, SUM(B.QTY) AS CR_QTY FROM (RTC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.PSC_NUM = :PSC_NUM AND A.EFFECTIVE = '" + "T" +
            "' AND A.CANCELLED = '" + "F" +
            "' GROUP BY A.PSC_NUM, B.PROD_ID) A " +
            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
            "LEFT OUTER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_ID = C.PROD_ID)) " +
            "WHERE C.PROD_ID IS NULL OR A.CR_QTY > C.DELIV_QTY");
        sql.setString("PSC_NUM", pscNum);
        rs = sql.executeQuery();

        msg = "";
        while (rs.next()) {
          if (msg.length() > 0) {
            msg += "\n";
          }
          msg +=
              MessageFormat.format(resourceBundle.getString(
              "MSG_QTY_OVER_THAN_PSC"),
                                   rs.getString("PROD_CODE"),
                                   DataModel.getDefault().getCaption("PSC"),
                                   rs.getBigDecimal("OVER_QTY"));
        }
        rs.close();

        if (msg.length() > 0) {
          throw new Exception(msg);
        }
      }

      // Quotas are frozen only for direct returns whose RTNA_INVD flag is set; intermediate
      // contracts do not freeze.
      if (!is_SR_ITMD && !is_PR_ITMD && rtnaInvd) {
        //Freeze vender Purchase return qta
        PurchaseAgreementHome purchaseAgreement = (PurchaseAgreementHome)
            WaiterFactory.
            getWaiter(PurchaseAgreementHome.class);
        VariantHolder purchaseAgreementRecordSets = new VariantHolder();
        // Only slot 0 is prefilled; the agreement header is read from its first record, so a
        // vendor without an agreement record fails at getRecord(0).
        RecordSet[] recordSets = new RecordSet[4];
        recordSets[0] = new RecordSet();
        purchaseAgreementRecordSets.value = recordSets;

        if (!purchaseAgreement.getByVendee(venderId,
                                           purchaseAgreementRecordSets,
                                           message)) {
          throw new Exception(message.value);
        }

        String rtnCtrl = ( (RecordSet[]) purchaseAgreementRecordSets.value)[0].
            getRecord(0).getField("RTN_CTRL").getString();
        // Q freezes per-product-class quantities and V freezes the contract's total value; any
        // other control value freezes nothing.
        if (rtnCtrl.equals("Q")) {
          RecordSet wrqsRecordSet = new RecordSet();

          sql.prepare(
              "SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY FROM ( RTC_DTL A " +
              "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
              "WHERE A.RTC_NUM = :RTC_NUM " +
              "GROUP BY B.PROD_CLS_ID "
              );
          sql.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(sql.executeQuery(), wrqsRecordSet);

          PurchaseRtqQuotaHome purchaseRtqQuota = (PurchaseRtqQuotaHome)
              WaiterFactory.
              getWaiter(PurchaseRtqQuotaHome.class);
          if (!purchaseRtqQuota.freeze(venderId, "PRC", unitId, prcNum,
                                       wrqsRecordSet, message)) {
            throw new Exception(message.value);
          }
        }
        else if (rtnCtrl.equals("V")) {
          PurchaseRtvQuotaHome purchaseRtvQuota = (PurchaseRtvQuotaHome)
              WaiterFactory.
              getWaiter(PurchaseRtvQuotaHome.class);
          if (!purchaseRtvQuota.freeze(venderId, "PRC", unitId, prcNum, ttlVal,
                                       message)) {
            throw new Exception(message.value);
          }
        }
      }

      //Register pending stock & demand
      String stockType = null;
      String docStockTypeHolding = sysParameter.getValue(
          "DOC_STOCK_TYPE_HOLDING");
      // An empty DOC_STOCK_TYPE_HOLDING leaves stockType null, and every value other than CM falls
      // back to blocked stock.
      if (docStockTypeHolding.length() > 0) {
        PatternedCodeTable docStockTypePct = new PatternedCodeTable(
            docStockTypeHolding);
        stockType = (String) docStockTypePct.get(new String[] {
                                                 "PRC"}, null);
      }
      if (stockType == null || !stockType.equals("CM")) {
        stockType = "BK"; //Blocked
      }
      RecordSet wrqsRecordSet = new RecordSet();
      // Stock, demand and box reattachment are registered only for contracts that are neither
      // sales nor purchase intermediates.
      if (!is_SR_ITMD && !is_PR_ITMD) {
        if (bxiEnabled) { //Box enabled
          sql.prepare(
              "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM RTC_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.RTC_NUM = :RTC_NUM");
          sql.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(sql.executeQuery(), wrqsRecordSet);

          AssortedStockHome stock = (AssortedStockHome) WaiterFactory.getWaiter(
              AssortedStockHome.class);
          // The box path falls back to the vendee only when the warehouse id is null, while the
          // detail path below also treats a zero warehouse id as absent.
          if (!stock.registerPending(vdeWarehId == null ? vendeeId : vdeWarehId,
                                     stockType, "PRC", unitId, prcNum,
                                     wrqsRecordSet, false, message)) {
            throw new Exception(message.value);
          }

          DemandBxiHome demand = (DemandBxiHome) WaiterFactory.getWaiter(
              DemandBxiHome.class);
          if (!demand.register(unitId, "PRC", prcNum, wrqsRecordSet, message)) {
            throw new Exception(message.value);
          }
        }
        else {
          sql.prepare(
              "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.RTC_NUM = :RTC_NUM ");
          sql.setString("RTC_NUM", rtcNum);
          RecordSetHelper.loadFromResultSet(sql.executeQuery(), wrqsRecordSet);

          StockHome stock = (StockHome) WaiterFactory.getWaiter(StockHome.class);
          if (!stock.registerPending(vdeWarehId == null ||
                                     vdeWarehId.compareTo(BigDecimal.ZERO) == 0 ?
                                     vendeeId : vdeWarehId, stockType, "PRC",
                                     unitId, prcNum, wrqsRecordSet, false,
                                     message)) {
            throw new Exception(message.value);
          }

          DemandHome demand = (DemandHome) WaiterFactory.getWaiter(
              DemandHome.class);
          if (!demand.register(unitId, "PRC", prcNum, wrqsRecordSet, message)) {
            throw new Exception(message.value);
          }
        }

        //Reattach boxes to the document
        BoxHome box = (BoxHome) WaiterFactory.getWaiter(BoxHome.class);
        if (!box.reattachByDoc("PRC", unitId, prcNum, null, "CM", message)) {
          throw new Exception(message.value);
        }
      } //End of "if (!is_SR_ITMD && !is_PR_ITMD)"

      // Money is registered for intermediate contracts when the controller is I, for direct
      // contracts linked to an intermediate when it is E, and always for direct contracts without
      // one.
      if ( (is_SR_ITMD || is_PR_ITMD) &&
          sysParameter.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I") ||
          !is_SR_ITMD && !is_PR_ITMD && itmdRtcNum != null &&
          sysParameter.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E") ||
          !is_SR_ITMD && !is_PR_ITMD && itmdRtcNum == null) {
        //Register unpaid
        String transitPsMoneyControlMode = sysParameter.getValue(
            "TRANSIT_PS_MONEY_CONTROL_MODE");
        // With transit mode T and a transit unit present, the transit unit books instead of the
        // vender's fiscal unit.
        BigDecimal bookingUnitId = (tranUnitId != null &&
                                    transitPsMoneyControlMode.equals("T")) ?
            tranUnitId : vdrFscalUnitId;
        // Nothing is booked when the two fiscal units are the same or either is unknown;
        // rtnAccSite must not be null once accEnabled holds.
        if (bookingUnitId != null && vdeFscalUnitId != null &&
            vdeFscalUnitId.compareTo(bookingUnitId) != 0) {
          if (accEnabled && rtnAccSite.equals("CK") && accVal != null &&
              accVal.compareTo(BigDecimal.ZERO) != 0) {
            CurrentAccountBookerHome currentAccountBooker = (
                CurrentAccountBookerHome) WaiterFactory.getWaiter(
                CurrentAccountBookerHome.class);
            BigDecimal currentAccountId = findCurrentAccountId(
                vdeFscalUnitId, bookingUnitId);
            // Without a current account between the two units the accrual is skipped silently
            // rather than failing the check.
            if (currentAccountId != null) {
              if (!currentAccountBooker.accredit(vdeFscalUnitId,
                                                 currentAccountId, date, "PRC",
                                                 unitId, prcNum, "DV", null,
                                                 accVal, BigDecimal.ZERO, "",
                                                 message)) {
                throw new Exception(message.value);
              }
            }
          }
        }
      }

      //Notify the sales return contract of the vendee check
      if (srcGen) {
        // The passkey is granted only for this call and revoked in finally only if it was not
        // already held, so a caller's own passkey survives.
        boolean hasPasskey = userPa.hasPasskey();
        try {
          userPa.grantPasskey();
          // The vendee-checked notice runs under the vender as owner; finally restores the owner
          // to this unit even when the call fails.
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", venderId);
          SalesReturnContractHome salesReturnContract = (
              SalesReturnContractHome) WaiterFactory.getWaiter(
              SalesReturnContractHome.class);
          if (!salesReturnContract.vendeeChecked(rtcNum, message)) {
            throw new Exception(message.value);
          }
        }
        finally {
          if (!hasPasskey) {
            userPa.revokePasskey();
          }
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", unitId);
        }
      }

      //Register delivery task
      if (!is_SR_ITMD && !is_PR_ITMD && newProgress.equals("CK")) {
        // Delivery tasks are created only for direct, fully checked contracts that have no
        // forwarded ST contract and did not come from an RGO document.
        if (stRtcNum == null) {
          if (srcDocType == null || !srcDocType.equals("RGO")) {
            registerDeliveryTask(keys, (Boolean) null);
          }
        }
      }

      //Generate RT_EXEC
      sql.prepare("SELECT PROGRESS, EXEC_RTC_NUM, ST_RTC_NUM FROM RTC " +
                  "WHERE RTC_NUM = :RTC_NUM");
      sql.setString("RTC_NUM", rtcNum);
      rs = sql.executeQuery();
      rs.next();
      String tmpProgress = rs.getString("PROGRESS");
      String execRtcNum = rs.getString("EXEC_RTC_NUM");
      String oldStRtcNum = rs.getString("ST_RTC_NUM");
      rs.close();
      // An executive contract is generated once, for intermediate contracts that ended fully
      // checked.
      if ( (is_SR_ITMD || is_PR_ITMD) && tmpProgress.equals("CK")) {
        if (execRtcNum == null) {
          RtContractHome rtContract = (RtContractHome) WaiterFactory.getWaiter(
              RtContractHome.class);
          if (!rtContract.generateExecutiveContract(rtcNum,
              new VariantHolder(), message)) {
            throw new Exception(message.value);
          }
        }
      }

      //Generate ST contract
      String forwardConfig = sysParameter.getValue(
          "PURCHASE_RETURN_CONTRACT_AUTO_FORWARD");
      // Auto-forwarding happens only for a fully checked contract with a target unit, the forward
      // parameter on, and no ST contract yet, so repeated checks never forward twice.
      if (tmpProgress.equals("CK") && stUnitId != null &&
          BoolStr.getBoolean(forwardConfig) && oldStRtcNum == null) {
        boolean hasPasskey = userPa.hasPasskey();
        try {
          userPa.grantPasskey();
          PurchaseReturnContract purchaseReturnContract = (
              PurchaseReturnContract)
              WaiterFactory.getWaiter(PurchaseReturnContract.class);

          HashMap header;
          header = new HashMap();
          VariantHolder stRtcNumH = new VariantHolder();

          header.put("PROGRESS", "CK");
          header.put("VENDEE_ID", stUnitId);
          header.put("VDE_WAREH_ID", stWarehId);
          // The new contract ships from this contract's receiving warehouse to the configured ST
          // unit and warehouse and starts already checked.
          header.put("VDR_WAREH_ID", vdeWarehId);

          if (!purchaseReturnContract.generateSrc(keys, header, stRtcNumH,
                                                  message)) {
            throw new Exception(message.value);
          }
        }
        finally {
          if (!hasPasskey) {
            userPa.revokePasskey();
          }
        }
      }

      // Extension hooks run after all core effects so they see the fully checked state, and any
      // failure they raise still rolls everything back.
      WedgeManager.run(PurchaseReturnContractWaiter.class.getName() + ".check",
                       keys);

      ( (SysMessageHome) WaiterFactory.
       getWaiter(SysMessageHome.class)).broadcast(
          "PURCHASE_RETURN_CONTRACT_CHECKED", unitId, venderId,
          new Object[] {
          prcNum},
          "UNIT_ID=" + unitId + ";PRC_NUM=" + prcNum);

      Object[] auditArgs = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          prcNum};
      ( (SysAuditHome) WaiterFactory.
       getWaiter(SysAuditHome.class)).audit(null,
                                            "PURCHASE_RETURN_CONTRACT_CHECK",
                                            auditArgs);
      // When no result holder is given the method just reports success; otherwise it returns the
      // freshly reloaded contract.
      return result == null ? true :
          ( (PurchaseReturnContractHome) WaiterFactory.
           getWaiter(PurchaseReturnContractHome.class)).get(keys, result,
          message);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

}
