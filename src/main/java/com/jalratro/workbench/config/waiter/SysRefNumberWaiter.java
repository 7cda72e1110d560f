/*
 * Hands out reference numbers by raising a series' counter and then reading it back. inquire reads
 * the counter without changing it. The result is a String or a BigDecimal, chosen by the series
 * id's suffix.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * The series row is raised by count before it is read back, so concurrent callers wait on the row lock
 * and never get the same number.
 */
public class SysRefNumberWaiter implements SysRefNumberHome {
    public Object fetch(String refNumId, BigDecimal unitId, int count) throws Exception {
        BigDecimal unit = unitId == null ? Global.GLOBAL_ID : unitId;
        // A series with no row yet is created with LAST_NUM equal to count, so its first numbers
        // start at 1. For example, a first fetch of 3 gives 1, 2, 3.
        if (Sql.update("UPDATE SYS_REF_NUM_DTL SET LAST_NUM = LAST_NUM + :COUNT WHERE REF_NUM_ID = :REF_NUM_ID"
                + " AND UNIT_ID = :UNIT_ID", "COUNT", count, "REF_NUM_ID", refNumId, "UNIT_ID", unit) == 0) {
            Sql.update("INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES (:REF_NUM_ID, :UNIT_ID, :LAST_NUM)",
                "REF_NUM_ID", refNumId, "UNIT_ID", unit, "LAST_NUM", count);
        }
        // The raised value is read back, and the count numbers handed out end at it.
        BigDecimal last = (BigDecimal) inquire(refNumId, unit);
        boolean text = refNumId.endsWith("_NUM") || refNumId.endsWith("_CODE");
        Object[] numbers = text ? new String[count] : new BigDecimal[count];
        for (int i = 0; i < count; i++) {
            // Numbers count up to last. For example, last 105 with count 3 gives 103, 104, 105.
            BigDecimal number = last.subtract(BigDecimal.valueOf(count - 1 - i));
            // Text series are zero-padded to eight digits, so 103 becomes "00000103"; a longer
            // number keeps all its digits.
            numbers[i] = text ? String.format("%08d", number.longValue()) : number;
        }
        // A single number is returned bare; several are returned as an array in ascending order.
        return count == 1 ? numbers[0] : numbers;
    }

    public Object inquire(String refNumId, BigDecimal unitId) throws Exception {
        BigDecimal last = Sql.number("SELECT LAST_NUM FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID",
            "REF_NUM_ID", refNumId, "UNIT_ID", unitId == null ? Global.GLOBAL_ID : unitId);
        return last == null ? BigDecimal.ZERO : last;
    }
}
