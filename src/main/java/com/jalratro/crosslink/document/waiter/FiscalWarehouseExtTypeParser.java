/*
 * Builds SQL for owner-unit rows matching each warehouse's own owner, across all warehouses of a
 * given fiscal unit. It records in metadata that OWNER_ID binds to the OWNER_ID_SW parameter.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.workbench.document.waiter.SysOwnerUnitExtType;

import java.util.HashMap;

public class FiscalWarehouseExtTypeParser implements SysOwnerUnitExtType {

  public String parse(HashMap<String, String> metadata) throws Exception {
    String ownerIdAlias = "OWNER_ID_SW";
    String sql = new StringBuilder().append("SELECT B.* FROM WAREH A INNER JOIN SYS_UNIT_OWNER B ON ")
      .append("(A.WAREH_ID = B.UNIT_ID ")
      .append("AND A.OWNER_ID = B.OWNER_ID) ")
      .append("WHERE A.FSCL_UNIT_ID = :").append(ownerIdAlias)
      .toString();
    metadata.put("OWNER_ID", ownerIdAlias);
    return sql;
  }

}
