/*
 * Serves the SYS_UNIT master table through MasterWaiter, configured with its key, code and status
 * columns and its address and classification tables. It widens the selected columns with the link
 * man's name and adds an update of a unit's code alone.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

public class SysUnitWaiter extends MasterWaiter implements SysUnitHome {
    public SysUnitWaiter() {
        super("SYS_UNIT", "UNIT_ID", "UNIT_CODE", "UNIT_STATUS", "SYS_UNIT_ADDR", "SYS_UNIT_CLSF", "UNIT_TYPE");
    }

    /** With the name of the unit's link man, which the consignment task takes as the receiver. */
    String columns() {
        // The scalar subquery gives LM_NAME as null when LM_ID matches no person.
        return "SYS_UNIT.*, (SELECT P.FULL_NAME FROM SYS_PRSNL P WHERE P.PRSNL_ID = SYS_UNIT.LM_ID) AS LM_NAME";
    }

    public boolean setCode(BigDecimal unitId, String code, VariantHolder<String> message) {
        try {
            // No row updated means no unit has that id: the message names it and false is returned
            // without marking the transaction for rollback, which only a thrown error does.
            if (Sql.update("UPDATE SYS_UNIT SET UNIT_CODE = :UNIT_CODE WHERE UNIT_ID = :UNIT_ID", "UNIT_CODE", code,
                    "UNIT_ID", unitId) == 0) {
                message.value = Sql.unknown("SYS_UNIT", unitId);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
