/*
 * Lists pending box stock for the session's owner unit after a permission check, at warehouse
 * level in one method and at location level in the other. Each method asks SysUserPaHome.examine
 * whether the user sees all units or only a list of unit IDs. It then builds a WHERE text from the
 * option bits and that answer, and hands it to ProvideHelper.composeSql together with the caller's
 * param. The rows come back through the RecordSet the caller placed in resultOut. No state is kept
 * between calls, and failures come back as false with errorOut filled.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockPendingHome;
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
import java.sql.ResultSet;
import java.util.HashMap;

public class BoxedStockPendingWaiter implements BoxedStockPendingHome {

    /**
     * Returns true after filling the RecordSet that the caller must already have put in resultOut,
     * using WAREH_BST_PG rows. Option bits 1, 2, 4 and 8 each widen which warehouses qualify, as
     * traced below.
     */
    public boolean list(int option, Object param,
                        VariantHolder<Object> resultOut,
                        VariantHolder<String> errorOut) throws RemoteException {
        try {
            VariantHolder isAll = new VariantHolder();
            VariantHolder unitIDs = new VariantHolder();

            // examine fills isAll with a Boolean. When that is false, it fills unitIDs with a
            // BigDecimal array of permitted unit IDs. Both values are cast below without checks.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                .examine(null, "WAREHOUSE_BST_PENDING_VIEW", isAll, unitIDs,
                         errorOut)) {
                // Throwing sends the examine message through the catch block, so ExceptionFormat
                // rewrites errorOut and the method returns false.
                throw new Exception(errorOut.value);
            }

            RecordSet data = (RecordSet) resultOut.value;
            // The owner ID read from the session context is spliced into the SQL as text by every
            // option clause.
            BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().
                getContext().getTopic("OWNER_ID");
            // VE and D join on the same C.OWNER_ID = UNIT_ID condition, and VE is an inner join.
            // Rows with no matching owner unit are therefore dropped even though D is an outer
            // join.
            String columns =
                "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, A.BOX_CODE, A.STK_TYPE, A.QTY, E.BXI_ENABLED, E1.TTL_QTY " +
                "FROM (((((((WAREH_BST_PG A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
                "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) " +
                "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) " +
                "INNER JOIN BOX E1 ON (A.BOX_CODE = E1.BOX_CODE)) " +
                "LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) " +
                "LEFT OUTER JOIN WAREH_BST E ON (A.WAREH_ID = E.WAREH_ID AND A.BOX_CODE = E.BOX_CODE)) ";
            // The seed 1 = 2 is always false, so each enabled option can append " OR ..." the same
            // way. With no owner bits set, the first group matches nothing.
            StringBuffer where = new StringBuffer();
            where.append("(((1 = 2");

            // Bit 1 always adds the owner's own warehouses. Bit 2 adds them here only for a
            // restricted user, where isAll is false.
            if ( (option & 1) != 0 ||
                ( (option & 2) != 0 && !((Boolean) isAll.value).booleanValue())) {
                where.append(" OR (Z.OWNER_ID = " + ownerID + ")");
            }

            // Bit 4 admits warehouses that have a WAREH_MTR row naming the owner as PTNR_ID.
            if ( (option & 4) != 0) {
                where.append(
                    " OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " +
                    ownerID + ")");
            }

            // Bit 8 admits warehouses whose FSCL_UNIT_ID is the owner.
            if ( (option & 8) != 0) {
                where.append(" OR (Z.FSCL_UNIT_ID = " + ownerID + ")");
            }

            where.append(")");
            // For a restricted user the option group is ANDed with the permitted warehouse IDs.
            // Example: option 5, owner 7 and IDs {10, 20} give "(((1 = 2 OR (Z.OWNER_ID = 7) OR
            // EXISTS(... PTNR_ID = 7)) AND (A.WAREH_ID IN (10,20))))" once the closing parentheses
            // are added.
            if (!((Boolean) isAll.value).booleanValue()) {
                BigDecimal[] unitIDsA = (BigDecimal[]) unitIDs.value;

                where.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < unitIDsA.length; i++) {
                    // A comma goes before every ID except the first.
                    if (i > 0) {
                        where.append(",");
                    }
                    where.append("" + unitIDsA[i]);
                }
                where.append("))");
            }
            where.append(")");

            // Bit 2 is ORed outside the permission filter. Under it, a row qualifies when its
            // warehouse's hierarchy string starts with a Z2 unit's hierarchy string followed by
            // that unit's ID and "|", all within the same UNIT_HIER_ID.
            if ( (option & 2) != 0) {
                where.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                // A restricted user's Z2 must be a permitted unit that is either the owner itself
                // or has the owner's ID framed by "|" in its hierarchy string. An unrestricted
                // user uses the owner alone as Z2.
                if (!((Boolean) isAll.value).booleanValue()) {
                    BigDecimal[] unitIDsA = (BigDecimal[]) unitIDs.value;

                    where.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < unitIDsA.length; i++) {
                        if (i > 0) {
                            where.append(",");
                        }
                        where.append("" + unitIDsA[i]);
                    }
                    where.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerID +
                                 '|' + "') > 0 OR Z2.UNIT_ID = " + ownerID +
                                 ")");
                } else {
                    where.append("Z2.UNIT_ID = " + ownerID);
                }
                where.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }

            where.append(")");
            // The statement runs on the current TxUnit connection. composeSql receives two empty
            // strings and a fixed order by owner code, warehouse number and box code.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            HashMap valueMap = new HashMap();

            // The keys pair field names with qualified column expressions for composeSql.
            // VENDEE_CODE maps to VE.UNIT_CODE, which is not in the SELECT list.
            valueMap.put("WAREH_ID", "A.WAREH_ID");
            valueMap.put("WAREH_NUM", "C.UNIT_NUM");
            valueMap.put("WAREH_NAME", "B.UNIT_NAME");
            valueMap.put("STK_TYPE", "A.STK_TYPE");
            valueMap.put("VENDEE_CODE", "VE.UNIT_CODE");
            valueMap.put("UNIT_CODE", "D.UNIT_CODE");
            valueMap.put("UNIT_NAME", "D.UNIT_NAME");
            valueMap.put("BOX_CODE", "A.BOX_CODE");
            valueMap.put("BXI_ENABLED", "E.BXI_ENABLED");
            valueMap.put("QTY", "A.QTY");
            valueMap.put("TTL_QTY", "E1.TTL_QTY");

            ProvideHelper.composeSql(ns, columns, where.toString(), "", "", "D.UNIT_CODE, C.UNIT_NUM, A.BOX_CODE", param,
                                     valueMap);

            ResultSet rs = ns.executeQuery();

            // Rows are copied into the caller's RecordSet before the statement is closed.
            RecordSetHelper.loadFromResultSet(rs, data);

            ns.close();

            return true;
        } catch (Exception ex) {
            // Any failure, including a refused permission check, is written into errorOut and
            // reported as false rather than thrown.
            ExceptionFormat.format(ex, errorOut);

            return false;
        }
    }

    /**
     * Follows the same flow as list, but over LOC_BST_PG with permission
     * LOCATION_BST_PENDING_VIEW. It adds location ID, number and name, and matches LOC_BST on
     * warehouse, location and box.
     */
    public boolean listLocation(int option, Object param,
                                VariantHolder<Object> resultOut,
                                VariantHolder<String> errorOut) throws RemoteException {
        try {
            VariantHolder isAll = new VariantHolder();
            VariantHolder unitIDs = new VariantHolder();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                .examine(null, "LOCATION_BST_PENDING_VIEW", isAll, unitIDs,
                         errorOut)) {
                throw new Exception(errorOut.value);
            }
            RecordSet data = (RecordSet) resultOut.value;
            BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().
                getContext().getTopic("OWNER_ID");
            // Here D is an inner join, while WAREH_LOC and LOC_BST are outer joins. A row with no
            // location record therefore keeps null LOC_NUM and LOC_NAME.
            String columns =
                "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, A.BOX_CODE, A.LOC_ID, E.LOC_NUM, E.LOC_NAME, A.STK_TYPE, A.QTY, F.BXI_ENABLED, E1.TTL_QTY " +
                "FROM ((((((((LOC_BST_PG A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
                "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) " +
                "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) " +
                "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) " +
                "INNER JOIN BOX E1 ON (A.BOX_CODE = E1.BOX_CODE)) " +
                "LEFT OUTER JOIN WAREH_LOC E ON (A.LOC_ID = E.LOC_ID))" +
                "LEFT OUTER JOIN LOC_BST F ON (A.WAREH_ID = F.WAREH_ID AND A.LOC_ID = F.LOC_ID AND A.BOX_CODE = F.BOX_CODE)) ";
            // Uses the same option bits and WHERE structure as list.
            StringBuffer where = new StringBuffer();

            where.append("(((1 = 2");
            if ( (option & 1) != 0 ||
                ( (option & 2) != 0 && !((Boolean) isAll.value).booleanValue())) {
                where.append(" OR (Z.OWNER_ID = " + ownerID + ")");
            }
            if ( (option & 4) != 0) {
                where.append(
                    " OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " +
                    ownerID + ")");
            }
            if ( (option & 8) != 0) {
                where.append(" OR (Z.FSCL_UNIT_ID = " + ownerID + ")");
            }
            where.append(")");
            if (!((Boolean) isAll.value).booleanValue()) {
                BigDecimal[] unitIDsA = (BigDecimal[]) unitIDs.value;
                where.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < unitIDsA.length; i++) {
                    if (i > 0) {
                        where.append(",");
                    }
                    where.append("" + unitIDsA[i]);
                }
                where.append("))");
            }
            where.append(")");
            if ( (option & 2) != 0) {
                where.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                if (!((Boolean) isAll.value).booleanValue()) {
                    BigDecimal[] unitIDsA = (BigDecimal[]) unitIDs.value;
                    where.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < unitIDsA.length; i++) {
                        if (i > 0) {
                            where.append(",");
                        }
                        where.append("" + unitIDsA[i]);
                    }
                    where.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerID +
                                 '|' + "') > 0 OR Z2.UNIT_ID = " + ownerID +
                                 ")");
                } else {
                    where.append("Z2.UNIT_ID = " + ownerID);
                }
                where.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }
            where.append(")");
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            HashMap valueMap = new HashMap();

            valueMap.put("UNIT_CODE", "D.UNIT_CODE");
            valueMap.put("UNIT_NAME", "D.UNIT_NAME");
            valueMap.put("WAREH_ID", "A.WAREH_ID");
            valueMap.put("WAREH_NUM", "C.UNIT_NUM");
            valueMap.put("WAREH_NAME", "B.UNIT_NAME");
            valueMap.put("VENDEE_CODE", "VE.UNIT_CODE");
            valueMap.put("BOX_CODE", "A.BOX_CODE");
            valueMap.put("LOC_ID", "A.LOC_ID");
            valueMap.put("LOC_NUM", "E.LOC_NUM");
            valueMap.put("LOC_NAME", "E.LOC_NAME");
            valueMap.put("STK_TYPE", "A.STK_TYPE");
            valueMap.put("QTY", "A.QTY");
            valueMap.put("BXI_ENABLED", "F.BXI_ENABLED");
            valueMap.put("TTL_QTY", "E1.TTL_QTY");

            // The ordering adds E.LOC_NUM between warehouse number and box code.
            ProvideHelper.composeSql(ns, columns, where.toString(), "", "",
                                     "D.UNIT_CODE, C.UNIT_NUM, E.LOC_NUM, A.BOX_CODE", param, valueMap);
            ResultSet rs = ns.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, data);
            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorOut);
            return false;
        }
    }
}
