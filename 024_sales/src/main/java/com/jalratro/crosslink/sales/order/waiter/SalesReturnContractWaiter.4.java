package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Waiter for sales return contracts (SRC). This section covers abolishing an SRC by its key and
 * looking up a customer's current account.
 */
public class SalesReturnContractWaiter implements SalesReturnContractHome {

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
        SalesAgreementHome salesAgreementHome = (SalesAgreementHome) WaiterFactory.getWaiter(SalesAgreementHome.class);
        VariantHolder saRS = new VariantHolder();
        saRS.value = new RecordSet[4];
        ((RecordSet[])saRS.value)[0] = new RecordSet();
        // Slot 0 of the four-slot array receives the customer's sales agreement. Record 0 must
        // exist, and its RTN_CTRL must be non-null.
        if (!salesAgreementHome.getByVender(customerId, saRS, errorn)) {
          throw new Exception((String) errorn.value);
        }
        String rtnCtrl = (((RecordSet[]) saRS.value)[0]).getRecord(0).getField("RTN_CTRL").getString();
        // "Q" and "V" select which quota ledger was frozen. Any other value leaves the quota
        // untouched.
        if (rtnCtrl.equals("Q")) {
          SalesRtqQuotaHome salesRtqQuotaHome = (SalesRtqQuotaHome) WaiterFactory.getWaiter(SalesRtqQuotaHome.class);
          if (!salesRtqQuotaHome.defreeze(customerId, "SRC", unitId, srcNum, errorn)) {
            throw new Exception((String) errorn.value);
          }
        } else if (rtnCtrl.equals("V")) {
          SalesRtvQuotaHome salesRtvQuotaHome = (SalesRtvQuotaHome) WaiterFactory.getWaiter(SalesRtvQuotaHome.class);
          if (!salesRtvQuotaHome.defreeze(customerId, "SRC", unitId, srcNum, errorn)) {
            throw new Exception((String) errorn.value);
          }
        }
      }

      // Deregister pendings and supplies
      if (!in && !out) {
        // The stock and supply ledgers must be the ones the SRC was registered in: assorted stock
        // and BXI supply when BXI is enabled, plain ones otherwise.
        if (bxiEnabled) {
          AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
          if (!assortedStockHome.deregisterPending(vdrWarehId, "EP", "SRC", unitId, srcNum, errorn)) {
            throw new Exception((String) errorn.value);
          }
          SupplyBxiHome supplyBxiHome = (SupplyBxiHome) WaiterFactory.getWaiter(SupplyBxiHome.class);
          if (!supplyBxiHome.deregister(unitId, "SRC", srcNum, errorn)) {
            throw new Exception((String) errorn.value);
          }
        } else {
          StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
          if (!stockHome.deregisterPending(vdrWarehId, "EP",  "SRC", unitId, srcNum, errorn)) {
            throw new Exception((String) errorn.value);
          }
          SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(SupplyHome.class);
          if (!supplyHome.deregister(unitId, "SRC", srcNum, errorn)) {
            throw new Exception((String) errorn.value);
          }
        }
      }

      // Deregister in transit fiscal account
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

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
          CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
          SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
          Date date = sysInformationHome.date();
          if (!currentAccountBookerHome.revoke(vdrFscalUnitId, Global.GLOBAL_ID, date, "SRC", unitId, srcNum, "RV", null, "", errorn)) {
            throw new Exception((String) errorn.value);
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
        PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
        if(!purchaseReturnContractHome.detach(new Object[]{unitId, prcNum}, errorn)) {
          throw new Exception((String) errorn.value);
        }

        // Set END_RTC_NUM = null
        stat.prepare("UPDATE RTC SET END_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
        stat.setString("RTC_NUM", rtcNum);
        stat.executeUpdate();

        // Auto-forward handling
        SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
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
                  throw new Exception((String) errorn.value);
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
    AccountBookHome accountBookHome = (AccountBookHome) WaiterFactory.getWaiter(AccountBookHome.class);

    VariantHolder existance = new VariantHolder();
    if (!accountBookHome.precheck(abId, null, existance, errorn)) {
      throw new Exception((String)errorn.value);
    }
    if (((java.lang.Boolean)existance.value).booleanValue()) return null;

    SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
    String caType = sysParameterHome.getValue("PS_CA_TYPE");

    CurrentAccountHome currentAccountHome = (CurrentAccountHome) WaiterFactory.getWaiter(CurrentAccountHome.class);
    VariantHolder currentAccountRS = new VariantHolder();
    currentAccountRS.value = new RecordSet();
    if(!currentAccountHome.getByUnit(abId, costumerId, caType, currentAccountRS, errorn)) {
      throw new Exception((String)errorn.value);
    }
    // Assumes getByUnit returned at least one record.
    return ((RecordSet)currentAccountRS.value).getRecord(0).getField("CA_ID").getNumber();
  }
}
