/*
 * Runs one server call in a session for Global.SA_ID under Global.HQ_ID with owner code HQ. It
 * builds a two-set department document whose only row is the head, adds it through the department
 * waiter and reads the key that comes back. One SQL query then checks that the unit row and the
 * department row carry that key. The call is marked for rollback, so T16DEPT can be inserted again
 * on the next run.
 */
package com.jalratro.crosslink.humanresource.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.DepartmentHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new department as the department screen sends it, with its temporary key -1: the unit and the
 * department are stored under a key drawn from the series, which the screen gets back. Rolled back.
 */
public class DepartmentWaiterTest {

    @Test
    public void newDepartmentGetsARealKey() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DepartmentHome departments = WaiterFactory.getWaiter(DepartmentHome.class);
            // Two record sets are requested, but only the head set at index 0 gets a row; the
            // second set is sent empty.
            RecordSet[] sets = DocFixture.structure(departments, 2);
            DocFixture.row(sets[0], "DEPT_ID", -1, "DEPT_CODE", "T16DEPT", "DEPT_NUM", "T16DEPT", "DEPT_NAME",
                    "Test department", "DEPT_STATUS", "A");
            VariantHolder<Object> keys = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // The key argument repeats the row's -1 as a BigDecimal, with a null second element.
            // keys receives the stored key, and its first element is read below.
            DocFixture.ok(m, departments.add(new Object[] {new BigDecimal(-1), null}, DocFixture.deltas(sets), keys,
                    new VariantHolder<Object>(), m));
            BigDecimal id = (BigDecimal) ((Object[]) keys.value)[0];
            assertTrue("new key " + id, id.signum() > 0);
            // One query concatenates both ids, so a single string proves the join matched. With a
            // key of 1234 the expected text is "1234 1234"; if no row joined, the text would
            // differ.
            assertEquals(id + " " + id, Sql.string("SELECT CONCAT(U.UNIT_ID, ' ', D.DEPT_ID) FROM SYS_UNIT U "
                    + "INNER JOIN DEPARTMENT D ON (D.DEPT_ID = U.UNIT_ID) WHERE U.UNIT_CODE = 'T16DEPT'"));
            // Rollback instead of the COMMIT mode's commit keeps the department out of the
            // database once the call ends.
            TxUnit.setRollback();
            return null;
        });
    }
}
