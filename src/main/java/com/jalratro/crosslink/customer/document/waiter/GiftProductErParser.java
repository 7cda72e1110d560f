/*
 * Builds the text of a parenthesized SQL subquery that selects PROD_ID from PRODUCT rows whose
 * PROD_CLS_ID is a qualifying GIFT_ID. Gift selection works as in GiftProductClassErParser: a gift
 * qualifies when it belongs to the session owner. When the customer service scope parameter's
 * all-units flag is set, a gift also qualifies when its UNIT_HIER_ID is among the owner's joined
 * unit hierarchies, filtered by the scope's unit list if present. An optional ACTIVE value from
 * the params map filters gifts, and every inlined string has its single quotes doubled.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.crosslink.product.document.waiter.ProductEr;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class GiftProductErParser implements ProductEr {
    public String parse(Object params) throws Exception {
        BigDecimal ownerId =
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        // The parse result is read as a Boolean all-units flag at index 1 and a possibly null
        // String array of unit ids at index 2.
        Object[] ss = CustomerServiceScopeParser.parse(
                WaiterFactory.getWaiter(SysParameterHome.class).
                getValue("CUSTOMER_SERVICE_SCOPE"), "C");
        boolean all = ((Boolean) ss[1]).booleanValue();
        String[] sopeUnits = (String[]) ss[2];

        String sqlUnits = "";
        // Only in this branch is sqlUnits filled, so with the flag false the condition is the
        // owner test alone.
        if (all) { //CSS包含有所有单位的定义
            SysUnitHierarchyHome unitHier = WaiterFactory
                    .getWaiter(SysUnitHierarchyHome.class);
            VariantHolder retRays = new VariantHolder();
            retRays.value = new RecordSet();
            VariantHolder errHolder = new VariantHolder();
            // retRays must carry a RecordSet before the call for listJoined to fill; a false
            // return is rethrown with its error text.
            if (!unitHier.listJoined(ownerId, retRays, errHolder))
                throw new Exception((String) errHolder.value);
            RecordSet hierDs = (RecordSet) retRays.value;
            for (int i = 0; i < hierDs.recordCount(); i++) {
                String unitId = hierDs.getRecord(i).getField("UNIT_HIER_ID")
                        .getString();

                // A null scope list keeps every hierarchy; otherwise a case-insensitive match
                // against a listed unit is required.
                if (sopeUnits != null) {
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
                // Ids A and B'C accumulate as 'A','B''C'.
                sqlUnits += "'" + unitId.replace("'", "''") + "'";
            }

        }


        // For owner 7 with no units the clause is just (A.OWNER_ID = 7).
        StringBuffer extSql = new StringBuffer( "(A.OWNER_ID = " +
                ownerId);
        if (sqlUnits.length() > 0)
            extSql.append(" OR A.UNIT_HIER_ID IN (" + sqlUnits + ")");

        extSql.append(")");

        // params must be a HashMap; without an ACTIVE key no activity filter is added.
        String active = (String) ((HashMap) params).get("ACTIVE");

        // Joining PRODUCT on PROD_CLS_ID = GIFT_ID yields one PROD_ID per product filed under a
        // qualifying gift, and a gift with no product contributes nothing.
        return "(SELECT B.PROD_ID FROM GIFT A INNER JOIN PRODUCT B ON (A.GIFT_ID = B.PROD_CLS_ID)" +
                " WHERE 1 = 1 AND " + extSql.toString() +
                (active == null ? "" : " AND A.ACTIVE = '" + active.replace("'", "''") + "'") +
                ")";
    }
}
