package com.jalratro.crosslink.waiter;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

// Data exchange plug-in: prepares shop and reference number data for exchange and,
// on completion, applies shop settlement and reference number updates.
public class SysDataExchangePlugInWaiter extends com.jalratro.workbench.exchange.waiter.SysDataExchangePlugInWaiter {

  /**
   * Captures shop fiscal dates and reference counters into the environment for complete to apply
   * later.
   */
  public void prepareCompleteEnvironment(VariantHolder<HashMap<String, Object>> environmentHolder) throws Exception {
    String subsysId = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SYSTEM_ID");
    NamedStatement ns;
    ResultSet rs;
    String subsysType = null;

    ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare("SELECT SUBSYS_TYPE "
        + "FROM SYS_SUBSYS "
        + "WHERE SUBSYS_ID = :SUBSYS_ID");
    ns.setString("SUBSYS_ID", subsysId);
    rs = ns.executeQuery();

    if (rs.next()) {
      subsysType = rs.getString("SUBSYS_TYPE");
    }

    rs.close();

    // A missing SYS_SUBSYS row or an empty type is treated as SHOP, so data is still prepared.
    if (subsysType == null || subsysType.length() == 0) {
      subsysType = "SHOP";
    }

    // Other subsystem types put nothing into the environment, and complete then has nothing to
    // apply.
    if (subsysType.equals("SHOP")) {
      // Get shop id and last fiscal date
      ns.prepare("SELECT A.SHOP_ID, A.FSCL_DATE FROM SHOP A WHERE A.SHOP_TYPE IN (:SHOP_TYPE_1, :SHOP_TYPE_2) AND A.SHOP_STATUS <> :SHOP_STATUS");
        ns.setString("SHOP_TYPE_1", "SS");
        ns.setString("SHOP_TYPE_2", "ML");
      ns.setString("SHOP_STATUS", "D");

      RecordSet sysShopMr = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), sysShopMr);
      (environmentHolder.value).put("SHOP", sysShopMr);

      // Restricted to the listed reference number ids and to units that are offline units of this
      // subsystem.
      ns.prepare("SELECT A.* "
          + "FROM SYS_REF_NUM_DTL A "
          + "INNER JOIN SYS_OFFLINE_UNIT B "
          + "ON (A.UNIT_ID = B.UNIT_ID) "
          + "WHERE A.REF_NUM_ID IN ('PEB_NUM', 'RLB_NUM', 'GCB_NUM', 'SCV_NUM', 'CDR_NUM', 'CSG_NUM', 'MKF_NUM') "
          + "AND B.SUBSYS_ID = :SUBSYS_ID");
      ns.setString("SUBSYS_ID", subsysId);

      RecordSet sysRefNumDtlMr = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), sysRefNumDtlMr);
      ns.close();
      (environmentHolder.value).put("SYS_REF_NUM_DTL", sysRefNumDtlMr);
    }

  }

  /**
   * Applies the captured environment: settles shops whose fiscal date has advanced, then merges
   * reference counters.
   */
  public void complete(String subsysId, HashMap<String, Object> environment) throws Exception {
    NamedStatement ns;
    ResultSet rs;
    String subsysType = null;

    ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare("SELECT SUBSYS_TYPE "
        + "FROM SYS_SUBSYS "
        + "WHERE SUBSYS_ID = :SUBSYS_ID");
    ns.setString("SUBSYS_ID", subsysId);
    rs = ns.executeQuery();

    if (rs.next()) {
      subsysType = rs.getString("SUBSYS_TYPE");
    }

    rs.close();

    // Same default as in prepareCompleteEnvironment, so both sides agree on the subsystem type.
    if (subsysType == null || subsysType.length() == 0) {
      subsysType = "SHOP";
    }

    if (subsysType.equals("SHOP")) {
      RecordSet sysShopMr = (RecordSet) environment.get("SHOP");

      if (sysShopMr != null) {
        // 搞清门店是否需要结算
        ShopSettleHome shopSettleHome = (ShopSettleHome) WaiterFactory.getWaiter(ShopSettleHome.class);
        VariantHolder messageHolder = new VariantHolder();
        BigDecimal shopId;
        Date fsclDate2;
        java.sql.Date fsclDate;

        // Prepared once and re-run for each shop with a new SHOP_ID; SHOP_STATUS stays bound for
        // the whole loop.
        ns.prepare("SELECT A.SHOP_ID, A.FSCL_DATE, C.OWNER_ID "
            + "FROM (SHOP A "
            + "INNER JOIN SYS_OFFLINE_UNIT B "
            + "ON (A.SHOP_ID = B.UNIT_ID)) "
            + "INNER JOIN SYS_UNIT_OWNER C "
            + "ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID) "
            + "WHERE A.SHOP_ID = :SHOP_ID AND A.SHOP_STATUS <> :SHOP_STATUS");
        ns.setString("SHOP_STATUS", "D");

        BigDecimal ownerId2;
        SysUserPaHome sysUserHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        boolean originalPasskey = sysUserHome.hasPasskey();
        // Read before the loop so the finally block can restore it after per-shop changes.
        BigDecimal originalOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        try {
          sysUserHome.grantPasskey();

          // Each row comes from the SHOP environment entry, so its FSCL_DATE is the fiscal date
          // captured by prepareCompleteEnvironment.
          for (int i=0; i<sysShopMr.recordCount(); i++) {
            shopId = sysShopMr.getRecord(i).getField("SHOP_ID").getNumber();
            fsclDate2 = sysShopMr.getRecord(i).getField("FSCL_DATE").getDate();

            fsclDate = null;
            ownerId2 = null;

            ns.setBigDecimal("SHOP_ID", shopId);
            rs = ns.executeQuery();

            if (rs.next()) {
              fsclDate = rs.getDate("FSCL_DATE");
              ownerId2 = rs.getBigDecimal("OWNER_ID");
            }

            rs.close();

            // Settles only when the shop exists, is not deleted, has a matching owner row and the
            // captured fiscal date is later than the local one; an equal or earlier date leaves
            // the shop untouched.
            if (ownerId2 != null && fsclDate != null && (fsclDate2.compareTo(fsclDate) > 0)) {
              // The settlement runs under the shop's owner, so OWNER_ID in the session context is
              // switched for each shop before adjust is called.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId2);
              if (! shopSettleHome.adjust(shopId, fsclDate2, messageHolder)) {
                // A failed adjustment stops the loop with the returned message; shops after it are
                // not settled and the finally block still restores the session.
                throw new Exception((String) messageHolder.value);
              }
            }
          }

        } finally {
          // Revokes the passkey only when it was granted here, so a caller that already held it
          // keeps it.
          if (! originalPasskey) {
            sysUserHome.revokePasskey();
          }

          // Puts back the owner that was current before the loop, even when a settlement threw.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", originalOwnerId);
        }
      }

      // 只能向前累计，不许倒退
      RecordSet sysRefNumDtlMr = (RecordSet) environment.get("SYS_REF_NUM_DTL");

      if (sysRefNumDtlMr != null) {
        Record record;
        String refNumId;
        BigDecimal unitId;
        BigDecimal lastNum;

        for (int i=0; i<sysRefNumDtlMr.recordCount(); i++) {
          record = sysRefNumDtlMr.getRecord(i);
          refNumId = record.getField("REF_NUM_ID").getString();
          unitId = record.getField("UNIT_ID").getNumber();
          lastNum = record.getField("LAST_NUM").getNumber();

          // Keeps the larger of the stored and incoming LAST_NUM, so a reference counter only
          // moves forward: stored 120 with incoming 95 stays 120, stored 80 with incoming 95
          // becomes 95.
          ns.prepare("UPDATE SYS_REF_NUM_DTL "
              + "SET LAST_NUM = $IIF$(LAST_NUM > :LAST_NUM_1, LAST_NUM, :LAST_NUM_2) "
              + "WHERE REF_NUM_ID = :REF_NUM_ID "
              + "AND UNIT_ID = :UNIT_ID");
          ns.setString("REF_NUM_ID", refNumId);
          ns.setBigDecimal("UNIT_ID", unitId);
          ns.setBigDecimal("LAST_NUM_1", lastNum);
          ns.setBigDecimal("LAST_NUM_2", lastNum);

          // Zero updated rows means this REF_NUM_ID and UNIT_ID pair is absent locally, so the
          // incoming value is inserted as is.
          if (ns.executeUpdate() == 0) {
            // Otherwise create the item
            ns.prepare("INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES (:REF_NUM_ID, :UNIT_ID, :LAST_NUM)");
            ns.setString("REF_NUM_ID", refNumId);
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("LAST_NUM", lastNum);
            ns.executeUpdate();
          }
        }
      }
    }

    ns.close();
  }
}
