/*
 * Settles points in a batch. It finds each top-level unit (no OWNER_ID) of one hierarchy, or of
 * all hierarchies when GLOBAL is true, whose control row is missing or was last settled before a
 * cutoff date. Each such unit is settled through PointSettleHome up to that cutoff. The passkey
 * right is granted for the run if the caller lacks it, and revoked afterwards. The first failing
 * unit stops the run and returns false.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.PointSettleHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointSettleJobHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PointSettleJobWaiter implements PointSettleJobHome {
  @Override
  public boolean settle(Object params, VariantHolder< String > errorMessage) {
    try {
      HashMap p = (HashMap) params;
      boolean global = (Boolean) p.get("GLOBAL");
      String uhier = (String) p.get("UNIT_HIER_ID");
      Integer days = (Integer) p.get("DAYS_DELAYED");

      // Delay defaults to one day, so a system date of the 10th gives a cutoff of the 9th.
      if (days == null || days.intValue() <= 0) {
        days = new Integer(1);
      }

      SysInformationHome infoHome = WaiterFactory.
          getWaiter(SysInformationHome.class);
      Calendar cal = Calendar.getInstance();

      // The cutoff is the system date from SysInformationHome minus the delay, with its time of
      // day kept.
      cal.setTime(infoHome.date());
      cal.add(Calendar.DAY_OF_MONTH, -days.intValue());

      Date endDate = cal.getTime();

      // 查询单位记录
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer sql = new StringBuffer();

      // The left join keeps units without a PST_CTRL row; their null LAST_STL_DATE counts as due.
      sql.append(
          "SELECT A.UNIT_HIER_ID, B.UNIT_ID FROM " +
          "(SYS_UNIT_HIER A INNER JOIN SYS_UNIT_HIER_DTL B " +
          "ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) " +
          "LEFT OUTER JOIN PST_CTRL C " +
          "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND B.UNIT_ID = C.UNIT_ID) " +
          "WHERE B.OWNER_ID IS NULL AND " +
          "(C.LAST_STL_DATE IS NULL OR C.LAST_STL_DATE < :END_DATE)" +
          (global ? "" : " AND A.UNIT_HIER_ID = :UNIT_HIER_ID"));
      stmt.prepare(sql.toString());

      if (!global) {
        stmt.setString("UNIT_HIER_ID", uhier);
      }

      stmt.setDate("END_DATE", new java.sql.Date(endDate.getTime()));

      RecordSet units = new RecordSet();

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), units);
      stmt.close();

      // 临时开启口令权限
      SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      // Remembers whether the caller already held the passkey, so the finally block revokes only a
      // passkey this method granted.
      boolean grant = userPaHome.hasPasskey();

      try {
        if (!grant) {
          userPaHome.grantPasskey();
        }

        PointSettleHome diss = WaiterFactory.getWaiter(
            PointSettleHome.class);

        // Each unit is settled up to endDate; the first failure throws with the message the settle
        // call left.
        for (int i = 0; i < units.recordCount(); ++i) {
          if (!diss.settle(units.getRecord(i).getField("UNIT_HIER_ID").
                           getString(),
                           units.getRecord(i).getField("UNIT_ID").getNumber(),
                           endDate, errorMessage)) {
            throw new Exception(errorMessage.value);
          }
        }

        return true;
      }
      finally {
        if (!grant) {
          userPaHome.revokePasskey();
        }
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      return false;
    }
  }
}
