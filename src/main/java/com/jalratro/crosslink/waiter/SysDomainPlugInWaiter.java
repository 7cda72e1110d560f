/*
 * Seeds the default records for a newly added system domain unit: a warehouse whose id, owner and
 * fiscal unit are all the unit itself, a global ownership row for the unit, and a 'VW'
 * classification. All three inserts select from SYS_DOMAIN filtered by the unit id, so nothing is
 * written when that domain row is absent. Each insert also carries a NOT EXISTS guard, so calling
 * it again for the same unit adds no duplicates. One NamedStatement is re-prepared for each insert
 * and closed after the last one.
 */
package com.jalratro.crosslink.waiter;

import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;

public class SysDomainPlugInWaiter
    extends com.jalratro.workbench.security.waiter.SysDomainPlugInWaiter {
  public SysDomainPlugInWaiter() {
  }

  /**
   * Expects unitId to be the SYS_DOMAIN.UNIT_ID of the domain; the same value is bound to :UNIT_ID
   * again after every prepare, before that statement's executeUpdate.
   */
  public void added(BigDecimal unitId) throws Exception {
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    // The warehouse takes COST_GRP_ID from Global.GLOBAL_ID and status 'A', and every other flag
    // column is fixed to 'T' or 'F'; the NOT EXISTS clause skips the insert when a WAREH row with
    // this unit's id already exists.
    ns.prepare("INSERT INTO WAREH ("
               + "WAREH_ID, OWNER_ID, STK_ADOPTED, UID_ADOPTED, NEG_ATK, NEG_STK, AST_ADOPTED, "
               + "BST_ADOPTED, LOC_ADOPTED, NEG_LOC_ATK, NEG_LOC_STK, CLN_AREA_ADOPTED, "
               + "CLN_RCK_REQD, ACPT_UID_REQD, PA_UID_REQD, PICK_UID_REQD, RCK_UID_REQD, "
               + "BOX_UID_REQD, FSCL_UNIT_ID, COST_GRP_ID, WAREH_STATUS"
               + ") SELECT UNIT_ID AS WAREH_ID, UNIT_ID AS OWNER_ID, 'T' AS STK_ADOPTED, "
               + "'F' AS UID_ADOPTED, 'T' AS NEG_ATK, 'T' AS NEG_STK, 'F' AS AST_ADOPTED, 'F' AS BST_ADOPTED, "
               + "'F' AS LOC_ADOPTED, 'T' AS NEG_LOC_ATK, 'T' AS NEG_LOC_STK, 'F' AS CLN_AREA_ADOPTED, 'F' AS CLN_RCK_REQD, 'F' AS ACPT_UID_REQD, "
               + "'F' AS PA_UID_REQD, 'F' AS PICK_UID_REQD, 'F' AS RCK_UID_REQD, 'F' AS BOX_UID_REQD, "
               + "UNIT_ID AS FSCL_UNIT_ID, " + Global.GLOBAL_ID +
               " AS COST_GRP_ID, '" + "A" + "' AS WAREH_STATUS "
               + "FROM SYS_DOMAIN "
               + "WHERE UNIT_ID = :UNIT_ID AND NOT EXISTS ("
               + "SELECT 1 " + "FROM WAREH "
               + "WHERE SYS_DOMAIN.UNIT_ID = WAREH.WAREH_ID)"
      );
    ns.setBigDecimal("UNIT_ID", unitId);
    ns.executeUpdate();

    // 插入企业的全局业务单元归属
    ns.prepare("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) "
               + "SELECT UNIT_ID, UNIT_ID, '*' AS UNIT_NUM, 'F' AS DELETED FROM SYS_DOMAIN "
               + "WHERE UNIT_ID = :UNIT_ID AND NOT EXISTS ("
               + "SELECT 1 FROM SYS_UNIT_OWNER "
               + "WHERE SYS_DOMAIN.UNIT_ID = SYS_UNIT_OWNER.OWNER_ID AND "
               + "(SYS_UNIT_OWNER.UNIT_ID = SYS_UNIT_OWNER.OWNER_ID OR SYS_UNIT_OWNER.UNIT_NUM = '*')"
               + ")"
               );
    // The ownership row is skipped when this unit already owns any row that is either self-owned
    // or carries UNIT_NUM '*', not only when the exact row exists.
    ns.setBigDecimal("UNIT_ID", unitId);
    ns.executeUpdate();

    // 添加默认的 VW 业务单元分类
    ns.prepare("INSERT INTO SYS_UNIT_CLSF (OWNER_ID, UNIT_ID, UNIT_TYPE) " +
               "SELECT UNIT_ID, UNIT_ID, 'VW' AS UNIT_TYPE FROM SYS_DOMAIN " +
               "WHERE UNIT_ID = :UNIT_ID AND NOT EXISTS (" +
               "SELECT 1 FROM SYS_UNIT_CLSF " +
                "WHERE SYS_DOMAIN.UNIT_ID = SYS_UNIT_CLSF.OWNER_ID AND " +
                "(SYS_UNIT_CLSF.UNIT_ID = SYS_UNIT_CLSF.OWNER_ID OR SYS_UNIT_CLSF.UNIT_TYPE = 'VW')" +
               ")"
               );
    // Likewise the 'VW' classification is skipped if any classification owned by this unit is
    // self-referencing or is already of type 'VW'.
    ns.setBigDecimal("UNIT_ID", unitId);
    ns.executeUpdate();

    ns.close();
  }

}
