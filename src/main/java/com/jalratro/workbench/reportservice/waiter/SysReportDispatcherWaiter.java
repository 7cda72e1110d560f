/*
 * Records a print job for another machine as a waiting SYS_RPT_TASK row. It checks that the
 * machine exists, takes a new task id from SysRefNumber, serializes options and keys into
 * TASK_DATA, and inserts the row within the call's transaction.
 */
package com.jalratro.workbench.reportservice.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.reportservice.homeintf.SysReportDispatcherHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Date;

public class SysReportDispatcherWaiter implements SysReportDispatcherHome {
    public boolean dispatch(String machineId, String dataType, Object options, Object keys, boolean urgent,
            VariantHolder<Object> taskId, VariantHolder<String> message) {
        try {
            // An unknown machine is not an error: taskId becomes 0 and the call still returns
            // true.
            if (Sql.value("SELECT 1 FROM SYS_MACHINE WHERE MACH_ID = :MACH_ID", "MACH_ID", machineId) == null) {
                taskId.value = Integer.valueOf(0);
                return true;
            }
            // The task id comes from SysRefNumber's RPT_TASK_ID series for GLOBAL_ID.
            BigDecimal id = (BigDecimal) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("RPT_TASK_ID",
                Global.GLOBAL_ID, 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Options and keys are written together as one Object[2], in that order. Each must be
            // serializable, or the write throws into the catch.
            out.writeObject(new Object[] {options, keys});
            // Closing flushes the object stream before toByteArray is read.
            out.close();
            NamedStatement statement = Sql.prepare("INSERT INTO SYS_RPT_TASK (TASK_ID, MACH_ID, DATA_TYPE, URGENT,"
                + " TASK_STATUS, USER_ID, OWNER_ID, CREATE_TIME, TASK_DATA) VALUES (:TASK_ID, :MACH_ID, :DATA_TYPE,"
                + " :URGENT, 'W', :USER_ID, :OWNER_ID, :CREATE_TIME, :TASK_DATA)", "TASK_ID", id, "MACH_ID", machineId,
                "DATA_TYPE", dataType, "URGENT", BoolStr.getString(urgent), "USER_ID", Sql.topic("USER_ID"),
                "OWNER_ID", Sql.ownerId(), "CREATE_TIME", new Date());
            // The serialized bytes are bound separately from the named parameters above.
            statement.setObject("TASK_DATA", bytes.toByteArray());
            statement.executeUpdate();
            statement.close();
            // taskId is set only after the insert succeeds.
            taskId.value = Integer.valueOf(id.intValue());
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
