/*
 * Resolves system parameter values for the server and lists and saves the global rows. Every
 * single-value read goes through one private query that joins the global row to an owner's
 * override. getValue asks without an owner, getValueByEnv asks with one, and the map methods call
 * these once per id. The reads throw RemoteException carrying the formatted reason, while list and
 * flush return false with that reason in message.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SysParameterWaiter implements SysParameterHome {
    public String getValue(String parmId) throws RemoteException {
        // Passing false means no owner is looked up, so only the global value can be returned.
        return getValueByEnv(parmId, null, false);
    }

    public String getValueByEnv(String parmId, Map env) throws RemoteException {
        return getValueByEnv(parmId, env, true);
    }

    private String getValueByEnv(String parmId, Map env, boolean byOwner) throws RemoteException {
        try {
            // The owner is chosen in this order: none for getValue; otherwise env's OWNER_ID when
            // it is present; otherwise the session's owner from Sql.ownerId.
            BigDecimal ownerId = !byOwner ? null
                : env != null && env.get("OWNER_ID") != null ? (BigDecimal) env.get("OWNER_ID") : Sql.ownerId();
            // With a null owner the join's equality matches no override row. OWNER_VALUE is then
            // null and the global value is returned.
            RecordSet rows = Sql.load(null, "SELECT A.PARM_VALUE, B.PARM_VALUE AS OWNER_VALUE FROM SYS_PARAMETER A"
                + " LEFT OUTER JOIN SYS_PARAMETER_DTL B ON (A.PARM_ID = B.PARM_ID AND B.OWNER_ID = :OWNER_ID)"
                + " WHERE A.PARM_ID = :PARM_ID", "OWNER_ID", ownerId, "PARM_ID", parmId);
            // An unknown parameter reads as the empty string, never null.
            if (rows.recordCount() == 0) {
                return "";
            }
            // An override row takes precedence; only a missing or null override falls back to the
            // global value. For example, a global "10" with an owner value of "20" gives "20".
            if (!rows.getRecord(0).getField("OWNER_VALUE").isNull()) {
                return rows.getRecord(0).getField("OWNER_VALUE").getString();
            }
            return rows.getRecord(0).getField("PARM_VALUE").getString();
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public HashMap getKeysMap(String[] parmIds) throws RemoteException {
        HashMap<String, String> values = new HashMap<String, String>();
        // Runs one query per id. A repeated id keeps a single key, and an empty array gives an
        // empty map.
        for (String parmId : parmIds) {
            values.put(parmId, getValue(parmId));
        }
        return values;
    }

    public HashMap getKeysMapByEnv(String[] parmIds, Map env) throws RemoteException {
        HashMap<String, String> values = new HashMap<String, String>();
        for (String parmId : parmIds) {
            values.put(parmId, getValueByEnv(parmId, env));
        }
        return values;
    }

    public boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            Sql.list(Sql.target(records), "SELECT PARM_ID, PARM_VALUE, DESCRIPTION FROM SYS_PARAMETER", "", "PARM_ID",
                condition);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // This is the same privilege the client frame checks. A refusal writes nothing.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "SYS_PARAMETER_MODIFY",
                    Global.UNKNOWN_ID, message)) {
                return false;
            }
            ResolveHelper resolve = new ResolveHelper();
            resolve.db = TxUnit.getConnection();
            resolve.table = "SYS_PARAMETER";
            resolve.option = 1;
            // Saves only SYS_PARAMETER rows; per-owner overrides in SYS_PARAMETER_DTL are not
            // written by this method.
            resolve.save((DeltaRecordSet) changes);
            object.value = changes;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marks the whole transaction to roll back on any failure.
            TxUnit.setRollback();
            return false;
        }
    }
}
