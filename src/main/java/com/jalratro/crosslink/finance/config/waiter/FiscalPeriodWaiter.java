/*
 * Serves fiscal periods. The rows stored under Global.GLOBAL_ID act as default periods, and a unit
 * may store its own from and to dates for any of them. The shared select left-joins the unit's row
 * (UNIT_ID_2) onto each default row and takes the unit's dates where present, else the default's.
 * The unit is the session topic OWNER_ID. flush accepts edits to the unit dates and rewrites
 * updates that create or clear the unit row as inserts or deletes. It then saves with UNIT_ID
 * fixed to the owner and audits deletions. Errors follow the same pattern: get throws, and the
 * others fill message and return false.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class FiscalPeriodWaiter
    implements FiscalPeriodHome {

//  Internal Constants

    private static final String FISCAL_PERIOD_SELECT_SQL =
        "SELECT A.FSCL_YEAR AS FSCL_YEAR, A.FSCL_PERD AS FSCL_PERD, " +
        "A.FROM_DATE AS DFLT_FROM_DATE, A.TO_DATE AS DFLT_TO_DATE, " +
        "B.FROM_DATE AS UNIT_FROM_DATE, B.TO_DATE AS UNIT_TO_DATE, " +
        "$IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE) AS FROM_DATE, " +
        "$IIF$(B.TO_DATE IS NULL, A.TO_DATE, B.TO_DATE) AS TO_DATE, " +
        "A.REMARKS FROM FSCL_PERD A " +
        "LEFT OUTER JOIN FSCL_PERD B ON (B.UNIT_ID = :UNIT_ID_2 AND A.FSCL_YEAR = B.FSCL_YEAR AND A.FSCL_PERD = B.FSCL_PERD) ";

//  Public Methods

    public boolean getStructure(VariantHolder<Object> result,
                                VariantHolder<String> message) {
        try {
            // An empty TransientRecordSet is created when the caller supplies none.
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }

            RecordSet aRecordSet = (RecordSet) result.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stat = new NamedStatement(db);
            // No row matches 1 = 2, so only the column layout, including the computed FROM_DATE
            // and TO_DATE, is loaded.
            stat.prepare(FISCAL_PERIOD_SELECT_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(stat.executeQuery(), aRecordSet);
            stat.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
        try {
            // The key must be an Object array holding the fiscal year and then the period, both
            // BigDecimal; any other shape fails the cast and is rethrown.
            BigDecimal fscl_year = (BigDecimal) ( (Object[]) key)[0];
            BigDecimal fscl_perd = (BigDecimal) ( (Object[]) key)[1];

            // A null result asks only whether the period exists.
            if (result != null && result.value == null) {
                result.value = new TransientRecordSet();
            }

            RecordSet aRecordSet = (result == null) ? null : (RecordSet)result.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stat = new NamedStatement(db);
            // The session owner is the unit whose own dates are joined onto the default row.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            stat.prepare(FISCAL_PERIOD_SELECT_SQL +
                         "WHERE A.UNIT_ID = :UNIT_ID_1 AND A.FSCL_YEAR = :FSCL_YEAR AND A.FSCL_PERD = :FSCL_PERD ");
            stat.setBigDecimal("FSCL_YEAR", fscl_year);
            stat.setBigDecimal("FSCL_PERD", fscl_perd);
            // UNIT_ID_1 restricts table A to the global default rows, and UNIT_ID_2 selects the
            // owner's matching row in B, if it has one.
            stat.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
            stat.setBigDecimal("UNIT_ID_2", ownerId);

            ResultSet rs = stat.executeQuery();
            boolean exists;
            // Existence means at least one row was loaded, or, with no record set, that a first
            // row could be read.
            if (aRecordSet != null) {
                RecordSetHelper.loadFromResultSet(rs, aRecordSet);
                exists = aRecordSet.recordCount() > 0;
            } else {
                exists = rs.next();
                rs.close();
            }
            stat.close();

            if (!exists) {
                // The object is named as year:period, so year 7 and period 3 read "7:3".
                message.value = MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("FSCL_PERD"),
                    (fscl_year + ":" + fscl_perd));
            }
            return exists;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object criteria, VariantHolder<Object> result,
                        VariantHolder<String> message) {
        try {
            RecordSet aRecordSet = (RecordSet) result.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stat = new NamedStatement(db);
            BigDecimal ownerId =  (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The map passed to composeSql pairs record-set column names with the aliased table
            // columns behind them. FROM_DATE and TO_DATE, which are computed by $IIF$, have no
            // entry.
            HashMap map = new HashMap();
            map.put("FSCL_YEAR", "A.FSCL_YEAR");
            map.put("FSCL_PERD", "A.FSCL_PERD");
            map.put("DFLT_FROM_DATE", "A.FROM_DATE");
            map.put("DFLT_TO_DATE", "A.TO_DATE");
            map.put("UNIT_FROM_DATE", "B.FROM_DATE");
            map.put("UNIT_TO_DATE", "B.TO_DATE");
            map.put("REMARKS", "A.REMARKS");

            ProvideHelper.composeSql(stat, FISCAL_PERIOD_SELECT_SQL,
                                     "A.UNIT_ID = :UNIT_ID_1", "", "",
                                     "A.FSCL_YEAR, A.FSCL_PERD", criteria, map);
            // Both unit ids are bound after composeSql has built the statement that names them.
            stat.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
            stat.setBigDecimal("UNIT_ID_2", ownerId);
            RecordSetHelper.loadFromResultSet(stat.executeQuery(), aRecordSet);
            stat.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> result,
                         VariantHolder<String> message) {
        try {
            DeltaRecordSet rs = (DeltaRecordSet)changes;

            SysUserPaHome up = WaiterFactory.getWaiter(SysUserPaHome.class);
            // One privilege check covers the whole batch, whatever the row states.
            if (!up.validate(null, "FISCAL_PERIOD_MODIFY", Global.UNKNOWN_ID,
                             message)) {
                throw new Exception(message.value);
            }

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "FSCL_PERD";
            resolveHelper.option = 1;

            BigDecimal ownerId =  (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // Turn updates that create or clear the unit's own period into insertions or deletions
            for (int i = 0; i < rs.recordCount(); i++) {
                // Despite the names, the underscore flags describe the new record and the others
                // describe the old one; each flag is true when that UNIT date is null.
                if (rs.getState(i) == 2) {
                    boolean _oldFromDate = rs.getNewRecord(i).getField(
                        "UNIT_FROM_DATE").isNull();
                    boolean oldFromDate = rs.getOldRecord(i).getField(
                        "UNIT_FROM_DATE").isNull();
                    boolean _oldToDate = rs.getNewRecord(i).getField(
                        "UNIT_TO_DATE").isNull();
                    boolean oldToDate = rs.getOldRecord(i).getField(
                        "UNIT_TO_DATE").isNull();
                    Date _from = rs.getNewRecord(i).getField(
                        "UNIT_FROM_DATE").getDate();
                    Date oldFrom = rs.getOldRecord(i).getField(
                        "UNIT_FROM_DATE").getDate();
                    Date _to = rs.getNewRecord(i).getField("UNIT_TO_DATE").
                        getDate();
                    Date oldTo = rs.getOldRecord(i).getField("UNIT_TO_DATE").
                        getDate();
                    // The dates count as equal only when both sides are non-null and equal.
                    boolean equalFrom = (!oldFromDate && !_oldFromDate) &&
                                        (oldFrom.equals(_from));
                    boolean equalTo = (!oldToDate && !_oldToDate) &&
                                      (oldTo.equals(_to));

                    // In this case, change operation to "add"
                    if (oldFromDate && !_oldFromDate) {
                        // An old UNIT_FROM_DATE that is null means the join found no unit row, so
                        // setting it must insert one.
                        rs.setState(i, 1);
                    }
                    // In this case, change operation to "delete"
                    else if (!oldFromDate && _oldFromDate) {
                        // Clearing UNIT_FROM_DATE removes the unit row, so the defaults show
                        // again.
                        rs.setState(i, 3);
                    }
                    // Otherwise keep it as a modification
                    else if (equalFrom || equalTo) {
                        // Every other update, including one that changes only the to-date, stays
                        // in state 2.
                        rs.setState(i, 2);
                    }
                }
            }

            // The unit row stores its dates in the table's FROM_DATE and TO_DATE, which the select
            // exposes as UNIT_FROM_DATE and UNIT_TO_DATE.
            HashMap map = new HashMap();
            map.put("FROM_DATE", "UNIT_FROM_DATE");
            map.put("TO_DATE", "UNIT_TO_DATE");
            resolveHelper.map = map;

            // Fill the foreign key
            HashMap foreignKeys = new HashMap();
            // UNIT_ID is set to the owner, so saved rows belong to the current unit and never
            // overwrite the global defaults.
            foreignKeys.put("UNIT_ID", ownerId);
            resolveHelper.foreignKeyValues = foreignKeys;

            // The save runs after the states are rewritten and the maps are set, so converted rows
            // become inserts or deletes.
            resolveHelper.save(rs);

            // Return the stored data
            DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
            // The saved rows are copied into a fresh delta that is returned to the caller.
            RecordSetHelper.saveToDeltaRecordSet(rs, deltaRecordSet);
            result.value = deltaRecordSet;

            SysAuditHome sa = WaiterFactory.getWaiter(SysAuditHome.class);
		    for (int i = 0; i < rs.recordCount(); i++) {
                // State 3 now includes updates that were converted to deletions, so those are
                // audited too, with the owner code, year and period.
                if (rs.getState(i) == 3) {
                    sa.audit(null, "FISCAL_PERIOD_DELETE",
							 new Object[] {
							 WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                			 rs.getNewRecord(i).getField("FSCL_YEAR").getNumber(),
							 rs.getNewRecord(i).getField("FSCL_PERD").getNumber()});
                }
            }

        } catch (Exception e) {
            // Any failure formats the message and marks the transaction for rollback before
            // returning false.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }

        return true;
    }

}
