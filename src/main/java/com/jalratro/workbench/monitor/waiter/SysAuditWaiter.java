/*
 * Writes audit rows and lists them for users allowed to see the audit trail. audit joins its
 * arguments into one text, takes a new id from the SysRefNumberHome waiter and inserts the row
 * with the session's user, owner and machine. list checks the SYS_AUDIT_VIEW privilege before
 * querying, and reports any failure through message instead of throwing.
 */
package com.jalratro.workbench.monitor.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.util.Date;

public class SysAuditWaiter implements SysAuditHome {
    public void audit(Object user, String auditType, Object args) throws Exception {
        StringBuilder content = new StringBuilder();
        // A non-array argument is treated as an array of one, so args "X" gives content "X"; a
        // null args gives the text "null".
        for (Object arg : args instanceof Object[] ? (Object[]) args : new Object[] {args}) {
            // The separator goes before every value but the first: {"A", 7, null} gives
            // "A;7;null".
            content.append(content.length() > 0 ? ";" : "").append(arg);
        }
        // CONTENT keeps at most its first 2000 characters; USER_ID and MACH_ID are read from the
        // session topics and OWNER_ID from Sql.ownerId.
        Sql.update("INSERT INTO SYS_AUDIT (AUDIT_ID, AUDIT_TYPE, CONTENT, USER_ID, OWNER_ID, MACH_ID, AUDIT_TIME)"
            + " VALUES (:AUDIT_ID, :AUDIT_TYPE, :CONTENT, :USER_ID, :OWNER_ID, :MACH_ID, :AUDIT_TIME)",
            "AUDIT_ID", WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("AUDIT_ID", Global.GLOBAL_ID, 1),
            "AUDIT_TYPE", auditType, "CONTENT", content.length() > 2000 ? content.substring(0, 2000) : content,
            "USER_ID", Sql.topic("USER_ID"), "OWNER_ID", Sql.ownerId(), "MACH_ID", Sql.topic("MACHINE_ID"),
            "AUDIT_TIME", new Date());
    }

    public boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            // Validation runs for the session user with Global.UNKNOWN_ID; on refusal it returns
            // false with whatever validate left in message.
            if (!WaiterFactory.getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class)
                    .validate(null, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message)) {
                return false;
            }
            // Sorted by AUDIT_ID descending, so the highest ids come first.
            Sql.list(Sql.target(records), "SELECT * FROM SYS_AUDIT", "", "AUDIT_ID DESC", condition);
            return true;
        } catch (Exception e) {
            // Any failure becomes the message text, and the caller gets false instead of an
            // exception.
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
