/*
 * Builds SQL for owner-unit rows of warehouses under a given fiscal unit whose owner differs from
 * that fiscal unit, joining on the fiscal unit. It records in metadata that OWNER_ID binds to the
 * OWNER_ID_EW parameter.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.workbench.document.waiter.SysOwnerUnitExtType;

import java.util.HashMap;

public class EntrustedWarehouseExtTypeParser implements SysOwnerUnitExtType {

  public String parse(HashMap<String, String> metadata) throws Exception {
    String ownerIdAlias = "OWNER_ID_EW";
    String sql = new StringBuilder().append("SELECT B.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON ")
      .append("(A.WAREH_ID = B.UNIT_ID ")
      .append("AND A.FSCL_UNIT_ID = B.OWNER_ID)) ")
      .append("WHERE A.FSCL_UNIT_ID = :").append(ownerIdAlias).append(" ")
      .append("AND A.OWNER_ID <> A.FSCL_UNIT_ID")
      .toString();
    metadata.put("OWNER_ID", ownerIdAlias);
    return sql;
  }

}
