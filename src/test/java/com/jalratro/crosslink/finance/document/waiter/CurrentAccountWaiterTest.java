/*
 * Adds one current account through the CurrentAccountHome waiter in a session for the SA user and
 * the HQ owner, then counts the stored row. The seed rows and the add share one transaction that
 * is marked for rollback at the end.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * An account with an end unit is added for a company whose open account book HQ monitors.
 * Rolled back.
 */
public class CurrentAccountWaiterTest {

    @Test
    public void accountWithEndUnitIsAddedForMonitoredCompany() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Unit 992921 is set up as a company with an account book row and a monitor row under
            // unit 1. Unit 992922, used as the end unit, gets no owner row.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES "
                    + "(992921, 'T992921', 'T992921', 'A'), (992922, 'T992922', 'T992922', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992921, 1, 'T992921', 'F')",
                    "INSERT INTO COMPANY (COMPANY_ID, FSCL_UNIT_ID) VALUES (992921, 992921)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_STATUS) VALUES (992921, 'N')",
                    "INSERT INTO AB_MTR (MTR_UNIT_ID, UNIT_ID) VALUES (1, 992921)");
            CurrentAccountHome accounts = WaiterFactory.getWaiter(CurrentAccountHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            VariantHolder<Object> structure = new VariantHolder<Object>(new TransientRecordSet());
            // getStructure fills the holder with an empty record set of the account's columns, and
            // the row below is added to it. ok checks the result with the message left in m.
            DocFixture.ok(m, accounts.getStructure(structure, m));
            RecordSet account = (RecordSet) structure.value;
            DocFixture.row(account, "CA_UNIT_ID", 992921, "END_UNIT_ID", 992922, "CA_TYPE", "C", "BAL_DIR", "D",
                    "BLO_MODE", "M", "CA_STATUS", "A");
            VariantHolder<Object> key = new VariantHolder<Object>();
            // The first delta is the added row, and key receives the new account's key.
            DocFixture.ok(m, accounts.add(null, DocFixture.deltas(account)[0], key, new VariantHolder<Object>(), m));
            // Exactly one row under unit 1 carrying both unit IDs shows that the end unit was
            // stored with the account.
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM CA WHERE UNIT_ID = 1 AND CA_UNIT_ID = 992921 "
                    + "AND END_UNIT_ID = 992922").intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
