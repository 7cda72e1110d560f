package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.ResourceBundle;

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {

  private final static ResourceBundle resourceBundle =
        ResourceBundle.getBundle(PurchaseReturnContractWaiter.class.
                                 getPackage().getName() + ".Res");

  private boolean undoReturnContract(Object args_addr,
                                     VariantHolder<String> errorHolder) {
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) args_addr)[0];
      String prc_num = (String) ( (Object[]) args_addr)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(
          "SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, " +
          "B.RTNA_INVD, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, " +
          "B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.IS_SR_ITMD, B.IS_PR_ITMD, " +
          "B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.PROGRESS " +
          "FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("PRC_NUM", prc_num);
      ResultSet rs = statement.executeQuery();
      // The result of next() is not checked, so a PRC number with no joined RTC row fails in the
      // getters below and ends in the rollback branch.
      rs.next();

      String rtc_num = rs.getString("RTC_NUM");
      boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
      boolean rtna_invd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
      BigDecimal vde_wareh_id = rs.getBigDecimal("VDE_WAREH_ID");
      BigDecimal vendee_id = rs.getBigDecimal("VENDEE_ID");
      BigDecimal vdr_fscl_unit_id = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal vde_fscl_unit_id = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tran_unit_id = rs.getBigDecimal("TRAN_UNIT_ID");

      boolean is_sr_itmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean is_pr_itmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmd_rtc_num = rs.getString("ITMD_RTC_NUM");
      String st_rtc_num = rs.getString("ST_RTC_NUM");
      rs.close();

      // detach quota
      if (!is_sr_itmd && !is_pr_itmd) {
        // Quota was frozen only when returns are checked against the vender agreement; RTN_CTRL
        // "Q" and "V" pick the quantity or the value quota, and any other value frees nothing.
        if (rtna_invd) {
          PurchaseAgreementHome paHome = (PurchaseAgreementHome)
              WaiterFactory.getWaiter(PurchaseAgreementHome.class);
          VariantHolder paSet = new VariantHolder();
          // The agreement lookup fills an array of four record sets, and only the first, the
          // header, is read here.
          paSet.value = new RecordSet[4];
          ( (RecordSet[]) paSet.value)[0] = new RecordSet();
          if (!paHome.getByVendee(vender_id, paSet, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
          String rtn_ctrl = ( (RecordSet[]) paSet.value)[0].getRecord(0).
              getField("RTN_CTRL").getString();
          if (rtn_ctrl.equals("Q")) {
            // process quota
            PurchaseRtqQuotaHome rtqHome = (PurchaseRtqQuotaHome)
                WaiterFactory.getWaiter(
                    PurchaseRtqQuotaHome.class);
            if (!rtqHome.defreeze(vender_id,
                                  "PRC",
                                  unit_id,
                                  prc_num,
                                  errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
          else if (rtn_ctrl.equals("V")) {
            // process value quota
            PurchaseRtvQuotaHome rtvHome = (PurchaseRtvQuotaHome)
                WaiterFactory.getWaiter(
                    PurchaseRtvQuotaHome.class);
            if (!rtvHome.defreeze(vender_id,
                                  "PRC",
                                  unit_id,
                                  prc_num,
                                  errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
        }
      }
      // detach stock demand
      if (!is_sr_itmd && !is_pr_itmd) {
        // The box-assortment flag of the contract picks which stock and demand registers received
        // the pending entries, so undoing must use the same pair.
        if (bxi_enabled == true) {
          // detach assorted stock demand
          AssortedStockHome asHome = (AssortedStockHome)
              WaiterFactory.getWaiter(AssortedStockHome.class);
          // Pending stock was booked on the vendee's warehouse, or on the vendee itself when no
          // warehouse is set; the same key must be used to deregister it.
          if (!asHome.deregisterPending(vde_wareh_id == null ? vendee_id :
                                        vde_wareh_id, "BK;CM",
                                        "PRC", unit_id, prc_num, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
          DemandBxiHome demandHome = (DemandBxiHome)
              WaiterFactory.getWaiter(DemandBxiHome.class);
          if (!demandHome.deregister(unit_id, "PRC", prc_num, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
        }
        else {
          // detach stock demand
          StockHome stockHome = (StockHome)
              WaiterFactory.getWaiter(StockHome.class);
          if (!stockHome.
              deregisterPending(vde_wareh_id == null ? vendee_id : vde_wareh_id,
                                "BK;CM", "PRC", unit_id, prc_num, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
          DemandHome demandHome = (DemandHome)
              WaiterFactory.getWaiter(DemandHome.class);
          if (!demandHome.deregister(unit_id, "PRC", prc_num, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
        }
        // unattach boxes from the document
        BoxHome boxHome = (BoxHome)WaiterFactory.getWaiter(BoxHome.class);
        // Only boxes in "CM" state are released from this document.
        if(!boxHome.unattachByDoc("PRC", unit_id, prc_num, null,"CM", errorHolder)){
          throw new Exception((String)errorHolder.value);
        }
      }
      SysParameterHome sysp = (SysParameterHome)WaiterFactory.getWaiter(
          SysParameterHome.class);
      // Money is revoked for intermediate contracts only when INTERMEDIATE_PS_MONEY_CONTROLLER is
      // "I", and for end contracts that have an intermediate one only when it is "E"; end
      // contracts with no intermediate contract always revoke.
      if (((is_sr_itmd || is_pr_itmd) &&
           sysp.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) ||
          (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num != null &&
           sysp.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) ||(!is_sr_itmd && !is_pr_itmd && itmd_rtc_num == null)) {
        String tran_ps_cont_mode = sysp.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        // With mode "T" and a transit unit set, the transit unit is the money source; otherwise it
        // is the vender's fiscal unit.
        BigDecimal unit_id_from = tran_unit_id != null && tran_ps_cont_mode.equals("T") ? tran_unit_id : vdr_fscl_unit_id;

        // Revoking happens only when both fiscal units are known and differ, e.g. 12 against 12
        // books nothing to undo.
        if (vde_fscl_unit_id != null &&
            unit_id_from != null &&
            vde_fscl_unit_id.compareTo(unit_id_from) != 0) {
          CurrentAccountBookerHome bookHome = (CurrentAccountBookerHome)
              WaiterFactory.getWaiter(CurrentAccountBookerHome.class);

          // get workdate
          SysInformationHome sysinfoHome = (SysInformationHome)
              WaiterFactory.getWaiter(
                  SysInformationHome.class);
          // The revoke is booked on the current system work date, not on the contract's date.
          Date bkd = sysinfoHome.date();

          if (!bookHome.revoke(vde_fscl_unit_id, Global.GLOBAL_ID,
                               bkd, "PRC", unit_id, prc_num, "DV", null, "",
                               errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
        }
      }

      if ( (!is_sr_itmd && !is_pr_itmd)) {
        // Delivery tasks exist only for end contracts.
        deregisterDeliveryTask(args_addr);
      }

      // detach sales return contract
      if (st_rtc_num != null && st_rtc_num.length() > 0) {
        // src_num stays null when no SRC row matches st_rtc_num, and that null is passed on to
        // detach and abolish.
        String src_num = null;

        statement.prepare(
            "SELECT A.SRC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
        statement.setString("RTC_NUM", st_rtc_num);
        rs = statement.executeQuery();
        if (rs.next()) {
          src_num = rs.getString("SRC_NUM");
        }
        rs.close();

        SalesReturnContractHome srcHome = (SalesReturnContractHome)
            WaiterFactory.getWaiter(
                SalesReturnContractHome.class);
        if (!srcHome.detach(new Object[] {unit_id, src_num}, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        statement.prepare(
            "UPDATE RTC SET ST_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
        // The link is cleared on this contract's RTC row, while the abolish check below tests the
        // linked sales RTC row.
        statement.setString("RTC_NUM", rtc_num);
        statement.executeUpdate();

        // auto abolish sales return contract
        SysUserPaHome paHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
        // The forwarded sales return contract is abolished only when
        // PURCHASE_RETURN_CONTRACT_AUTO_FORWARD is on.
        if (BoolStr.getBoolean(sysp.getValue(
            "PURCHASE_RETURN_CONTRACT_AUTO_FORWARD"))) {
          // This update changes no data; the row count of 1 only tests that the linked contract
          // exists and is not yet cancelled ("F").
          statement.prepare(
              "UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
          statement.setString("RTC_NUM", st_rtc_num);
          statement.setString("CANCELLED", "F");
          if (statement.executeUpdate() == 1) {
            // A savepoint value equal to st_rtc_num means that sales return contract was forwarded
            // in this transaction, so it is not abolished again here.
            String txId = (String)WaiterFactory.getEnv("RT_AUTO_FORWARD_SAVEPOINT");
            if(txId == null || !txId.equals(st_rtc_num)){
              // The passkey state is saved so that the finally block revokes only a passkey
              // granted here and keeps one the caller already held.
              boolean hasPasskey = paHome.hasPasskey();
              try{
                paHome.grantPasskey();
                if (!srcHome.abolish(new Object[] {unit_id, src_num},
                                     null, errorHolder)) {
                  throw new Exception( (String) errorHolder.value);
                }
              }finally{
                if(!hasPasskey){
                  paHome.revokePasskey();
                }
              }
            }
          }
        }
      }
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns null when current accounting is switched off for the unit; otherwise the CA_ID of the
   * first account matching the unit, partner and the PS_CA_TYPE parameter.
   */
  private BigDecimal findCurrentAccountId(BigDecimal unitId,
                                          BigDecimal partnerId) throws Exception {
    VariantHolder errorHolder = new VariantHolder();

    // check currentaccount on/off
    AccountBookHome bookHome = (AccountBookHome)
        WaiterFactory.getWaiter(AccountBookHome.class);
    VariantHolder turnOff = new VariantHolder();
    if (!bookHome.precheck(unitId, null, turnOff, errorHolder)) {
      throw new Exception( (String) errorHolder.value);
    }
    if ( ( (Boolean) turnOff.value).booleanValue()) {
      return null;
    }

    // check ca_type
    SysParameterHome sysp = (SysParameterHome)
        WaiterFactory.getWaiter(SysParameterHome.class);
    String caType = sysp.getValue("PS_CA_TYPE");

    CurrentAccountHome caHome = (CurrentAccountHome) WaiterFactory.getWaiter(
        CurrentAccountHome.class);
    VariantHolder caSet = new VariantHolder();
    RecordSet caRs;
    caSet.value = caRs = new RecordSet();
    if (!caHome.getByUnit(unitId, partnerId, caType, caSet, errorHolder)) {
      throw new Exception( (String) errorHolder.value);
    }

    // An empty result from getByUnit makes this getRecord(0) fail instead of returning null.
    return caRs.getRecord(0).getField("CA_ID").getNumber();
  }
}
