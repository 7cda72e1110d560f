/*
 * Seeds a customer and three point transactions inside one server-side transaction. It then asks
 * the point-bill waiter for that customer's bill, narrowed to one card over a window from
 * yesterday to now, and reads the opening and closing balances from the second record set the
 * waiter fills. The transaction is marked for rollback before the lambda returns, so the seeded
 * rows are discarded rather than committed.
 */
package com.jalratro.crosslink.customer.bill.waiter;

import com.jalratro.crosslink.customer.bill.homeintf.CustomerPaBillHome;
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

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The point bill of several customers narrowed to a card (CustomerPaBillWaiter as its frame calls it
 * with CUST_IDS and CARD_NUMS): a customer of 100 points earned 30 on card T99295A before the period,
 * 20 on it within the period and 50 on card T99295B; the bill of card T99295A opens at 30 and closes
 * at 50. Rolled back.
 */
public class CustomerPaBillWaiterTest {

    @Test
    public void cardBillOpensAndClosesAtTheCardsBalance() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Both dates are ISO strings so they can be spliced straight into the SQL text; before
            // lies ten days back, ahead of the window that starts yesterday, and today lies inside
            // it.
            String before = LocalDate.now().minusDays(10).toString(), today = LocalDate.now().toString();
            DocFixture.sql("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, PNT_AVL) VALUES (992951, 1, 'A', 100)",
                    "INSERT INTO PA_TX (UNIT_ID, PA_TX_ID, FSCL_DATE, CUST_ID, CUST_OWNER_ID, CARD_NUM, PNT_PS, PNT_ENC) VALUES "
                    + "(1, 992951, '" + before + "', 992951, 1, 'T99295A', 30, 0), (1, 992952, '" + today
                    + "', 992951, 1, 'T99295A', 20, 0), (1, 992953, '" + before + "', 992951, 1, 'T99295B', 50, 0)");
            HashMap<String, Object> option = new HashMap<String, Object>();
            option.put("OWNER_ID", Global.HQ_ID);
            option.put("CUST_IDS", "992951");
            // The card list is a quoted, SQL-style fragment with a trailing space, and it is
            // handed to the waiter as it stands.
            option.put("CARD_NUMS", "'T99295A' ");
            // FROM_DATE is yesterday and TO_DATE is the current instant, so the 20 points booked
            // today fall inside the window and the 30 booked ten days ago fall before it: 30 opens
            // the bill and 30 + 20 = 50 closes it, while the 50 on card T99295B is left out.
            option.put("FROM_DATE", java.sql.Date.valueOf(LocalDate.now().minusDays(1)));
            option.put("TO_DATE", new Date());
            // Two empty transient record sets are passed in for the waiter to fill; index 1
            // carries the summary read below.
            VariantHolder<Object> sets = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()});
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(CustomerPaBillHome.class).bill(Global.UNKNOWN_ID, Global.UNKNOWN_ID, option,
                    sets, m));
            Record summary = ((RecordSet[]) sets.value)[1].getRecord(0);
            // Both balances are joined into one string so a single assertion reports the pair
            // whenever either of them differs.
            assertEquals("30 50", summary.getField("INIT_PNT_AVL").getNumber().intValue() + " "
                    + summary.getField("END_PNT_AVL").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
