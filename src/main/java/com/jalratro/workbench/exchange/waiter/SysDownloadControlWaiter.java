/*
 * Writes and reads the download control rows of SYS_DCT. register fans one change out to one row
 * per subsystem, taking every SUBSYS_ID of SYS_SUBSYS when no subsystem is given, and lets errors
 * through as exceptions. list returns one subsystem's rows ordered by GEN_TIME and reports a
 * failure through message and a false result instead.
 */
package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.Date;

public class SysDownloadControlWaiter implements SysDownloadControlHome {
    public void register(Object subsystems, BigDecimal unitId, String objType, String fromKey, String toKey,
            String updType) throws Exception {
        // A single String becomes a one-element array; null also passes the cast and is replaced
        // by the full subsystem list below.
        String[] ids = subsystems instanceof String[] ? (String[]) subsystems : new String[] {(String) subsystems};
        if (subsystems == null) {
            RecordSet rows = Sql.load(null, "SELECT SUBSYS_ID FROM SYS_SUBSYS ORDER BY SUBSYS_ID");
            ids = new String[rows.recordCount()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = rows.getRecord(i).getField("SUBSYS_ID").getString();
            }
        }
        // One timestamp for the whole registration, so all its rows share GEN_TIME and list orders
        // them together.
        Date now = new Date();
        for (String id : ids) {
            Sql.update("INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
                + " VALUES (:SUBSYS_ID, :UNIT_ID, :OBJ_TYPE, :FROM_KEY, :TO_KEY, :UPD_TYPE, :GEN_TIME)",
                "SUBSYS_ID", id, "UNIT_ID", unitId, "OBJ_TYPE", objType, "FROM_KEY", fromKey, "TO_KEY", toKey,
                "UPD_TYPE", updType, "GEN_TIME", now);
        }
    }

    public boolean list(String subsystemId, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            Sql.load(Sql.target(records), "SELECT * FROM SYS_DCT WHERE SUBSYS_ID = :SUBSYS_ID ORDER BY GEN_TIME",
                "SUBSYS_ID", subsystemId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
