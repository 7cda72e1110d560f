/*
 * Runs settlement for every RCC whose owner unit has no settle control row or was last settled
 * before a cutoff date, either across all RCCs or for the one named. For each, it takes the owner
 * company's identity by swapping the OWNER_ID and USER_ID topics in the session context and
 * granting a passkey, then calls RetailSettleHome.settle with the cutoff. Afterwards it restores
 * the topics and the passkey state. The first RCC that fails stops the run, and its message is
 * returned.
 */
package com.jalratro.crosslink.retail.settle.waiter;

import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleJobHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RetailSettleJobWaiter implements RetailSettleJobHome {
  public boolean settle(Object params, VariantHolder<String> message) {
    try {
      HashMap p = (HashMap)params;
      boolean global = (Boolean)p.get("GLOBAL");
      String rccId = (String)p.get("RCC_ID");
      Integer daysDelayed = (Integer)p.get("DAYS_DELAYED");
      // Missing, zero or negative delays fall back to one day.
      if (daysDelayed == null || daysDelayed.intValue() <= 0) {
        daysDelayed = 1;
      }
      SysInformationHome info = WaiterFactory.getWaiter(SysInformationHome.class);
      // The cutoff is info.date() minus the delay, so a date on the 10th with DAYS_DELAYED 3 gives
      // the 7th.
      Calendar cal = Calendar.getInstance();
      cal.setTime(info.date());
      cal.add(Calendar.DAY_OF_MONTH, -daysDelayed);
      Date delayedDate = cal.getTime();

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The outer join keeps RCCs whose owner has no control row; their LAST_STL_DATE is null, so
      // they are always selected.
      ns.prepare(
        "SELECT A.RCC_ID, A.OWNER_ID " +
        "FROM (RCC A LEFT OUTER JOIN RST_CTRL B ON (A.RCC_ID = B.RCC_ID AND A.OWNER_ID = B.UNIT_ID)) " +
        "WHERE A.RCC_ID IS NOT NULL AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < :END_DATE)" + (global ? "" : " AND A.RCC_ID = :RCC_ID")
      );
      if (!global) {
        ns.setString("RCC_ID", rccId);
      }
      ns.setDate("END_DATE", new java.sql.Date(delayedDate.getTime()));

      RecordSet rsl = new RecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsl);
      ns.close();

      RetailSettleHome settleWaiter = WaiterFactory.getWaiter(RetailSettleHome.class);
      for (int i = 0; i < rsl.recordCount(); i++) {
        BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        BigDecimal userId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
        BigDecimal ownerId1 = rsl.getRecord(i).getField("OWNER_ID").getNumber();
        SysUserPaHome passkey = WaiterFactory.getWaiter(SysUserPaHome.class);
        // Remembered so the passkey is revoked afterwards only if this loop granted it.
        boolean hadPasskey = passkey.hasPasskey();
        try {
          passkey.grantPasskey();
          // Switches identity only when the record's owner differs from the current one; USER_ID
          // becomes the company's SA_ID, or null if no row matches.
          if (ownerId == null || ownerId.compareTo(ownerId1) != 0) {
            BigDecimal userId1 = null;
            ns.prepare("SELECT A.SA_ID FROM (SYS_DOMAIN A INNER JOIN COMPANY B ON (A.UNIT_ID = B.COMPANY_ID)) WHERE A.UNIT_ID = :COMANY_ID");
            ns.setBigDecimal("COMANY_ID", ownerId1);
            ResultSet rs = ns.executeQuery();
            if (rs.next()) {
              userId1 = rs.getBigDecimal("SA_ID");
            }
            rs.close();
            ns.close();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId1);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", userId1);
          }
          if (!settleWaiter.settle(rsl.getRecord(i).getField("RCC_ID").getString(), rsl.getRecord(i).getField("OWNER_ID").getNumber(), delayedDate, message)) {
            throw new Exception(message.value);
          }
        } finally {
          if (!hadPasskey) {
            passkey.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
          WaiterFactory.getSession().getContext().registerTopic("USER_ID", userId);
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }
}
