package com.jalratro.crosslink.waiter;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;

/**
 * Overrides the workbench waiter so that each entity is mapped to the offline subsystems whose
 * registered units cover it.
 */
public class SysDataExchangePlugInWaiter
    extends com.jalratro.workbench.exchange.waiter.
    SysDataExchangePlugInWaiter {
  /**
   * Returns the distinct SUBSYS_ID values for a domain. An empty array means no subsystem covers
   * it, and a null id matches no row in SQL.
   */
  public String[] getDomainMap(BigDecimal domainId) throws Exception {
    // UNION already drops duplicate rows across both branches, so a subsystem reached both through
    // an owned unit and directly appears once.
    String sql =
          // 总部在一个单元内登记，并且单元挂在一个子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM ((SYS_DOMAIN A " +
          "INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
          "WHERE A.UNIT_ID = :UNIT_ID_1 " +
          "UNION " +
          // 总部在一个单元内登记，并且直接挂在一个子系统中
          "SELECT B.SUBSYS_ID FROM SYS_DOMAIN A " +
          "INNER JOIN SYS_OFFLINE_UNIT B ON (A.UNIT_ID = B.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_2";
    // Each placeholder is named separately (_1, _2), so every occurrence must be bound. Adding a
    // UNION branch needs a new name and a new set call.
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    ns.setBigDecimal("UNIT_ID_1", domainId);
    ns.setBigDecimal("UNIT_ID_2", domainId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * Both userId and ownerId must match the same SYS_USER row. Otherwise both branches return
   * nothing.
   */
  public String[] getUserMap(BigDecimal userId, BigDecimal ownerId) throws Exception {
    // The first branch also requires the user to be an employee (SHOP_EMP) of the registered unit.
    // Owning the unit alone is not enough.
    String sql =
          // 用户是其业主下某一个单元的员工，并且该单元登记在子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM ((SYS_USER A " +
          "INNER JOIN SYS_UNIT_OWNER B ON (A.OWNER_ID = B.OWNER_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
          "INNER JOIN SHOP_EMP D ON (C.UNIT_ID = D.SHOP_ID) " +
          "WHERE A.USER_ID = D.EMPL_ID AND A.USER_ID = :USER_ID_1 " +
          "AND A.OWNER_ID = :OWNER_ID_1 " +
          "UNION " +
          // 用户所属的业主直接登记在子系统中
          "SELECT B.SUBSYS_ID FROM SYS_USER A " +
          "INNER JOIN SYS_OFFLINE_UNIT B ON (A.OWNER_ID = B.UNIT_ID) " +
          "WHERE A.USER_ID = :USER_ID_2 AND A.OWNER_ID = :OWNER_ID_2";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    ns.setBigDecimal("USER_ID_1", userId);
    ns.setBigDecimal("OWNER_ID_1", ownerId);
    ns.setBigDecimal("USER_ID_2", userId);
    ns.setBigDecimal("OWNER_ID_2", ownerId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * Covers three cases: the unit is registered itself, its parent shop is registered, or it owns a
   * registered unit.
   */
  public String[] getUnitMap(BigDecimal unitId) throws Exception {
    String sql =
          // 自己登记在子系统中
          "SELECT DISTINCT B.SUBSYS_ID FROM SYS_UNIT A " +
          "INNER JOIN SYS_OFFLINE_UNIT B ON (A.UNIT_ID = B.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_1 " +
          "UNION " +
          // 自己是核算部门，其挂在父核算部门登记的子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM (SYS_UNIT A " +
          "INNER JOIN SHOP B ON (A.UNIT_ID = B.SHOP_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.PARN_SHOP_ID = C.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_2 " +
          "UNION " +
          // 自己是业主，并且其下属的某一个单元登记在子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM (SYS_UNIT A " +
          "INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.UNIT_ID = C.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_3";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    ns.setBigDecimal("UNIT_ID_1", unitId);
    ns.setBigDecimal("UNIT_ID_2", unitId);
    ns.setBigDecimal("UNIT_ID_3", unitId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * Only one level of parent shop is checked. A grandparent's registration does not reach the
   * person.
   */
  public String[] getPersonnelMap(BigDecimal personnelId) throws Exception {
    String sql =
          // 自己属于一个核算部门，并且该核算部门登记在子系统中
          "SELECT C.SUBSYS_ID FROM (SYS_PRSNL A " +
          "INNER JOIN SHOP_EMP B ON (A.PRSNL_ID = B.EMPL_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.SHOP_ID = C.UNIT_ID) " +
          "WHERE A.PRSNL_ID = :PRSNL_ID_1 " +
          "UNION " +
          // 自己属于一个核算部门，并且该核算部门的父核算部门登记在子系统中
          "SELECT D.SUBSYS_ID FROM ((SYS_PRSNL A " +
          "INNER JOIN SHOP_EMP B ON (A.PRSNL_ID = B.EMPL_ID)) " +
          "INNER JOIN SHOP C ON (B.SHOP_ID = C.SHOP_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT D ON (C.PARN_SHOP_ID = D.UNIT_ID) " +
          "WHERE A.PRSNL_ID = :PRSNL_ID_2";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    ns.setBigDecimal("PRSNL_ID_1", personnelId);
    ns.setBigDecimal("PRSNL_ID_2", personnelId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * There is no UNION here, so duplicates are not removed. If several CASH_REG or SYS_MACHINE rows
   * match, the same subsystem can repeat in the result.
   */
  public String[] getMachineMap(String machId) throws Exception {
    String sql =
          // 自己是一个收银机，并且该收银机所属的核算单元登记在子系统中
          "SELECT C.SUBSYS_ID FROM (SYS_MACHINE A " +
          "INNER JOIN CASH_REG B ON (A.MACH_ID = B.CASH_REG_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.SHOP_ID = C.UNIT_ID) " +
          "WHERE A.MACH_ID = :MACH_ID";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    // The machine id is a string key, unlike the BigDecimal ids bound in the other lookups.
    ns.setString("MACH_ID", machId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }
}
