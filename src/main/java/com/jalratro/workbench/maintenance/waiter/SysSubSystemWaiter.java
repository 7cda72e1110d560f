/*
 * Tells whether a unit is run by an offline subsystem, and writes SYS_DCT control records stamped
 * with a generation time.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;

public class SysSubSystemWaiter implements SysSubSystemHome {
    public boolean isOnlineEnabled(BigDecimal unitId, VariantHolder<String> message) {
        try {
            // Null when no subsystem lists the unit in SYS_OFFLINE_UNIT, which means the unit is
            // online.
            String subsystem = Sql.string("SELECT SUBSYS_ID FROM SYS_OFFLINE_UNIT WHERE UNIT_ID = :UNIT_ID", "UNIT_ID", unitId);
            if (subsystem != null) {
                // The sentence gets the unit's code as its first argument and the subsystem's id
                // as its second.
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNIT_IS_OFFLINE"),
                    Sql.string("SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID", "UNIT_ID", unitId), subsystem);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure is put into message and answered as false, so a failed lookup also
            // blocks work on the unit.
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /** Runs a prepared SYS_DCT insert stamped with the generation time of calendar. */
    public static void insertControlRecord(NamedStatement statement, Calendar calendar) throws Exception {
        // Only GEN_TIME is set here; the caller must have bound the statement's other parameters.
        statement.setTimestamp("GEN_TIME", new Timestamp(calendar.getTimeInMillis()));
        statement.executeUpdate();
    }
}
