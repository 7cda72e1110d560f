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
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;

public class PurchaseReturnContractWaiter
    implements PurchaseReturnContractHome {
    /**
     * Settles a purchase return contract identified by the key {unit id, PRC number}. It freezes
     * return quota, registers pending stock, demand and accredits, then updates related contracts.
     * It returns true on success. On any failure it returns false, puts the formatted error in
     * paramVariantHolder and marks the transaction for rollback.
     */
    private boolean settleReturnContract(Object key, VariantHolder<String> paramVariantHolder) {
      try{
        // Saves the session's current OWNER_ID so it can be restored after reusing the executing
        // contract.
        BigDecimal term = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

        // -- prc query --
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String prcNum = (String) ((Object[]) key)[1];

        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        stmt.prepare(
            "SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, " +
            "B.ACC_ENABLED, B.RTNA_INVD, RTN_ACC_SITE, B.IS_SR_ITMD, B.IS_PR_ITMD," +
            " B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.ST_RTC_NUM, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, " +
            "B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.SRC_DOC_TYPE, " +
            "$IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, B.TTL_VAL, " +
            "$IIF$(B.TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS DELIV_VAL FROM " +
            "(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("PRC_NUM", prcNum);
        ResultSet rs = stmt.executeQuery();
        // Assumes the PRC row exists. next() is not checked, so a missing row fails on the first
        // read and is reported through the catch below.
        rs.next();

        String rtcNum = rs.getString("RTC_NUM");
        boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
        BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
        BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");

        BigDecimal vderFsclUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
        BigDecimal vdeFsclUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
        BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");

        BigDecimal delivVal = rs.getBigDecimal("DELIV_VAL");
        BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
        BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
        boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));

        boolean accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
        BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
        String rtnAccSite = rs.getString("RTN_ACC_SITE");

        boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
        boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
        String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
        String execRtcNum = rs.getString("EXEC_RTC_NUM");
        String stRtcNum = rs.getString("ST_RTC_NUM");
        String srcDocType = rs.getString("SRC_DOC_TYPE");

        rs.close();


        // -- freeze rtq/rtv quota --
        if (!isSrItmd && !isPrItmd && rtnaInvd) {
          // query return control of the vender's agreement
          PurchaseAgreementHome pah = (PurchaseAgreementHome) WaiterFactory.
              getWaiter(PurchaseAgreementHome.class);
          VariantHolder varhOut = new VariantHolder();
          RecordSet rsOut[] = new RecordSet[4];
          rsOut[0] = new RecordSet();
          varhOut.value = rsOut;

          if (!pah.getByVendee(venderId, varhOut, paramVariantHolder)) {
            throw new Exception( (String) paramVariantHolder.value);
          }

          RecordSet[] recordSets = ( (RecordSet[]) varhOut.value);
          String rtnCtrl = recordSets[0].getRecord(0).getField("RTN_CTRL").getString();
          // Return control "Q" freezes quota by quantity per product class. "V" freezes it by
          // value. Any other setting freezes nothing.
          if (rtnCtrl.equals("Q")) {
            // query the qty in each product class
            RecordSet rs1 = new RecordSet();
            stmt.prepare(
                "SELECT B.PROD_CLS_ID, SUM(A.QTY- $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)) AS QTY " +
                "FROM ( RTC_DTL A INNER JOIN PRODUCT B ON " +
                "(A.PROD_ID = B.PROD_ID))WHERE A.RTC_NUM = :RTC_NUM GROUP BY B.PROD_CLS_ID ");
            // The query has no UNIT_ID parameter; this binding has no effect on the statement.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);

            PurchaseRtqQuotaHome rtqQuh = (PurchaseRtqQuotaHome) WaiterFactory.
                getWaiter(PurchaseRtqQuotaHome.class);
            if (!rtqQuh.freeze(venderId, "PRC", unitId, prcNum, rs1, paramVariantHolder)) {
              throw new Exception( (String) paramVariantHolder.value);
            }
          }
          else if (rtnCtrl.equals("V")) {
            // compute the value not yet delivered
            BigDecimal rtvValue = new BigDecimal(ttlVal.doubleValue() -
                                                 delivVal.doubleValue()).setScale(
                2, BigDecimal.ROUND_HALF_UP);

            PurchaseRtvQuotaHome rtvQuh = (PurchaseRtvQuotaHome) WaiterFactory.
                getWaiter(PurchaseRtvQuotaHome.class);
            if (! (rtvQuh.freeze(venderId, "PRC", unitId, prcNum, rtvValue,
                                 paramVariantHolder))) {
              throw new Exception( (String) paramVariantHolder.value);
            }
          }
        }

        // -- get stock type --
        SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
        String stockType = null;
        String v = sph.getValue("DOC_STOCK_TYPE_HOLDING");
        // An empty DOC_STOCK_TYPE_HOLDING value skips the lookup and leads to the "BK" default.
        if (v.length() > 0) {
          stockType = new PatternedCodeTable(v).get(new String[] {"PRC"}, null);
        }

        // Any configured stock type other than "CM", or none at all, falls back to "BK".
        if (stockType == null || !stockType.equals("CM")) {
          stockType = "BK";
        }

        // -- register pending --
       	RecordSet rs1 = new RecordSet();
        // Pending stock, demand registration and box reattachment apply only to direct contracts.
        // Intermediate contracts instead reuse their executing contract further below.
        if (!isSrItmd && !isPrItmd) {
          if (bxiEnabled) {
            // With box items enabled, pending stock is counted in undelivered boxes per
            // assortment. Rows already fully delivered are excluded.
            stmt.prepare(
               "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
               "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
               "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY " +
               "FROM RTC_BXI A " +
               "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
               "WHERE A.RTC_NUM = :RTC_NUM AND " +
               "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) <> 0");
            stmt.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);

            //  pending
            AssortedStockHome ash = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
            // Uses the vendee's warehouse when one is set, otherwise the vendee itself.
            if (!ash.registerPending(warehId == null ? vendeeId : warehId,
                                     stockType, "PRC", unitId, prcNum, rs1, false,
                                     paramVariantHolder)) {
              throw new Exception( (String) paramVariantHolder.value);
            }

            DemandBxiHome dbh = (DemandBxiHome)WaiterFactory.getWaiter(DemandBxiHome.class);
            if (! dbh.register(unitId, "PRC", prcNum, rs1, paramVariantHolder)) {
              throw new Exception((String)paramVariantHolder.value);
            }
          }
          else{
            // Without box items, pending stock is counted in undelivered quantity per product.
            // Rows already fully delivered are excluded.
            stmt.prepare(
                "SELECT A.PROD_ID, C.STK_ADOPTED, " +
                "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY " +
                "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                "WHERE A.RTC_NUM = :RTC_NUM AND " +
                "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
            stmt.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);

            //  pending
            StockHome sh = (StockHome) WaiterFactory.getWaiter(StockHome.class);
            if (!sh.registerPending(warehId == null ? vendeeId : warehId,
                                     stockType, "PRC", unitId, prcNum, rs1, false,
                                     paramVariantHolder)) {
              throw new Exception( (String) paramVariantHolder.value);
            }

            DemandBxiHome dbh = (DemandBxiHome)WaiterFactory.getWaiter(DemandBxiHome.class);
            if (! dbh.register(unitId, "PRC", prcNum, rs1, paramVariantHolder)) {
              throw new Exception((String)paramVariantHolder.value);
            }
          }


          // -- reattach box --
          BoxHome bh = (BoxHome) WaiterFactory.getWaiter(BoxHome.class);
          if (!bh.reattachByDoc("PRC", unitId, prcNum, null, "CM",
                                paramVariantHolder)) {
            throw new Exception( (String) paramVariantHolder.value);
          }
        }

        // -- intermediate money controller --
        if ( (isSrItmd || isPrItmd) &&
            sph.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I") ||
            (!isSrItmd && !isPrItmd && itmdRtcNum != null &&
             sph.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) ||
            (!isSrItmd && !isPrItmd && itmdRtcNum == null)) {

          // -- get the controller unit --
          BigDecimal unitId1 = null;
          String tpmc = sph.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
          // In transit mode "T" the transit unit controls the money. Otherwise, or when no transit
          // unit is set, the vender's fiscal unit does.
          if (tranUnitId != null && tpmc.equals("T")) {
            unitId1 = tranUnitId;
          }
          else {
            unitId1 = vderFsclUnitId;
          }

          // -- make accredit --
          if (unitId1 != null && vdeFsclUnitId != null &&
              unitId1.compareTo(vdeFsclUnitId) != 0) {
            if (accEnabled && rtnAccSite.equals("CK") && accVal != null &&
                accVal.compareTo(BigDecimal.ZERO) != 0) {
              CurrentAccountBookerHome cabh = (CurrentAccountBookerHome) WaiterFactory.
                  getWaiter(CurrentAccountBookerHome.class);
              BigDecimal caId = findCurrentAccountId(vdeFsclUnitId, unitId1);

              if (caId != null) {
                Date date = ( (SysInformationHome) WaiterFactory.getWaiter(
                    SysInformationHome.class)).date();
                String cab10Type = "DV";
                String contractNum = null;

                  // DELIV_VAL is already defaulted to 0 in the query, so this only guards against
                  // a null from the result set.
                  if (delivVal == null) {
                      delivVal = BigDecimal.ZERO;
                  }

                  BigDecimal value = BigDecimal.ZERO;
                  if (ttlVal.compareTo(BigDecimal.ZERO) != 0) {
                      // Accredits the undelivered share of the accredited value. For example,
                      // total 1000, delivered 400 and accredited 200 give (1000-400)*200/1000 =
                      // 120.00. A zero total is skipped to avoid division by zero, leaving the
                      // value at zero.
                      value = ttlVal.subtract(delivVal).multiply(accVal).divide(ttlVal, 2, BigDecimal.ROUND_HALF_UP);
                  }

                  // A zero amount books no accredit entry.
                  if (value.compareTo(BigDecimal.ZERO) != 0) {
                      if (! (cabh.accredit(vdeFsclUnitId, caId, date, "PRC", unitId,
                                           prcNum, cab10Type, contractNum, value,
                                           BigDecimal.ZERO, "", paramVariantHolder))) {
                          throw new Exception( (String) paramVariantHolder.value);
                      }
                  }
              }
            }
          }
        }

        // -- register delivery task --
        if (!isSrItmd && !isPrItmd && stRtcNum != null &&
            (srcDocType == null || !srcDocType.equals("RGO"))) {
          registerDeliveryTask(key, Boolean.FALSE);
        }

        // -- change progress --
        if (isSrItmd || isPrItmd) {
          stmt.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
          stmt.setString("RTC_NUM", execRtcNum);
          rs = stmt.executeQuery();
          // The executing contract is expected to have a PRC; the result of next() is not checked.
          rs.next();

          BigDecimal prcUnitId = rs.getBigDecimal("UNIT_ID");
          String prcNum1 = rs.getString("PRC_NUM");
          rs.close();

          PurchaseReturnContractHome prch = (PurchaseReturnContractHome) WaiterFactory.
              getWaiter(PurchaseReturnContractHome.class);
          Object[] prcKey = new Object[] {prcUnitId, prcNum1};
          try {
        	  // The executing contract's reuse is run with OWNER_ID switched to that contract's
        	  // own unit, because OWNER_ID is read from the session context rather than passed in.
        	  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
	          VariantHolder varhOut1 = new VariantHolder();
		      RecordSet rsOut1[] = new RecordSet[4];
		      rsOut1[0] = new RecordSet();
		      rsOut1[1] = new RecordSet();
		      rsOut1[2] = new RecordSet();
		      rsOut1[3] = new RecordSet();
		      varhOut1.value = rsOut1;
	          if (! (prch.reuse(prcKey, varhOut1, paramVariantHolder))) {
	            throw new Exception( (String) paramVariantHolder.value);
	          }
          }finally {
        	  // Restores the caller's OWNER_ID even when reuse fails, so the rest of this session
        	  // is not run under the executing contract's unit.
        	  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", term);
		}
        }
        else {
          // -- check whether the return contract is closed --
          stmt.prepare(
              "UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
          stmt.setString("RTC_NUM", rtcNum);
          stmt.setString("PROGRESS", "CL");
          // The update changes nothing and is used only as a test: a nonzero count means the
          // return contract is already closed ("CL"). Because of &&, the update runs only when a
          // sales return contract number is present.
          if ( ( (stRtcNum != null) && (stmt.executeUpdate() != 0))) {
            // -- change sales return's progress state --
            // set passkey true
            SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean isPassKey = userPa.hasPasskey();
            try {
              userPa.grantPasskey();

              // reuse sales return
              SalesReturnContractHome srch = (SalesReturnContractHome) WaiterFactory.
                  getWaiter(SalesReturnContractHome.class);
              if (!srch.reuse(srch.getKeyByInnerId(rtcNum), null, paramVariantHolder)) {
                throw new Exception( (String) paramVariantHolder.value);
              }
            }
            finally {
              // Revokes the passkey only if this method granted it; a passkey the user already
              // held is left in place.
              if (!isPassKey) {
                userPa.revokePasskey();
              }
            }
          }
        }
        return true;
      }
      catch (Exception ex) {
        ExceptionFormat.format(ex, paramVariantHolder);
      }

      // Reached only after an exception, so every partial write made above is rolled back
      // together.
      TxUnit.setRollback();
      return false;
    }
}
