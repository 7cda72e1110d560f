/*
 * Exercises the employee waiter's add and remove inside server calls that are each marked for
 * rollback. The first test adds an employee as SA and checks the joined EMPLOYEE and SYS_PRSNL
 * row. It then opens a second session as user 990809 and expects the same add to return false.
 * Nothing from the first call remains at that point, because it was rolled back. The second test
 * adds an employee, switches the session's owner before calling remove, and checks that the row is
 * untouched. Every add uses the same document, built by the employee helper.
 */
package com.jalratro.crosslink.humanresource.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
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
import static org.junit.Assert.assertFalse;

/**
 * Adding an employee (EmployeeWaiter.add as the employee frame saves a new one): a new person is
 * registered with the employee's code and name and the employee is kept under that person's id; a
 * user without EMPLOYEE_ADD cannot add one. Rolled back.
 */
public class EmployeeWaiterTest {

    @Test
    public void employeeIsAddedAsAPerson() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            EmployeeHome employees = WaiterFactory.getWaiter(EmployeeHome.class);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // The key is a single null, so the waiter chooses it. ok fails the test with m's
            // message when add returns false.
            DocFixture.ok(m, employees.add(new Object[] {null}, employee(employees), key, new VariantHolder<Object>(), m));
            // The expected text joins the person code, the full name and E.OWNER_ID, which is 1
            // for the HQ session. The full name is the EMPL_NAME set in the helper.
            assertEquals("T990804 Test Employee 1", Sql.string("SELECT CONCAT(P.PRSNL_CODE, ' ', P.FULL_NAME, ' ', E.OWNER_ID) "
                    + "FROM EMPLOYEE E INNER JOIN SYS_PRSNL P ON (E.EMPL_ID = P.PRSNL_ID) WHERE P.PRSNL_CODE = 'T990804'"));
            TxUnit.setRollback();
            return null;
        });
        // This session has USER_ID 990809 and no OWNER_CODE. add must return false under it, and
        // the call still rolls back.
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(990809), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            EmployeeHome employees = WaiterFactory.getWaiter(EmployeeHome.class);
            assertFalse(employees.add(new Object[] {null}, employee(employees), new VariantHolder<Object>(),
                    new VariantHolder<Object>(), new VariantHolder<String>()));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void anotherOwnersEmployeeIsNotRemoved() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            EmployeeHome employees = WaiterFactory.getWaiter(EmployeeHome.class);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, employees.add(new Object[] {null}, employee(employees), key, new VariantHolder<Object>(), m));
            // Re-registering OWNER_ID in the same session makes remove run as owner 990805, while
            // the employee was stored under the HQ owner.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", new BigDecimal(990805));
            // remove uses the key that add filled in, so the refusal comes from the owner check
            // and not from a missing row.
            assertFalse(employees.remove(key.value, m));
            // Status A shows that the refused remove neither deleted the row nor changed its
            // status.
            assertEquals("A", Sql.string("SELECT E.EMPL_STATUS FROM EMPLOYEE E INNER JOIN SYS_PRSNL P ON (E.EMPL_ID = P.PRSNL_ID) "
                    + "WHERE P.PRSNL_CODE = 'T990804'"));
            TxUnit.setRollback();
            return null;
        });
    }

    private static Object employee(EmployeeHome employees) throws Exception {
        // Eleven record sets are requested and only the head set gets a row; deltas turns the sets
        // into the form add takes.
        RecordSet[] sets = DocFixture.structure(employees, 11);
        DocFixture.row(sets[0], "EMPL_CODE", "T990804", "EMPL_NAME", "Test Employee", "EMPL_STATUS", "A");
        return DocFixture.deltas(sets);
    }
}
