/*
 * Lists stock limit rows whose on-hand quantity breaks their maximum or minimum, either per
 * warehouse and product (list) or per warehouse location and product (listLocation). Each method
 * builds one SELECT as concatenated SQL text. It then builds a WHERE condition from the flag bits,
 * the user's warehouse and brand permissions, and an over/under filter chosen by type.
 * ProvideHelper.composeSql merges that condition and the caller's criteria into the
 * NamedStatement, and the rows are loaded into the RecordSet the caller placed in result. No state
 * is kept between calls, and failures are written to actualCriteria and signalled by returning
 * false.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.StockWarningHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Both query methods share the same permission and stock filter logic; only list resolves limits
 * through categories.
 */
public class StockWarningWaiter implements StockWarningHome {
    /**
     * flag is a bit set: 1 takes warehouses owned by the session owner, 4 takes warehouses
     * outsourced to it, and 2 takes warehouses below permitted units in a unit hierarchy. type
     * "UP" keeps rows above MAX_STK, "LO" keeps rows below MIN_STK and "UL" keeps either; any
     * other non-null value adds no stock filter.
     */
    public boolean list(int flag, String type, Object criteria,
                        VariantHolder<Object> result, VariantHolder<String> actualCriteria)
            throws RemoteException {
        try {
            // The caller must put a RecordSet into result beforehand; it is filled in place.
            RecordSet rs = (RecordSet) result.value;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            String sql = "";
            String cons = "";
            // Maps the field names callers may use in criteria to the aliased columns of the query
            // below; composeSql receives it together with criteria.
            HashMap field = new HashMap();

            field.put("OWNER_ID", "C.OWNER_ID");
            field.put("OWNER_NUM", "D.UNIT_CODE");
            field.put("OWNER_NAME", "D.UNIT_NAME");
            field.put("UNIT_CODE", "D.UNIT_CODE");
            field.put("WAREH_ID", "A.WAREH_ID");
            field.put("WAREH_NUM", "C.UNIT_NUM");
            field.put("WAREH_NAME", "B.UNIT_NAME");
            field.put("PROD_ID", "A.PROD_ID");
            field.put("PROD_CODE", "E.PROD_CODE");
            field.put("PROD_CLS_ID", "F.PROD_CLS_ID");
            field.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            field.put("PROD_NAME", "F.PROD_NAME");
            field.put("EDITION", "F.EDITION");
            field.put("STK_ON_HAND", "G.STK_ON_HAND");
            field.put("QTY_EXPD", "G.QTY_EXPD");
            field.put("QTY_IN_TRAN", "G.QTY_IN_TRAN");
            field.put("QTY_BKD", "G.QTY_BKD");
            field.put("QTY_CMTD", "G.QTY_CMTD");
            field.put("QTY_HLDN", "G.QTY_HLDN");
            field.put("QTY_BXD", "G.QTY_BXD");
            field.put("QTY_PCKD", "G.QTY_PCKD");
            field.put("MAX_STK", "A.MAX_STK");
            field.put("MIN_STK", "A.MIN_STK");

            // Session owner; its value is written straight into the SQL text of the limit query
            // and of the conditions.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            // When this parameter is empty, limits come only from WAREH_STK_LMT; otherwise each
            // warehouse gets a category and limits may also come from CAT_STK_LMT.
            String catField = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL");
            // Default source of limits, used directly as table A in the main query; replaced by a
            // derived query when a category field is set.
            String category = "WAREH_STK_LMT";

            // ownerSql collects the (UNIT_ID, WAREH_ID, CAT_ID, PROD_ID) keys any limit can apply
            // to, for the owner's warehouses, as a UNION of three sets: warehouse-level rows in
            // WAREH_STK_LMT, CAT_STK_LMT rows set by the owner for the warehouse's category, and
            // CAT_STK_LMT rows under Global.GLOBAL_ID for that category. UNION drops duplicate
            // keys, so a product limited at several levels appears once per warehouse and
            // category.
            if (catField != null && catField.length() > 0) {
                String ownerSql = "";

                // A value "TABLE:FIELD", such as "SHOP:SALES_LVL", takes the category from FIELD
                // of TABLE, joined by SHOP_ID for SHOP and by WAREH_ID otherwise. A value without
                // exactly one colon is used whole as a column name of the warehouse view in the
                // else branch.
                if (catField.split(":").length == 2) {
                    String srcTable = catField.split(":")[0];
                    String srcField = catField.split(":")[1];

                    ownerSql += "SELECT B.OWNER_ID AS UNIT_ID, A.WAREH_ID, B."
                            + srcField + " AS CAT_ID, A.PROD_ID " +
                            "FROM WAREH_STK_LMT A " +
                            "INNER JOIN " + srcTable + " B ON (A.WAREH_ID = " +
                            "B." + (srcTable.equals("SHOP") ? "SHOP_ID" : "WAREH_ID") +
                            ") " +
                            "WHERE B.OWNER_ID = " + ownerId + " " +
                            "UNION " +
                            "SELECT B.OWNER_ID AS UNIT_ID, " +
                            (srcTable.equals("SHOP") ? "B.SHOP_ID AS WAREH_ID" : "B.WAREH_ID") +
                            ", A.CAT_ID, A.PROD_ID " +
                            "FROM CAT_STK_LMT A " +
                            "INNER JOIN " + srcTable + " B ON" +
                            "(A.UNIT_ID = B.OWNER_ID AND A.CAT_ID = B." + srcField +
                            ") " +
                            "WHERE B.OWNER_ID = " + ownerId + " AND " +
                            "A.UNIT_ID <> " + Global.GLOBAL_ID + " " +
                            "UNION " +
                            "SELECT B.OWNER_ID AS UNIT_ID, " + (srcTable.equals("SHOP") ? "B.SHOP_ID AS WAREH_ID" : "B.WAREH_ID") +
                            ", A.CAT_ID, A.PROD_ID " +
                            "FROM CAT_STK_LMT A " +
                            "INNER JOIN " + srcTable + " B ON" +
                            "(B.OWNER_ID = " + ownerId + " AND A.CAT_ID = B." + srcField +
                            ") " +
                            "WHERE A.UNIT_ID = " + Global.GLOBAL_ID;
                } else {
                    // Every WAREH row with the SHOP columns of the same ID; the left join keeps
                    // warehouses that are not shops, with null shop columns.
                    String warehSql = "(SELECT A.WAREH_ID, A.OWNER_ID, " +
                            "B.SHOP_PROP, B.SALES_LVL, A.WAREH_PROP " +
                            "FROM WAREH A LEFT OUTER JOIN SHOP B ON " +
                            "(B.SHOP_ID = A.WAREH_ID))";

                    // Same three-part UNION as above, with the category read from column catField
                    // of the warehouse view.
                    ownerSql += "SELECT B.OWNER_ID AS UNIT_ID, A.WAREH_ID, B." + catField +
                            " AS CAT_ID, A.PROD_ID " +
                            "FROM WAREH_STK_LMT A " +
                            "INNER JOIN " + warehSql + " B ON " +
                            "(A.WAREH_ID = B.WAREH_ID) " +
                            "WHERE B.OWNER_ID = " + ownerId + " " +
                            "UNION " +
                            "SELECT B.OWNER_ID AS UNIT_ID, B.WAREH_ID, A.CAT_ID, A.PROD_ID " +
                            "FROM CAT_STK_LMT A " +
                            "INNER JOIN " + warehSql + " B ON" +
                            "(A.UNIT_ID = B.OWNER_ID AND A.CAT_ID = B." + catField +
                            ") " +
                            "WHERE B.OWNER_ID = " + ownerId + " AND " +
                            "A.UNIT_ID <> " + Global.GLOBAL_ID + " " +
                            "UNION " +
                            "SELECT B.OWNER_ID AS UNIT_ID, B.WAREH_ID, A.CAT_ID, A.PROD_ID " +
                            "FROM CAT_STK_LMT A " +
                            "INNER JOIN " + warehSql + " B ON" +
                            "(B.OWNER_ID = " + ownerId + " AND A.CAT_ID = B." + catField +
                            ") " +
                            "WHERE A.UNIT_ID = " + Global.GLOBAL_ID;
                }

                // Resolves one MAX_STK and MIN_STK per key in fixed order: the warehouse's own row
                // (A1), then the owner's category row (A2), then the global category row (A3),
                // else 0. With no A1 row, an A2 MAX_STK of 50 and an A3 MAX_STK of 80, MAX_STK is
                // 50; with none it is 0. Each column falls back separately, so MAX_STK may come
                // from A1 while MIN_STK comes from A2.
                category = "SELECT A.WAREH_ID, A.PROD_ID, " +
                        "$IIF$(A1.MAX_STK IS NOT NULL, A1.MAX_STK, " +
                        "$IIF$(A2.MAX_STK IS NOT NULL, A2.MAX_STK, " +
                        "$IIF$(A3.MAX_STK IS NULL, 0, A3.MAX_STK)" +
                        ")" +
                        ") AS MAX_STK, " +
                        "$IIF$(A1.MIN_STK IS NOT NULL, A1.MIN_STK, " +
                        "$IIF$(A2.MIN_STK IS NOT NULL, A2.MIN_STK, " +
                        "$IIF$(A3.MIN_STK IS NULL, 0, A3.MIN_STK)" +
                        ")" +
                        ") AS MIN_STK " +
                        "FROM " +
                        "(" +
                        "(" +
                        "(" +
                        "(" + ownerSql + ")" +
                        "A LEFT OUTER JOIN WAREH_STK_LMT A1 ON " +
                        "(A.WAREH_ID = A1.WAREH_ID AND A.PROD_ID = A1.PROD_ID)" +
                        ") " +
                        "LEFT OUTER JOIN CAT_STK_LMT A2 ON " +
                        "(A.UNIT_ID = A2.UNIT_ID AND A.PROD_ID = A2.PROD_ID AND A.CAT_ID = A2.CAT_ID)" +
                        ") " +
                        "LEFT OUTER JOIN CAT_STK_LMT A3 ON " +
                        "(A3.UNIT_ID = " + Global.GLOBAL_ID + " AND A.PROD_ID = A3.PROD_ID AND A.CAT_ID = A3.CAT_ID)" +
                        ") ";
            }

            // Joins each limit row to its warehouse unit (B), WAREH row (H), owner pairing in
            // SYS_UNIT_OWNER (C) supplying the warehouse number, owner unit (D), product (E) and
            // class (F). WAREH_STK is left-joined so limits without stock still appear with null
            // quantities. The derived category query needs parentheses to act as a table; the
            // plain table name does not.
            sql = "SELECT C.OWNER_ID, D.UNIT_CODE AS OWNER_NUM, D.UNIT_NAME AS OWNER_NAME," +
                    "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, " +
                    "A.PROD_ID, E.PROD_CODE, F.PROD_CLS_ID, F.PROD_CLS_CODE, " +
                    "F.PROD_NAME, F.EDITION, " +
                    "G.STK_ON_HAND, G.QTY_EXPD, G.QTY_IN_TRAN, " +
                    "G.QTY_BKD, G.QTY_CMTD, G.QTY_HLDN, QTY_AST, " +
                    "G.QTY_BXD, G.QTY_PCKD, " +
                    "A.MAX_STK, A.MIN_STK " +
                    "FROM (((((((" +
                    (catField != null && catField.length() > 0 ? ("(" + category + ")") : category) +
                    " A INNER JOIN SYS_UNIT B ON " +
                    "(A.WAREH_ID = B.UNIT_ID)) " +
                    "INNER JOIN WAREH H ON (A.WAREH_ID = H.WAREH_ID)) " +
                    "INNER JOIN SYS_UNIT_OWNER C ON (H.WAREH_ID = C.UNIT_ID AND H.OWNER_ID = C.OWNER_ID)) " +
                    "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) " +
                    "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) " +
                    "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN WAREH_STK G ON (A.WAREH_ID = G.WAREH_ID AND A.PROD_ID = G.PROD_ID)) ";

            // 处理数据权限登录情况
            VariantHolder all = new VariantHolder();
            VariantHolder value = new VariantHolder();

            // Sets all to whether the user may see every warehouse for this function and, when
            // not, value to the permitted unit IDs as BigDecimal[]. A false return becomes an
            // exception so the shared catch reports actualCriteria.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).examine(null,
                    "WAREHOUSE_STOCK_WARNING", all, value, actualCriteria)) {
                throw new Exception(actualCriteria.value);
            }

            StringBuffer cond = new StringBuffer();

            // The condition takes the shape ((1 = 2 OR owned OR outsourced) AND permitted list) OR
            // hierarchy. The always-false 1 = 2 lets each bit add its term with a leading OR; with
            // neither bit 1 nor bit 4 set, the first group matches nothing and only the hierarchy
            // term can select rows.
            cond.append("(((1 = 2");

            if ((flag & 1) == 1) {
                // 仓库隶属
                cond.append(" OR H.OWNER_ID = " + ownerId);
            }

            // Matches any warehouse outsourced to the session owner, whichever unit owns it.
            if ((flag & 4) == 4) {
                // 仓库外委
                cond
                        .append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
                                + ownerId + ")");
            }

            // Closes the OR group; the permitted list below is ANDed with it alone, not with the
            // hierarchy term.
            cond.append(")");

            // Without full access, owned or outsourced warehouses must also be in the permitted
            // list; IDs are written unquoted as numbers.
            if (!(Boolean) all.value) {
                BigDecimal[] valueA = (BigDecimal[]) value.value;

                cond.append(" AND (A.WAREH_ID IN (");

                for (int i = 0; i < valueA.length; i++) {
                    if (i > 0) {
                        cond.append(",");
                    }
                    cond.append(valueA[i]);
                }
                cond.append("))");
            }

            // Closes the first group so the hierarchy term joins it with OR.
            cond.append(")");

            // Keeps a warehouse Z1 that lies below some unit Z2 in the same hierarchy: the LIKE
            // pattern is Z2's HIERARCHY, then Z2's UNIT_ID, then '|%', so a Z1 path '|1|10|25|40|'
            // matches a Z2 with HIERARCHY '|1|10|' and UNIT_ID 25.
            if ((flag & 2) == 2) {
                cond.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE ");
                cond.append("Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                if (!(Boolean) all.value) {
                    BigDecimal[] valueA = (BigDecimal[]) value.value;
                    cond.append("Z2.UNIT_ID IN (");

                    for (int i = 0; i < valueA.length; i++) {
                        if (i > 0) {
                            cond.append(",");
                        }
                        cond.append(valueA[i]);
                    }
                    // Without full access, Z2 must be a permitted unit and either be the owner or
                    // carry '|owner|' in its own path, so only units at or below the owner count.
                    cond.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerId + '|'
                            + "') > 0 OR Z2.UNIT_ID = " + ownerId + ")");
                } else {
                    // With full access, Z2 is the owner itself, so every warehouse below the owner
                    // in any hierarchy qualifies.
                    cond.append("Z2.UNIT_ID = " + ownerId);
                }
                cond.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");

            }

            // Closes the outermost group so the brand and stock filters below apply to every
            // branch.
            cond.append(")");

            // 品牌数据权限
            VariantHolder range = new VariantHolder();
            // Reuses all for the brand answer, so from here on all.value tells whether every brand
            // is allowed, not every warehouse; range receives allowed brand IDs as String[].
            if (!WaiterFactory.getWaiter(UserBrandHome.class)
                    .listValidated(null, all, range, actualCriteria)) {
                throw new Exception(actualCriteria.value);
            }

            if (!(Boolean) all.value) {
                String[] valueA = (String[]) range.value;

                // Products whose class has no brand are always kept; an empty list of allowed
                // brands keeps only those.
                if (valueA.length > 0) {
                    cond.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");

                    for (int i = 0; i < valueA.length; i++) {
                        if (i > 0) {
                            cond.append(",");
                        }
                        // Brand IDs are strings, so each is quoted with any single quote doubled.
                        cond.append("'" + valueA[i].replace("'", "''") + "'");
                    }

                    cond.append("))");
                } else {
                    cond.append(" AND (F.BRAND_ID IS NULL)");
                }
            }


            // A missing WAREH_STK row leaves STK_ON_HAND null, so these comparisons are not true
            // and such rows are dropped for the three types. A null type throws here and is
            // reported through actualCriteria.
            if (type.equals("UP")) {
                cond.append(" AND (A.MAX_STK < G.STK_ON_HAND)");
            } else if (type.equals("LO")) {
                cond.append(" AND (A.MIN_STK > G.STK_ON_HAND)");
            } else if (type.equals("UL")) {
                cond.append(" AND (A.MAX_STK < G.STK_ON_HAND OR A.MIN_STK > G.STK_ON_HAND)");
            }

            // Combines the base SQL, the permission condition and the caller's criteria, resolved
            // through field, into ps.
            ProvideHelper.composeSql(ps, sql, cond.toString(), cons, "", cons,
                    criteria, field);

            // Runs the query and copies its rows into the caller's RecordSet.
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
            ps.close();
            return true;
        } catch (Exception e) {
            // Any failure, including the permission refusals thrown above, lands in actualCriteria
            // and returns false, so callers check the return value.
            ExceptionFormat.format(e, actualCriteria);
            return false;
        }
    }

    /**
     * Same contract as list, for per-location limits in LOC_STK_LMT with no category fallback,
     * compared with LOC_STK stock of the same warehouse, location and product.
     */
    public boolean listLocation(int flag, String type, Object criteria,
                                VariantHolder<Object> result, VariantHolder<String> actualCriteria)
            throws RemoteException {
        try {
            RecordSet rs = (RecordSet) result.value;
            NamedStatement em = new NamedStatement(TxUnit.getConnection());
            String sql = "";
            String cons = "";
            HashMap field = new HashMap();

            field.put("OWNER_ID", "C.OWNER_ID");
            field.put("OWNER_NUM", "D.UNIT_CODE");
            field.put("OWNER_NAME", "D.UNIT_NAME");
            field.put("WAREH_ID", "A.WAREH_ID");
            field.put("WAREH_NUM", "C.UNIT_NUM");
            field.put("WAREH_NAME", "B.UNIT_NAME");
            field.put("LOC_ID", "A.LOC_ID");
            field.put("PROD_ID", "A.PROD_ID");
            field.put("PROD_CODE", "F.PROD_CODE");
            field.put("PROD_CLS_ID", "G.PROD_CLS_ID");
            field.put("PROD_CLS_CODE", "G.PROD_CLS_CODE");
            field.put("PROD_NAME", "G.PROD_NAME");
            field.put("EDITION", "G.EDITION");
            field.put("STK_ON_HAND", "H.STK_ON_HAND");
            field.put("QTY_EXPD", "H.QTY_EXPD");
            field.put("QTY_CMTD", "H.QTY_CMTD");
            field.put("QTY_AST", "H.QTY_AST");
            field.put("QTY_BXD", "H.QTY_BXD");
            field.put("QTY_PCKD", "H.QTY_PCKD");
            field.put("MAX_STK", "A.MAX_STK");
            field.put("MIN_STK", "A.MIN_STK");

            // WAREH_LOC (E) is joined only so limit rows need an existing location; none of its
            // columns are selected. Z plays the role H has in list, and LOC_STK is left-joined so
            // limits without stock still appear.
            sql = "SELECT C.OWNER_ID, D.UNIT_CODE AS OWNER_NUM, D.UNIT_NAME AS OWNER_NAME, "
                    + "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, "
                    + "A.LOC_ID, A.PROD_ID, F.PROD_CODE, G.PROD_CLS_ID, G.PROD_CLS_CODE, "
                    + "G.PROD_NAME, G.EDITION, H.STK_ON_HAND, H.QTY_EXPD, " + " H.QTY_CMTD, H.QTY_AST, H.QTY_BXD, H.QTY_PCKD, A.MAX_STK, A.MIN_STK "
                    + " FROM ((((((((LOC_STK_LMT A INNER JOIN SYS_UNIT B"
                    + " ON(A.WAREH_ID = B.UNIT_ID)) "
                    + " INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
                    + " INNER JOIN SYS_UNIT_OWNER C ON (Z.WAREH_ID = C.UNIT_ID AND Z.OWNER_ID = C.OWNER_ID)) "
                    + " INNER JOIN SYS_UNIT D ON(C.OWNER_ID = D.UNIT_ID)) "
                    + " INNER JOIN WAREH_LOC E ON(A.LOC_ID = E.LOC_ID)) "
                    + " INNER JOIN PRODUCT F ON (A.PROD_ID = F.PROD_ID)) "
                    + " INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)) "
                    + " LEFT OUTER JOIN LOC_STK H ON (A.WAREH_ID = H.WAREH_ID AND "
                    + " A.LOC_ID = H.LOC_ID AND A.PROD_ID = H.PROD_ID )) ";

            // As in list, written straight into the SQL text below.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            // 处理数据权限登录情况
            VariantHolder all = new VariantHolder();
            VariantHolder value = new VariantHolder();

            // Same permission check as list, under the function code for location warnings.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).examine(null,
                    "LOCATION_STOCK_WARNING", all, value, actualCriteria)) {
                throw new Exception(actualCriteria.value);
            }

            StringBuffer cond = new StringBuffer();

            // Same condition shape as list: ((1 = 2 OR owned OR outsourced) AND permitted list) OR
            // hierarchy.
            cond.append("(((1 = 2");

            // && binds tighter than ||, so owned warehouses are taken when bit 1 is set, or when
            // bit 2 is set without full access, still narrowed by the permitted list. Unlike list,
            // bit 2 here also adds the owner's own warehouses.
            if ((flag & 1) != 0
                    || (flag & 2) != 0 && !(Boolean) all.value) {
                // 仓库隶属或地域从属
                cond.append(" OR (Z.OWNER_ID = " + ownerId + ")");
            }

            // As in list, this matches any warehouse outsourced to the session owner, without
            // checking its owning unit.
            if ((flag & 4) != 0) {
                // 仓库外委
                cond
                        .append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
                                + ownerId + ")");
            }

            cond.append(")");

            // Same narrowing by the permitted list as in list.
            if (!(Boolean) all.value) {
                BigDecimal[] valueA = (BigDecimal[]) value.value;

                cond.append(" AND (A.WAREH_ID IN (");

                for (int i = 0; i < valueA.length; i++) {
                    if (i > 0) {
                        cond.append(",");
                    }
                    cond.append(valueA[i]);
                }
                cond.append("))");
            }

            cond.append(")");

            // Same hierarchy test as in list.
            if ((flag & 2) != 0) {
                cond.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE ");
                cond.append("Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                if (!(Boolean) all.value) {
                    BigDecimal[] valueA = (BigDecimal[]) value.value;
                    cond.append("Z2.UNIT_ID IN (");

                    for (int i = 0; i < valueA.length; i++) {
                        if (i > 0) {
                            cond.append(",");
                        }
                        cond.append(valueA[i]);
                    }
                    cond.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerId + '|'
                            + "') > 0 OR Z2.UNIT_ID = " + ownerId + ")");
                } else {
                    cond.append("Z2.UNIT_ID = " + ownerId);
                }
                cond.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }


            // Closes the outermost group so the brand and stock filters apply to every branch.
            cond.append(")");

            // 品牌数据权限
            VariantHolder range = new VariantHolder();
            // all is overwritten with the brand answer here, as in list.
            if (!WaiterFactory.getWaiter(UserBrandHome.class)
                    .listValidated(null, all, range, actualCriteria)) {
                throw new Exception(actualCriteria.value);
            }

            // Brand filter on product class G, with the same rules as list.
            if (!(Boolean) all.value) {
                String[] valueA = (String[]) range.value;

                if (valueA.length > 0) {
                    cond.append(" AND (G.BRAND_ID IS NULL OR G.BRAND_ID IN (");

                    for (int i = 0; i < valueA.length; i++) {
                        if (i > 0) {
                            cond.append(",");
                        }
                        cond.append("'" + valueA[i].replace("'", "''") + "'");
                    }

                    cond.append("))");
                } else {
                    cond.append(" AND (G.BRAND_ID IS NULL)");
                }
            }

            // Same over/under rules as list, against location stock H.
            if (type.equals("UP")) {
                cond.append(" AND (A.MAX_STK < H.STK_ON_HAND)");
            } else if (type.equals("LO")) {
                cond.append(" AND (A.MIN_STK > H.STK_ON_HAND)");
            } else if (type.equals("UL")) {
                cond.append(" AND (A.MAX_STK < H.STK_ON_HAND OR A.MIN_STK > H.STK_ON_HAND)");
            }

            // Combines and runs as in list; errors reach the catch below.
            ProvideHelper.composeSql(em, sql, cond.toString(), cons, "", cons,
                    criteria, field);
            RecordSetHelper.loadFromResultSet(em.executeQuery(), rs);
            em.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, actualCriteria);
            return false;
        }
    }
}
