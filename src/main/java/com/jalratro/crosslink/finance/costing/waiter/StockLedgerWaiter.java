/*
 * Builds and runs a stock ledger query that totals on-hand stock, held quantity and cost for the
 * session owner's fiscal unit, grouped by a chosen subject and object taken from the criteria map.
 * The single list method first checks the view permission. It then derives the SELECT, GROUP BY
 * and ORDER BY fragments, hands them with a column map to ProvideHelper.composeSql, and loads the
 * result into the caller's RecordSet. Any exception is formatted into strMsgID and reported by a
 * false return.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockLedgerHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class StockLedgerWaiter implements StockLedgerHome {
    /**
     * The criteria must be a HashMap whose WAREHOUSE and PRODUCT entries hold the subject and
     * object names, and rs.value must be a RecordSet to fill. The method returns true only after
     * the query has run and its rows are loaded.
     */
    public boolean list(Object criteria, Object order, VariantHolder<Object> rs,
        VariantHolder<String> strMsgID) throws RemoteException {
        boolean success = false;

        try {
            RecordSet rsEx = (RecordSet) rs.value;
            SysUserPaHome sysUserPaHome = WaiterFactory.
                    getWaiter(SysUserPaHome.class);

            // A failed permission check throws with the returned message id, so the catch block
            // below formats it like any other error.
            if (!sysUserPaHome.validate(null, "STOCK_LEDGER_VIEW",
                    Global.UNKNOWN_ID, strMsgID)) {
                throw new Exception(strMsgID.value);
            }

            NamedStatement stmtEx = new NamedStatement(TxUnit.getConnection());
            HashMap ht = (HashMap) criteria;
            String subject = (String) ht.get("WAREHOUSE");
            String object = (String) ht.get("PRODUCT");
            // A value of -1 means category ids are used whole, without truncation.
            int catLevel = -1;

            // "PROD_CAT@n" groups by the first n characters of the category id
            if (object.startsWith("PROD_CAT" + '@')) {
                // For example, "PROD_CAT@2" gives catLevel 2. A non-numeric suffix throws
                // NumberFormatException, which ends in a false return, and "PROD_CAT@0" falls back
                // to plain category grouping.
                catLevel = Integer.parseInt(object.substring(
                        "PROD_CAT".length() + 1));

                if (catLevel <= 0) {
                    object = "PROD_CAT";
                }
            }

            String wherePred = "";
            // Maps result column names to the table-qualified expressions behind them; the map
            // goes to composeSql together with the caller's order argument.
            HashMap fdm = new HashMap();
            fdm.put("COST_GRP_ID", "A.COST_GRP_ID");
            fdm.put("UNIT_CODE", "F.UNIT_CODE");
            fdm.put("UNIT_NAME", "F.UNIT_NAME");
            fdm.put("WAREH_NUM", "E.UNIT_NUM");
            fdm.put("WAREH_NAME", "D.UNIT_NAME");
            fdm.put("FSCL_UNIT_CODE", "B.UNIT_CODE");
            fdm.put("FSCL_UNIT_NAME", "B.UNIT_NAME");
            fdm.put("PROD_CODE", "G.PROD_CODE");
            fdm.put("PROD_NAME", "H.PROD_NAME");
            fdm.put("PROD_CAT_ID", "H.PROD_CAT_ID");
            fdm.put("PROD_CAT_NAME", "I.PROD_CAT_NAME");
            fdm.put("COLOR_ID", "G.COLOR_ID");
            fdm.put("SPEC_ID", "G.SPEC_ID");
            fdm.put("EDITION", "G.EDITION");

            // With truncation, PROD_CAT_ID resolves to the same substring expression used in the
            // grouping and in the category join.
            if (catLevel > 0) {
                fdm.put("PROD_CAT_ID",
                    "$SUBSTR$(H.PROD_CAT_ID, 1, " + catLevel + ")");
            }

            String fields;
            String groupBy;
            String orderBy;

            // An unrecognised subject leaves all three fragments empty, so rows are grouped only
            // by cost group and object.
            if (subject.equals("WAREHOUSE")) {
                fields = "F.UNIT_CODE" + ", " + "F.UNIT_NAME" + ", " +
                    "A.WAREH_ID" + ", " + "E.UNIT_NUM AS WAREH_NUM" + ", " +
                    "D.UNIT_NAME AS WAREH_NAME";
                groupBy = "F.UNIT_CODE" + ", " + "F.UNIT_NAME" + ", " +
                    "A.WAREH_ID" + ", " + "E.UNIT_NUM" + ", " + "D.UNIT_NAME";
                orderBy = "F.UNIT_CODE" + ", " + "E.UNIT_NUM";
            } else if (subject.equals("WAREH_OWNER")) {
                fields = "F.UNIT_CODE" + ", " + "F.UNIT_NAME";
                groupBy = fields;
                orderBy = "F.UNIT_CODE";
            } else if (subject.equals("FISCAL_UNIT")) {
                fields = "B.UNIT_CODE AS FSCL_UNIT_CODE" + ", " +
                    "B.UNIT_NAME AS FSCL_UNIT_NAME";
                groupBy = "B.UNIT_CODE" + ", " + "B.UNIT_NAME";
                orderBy = "B.UNIT_CODE";
            } else {
                fields = "";
                groupBy = "";
                orderBy = "";
            }

            String jointBy;
            String jointOrderBy;

            // When catLevel is above zero, object still carries its "@n" suffix and therefore
            // reaches the startsWith branch below.
            if (object.equals("PRODUCT")) {
                jointBy = "A.PROD_ID" + ", " + "G.PROD_CODE" + ", " +
                    "H.PROD_NAME" + ", " + "H.PROD_CAT_ID" + ", " +
                    "I.PROD_CAT_NAME" + ", " + "G.COLOR_ID" + ", " +
                    "G.SPEC_ID" + ", " + "G.EDITION ";
                jointOrderBy = "G.PROD_CODE";
            } else if (object.equals("PROD_CLS")) {
                jointBy = "A.PROD_CLS_ID" + ", " + "H.PROD_CLS_CODE" + ", " +
                    "H.PROD_NAME" + ", " + "H.PROD_CAT_ID" + ", " +
                    "I.PROD_CAT_NAME";
                jointOrderBy = "H.PROD_CLS_CODE";
            } else if (object.equals("PROD_CAT")) {
                jointBy = "H.PROD_CAT_ID" + ", " + "I.PROD_CAT_NAME";
                jointOrderBy = "H.PROD_CAT_ID";
            } else if (object.startsWith("PROD_CAT" + '@')) {
                // For catLevel 2 this gives "$SUBSTR$(H.PROD_CAT_ID, 1, 2), I.PROD_CAT_NAME", so
                // that truncated expression serves for both grouping and ordering.
                jointBy = "$SUBSTR$(H.PROD_CAT_ID, 1, " + catLevel + ")" +
                    ", " + "I.PROD_CAT_NAME";
                jointOrderBy = jointBy;
            } else if (object.equals("PROD_COLOR")) {
                jointBy = "A.PROD_CLS_ID" + ", " + "H.PROD_CLS_CODE" + ", " +
                    "H.PROD_NAME" + ", " + "H.PROD_CAT_ID" + ", " +
                    "I.PROD_CAT_NAME" + ", " + "G.COLOR_ID ";
                jointOrderBy = "H.PROD_CLS_CODE" + ", " + "G.COLOR_ID";
            } else if (object.equals("PROD_SPEC")) {
                jointBy = "A.PROD_CLS_ID" + ", " + "H.PROD_CLS_CODE" + ", " +
                    "H.PROD_NAME" + ", " + "H.PROD_CAT_ID" + ", " +
                    "I.PROD_CAT_NAME" + ", " + "G.SPEC_ID ";
                jointOrderBy = "H.PROD_CLS_CODE" + ", " + "G.SPEC_ID";
            } else if (object.equals("BRAND")) {
                jointBy = "H.BRAND_ID";
                jointOrderBy = "H.BRAND_ID";
            } else {
                jointBy = "";
                jointOrderBy = "";
            }

            // Cost group always leads, and empty parts are skipped so no stray commas appear; for
            // example, subject FISCAL_UNIT with object BRAND groups by "A.COST_GRP_ID,
            // B.UNIT_CODE, B.UNIT_NAME, H.BRAND_ID".
            groupBy = "A.COST_GRP_ID" +
                (groupBy.length() > 0 ? ", " + groupBy : "") +
                (jointBy.length() > 0 ? ", " + jointBy : "");
            orderBy = "A.COST_GRP_ID" +
                (orderBy.length() > 0 ? ", " + orderBy : "") +
                (jointOrderBy.length() > 0 ? ", " + jointOrderBy : "");

            // Always ends in ", " so that calc0 can be appended directly after it.
            String sfAdd0 = "A.COST_GRP_ID" + ", " + fields +
                (fields.length() == 0 ? "" : ", ") + jointBy +
                (jointBy.length() == 0 ? "" : ", ");
            // UNIT_COST is the stock-weighted average, so 10 units at 3 and 30 units at 5 give (30
            // + 150) / 40 = 4.5. When total stock is zero it falls back to the plain average,
            // which avoids dividing by zero.
            String calc0 = "SUM(A.STK_ON_HAND) AS STK_ON_HAND" + ", " +
                "SUM(A.QTY_HLDN) AS QTY_HLDN" + ", " +
                "$IIF$(SUM(A.STK_ON_HAND) <> 0, SUM(A.UNIT_COST * A.STK_ON_HAND) / SUM(A.STK_ON_HAND), AVG(A.UNIT_COST)) AS UNIT_COST" +
                ", " + "SUM(A.COST) AS COST ";
            // The owner id from the session context restricts both union branches to one fiscal
            // unit.
            BigDecimal ownerID = (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID");
            // Each warehouse stock row gets its warehouse's fiscal unit and cost group and is
            // costed at the STK_COST unit cost of its product class. COST is (on hand + held)
            // times that cost, and it stays null when no cost row matches.
            String clause0 = "SELECT A.FSCL_UNIT_ID AS UNIT_ID, A.WAREH_ID, A.PROD_ID, A.PROD_CLS_ID, A.COST_GRP_ID, H.UNIT_COST, A.STK_ON_HAND, A.QTY_HLDN, ((A.STK_ON_HAND + A.QTY_HLDN) * H.UNIT_COST) AS COST FROM (SELECT A.WAREH_ID, W.FSCL_UNIT_ID, W.COST_GRP_ID, A.PROD_ID, B.PROD_CLS_ID, A.STK_ON_HAND, A.QTY_HLDN FROM (WAREH_STK A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) A LEFT OUTER JOIN STK_COST H ON (A.FSCL_UNIT_ID = H.UNIT_ID AND A.COST_GRP_ID = H.COST_GRP_ID AND A.PROD_CLS_ID = H.PROD_CLS_ID) WHERE A.FSCL_UNIT_ID = " +
                    ownerID;
            // Adds cost-only rows with zero quantities for STK_COST entries whose PG_VAL is
            // nonzero. WAREH_ID takes the unit id, and PROD_ID is computed from PROD_CLS_ID so the
            // columns line up with clause0 for UNION ALL.
            String sfSub1 = "A.UNIT_ID, A.UNIT_ID AS WAREH_ID, A.PROD_CLS_ID - A.PROD_CLS_ID AS PROD_ID, A.PROD_CLS_ID, A.COST_GRP_ID, A.UNIT_COST, 0 AS STK_ON_HAND, 0 AS QTY_HLDN, A.PG_VAL AS COST ";
            String clause1 = "SELECT " + sfSub1 +
                "FROM STK_COST A WHERE A.UNIT_ID = " + ownerID +
                " AND A.PG_VAL <> 0 ";

            ProvideHelper.composeSql(stmtEx,
                    "SELECT " + sfAdd0 + calc0 + "FROM " +
                    "(((((((((" + clause0 + " UNION ALL " + clause1 + ") A " +
                    "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (C.WAREH_ID = E.UNIT_ID AND C.OWNER_ID = E.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT F ON (C.OWNER_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN PRODUCT G ON (A.PROD_ID = G.PROD_ID)) " +
                    "LEFT OUTER JOIN PROD_CLS H ON (A.PROD_CLS_ID = H.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN PROD_CAT I ON (" +
                    (catLevel > 0
                    ? "$SUBSTR$(H.PROD_CAT_ID, 1, " + catLevel + ")"
                    : "H.PROD_CAT_ID") + " = I.PROD_CAT_ID))", wherePred,
                    groupBy, orderBy, "", order, fdm);
            RecordSetHelper.loadFromResultSet(stmtEx.executeQuery(), rsEx);
            stmtEx.close();
            success = true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, strMsgID);
        }

        return success;
    }
}
