/*
 * Reads the voucher export log. get loads one export by its key into the caller's holder. list
 * returns the session owner's exports, and listLower widens that to the owner's lower units in a
 * named unit hierarchy, narrowed by the view right when that right is limited. All three build on
 * logSql: get appends its own WHERE, while list and listLower pass it to ProvideHelper.composeSql
 * with fieldMap so that the caller's condition can name result columns. The owner id always comes
 * from the session context's OWNER_ID topic.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherExportLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * The log of voucher exports (VCH_EXP, one row per export, and VCH_EXP_LST, the vouchers it
 * exported), read like the voucher generation log: an entity is RecordSet[] {VCH_EXP row,
 * its exported vouchers}, keyed by {UNIT_ID, VCH_EXP_ID}.
 */
public class VoucherExportLogWaiter implements VoucherExportLogHome {

    /**
     * Ends with a space and no WHERE so that callers can append a WHERE or a further join.
     * Operator and modifier numbers come from the SYS_PRSNL_OWNER row for the export's own unit,
     * and names from SYS_PRSNL; the outer joins keep an export whose person lacks such rows, with
     * null numbers and names.
     */
    private static final String logSql =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.VCH_EXP_ID, A.OPR_ID, " +
            "D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CANCELLED, " +
            "A.MDR_ID, F.PRSNL_NUM AS MDR_NUM, G.FULL_NAME AS MDR_NAME, A.REMARKS " +
            "FROM (((((VCH_EXP A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.MDR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL G ON (A.MDR_ID = G.PRSNL_ID)) ";

    /**
     * A complete statement with its own filter and ordering, so only get uses it; the outer join
     * keeps a voucher line whose VCH_UNIT_ID has no SYS_UNIT row.
     */
    private static final String lineSql =
        "SELECT A.UNIT_ID, A.VCH_EXP_ID, A.VCH_UNIT_ID, B.UNIT_CODE AS VCH_UNIT_CODE, " +
            "B.UNIT_NAME AS VCH_UNIT_NAME, A.VCH_NUM " +
            "FROM (VCH_EXP_LST A LEFT OUTER JOIN SYS_UNIT B ON (A.VCH_UNIT_ID = B.UNIT_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.VCH_EXP_ID = :VCH_EXP_ID ORDER BY A.VCH_NUM";

    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errorMessage)
        throws RemoteException {
        try {
            // The key must be an Object[] of two BigDecimals; any other shape throws a
            // ClassCastException, which the catch turns into false.
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            BigDecimal vchExpId = (BigDecimal) ((Object[]) key)[1];
            // An empty holder gets both sets filled. A holder that already has a value uses the
            // caller's array as is, so a null entry in it skips that part.
            if (data != null && data.value == null) {
                data.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
            }
            // With no holder at all, both entries are null, so the call only tests whether the
            // export exists.
            RecordSet[] sets = data == null ? new RecordSet[2] : (RecordSet[]) data.value;

            NamedStatement nSt = new NamedStatement(TxUnit.getConnection());
            nSt.prepare(logSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.VCH_EXP_ID = :VCH_EXP_ID");
            nSt.setBigDecimal("UNIT_ID", unitId);
            nSt.setBigDecimal("VCH_EXP_ID", vchExpId);
            ResultSet rs = nSt.executeQuery();
            boolean exist;
            if (sets[0] != null) {
                RecordSetHelper.loadFromResultSet(rs, sets[0]);
                exist = sets[0].recordCount() > 0;
            } else {
                // With no head set to fill, existence is just whether the query returned a row.
                exist = rs.next();
                rs.close();
            }
            // The length check lets a caller pass a one-element array and get the head only.
            if (sets.length > 1 && sets[1] != null) {
                nSt.prepare(lineSql);
                nSt.setBigDecimal("UNIT_ID", unitId);
                nSt.setBigDecimal("VCH_EXP_ID", vchExpId);
                RecordSetHelper.loadFromResultSet(nSt.executeQuery(), sets[1]);
            }
            nSt.close();
            // A missing export returns false with the unknown-object sentence, for example naming
            // the VCH_EXP caption and id 42.
            if (!exist) {
                errorMessage.value = MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("VCH_EXP"), vchExpId);
            }
            return exist;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    /** The session owner's exports. */
    public boolean list(Object condition, VariantHolder<Object> data,
                        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            // The feature switch and the view right are both checked before anything is read; a
            // refused right throws with the text that validate left in errorMessage.
            AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "VOUCHER_EXPORT_LOG_VIEW", Global.UNKNOWN_ID, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
            NamedStatement nSt = new NamedStatement(TxUnit.getConnection());
            // Fixes the unit to the session owner, adds the caller's condition through fieldMap,
            // and orders by export id.
            ProvideHelper.composeSql(nSt, logSql, "A.UNIT_ID = :UNIT_ID", "", "",
                "A.VCH_EXP_ID", condition, fieldMap());
            nSt.setBigDecimal("UNIT_ID", ownerId());
            // data.value must already hold a RecordSet; the rows are loaded into it.
            RecordSetHelper.loadFromResultSet(nSt.executeQuery(), (RecordSet) data.value);
            nSt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    /**
     * The exports of the session owner and of its lower units in the unit hierarchy
     * upperUnitCode (SYS_UNIT_HIER_DTL: a lower unit's HIERARCHY starts with the owner's
     * HIERARCHY, its id and '|'). Without the view right for every unit, only the units the right
     * is held for, and their lower units, are listed.
     */
    public boolean listLower(String upperUnitCode, Object condition, VariantHolder<Object> data,
                             VariantHolder<String> errorMessage) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
            VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
            VariantHolder<BigDecimal[]> unitIds = new VariantHolder<BigDecimal[]>();
            // examine reports whether the right is held for every unit (unlimited) and, if not,
            // for which unit ids (unitIds).
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
                "VOUCHER_EXPORT_LOG_VIEW", unlimited, unitIds, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
            BigDecimal ownId = ownerId();
            NamedStatement nSt = new NamedStatement(TxUnit.getConnection());
            // Gets the owner's path in this hierarchy; it is null when the owner is not in the
            // hierarchy.
            nSt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = " +
                ":UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
            nSt.setString("UNIT_HIER_ID", upperUnitCode);
            nSt.setBigDecimal("UNIT_ID", ownId);
            ResultSet rs = nSt.executeQuery();
            String hier = rs.next() ? rs.getString("HIERARCHY") : null;
            rs.close();

            StringBuilder where = new StringBuilder("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND " +
                "(Z.UNIT_ID = :UNIT_ID OR Z.HIERARCHY LIKE :HIERARCHY)");
            // When the right is limited, the clause is narrowed to the owner plus each permitted
            // unit and its subtree. Because this is ANDed with the owner-subtree test, a permitted
            // unit outside the owner's subtree adds nothing. For example, permitted unit 12 with
            // HIERARCHY '1|3|7|' appends "OR Z.UNIT_ID = 12 OR Z.HIERARCHY LIKE '1|3|7|12|%'".
            if (!unlimited.value.booleanValue()) {
                nSt.prepare("SELECT A.UNIT_ID, A.HIERARCHY FROM SYS_UNIT_HIER_DTL A WHERE " +
                    "A.UNIT_HIER_ID = :UNIT_HIER_ID");
                nSt.setString("UNIT_HIER_ID", upperUnitCode);
                RecordSet units = new RecordSet();
                RecordSetHelper.loadFromResultSet(nSt.executeQuery(), units);
                where.append(" AND (Z.UNIT_ID = ").append(ownId);
                for (int i = 0; i < units.recordCount(); i++) {
                    BigDecimal id = units.getRecord(i).getField("UNIT_ID").getNumber();
                    for (BigDecimal permitted : unitIds.value) {
                        if (permitted.compareTo(id) == 0) {
                            where.append(" OR Z.UNIT_ID = ").append(id)
                                .append(" OR Z.HIERARCHY LIKE '")
                                .append(units.getRecord(i).getField("HIERARCHY").getString())
                                .append(id).append("|%'");
                        }
                    }
                }
                where.append(")");
            }
            // Z adds one row per unit in the hierarchy, which the where clause filters. The result
            // is ordered by unit code, then export id.
            ProvideHelper.composeSql(nSt,
                logSql + " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_ID = Z.UNIT_ID)",
                where.toString(), "", "", "B.UNIT_CODE, A.VCH_EXP_ID", condition, fieldMap());
            // Parameters are bound only after composeSql, which prepares the statement.
            nSt.setString("UNIT_HIER_ID", upperUnitCode);
            nSt.setBigDecimal("UNIT_ID", ownId);
            // An owner outside the hierarchy has no lower units: LIKE NULL matches nothing.
            nSt.setString("HIERARCHY", hier == null ? null : hier + ownId + "|%");
            RecordSetHelper.loadFromResultSet(nSt.executeQuery(), (RecordSet) data.value);
            nSt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    /**
     * Maps each result column a condition may name to its source expression, so a filter on
     * OPR_NAME becomes one on E.FULL_NAME; a new map is built on each call.
     */
    private static HashMap<String, String> fieldMap() {
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        fieldMap.put("UNIT_ID", "A.UNIT_ID");
        fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
        fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
        fieldMap.put("VCH_EXP_ID", "A.VCH_EXP_ID");
        fieldMap.put("OPR_ID", "A.OPR_ID");
        fieldMap.put("OPR_NUM", "D.PRSNL_NUM");
        fieldMap.put("OPR_NAME", "E.FULL_NAME");
        fieldMap.put("OP_TIME", "A.OP_TIME");
        fieldMap.put("CANCELLED", "A.CANCELLED");
        fieldMap.put("MDR_ID", "A.MDR_ID");
        fieldMap.put("MDR_NUM", "F.PRSNL_NUM");
        fieldMap.put("MDR_NAME", "G.FULL_NAME");
        fieldMap.put("REMARKS", "A.REMARKS");
        return fieldMap;
    }

    /**
     * The session topic is cast directly, so it must hold a BigDecimal.
     */
    private static BigDecimal ownerId() {
        return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
    }
}
