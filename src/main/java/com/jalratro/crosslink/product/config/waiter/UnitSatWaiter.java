/*
 * Lists and saves the SAT entries of one unit in UNIT_SAT, taking the unit id from the filter or,
 * when it is null, from the session's OWNER_ID topic. list joins SAT for each entry's name; flush
 * checks the UNIT_SAT_MODIFY permission before ResolveHelper saves the delta with UNIT_ID fixed to
 * that unit.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.UnitSatHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class UnitSatWaiter implements UnitSatHome {

    private static final String SELECT_UNIT_SAT_SQL = "SELECT A.SAT_ID, B.SAT_NAME FROM UNIT_SAT A INNER JOIN SAT B ON (A.SAT_ID = B.SAT_ID)";

    public boolean list(Object filter, VariantHolder<Object> recordSet, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitID;
            // A non-null filter must be a BigDecimal, or the cast fails and the call returns false
            // with the formatted error.
            if (filter == null) {
                unitID = (BigDecimal) WaiterFactory
                        .getSession()
                        .getContext()
                        .getTopic("OWNER_ID");
            } else {
                unitID = (BigDecimal) filter;
            }
            RecordSet rs = (RecordSet) recordSet.value;

            NamedStatement ps = new NamedStatement(TxUnit
                    .getConnection());
            String sql = SELECT_UNIT_SAT_SQL
                    + " WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.SAT_ID";

            ps.prepare(sql);
            ps.setBigDecimal("UNIT_ID", unitID);

            ResultSet rss = ps.executeQuery();

            RecordSetHelper.loadFromResultSet(rss, rs);
            ps.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object filter, Object delta, VariantHolder<Object> recordSet, VariantHolder<String> message) throws RemoteException {
        try {
            SysUserPaHome sysUserPaWaiter = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // A refused permission becomes an exception carrying the validator's message, so it
            // takes the same catch path and rolls the transaction back.
            if (!sysUserPaWaiter.validate(null,
                    "UNIT_SAT_MODIFY", Global.UNKNOWN_ID,
                    message))
                throw new Exception(message.value);
            BigDecimal unitID;
            if (filter == null)
                unitID = (BigDecimal) WaiterFactory.getSession().getContext()
                        .getTopic("OWNER_ID");
            else
                unitID = (BigDecimal) filter;
            DeltaRecordSet rs = (DeltaRecordSet) delta;
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            // ResolveHelper receives UNIT_ID through this map as the foreign key value for the
            // UNIT_SAT rows saved from the delta.
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitID);
            rh.foreignKeyValues = foreignKeyValues;
            rh.table = "UNIT_SAT";
            rh.option = 1;

            rh.save(rs);
            // After a successful save the holder's record set is cleared, so callers get no rows
            // back.
            if (recordSet != null)
                recordSet.value = null;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marks the shared transaction for rollback so a failed save or permission check
            // commits nothing.
            TxUnit.setRollback();
            return false;
        }
    }

}
