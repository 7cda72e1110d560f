/*
 * Builds SQL for owner-unit rows of the warehouses that WAREH_MTR lists for a given PTNR_ID,
 * joined through WAREH on each warehouse's owner. It records in metadata that OWNER_ID binds to
 * the OWNER_ID_MW parameter.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.workbench.document.waiter.SysOwnerUnitExtType;

import java.util.HashMap;

public class MonitoredWarehouseExtTypeParser implements SysOwnerUnitExtType {

  public String parse(HashMap<String, String> metadata) throws Exception {
    String ownerIdAlias = "OWNER_ID_MW";
    String sql = new StringBuilder().append("SELECT C.* FROM ((WAREH_MTR A INNER JOIN WAREH B ON ")
      .append("(A.WAREH_ID = B.WAREH_ID)) INNER JOIN SYS_UNIT_OWNER C ON ")
      .append("(B.WAREH_ID = C.UNIT_ID ")
      .append("AND B.OWNER_ID = C.OWNER_ID)) ")
      .append("WHERE A.PTNR_ID = :").append(ownerIdAlias)
      .toString();
    metadata.put("OWNER_ID", ownerIdAlias);
    return sql;
  }

}
