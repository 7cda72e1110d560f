/*
 * Reads domains and turns units into domains on the server. get joins SYS_DOMAIN to SYS_UNIT to
 * return the code and name. confirmCandidate inserts the domain row and then runs the
 * SysDomainPlugInWaiter that PlugIns supplies. Both steps run in one committing call that is
 * rolled back if either throws.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.waiterutil.PlugIns;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

public class SysDomainWaiter implements SysDomainHome {
    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // A String key is matched against the unit's code and anything else against UNIT_ID,
            // so a unit's code and its id reach the same row.
            String where = key instanceof String ? "U.UNIT_CODE = :KEY" : "A.UNIT_ID = :KEY";
            // With a null holder no target is passed and only the row count decides the result.
            if (Sql.load(object == null ? null : Sql.target(object), "SELECT A.*, U.UNIT_CODE AS DOMAIN_CODE,"
                    + " U.UNIT_NAME AS DOMAIN_NAME FROM SYS_DOMAIN A INNER JOIN SYS_UNIT U ON (A.UNIT_ID = U.UNIT_ID)"
                    + " WHERE " + where, "KEY", key).recordCount() == 0) {
                message.value = Sql.unknown("SYS_DOMAIN", key);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean confirmCandidate(BigDecimal unitId, VariantHolder<String> message) {
        try {
            Sql.update("INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS) VALUES (:UNIT_ID, 'A')", "UNIT_ID", unitId);
            PlugIns.get(SysDomainPlugInWaiter.class).added(unitId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rolling back undoes the SYS_DOMAIN insert when the plug-in fails, so no domain is
            // left without its plug-in rows.
            TxUnit.setRollback();
            return false;
        }
    }
}
