package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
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
import com.jalratro.econnect.dataformat.RecordSetHelper;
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

public class PurchaseReturnContractWaiter
  implements PurchaseReturnContractHome
{
  // Undoes a purchase return contract: releases return quotas, pending stock, demands and
  // box attachments, revokes money control entries and closes the linked contract.
  private boolean undoReturnContract(Object keyData, VariantHolder<String> errMsg)
  {
    VariantHolder resultset = null;
    BigDecimal rtcOwnerId = null;
    try
    {
      // Saved up front so the session's OWNER_ID topic can be put back after it is switched to the
      // executing contract's owner further down.
      BigDecimal originalOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal prcOwnerId = (BigDecimal)((Object[])keyData)[0];
      String prcInnerId = (String)((Object[])keyData)[1];
      ResultSet rs = null;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.RTNA_INVD, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.TRAN_UNIT_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.ST_RTC_NUM FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");

      stmt.setBigDecimal("UNIT_ID", prcOwnerId);
      stmt.setString("PRC_NUM", prcInnerId);
      rs = stmt.executeQuery();
      // The result of next() is not checked, so the contract row is assumed to exist; with no row
      // the getters below throw, and the catch turns that into a rollback.
      rs.next();
      String rtcInnerId = rs.getString("RTC_NUM");
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED")).booleanValue();
      BigDecimal warehId = rs.getBigDecimal("VENDER_ID");
      boolean registPending = BoolStr.getBoolean(rs.getString("RTNA_INVD")).booleanValue();
      BigDecimal stockWarehId = rs.getBigDecimal("VDE_WAREH_ID");
      BigDecimal stockUnitId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal prcFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
      BigDecimal rtcFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD")).booleanValue();
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD")).booleanValue();
      String itmdRtcInnerId = rs.getString("ITMD_RTC_NUM");
      String execRtcInnerId = rs.getString("EXEC_RTC_NUM");
      String salesRtcInnerId = rs.getString("ST_RTC_NUM");
      rs.close();

      PurchaseAgreementHome PurchaseAgreementHome1 = null;
      resultset = new VariantHolder();
      RecordSet[] ppa = null;
      String returnControl = null;
      // Quota release applies only to a direct return (neither sales- nor purchase-intermediate)
      // whose returns are invoiced, as the RTNA_INVD flag shows.
      if ((!isSrItmd) && (!isPrItmd) && (registPending)) {
        PurchaseAgreementHome1 = (PurchaseAgreementHome)WaiterFactory.getWaiter(PurchaseAgreementHome.class);
        // getByVendee reads the array passed in through resultset, so it is set up with four slots
        // before the call; only slot 0 is read afterwards.
        RecordSet[] ppa_t = new RecordSet[4];
        ppa_t[0] = new RecordSet();
        resultset.value = ppa_t;
        if (!PurchaseAgreementHome1.getByVendee(warehId, resultset, errMsg)) {
          throw new Exception((String)errMsg.value);
        }

        ppa = (RecordSet[])resultset.value;
        returnControl = ppa[0].getRecord(0).getField("RTN_CTRL").getString();

        // Only the return-control modes "Q" and "V" have a quota to release; any other mode skips
        // this step, and a null RTN_CTRL would throw here.
        if (returnControl.equals("Q")) {
          PurchaseRtqQuotaHome PurchaseRtqQuotaHome = (PurchaseRtqQuotaHome)WaiterFactory.getWaiter(PurchaseRtqQuotaHome.class);
          if (!PurchaseRtqQuotaHome.defreeze(warehId, "PRC", prcOwnerId, prcInnerId, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
        } else if (returnControl.equals("V")) {
          PurchaseRtvQuotaHome PurchaseRtvQuotaHome = (PurchaseRtvQuotaHome)WaiterFactory.getWaiter(PurchaseRtvQuotaHome.class);
          if (!PurchaseRtvQuotaHome.defreeze(warehId, "PRC", prcOwnerId, prcInnerId, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
        }
      }
      RecordSet dvddrs = new RecordSet();
      if ((!isSrItmd) && (!isPrItmd)) {
        if (bxiEnabled)
        {
          AssortedStockHome assortedStockHome = (AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class);
          // The pending stock sits on the vendee's warehouse when there is one, and otherwise on
          // the vendee unit itself; the same fallback is used for plain stock below.
          if (!assortedStockHome.deregisterPending(stockWarehId == null ? stockUnitId : stockWarehId, "BK;CM", "PRC", prcOwnerId, prcInnerId, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
          // Only the differences between the delivered and the contracted box counts are kept, so
          // they can be registered back as demand. For example, 3 boxes delivered against 5
          // contracted gives -2; rows that balance out are left out.
          stmt.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX <> 0");
          stmt.setString("RTC_NUM", rtcInnerId);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dvddrs);

          DemandBxiHome PostDemandBxiHome = (DemandBxiHome)WaiterFactory.getWaiter(DemandBxiHome.class);
          if (!PostDemandBxiHome.register(prcOwnerId, "PRC", prcInnerId, dvddrs, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
        }
        else
        {
          StockHome StockHome = (StockHome)WaiterFactory.getWaiter(StockHome.class);
          if (!StockHome.deregisterPending(stockWarehId == null ? stockUnitId : stockWarehId, "BK;CM", "PRC", prcOwnerId, prcInnerId, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
          // This is the same delivered-minus-contracted difference as above, worked out per
          // product when boxed items are off. A null DELIV_QTY counts as zero, so nothing
          // delivered means the whole quantity comes out negative.
          stmt.prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
          stmt.setString("RTC_NUM", rtcInnerId);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dvddrs);

          DemandHome PostDemandHome = (DemandHome)WaiterFactory.getWaiter(DemandHome.class);
          if (!PostDemandHome.register(prcOwnerId, "PRC", prcInnerId, dvddrs, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
        }
        BoxHome BoxHome = (BoxHome)WaiterFactory.getWaiter(BoxHome.class);
        if (!BoxHome.unattachByDoc("PRC", prcOwnerId, prcInnerId, null, "CM", errMsg)) {
          throw new Exception((String)errMsg.value);
        }
      }
      SysParameterHome SysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
      // Money is revoked on intermediate contracts when the controller parameter is "I". On direct
      // contracts that are linked to an intermediate one it is revoked when the parameter is "E".
      // Direct contracts with no intermediate link always revoke.
      if (((isSrItmd) || (isPrItmd)) && (SysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) || 
        ((!isSrItmd) && (!isPrItmd) && (itmdRtcInnerId != null) && (SysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))) || 
        ((!isSrItmd) && (!isPrItmd) && (itmdRtcInnerId == null)))
      {
        String transitPsMoneyControlMode = SysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        // In transit mode "T", the counterpart is the transit unit whenever one is set; otherwise
        // it is the vendor's fiscal unit.
        BigDecimal vdorUnitId = (tranUnitId != null) && (transitPsMoneyControlMode.equals("T")) ? tranUnitId : prcFscalUnitId;
        // An entry exists only between two different fiscal units, so there is nothing to revoke
        // when they match or when either one is missing.
        if ((rtcFscalUnitId != null) && (vdorUnitId != null) && (rtcFscalUnitId.compareTo(vdorUnitId) != 0))
        {
          CurrentAccountBookerHome MoneyControllerHome = (CurrentAccountBookerHome)WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
          Date now = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).date();
          if (!MoneyControllerHome.revoke(rtcFscalUnitId, Global.GLOBAL_ID, now, "PRC", prcOwnerId, prcInnerId, "DV", null, "", errMsg)) {
            throw new Exception((String)errMsg.value);
          }
        }
      }
      if ((!isSrItmd) && (!isPrItmd)) {
        deregisterDeliveryTask(keyData);
      }
      if ((!isSrItmd) && (!isPrItmd))
      {
        // Touches the row only to find out whether the contract is still in progress "CK"
        stmt.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
        stmt.setString("RTC_NUM", rtcInnerId);
        stmt.setString("PROGRESS", "CK");
        // executeUpdate is called only when a sales return contract is linked. A nonzero count
        // means the RTC row is still in progress "CK", and only then is the sales side closed.
        if ((salesRtcInnerId != null) && (stmt.executeUpdate() != 0))
        {
          SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
          // The passkey is granted just for this close. It is revoked in the finally block only if
          // the user did not already hold one, so an existing grant is left alone.
          boolean hadPasskey = sysUserPaHome.hasPasskey();
          try
          {
            sysUserPaHome.grantPasskey();
            SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome)WaiterFactory.getWaiter(SalesReturnContractHome.class);
            // The sales contract is looked up with the RTC number rtcInnerId, not with the
            // ST_RTC_NUM value that was read into salesRtcInnerId.
            if (!salesReturnContractHome.close(salesReturnContractHome.getKeyByInnerId(rtcInnerId), null, errMsg)) {
              throw new Exception((String)errMsg.value);
            }
          }
          finally
          {
            if (!hadPasskey) {
              sysUserPaHome.revokePasskey();
            }
          }
        }
      }
      else
      {
        // For intermediate contracts, the purchase return contract that executes the same RTC is
        // found, and that one is closed instead. The code expects that row to exist.
        stmt.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
        stmt.setString("RTC_NUM", execRtcInnerId);
        rs = stmt.executeQuery();
        rs.next();
        rtcOwnerId = rs.getBigDecimal("UNIT_ID");
        String rtcInnerId0 = rs.getString("PRC_NUM");
        rs.close();

        PurchaseReturnContractHome PurchaseReturnContractHome = (PurchaseReturnContractHome)WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
        Object key = new Object[] {rtcOwnerId, rtcInnerId0 };
        try
        {
          // The close call runs under the executing contract's owner, and the finally block always
          // puts back the original OWNER_ID, even if the close fails.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rtcOwnerId);
          resultset = new VariantHolder();
          RecordSet rs0 = new RecordSet();
          RecordSet rs1 = new RecordSet();
          RecordSet rs2 = new RecordSet();
          RecordSet rs3 = new RecordSet();
          resultset.value = new RecordSet[] { rs0, rs1, rs2, rs3 };
          if (!PurchaseReturnContractHome.close(key, resultset, errMsg)) {
            throw new Exception((String)errMsg.value);
          }
        }
        finally
        {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", originalOwnerId);
        }
      }
      return true;
    }
    catch (Exception e)
    {
      // Any failure, including one of the errMsg-based exceptions above, marks the whole
      // transaction for rollback, so the partial undo steps before it do not persist.
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
    }
    return false;
  }
}
