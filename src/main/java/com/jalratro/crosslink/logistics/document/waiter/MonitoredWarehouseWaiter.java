/*
 * Reads, lists and saves WAREH_MTR rows, each pairing a warehouse with a PTNR_ID, joined to unit
 * and owner tables for codes, names and numbers. get and list both append their own WHERE filter
 * to warehouseMonitorSql: get filters on a two-part key, while list takes the partner from the
 * session's OWNER_ID topic. flush checks the modify and delete permissions, then passes the delta
 * set to a ResolveHelper. Its listener stores warehouse numbers through SysUnitOwnerHome and
 * deletes rows itself, cleaning up unit types and owner links. list and flush report failures as
 * false plus errmsg, and flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.MonitoredWarehouseHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class MonitoredWarehouseWaiter implements MonitoredWarehouseHome {
    /**
     * Loaded from the "Res" bundle in this class's package; get reads MSG_UNKNOWN_WAREH_MTR from
     * it.
     */
    private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
            MonitoredWarehouseWaiter.class.getPackage().getName() + ".Res");

    /**
     * Has no WHERE clause, so callers must append one that also ties F to the row with A.PTNR_ID =
     * F.OWNER_ID. Without that, F matches every owner number of B.OWNER_ID. The inner joins drop
     * WAREH_MTR rows lacking a WAREH, unit or owner-number row. G is left joined, so WAREH_NUM is
     * null when SYS_UNIT_OWNER has no row for this warehouse under PTNR_ID.
     */
    private static final String warehouseMonitorSql =
    "SELECT A.WAREH_ID, C.UNIT_CODE AS WAREH_CODE, G.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, " +
            "B.OWNER_ID AS PTNR_ID, E.UNIT_CODE AS PTNR_CODE, F.UNIT_NUM AS PTNR_NUM, E.UNIT_NAME AS PTNR_NAME, " +
            "D.UNIT_NUM AS PTNR_WAREH_NUM " +
            "FROM (((((WAREH_MTR A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
            "INNER JOIN SYS_UNIT C ON (B.WAREH_ID = C.UNIT_ID)) " +
            "INNER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) " +
            "INNER JOIN SYS_UNIT E ON (B.OWNER_ID = E.UNIT_ID)) " +
            "INNER JOIN SYS_UNIT_OWNER F ON (B.OWNER_ID = F.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.WAREH_ID = G.UNIT_ID AND A.PTNR_ID = G.OWNER_ID)";

    /**
     * pk must be an Object[] holding BigDecimal WAREH_ID at index 0 and PTNR_ID at index 1. Any
     * other shape fails the casts, and the catch rethrows that as RemoteException.
     */
    public boolean get(Object pk, VariantHolder<Object> rs, VariantHolder<String> errmsg) throws RemoteException {
        try {
            Object[] key = (Object[]) pk;
            BigDecimal warehId = (BigDecimal) key[0];
            BigDecimal ptnrId = (BigDecimal) key[1];
            // With a holder but no set, a TransientRecordSet is created so the caller gets the
            // rows back; a null holder means only existence is checked.
            if (rs != null && rs.value == null)
                rs.value = new TransientRecordSet();
            RecordSet recordSet = rs != null ? (RecordSet) rs.value : null;
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);
            ns.prepare(warehouseMonitorSql +
                    " WHERE A.PTNR_ID = F.OWNER_ID AND A.WAREH_ID = :WAREH_ID AND A.PTNR_ID = :PTNR_ID ");
            ns.setBigDecimal("WAREH_ID", warehId);
            ns.setBigDecimal("PTNR_ID", ptnrId);
            ResultSet rslt = ns.executeQuery();
            boolean result = false;
            // Found means at least one row was loaded; without a record set, a single next() call
            // decides instead.
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(rslt, recordSet);
                result = recordSet.recordCount() > 0;
            } else {
                result = rslt.next();
                rslt.close();
            }
            ns.close();
            // errmsg must be non-null whenever no row matches; the message is built from the two
            // key values, e.g. {0}=warehId and {1}=ptnrId.
            if (!result)
                errmsg.value = MessageFormat.format(messageBundle.getString("MSG_UNKNOWN_WAREH_MTR"),
                        new Object[]{warehId, ptnrId});
            return result;
        } catch (Exception e) {
            // Unlike list and flush, get throws rather than returning false with errmsg.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object cond, VariantHolder<Object> rs, VariantHolder<String> errmsg) {
        try {
            // Both the LOGISTICS.SUPERVISING feature check and the MONITORED_WAREHOUSE_VIEW
            // permission must pass before any query runs. rs.value must already hold a RecordSet.
            AttributeJudger.checkEnabled("LOGISTICS.SUPERVISING");

	    if (!WaiterFactory
		    .getWaiter(SysUserPaHome.class).validate(
		    null, "MONITORED_WAREHOUSE_VIEW", Global.UNKNOWN_ID,
		    errmsg))
		throw new Exception(errmsg.value);

            RecordSet recordSet = (RecordSet) rs.value;
            // Maps client field names to the qualified join columns so that composeSql can
            // translate filters in cond.
            HashMap fieldMap = new HashMap();
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_CODE", "C.UNIT_CODE");
            fieldMap.put("WAREH_NUM", "G.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "C.UNIT_NAME");
            fieldMap.put("PTNR_ID", "B.OWNER_ID");
            fieldMap.put("PTNR_CODE", "E.UNIT_CODE");
            fieldMap.put("PTNR_NUM", "F.UNIT_NUM");
            fieldMap.put("PTNR_NAME", "E.UNIT_NAME");
            fieldMap.put("PTNR_WAREH_NUM", "D.UNIT_NUM");
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);
            // The partner is always the session's owner, so a caller only sees rows whose PTNR_ID
            // is its own OWNER_ID.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            ProvideHelper.composeSql(
                    ns,
                    warehouseMonitorSql,
                    "A.PTNR_ID = :PTNR_ID AND A.PTNR_ID = F.OWNER_ID",
                    "", "", "",
                    cond,
                    fieldMap
            );
            // Bound after composeSql, which prepares the statement that now contains :PTNR_ID.
            ns.setBigDecimal("PTNR_ID", ownerId);
            ResultSet rslt = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(rslt, recordSet);
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsg);
            return false;
        }
    }

    public boolean flush(Object deltaSet, VariantHolder<Object> deltaDataSet, VariantHolder<String> errmsg) {
        try {
            boolean doUpdate = false;
            boolean doDelete = false;
            DeltaRecordSet rs = (DeltaRecordSet) deltaSet;
            SysUserPaHome upHome = WaiterFactory
                .getWaiter(SysUserPaHome.class);
            // Scans row states so that each permission is validated at most once, and only if such
            // a change exists. Inserted rows (state 1) need no permission here. The loop stops
            // once both checks have passed.
            for (int i = 0; i < rs.recordCount(); i++) {
                // state 2: updated record
		if (rs.getState(i) == 2
                        && !doUpdate) {
                    if (!upHome.validate(null,
                        "MONITORED_WAREHOUSE_MODIFY",
                        Global.UNKNOWN_ID, errmsg))
                        throw new Exception(errmsg.value);
                    doUpdate = true;
                }
                // state 3: deleted record
                if (rs.getState(i) == 3
                        && !doDelete) {
                    if (!upHome.validate(null,
                        "MONITORED_WAREHOUSE_DELETE",
                        Global.UNKNOWN_ID, errmsg))
                        throw new Exception(errmsg.value);
                    doDelete = true;
                }
                if (doUpdate && doDelete) break;
            }
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "WAREH_MTR";
            helper.option = 1;
            // Listener called by helper.save for each changed row; its DataExceptions abort the
            // save and reach the outer catch.
            helper.listener = new ResolveAdapter() {
                public boolean beforeUpdate(Record oldRec,
                                            Record newRec) throws DataException {
                    BigDecimal warehID = oldRec.getField("WAREH_ID").getNumber();
                    BigDecimal ptnrID = oldRec.getField("PTNR_ID").getNumber();
                    BigDecimal newWarehID = newRec.getField("WAREH_ID").getNumber();
                    BigDecimal newPtnrID = newRec.getField("PTNR_ID").getNumber();
                    // True (a key field changed) leaves the row alone (ResolveListener). WAREH_MTR
                    // holds only the key, so a change limited to WAREH_NUM writes no row and the
                    // helper calls no afterUpdate: the number is stored here.
                    boolean keyChanged = warehID.compareTo(newWarehID) != 0 || ptnrID.compareTo(newPtnrID) != 0;
                    if (!keyChanged)
                        afterUpdate(oldRec, newRec);
                    return keyChanged;
                }

                public void afterUpdate(Record oldRec,
                                        Record newRec) throws DataException {
                    try {
                        BigDecimal warehID = oldRec.getField("WAREH_ID").getNumber();
                        // The helper passes the new record first (ResolveListener), so oldRec is
                        // the record after the edit and its number is stored.
                        String warehNum = oldRec.getField("WAREH_NUM").getString();
                        SysUnitOwnerHome suoHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
                        VariantHolder<String> errmsg = new VariantHolder<String>();
                        // The number is stored under the session owner's id, not under the row's
                        // PTNR_ID.
                        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                        if (!suoHome.setNumber(
                                warehID, ownerId,
                                warehNum, errmsg))
                            throw new Exception(errmsg.value);
                    } catch (Exception e) {
                        throw new DataException(e.getMessage());
                    }
                }

                // Returns true for every inserted row, so the listener itself writes no insert.
                public boolean beforeInsert(Record newRec) throws DataException {
                    return true;
                }

                // Deletes the WAREH_MTR row directly, keyed on the session owner as PTNR_ID, and
                // returns true as with a changed key in beforeUpdate. It then drops the "MW" unit
                // type for this warehouse and owner. The owner link is removed only if the
                // warehouse has no unit types left for that owner.
                public boolean beforeDelete(Record oldRec) throws DataException {
					try {
                        BigDecimal warehID = oldRec.getField("WAREH_ID").getNumber();
                        BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                        Connection conn = TxUnit.getConnection();
                        NamedStatement ns = new NamedStatement(conn);
                        ns.prepare("DELETE FROM WAREH_MTR WHERE WAREH_ID = :WAREH_ID AND PTNR_ID = :PTNR_ID");
                        ns.setBigDecimal("WAREH_ID", warehID);
                        ns.setBigDecimal("PTNR_ID", ownerID);
                        ns.executeUpdate();
                        ns.close();
                        SysUnitTypeHome uTypeHome = WaiterFactory.getWaiter(
                                SysUnitTypeHome.class);
                        uTypeHome.remove(warehID, ownerID, "MW");
                        VariantHolder<Object> list = new VariantHolder<Object>();
                        list.value = new RecordSet();
                        VariantHolder<String> errmsg = new VariantHolder<String>();
                        if (!uTypeHome.list(warehID, ownerID,
                                list, errmsg))
                            throw new Exception(errmsg.value);
                        // Any other type still listed keeps the SysUnitOwner row; for example,
                        // with one remaining type the count is 1 and nothing more is removed.
                        if (((RecordSet)list.value).recordCount() == 0) {
                            SysUnitOwnerHome suoHome = WaiterFactory.getWaiter(
                                    SysUnitOwnerHome.class);
                            suoHome.remove(warehID, ownerID);
                        }
                    } catch (Exception e) {
                        throw new DataException(e.getMessage());
                    }
                    return true;
                }
            };
            helper.save((DeltaRecordSet) deltaSet);
            // The processed delta is copied into a new DeltaRecordSet, which is returned to the
            // caller.
            DeltaRecordSet rset = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) deltaSet, rset);
            deltaDataSet.value = rset;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsg);
            // Marks the whole transaction for rollback, including any writes the listener already
            // made.
            TxUnit.setRollback();
            return false;
        }
    }
}
