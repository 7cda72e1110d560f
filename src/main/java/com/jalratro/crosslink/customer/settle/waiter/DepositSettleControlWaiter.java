/*
 * Lists and saves per-unit deposit settlement limits kept in DST_CTRL for one unit hierarchy. The
 * scope is the session's OWNER_ID unit and the units under it in that hierarchy. list checks the
 * feature flag and the view permission, finds the root unit's HIERARCHY path, and loads the
 * matching control rows into the caller's record set. flush checks permission and subordination
 * for every delta row before any write, then saves the delta through ResolveHelper while
 * collecting the affected owner and unit ids. Unless a system parameter allows over-allocation, it
 * then rejects the save when child limits overrun a parent's limits.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleControlHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DepositSettleControlWaiter implements DepositSettleControlHome {
    
    /**
     * The inner join to SYS_UNIT_HIER_DTL keeps only control rows whose unit is placed in the
     * hierarchy, and it supplies OWNER_ID. The outer joins add code, name and per-owner number,
     * which stay null when no SYS_UNIT or SYS_UNIT_OWNER row matches.
     */
    private static final String baseSql = "SELECT A.UNIT_ID, D.OWNER_ID, B.UNIT_CODE, C.UNIT_NUM, B.UNIT_NAME, A.LAST_STL_DATE, A.DEP_ENABLED, A.PAY_ENABLED,A.MAX_BAL, A.MIN_BAL, A.PG_DEP_VAL, A.PG_PAY_VAL FROM (((DST_CTRL A INNER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID AND A.UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT B ON (B.UNIT_ID = A.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) ";

    /**
     * Messages come from the Res bundle in this class's own package and are looked up once, when
     * the class loads.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(DepositSettleControlWaiter.class.getPackage().getName() + ".Res");
    
    /**
     * Fills the RecordSet already held in result.value, so the caller must supply it. On any
     * failure it returns false with error set instead of throwing.
     */
    public boolean list(String unitHierId, Object where, VariantHolder<Object> result, VariantHolder<String> error) {
        try {
            AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
            BigDecimal rootUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            VariantHolder<Boolean> allUnitsOut = new VariantHolder<Boolean>();
            VariantHolder<BigDecimal[]> units = new VariantHolder<BigDecimal[]>();
            // examine reports through allUnitsOut whether every unit may be seen, and otherwise
            // puts the permitted unit ids in units. A false return aborts with its error text.
            if (! WaiterFactory.getWaiter(SysUserPaHome.class).examine(null, "DEPOSIT_SETTLE_CONTROL_VIEW", allUnitsOut, units, error))
                throw new Exception(error.value);
            StringBuffer filterWhereSql = new StringBuffer();
            // With limited access the ids are inlined as a list that is later ANDed onto the base
            // filter. For example, units 4 and 9 give A.UNIT_ID IN (4,9).
            if (! allUnitsOut.value) {
                BigDecimal[] _units = units.value;
                filterWhereSql.append("A.UNIT_ID IN (");
                for (int i = 0; i < _units.length; i ++) {
                    if (i > 0)
                        filterWhereSql.append(",");
                    filterWhereSql.append(_units[i]);
                }
                filterWhereSql.append(")");
            }
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // Stays "#" when the root unit has no detail row in this hierarchy.
            String hierarchy = "#";
            ps.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", rootUnitId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                hierarchy = rs.getString("HIERARCHY");
            rs.close();
            
            RecordSet resultRS = (RecordSet) result.value;
            HashMap<String, Object> decodes = new HashMap<String, Object>();
            decodes.put("UNIT_ID", "A.UNIT_ID");
            decodes.put("UNIT_CODE", "B.UNIT_CODE");
            decodes.put("UNIT_NUM", "C.UNIT_NUM");
            decodes.put("UNIT_NAME", "B.UNIT_NAME");
            decodes.put("LAST_STL_DATE", "A.LAST_STL_DATE");
            decodes.put("DEP_ENABLED", "A.DEP_ENABLED");
            decodes.put("PAY_ENABLED", "A.PAY_ENABLED");
            decodes.put("MAX_BAL", "A.MAX_BAL");
            decodes.put("MIN_BAL", "A.MIN_BAL");
            decodes.put("PG_DEP_VAL", "A.PG_DEP_VAL");
            decodes.put("PG_PAY_VAL", "A.PG_PAY_VAL");
            // Selects the root's own row plus every row whose HIERARCHY starts with the root's
            // path, its id and a bar; with the default "#" and root 7 the pattern is '#7|%'. The
            // caller's where goes through decodes, which maps field names to the aliased columns.
            ProvideHelper.composeSql(
                    ps,
                    baseSql,
                    "A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR D.HIERARCHY LIKE '" + hierarchy + rootUnitId + '|' + "%')" + (filterWhereSql.length() > 0 ? " AND " + filterWhereSql.toString() : ""),
                    "",
                    "",
                    "C.UNIT_NUM",
                    where,
                    decodes
            );
            // Bound again here because the statement now holds the composed query rather than the
            // hierarchy lookup.
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", rootUnitId);
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), resultRS);
            ps.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Applies a client delta for one hierarchy and returns a copy in result.value. All permission
     * and placement checks finish before save writes any row.
     */
    public boolean flush(String unitHierId, Object delta, VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException {
        try {
            BigDecimal rootUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            DeltaRecordSet deltaRS = (DeltaRecordSet) delta;
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
            // Every row, whatever its state, must have a UNIT_ID under the session's root unit;
            // otherwise an IllegalArgumentException with no message ends the save.
            for (int i = 0; i < deltaRS.recordCount(); i ++) {
                // 1 = insert, 2 = update, 3 = delete
                if (deltaRS.getState(i) == 1) {
                    if (! sysUserPaHome.validate(null, "DEPOSIT_SETTLE_CONTROL_ADD", deltaRS.getNewRecord(i).getField("UNIT_ID").getNumber(), error))
                        throw new Exception(error.value);
                } else if (deltaRS.getState(i) == 2) {
                    if (! sysUserPaHome.validate(null, "DEPOSIT_SETTLE_CONTROL_MODIFY", deltaRS.getNewRecord(i).getField("UNIT_ID").getNumber(), error))
                        throw new Exception(error.value);
                } else if (deltaRS.getState(i) == 3) {
                    if (! sysUserPaHome.validate(null, "DEPOSIT_SETTLE_CONTROL_DELETE", deltaRS.getNewRecord(i).getField("UNIT_ID").getNumber(), error))
                        throw new Exception(error.value);
                }
                if (! sysUnitHierarchyHome.isSubordinate(unitHierId, rootUnitId, deltaRS.getNewRecord(i).getField("UNIT_ID").getNumber()))
                    throw new IllegalArgumentException();
            }
            // When this parameter is true, the quota checks after the save are skipped.
            boolean quotaOverAllocating = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("DEPOSIT_SETTLE_QUOTA_OVER_ALLOCATING")); 
            
            // This collects the distinct owners affected by inserts, updates and deletes, and each
            // inserted or updated unit itself. The quota checks below run once per entry.
            final ArrayList<BigDecimal> ownerList = new ArrayList<BigDecimal>();
            ResolveHelper rsh = new ResolveHelper();
            rsh.db = TxUnit.getConnection();
            rsh.table = "DST_CTRL";
            // These are the same three columns that beforeDelete tests for null.
            rsh.omitFields = new String[] {"LAST_STL_DATE", "PG_DEP_VAL", "PG_PAY_VAL"};
            rsh.option = 1;
            HashMap<String, Object> autoFillfields = new HashMap<String, Object>();
            autoFillfields.put("UNIT_HIER_ID", unitHierId);
            rsh.foreignKeyValues = autoFillfields;
            rsh.listener = new ResolveAdapter() {
                
                // Queues both the row's owner and the unit itself, so the checks cover the parent
                // the unit counts against and the unit's own children.
                public boolean beforeInsert(Record record) throws DataException {
                    if (! ownerList.contains(record.getField("OWNER_ID").getNumber()))
                        ownerList.add(record.getField("OWNER_ID").getNumber());
                    if (! ownerList.contains(record.getField("UNIT_ID").getNumber()))
                        ownerList.add(record.getField("UNIT_ID").getNumber());
                    return false;
                }
                
                public boolean beforeUpdate(Record oldRec, Record newRec) throws DataException {
                    if (! ownerList.contains(oldRec.getField("OWNER_ID").getNumber()))
                        ownerList.add(oldRec.getField("OWNER_ID").getNumber());
                    // The new UNIT_ID is copied into the old record first. As a result, the queued
                    // unit id is the post-update one, while the owner comes from the old values.
                    oldRec.getField("UNIT_ID").copyFrom(newRec.getField("UNIT_ID"));
                    if (! ownerList.contains(oldRec.getField("UNIT_ID").getNumber()))
                        ownerList.add(oldRec.getField("UNIT_ID").getNumber());
                    return false;
                }
                
                // Only the owner is queued here. Returns true when any settlement column is
                // non-null, such as a row with a LAST_STL_DATE, and false for a row with none set.
                public boolean beforeDelete(Record record) throws DataException {
                    if (! ownerList.contains(record.getField("OWNER_ID").getNumber()))
                        ownerList.add(record.getField("OWNER_ID").getNumber());
                    if (! record.getField("PG_DEP_VAL").isNull() || ! record.getField("PG_PAY_VAL").isNull() || ! record.getField("LAST_STL_DATE").isNull())
                        return true;
                    return false;
                }
                
            };
            // ownerList is filled by the listener hooks, so the quota loops below read it only
            // after this call.
            rsh.save(deltaRS);
            
            if (! quotaOverAllocating) {
                NamedStatement ps = new NamedStatement(TxUnit.getConnection());
                // Flags an owner whose own limit is set and is beaten by the sum over its
                // children's DST_CTRL rows. For example, MAX_BAL 1000 with children at 600 and 500
                // sums to 1100 and fails; for MIN_BAL the sum must not fall below the owner's. SQL
                // SUM skips children whose limit is null.
                ps.prepare("SELECT A.UNIT_ID FROM (DST_CTRL A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)) INNER JOIN DST_CTRL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND B.UNIT_ID = C.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID GROUP BY A.UNIT_ID, A.MAX_BAL, A.MIN_BAL HAVING (A.MAX_BAL IS NOT NULL AND SUM(C.MAX_BAL) > A.MAX_BAL) OR (A.MIN_BAL IS NOT NULL AND SUM(C.MIN_BAL) < A.MIN_BAL)");
                for (BigDecimal unitId : ownerList) {
                    ps.setString("UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("UNIT_ID", unitId);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next())
                        throw new Exception(MessageFormat.format(messages.getString("MSG_DEPOSIT_LOWER_QUOTA_EXCEEDS_LIMIT"), WaiterFactory.getWaiter(SysUnitHome.class).getCode(unitId)));
                    rs.close();
                }
                
                // An owner with a limit may not have any child row whose matching limit is null,
                // because such a child escapes the sum checked above. It reports with the same
                // message.
                ps.prepare("SELECT COUNT(*) AS CNT FROM (DST_CTRL A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)) INNER JOIN DST_CTRL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND B.UNIT_ID = C.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID AND ((A.MAX_BAL IS NOT NULL AND C.MAX_BAL IS NULL) OR (A.MIN_BAL IS NOT NULL AND C.MIN_BAL IS NULL))");
                for (BigDecimal unitId : ownerList) {
                    ps.setString("UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("UNIT_ID", unitId);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next() && rs.getInt("CNT") > 0)
                        throw new Exception(MessageFormat.format(messages.getString("MSG_DEPOSIT_LOWER_QUOTA_EXCEEDS_LIMIT"), WaiterFactory.getWaiter(SysUnitHome.class).getCode(unitId)));
                    rs.close();
                }
                ps.close();
            }
            // The incoming delta is copied into a fresh DeltaRecordSet for the reply.
            DeltaRecordSet retdeltaRS = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(deltaRS, retdeltaRS);
            result.value = retdeltaRS;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Unlike list, failures here also call TxUnit.setRollback, since save may already have
            // written rows before a quota check throws.
            TxUnit.setRollback();
            return false;
        }
    }
    
}
