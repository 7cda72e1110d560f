/*
 * Builds the text of a parenthesized SQL subquery that selects GIFT_ID, aliased PROD_CLS_ID, from
 * GIFT. A gift qualifies when it belongs to the session owner. When the customer service scope
 * parameter sets its all-units flag, a gift also qualifies when its UNIT_HIER_ID is one of the
 * owner's joined unit hierarchies, narrowed to the scope's unit list if one is given. An ACTIVE
 * value in the params map adds an equality filter, and every string value is inlined with single
 * quotes doubled.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.crosslink.product.document.waiter.ProductClassEr;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class GiftProductClassErParser implements ProductClassEr {
  public String parse(Object params) throws Exception {
    BigDecimal ownerId =
      (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

    // Of the parsed scope, index 1 is read as a Boolean all-units flag and index 2 as a String
    // array of unit ids that may be null.
    Object[] ss = CustomerServiceScopeParser.parse(
        WaiterFactory.getWaiter(SysParameterHome.class).
        getValue("CUSTOMER_SERVICE_SCOPE"), "C");
    boolean all = ( (Boolean) ss[1]).booleanValue();
    String[] sopeUnits = (String[]) ss[2];

    String sqlUnits = "";
    // When the flag is false sqlUnits stays empty, and the subquery is limited to the owner alone.
    if (all) { //CSS包含有所有单位的定义
      SysUnitHierarchyHome unitHier = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
      VariantHolder retRays = new VariantHolder();
      retRays.value = new RecordSet();
      VariantHolder errHolder = new VariantHolder();
      if (!unitHier.listJoined(ownerId,retRays, errHolder))
        throw new Exception((String) errHolder.value);
      RecordSet hierDs = (RecordSet)retRays.value;
      for(int i=0; i<hierDs.recordCount(); i++) {
        String unitId =hierDs.getRecord(i).getField("UNIT_HIER_ID").getString();

        // A null list keeps every joined hierarchy; otherwise an id is kept only if it equals a
        // listed unit ignoring case.
        if (sopeUnits != null ) {
          boolean isContiue = true;
          for (String unit : sopeUnits) {
            if (unit.equalsIgnoreCase(unitId)) {
              isContiue = false; //在范围内
              break;
            }
          }
          if (isContiue)
            continue;
        }
        if (sqlUnits.length() > 0)
          sqlUnits += ",";
        // Doubling quotes keeps each id a single literal; ids U1 and O'K give 'U1','O''K'.
        sqlUnits += "'" + unitId.replace("'", "''") + "'";
      }

    }


    // With owner 7 and units U1 and U2 this becomes (A.OWNER_ID = 7 OR A.UNIT_HIER_ID IN
    // ('U1','U2')).
    StringBuffer extSql = new StringBuffer( "(A.OWNER_ID = " +
                                            ownerId);
    if(sqlUnits.length() > 0)
      extSql.append(" OR A.UNIT_HIER_ID IN (" + sqlUnits +")");

    extSql.append(")");


    // params must be a HashMap; an absent ACTIVE key adds no filter.
    String active = (String)((HashMap)params).get("ACTIVE");

    return "(SELECT A.GIFT_ID AS PROD_CLS_ID FROM GIFT A" +
        " WHERE 1 = 1 AND " + extSql.toString() +
        (active == null ? "" :" AND A.ACTIVE = '" + active.replace("'", "''") + "'") +
        ")";
 }
}
