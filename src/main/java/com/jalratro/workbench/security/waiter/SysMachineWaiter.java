/*
 * Server side of the machine list: reads of SYS_MACHINE, plus a flush that writes a client's
 * changes through ResolveHelper. Reads need no privilege. flush first checks that the session
 * holds SYS_MACHINE_MODIFY, using its own SysUserPaWaiter instance, and rolls the transaction back
 * on any failure.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysMachineHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

public class SysMachineWaiter implements SysMachineHome {
    private final SysUserPaWaiter privileges = new SysUserPaWaiter();

    public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // WHERE 1 = 2 matches no row, so only the column layout reaches the holder, giving the
            // client an empty set to fill.
            Sql.load(Sql.target(object), "SELECT * FROM SYS_MACHINE WHERE 1 = 2");
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // A null holder only tests whether the MACH_ID exists.
            if (Sql.load(object == null ? null : Sql.target(object), "SELECT * FROM SYS_MACHINE WHERE MACH_ID = :MACH_ID",
                    "MACH_ID", key).recordCount() == 0) {
                message.value = Sql.unknown("SYS_MACHINE", key);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean list(Object condition, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // No fixed restriction applies: condition filters the rows and MACH_ID orders them.
            Sql.list(Sql.target(object), "SELECT * FROM SYS_MACHINE", "", "MACH_ID", condition);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // The check runs for the session (null user), so Global.SA_ID and a held passkey pass.
            // Throwing routes the denial through the catch, which sets message and rolls back.
            if (!privileges.validate(null, "SYS_MACHINE_MODIFY", Global.UNKNOWN_ID, message)) {
                throw new IllogicException(message.value);
            }
            ResolveHelper resolve = new ResolveHelper();
            resolve.db = TxUnit.getConnection();
            resolve.table = "SYS_MACHINE";
            resolve.option = 1;
            resolve.save((DeltaRecordSet) changes);
            // The saved delta itself is handed back as the result.
            object.value = changes;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
