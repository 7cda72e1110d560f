/*
 * Clocks in one employee against a shift built around the current time, then checks the booking
 * and the log rows; everything runs in one SA server call that ends in rollback. The shift starts
 * one minute before now and ends one hour after, so registering now counts as a late arrival. A
 * second employee, inserted with no timetable, is then registered and must be refused.
 */
package com.jalratro.crosslink.humanresource.timebook.waiter;

import com.jalratro.crosslink.humanresource.timebook.homeintf.TimeBookHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Assume;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Time;
import java.time.LocalTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Clocking in (TimeBookWaiter.register as the roll-call screen calls it): an employee clocking in
 * a minute after the start of the closest shift of his work timetable is booked as arrived late,
 * not yet departed, and the roll is logged; an employee without a timetable is refused. Rolled
 * back. (Skipped in the minutes around midnight, where the shift would wrap.)
 */
public class TimeBookWaiterTest {

    @Test
    public void lateArrivalIsBooked() throws Exception {
        // The time is read once, so the assumption and both shift bounds use the same instant.
        LocalTime now = LocalTime.now();
        // Outside 00:05 to 22:00 the test is skipped instead of run. Inside that window, now minus
        // one minute and now plus one hour both stay within the same day.
        Assume.assumeTrue(now.isAfter(LocalTime.of(0, 5)) && now.isBefore(LocalTime.of(22, 0)));
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The shift bounds are passed as java.sql.Time parameters, and INV_DAYS is 0.
            Sql.update("INSERT INTO WTT_SHF (UNIT_ID, WTT_ID, SHF_ID, FROM_TIME, TO_TIME, INV_DAYS) VALUES (1, 'T990801', "
                    + "'T990801', :F, :T, 0)", "F", Time.valueOf(now.minusMinutes(1)), "T", Time.valueOf(now.plusHours(1)));
            // Both employees belong to owner 1; 990802 gets timetable T990801 and 990803 gets
            // NULL.
            DocFixture.sql("INSERT INTO WTT (UNIT_ID, WTT_ID, WTT_NAME) VALUES (1, 'T990801', 'T990801')",
                    "INSERT INTO EMPLOYEE (EMPL_ID, OWNER_ID, WTT_ID) VALUES (990802, 1, 'T990801'), (990803, 1, NULL)");
            TimeBookHome book = WaiterFactory.getWaiter(TimeBookHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, book.register(new BigDecimal(990802), m));
            // One string checks three columns: the shift T990801, an arrival status of L and a
            // departure status of U.
            assertEquals("T990801 L U", Sql.string("SELECT CONCAT(SHF_ID, ' ', ARV_STATUS, ' ', DPT_STATUS) FROM TIME_BOOK "
                    + "WHERE UNIT_ID = 1 AND EMPL_ID = 990802"));
            // Exactly one ROLL_LOG row for the employee, so one register writes one log entry.
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM ROLL_LOG WHERE EMPL_ID = 990802").intValue());
            // 990803 has a NULL WTT_ID, so register must return false.
            assertFalse(book.register(new BigDecimal(990803), m));
            TxUnit.setRollback();
            return null;
        });
    }
}
