/*
 * Runs the sub-ledger list as SA and checks which account and item pairs it shows and with what
 * balance. The single test inserts three accounts, their usage types, the items of those types and
 * one sub-ledger balance per account. It then renders every returned row into one string and
 * compares that string, including the row order. The transaction is marked for rollback at the
 * end.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.SubLedgerHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * The sub-ledger list (SubLedgerWaiter.list as its screen asks it) as SA: two accounts sharing an
 * item type each show only their own item's balance, the other item of the type without one.
 * Rolled back.
 */
public class SubLedgerWaiterTest {

    @Test
    public void eachAccountShowsItsOwnBalances() throws Exception {
        // Owner 992421 is also the unit of the books, usages, items and sub-ledger rows inserted
        // below.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(992421),
                "OWNER_CODE", "T992421"), TxMode.COMMIT, () -> {
            // Accounts 1122 and 6401 both have usage type D, and 2202 has type E. Type D has items
            // D01 and D02, and type E has only E01. Each account holds a balance on exactly one
            // item: 300, 80 and 40.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (992421, 'T992421', 'Ledger company')",
                    "INSERT INTO AB_PF (UNIT_ID, AB_TYPE) VALUES (992421, 'T992421')",
                    "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, AC_LVL) VALUES "
                    + "(992421, 'T992421', '1122', 'Receivables', 'T', 1), (992422, 'T992421', '6401', 'Costs', 'T', 1), "
                    + "(992423, 'T992421', '2202', 'Payables', 'T', 1)",
                    "INSERT INTO AC_USG (UNIT_ID, AC_ID, AC_TYPE) VALUES (992421, 992421, 'D'), (992421, 992422, 'D'), "
                    + "(992421, 992423, 'E')",
                    "INSERT INTO AC_ITEM (UNIT_ID, AC_ITEM_ID, AC_TYPE, AC_ITEM_NUM) VALUES (992421, 992421, 'D', 'D01'), "
                    + "(992421, 992422, 'D', 'D02'), (992421, 992423, 'E', 'E01')",
                    "INSERT INTO SUB_LEDG (UNIT_ID, AC_ID, AC_ITEM_ID, FNL_DB_BAL) VALUES (992421, 992421, 992421, 300), "
                    + "(992421, 992422, 992422, 80), (992421, 992423, 992423, 40)");
            VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            // list is called with null as its first argument and fills the empty record set in
            // result.
            DocFixture.ok(m, ((SubLedgerHome) WaiterFactory.getWaiter(SubLedgerHome.class)).list(null, result, m));
            RecordSet rs = (RecordSet) result.value;
            // Each row becomes "account/item balance;". A null FNL_DB_BAL is written as "-", so
            // rows that exist without a sub-ledger entry still show.
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < rs.recordCount(); i++) {
                Record r = rs.getRecord(i);
                shown.append(r.getField("AC_NUM").getString()).append('/').append(r.getField("AC_ITEM_NUM").getString())
                        .append(' ').append(r.getField("FNL_DB_BAL").getNumber() == null ? "-"
                        : r.getField("FNL_DB_BAL").getNumber().intValue()).append(';');
            }
            // Rows come in account number order, then item number order. 1122 lists both D items
            // but has a balance only on D01 (300). 6401 has a balance only on D02 (80). 2202 lists
            // only the E item, E01.
            assertEquals("1122/D01 300;1122/D02 -;2202/E01 40;6401/D01 -;6401/D02 80;", shown.toString());
            TxUnit.setRollback();
            return null;
        });
    }
}
