/*
 * Sends one flush that adds a top-level account and its child, then checks parent links and paths.
 * getStructure yields an empty record set, two rows with temporary negative ids are added, and the
 * first delta goes to flush for book type T21. Queries then read the real ids back. Rolled back.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.AccountHome;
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
 * Building a chart of accounts (AccountWaiter.flush as the chart screen sends it): a new top-level
 * account without a parent and a new child of it under its temporary id are added, the child gets
 * the parent's new id and both their paths. Rolled back.
 */
public class AccountWaiterTest {

    @Test
    public void topLevelAndChildAccountsAreAdded() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            AccountHome accounts = WaiterFactory.getWaiter(AccountHome.class);
            // Seeded with an empty TransientRecordSet that getStructure fills with the account
            // columns.
            VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, accounts.getStructure(holder, m));
            RecordSet rs = (RecordSet) holder.value;
            DocFixture.row(rs, "AC_ID", -1, "AC_NUM", "T2101", "AC_NAME", "Cash", "BAL_DIR", "D", "AC_LVL", 1, "IS_DTL", "F");
            // PARN_AC_ID -1 refers to the parent's temporary id, which flush must swap for the
            // parent's real id.
            DocFixture.row(rs, "AC_ID", -2, "PARN_AC_ID", -1, "AC_NUM", "T210101", "AC_NAME", "Petty cash",
                    "BAL_DIR", "D", "AC_LVL", 2, "IS_DTL", "T");
            DocFixture.ok(m, accounts.flush("T21", DocFixture.deltas(rs)[0], new VariantHolder<Object>(), m));
            // The top account is found by number and a null parent, since its real id is unknown
            // until flush.
            String top = Sql.string("SELECT AC_ID FROM ACCOUNT WHERE AB_TYPE = 'T21' AND AC_NUM = 'T2101' AND PARN_AC_ID IS NULL");
            assertEquals("|", Sql.string("SELECT HIERARCHY FROM ACCOUNT WHERE AB_TYPE = 'T21' AND AC_NUM = 'T2101'"));
            // Parent id, then '|', then the child path '|top|'; with a top id of 500 the value is
            // "500||500|".
            assertEquals(top + "|" + "|" + top + "|", Sql.string("SELECT CONCAT(PARN_AC_ID, '|', HIERARCHY) FROM ACCOUNT "
                    + "WHERE AB_TYPE = 'T21' AND AC_NUM = 'T210101'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
