/*
 * Runs one pay list through its whole life in a single SA server call. Two salary lines for
 * employee 990801, of 3000 and 500, are added. Then confirm, check and post are called in that
 * order, each with the key that add returned. The head row is read back from PYL by the list
 * number in the key's second element and compared as one string. A second post must then fail. The
 * call ends in rollback.
 */
package com.jalratro.crosslink.humanresource.salary.waiter;

import com.jalratro.crosslink.humanresource.salary.homeintf.PayListHome;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A pay list goes add -> confirm -> check -> post (PayListWaiter as its frame calls it): its total
 * is the sum of its salary lines, posting makes it effective, and it cannot be posted twice.
 * Rolled back.
 */
public class PayListWaiterTest {

    @Test
    public void payListIsPosted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            PayListHome lists = WaiterFactory.getWaiter(PayListHome.class);
            // Set 0 is the head and takes only REMARKS; set 1 holds the salary lines.
            RecordSet[] pyl = DocFixture.structure(lists, 2);
            DocFixture.row(pyl[0], "REMARKS", "T990801");
            DocFixture.row(pyl[1], "EMPL_ID", 990801, "SAL_ITEM_ID", 1, "SAL_ITEM_SAL", 3000);
            DocFixture.row(pyl[1], "EMPL_ID", 990801, "SAL_ITEM_ID", 2, "SAL_ITEM_SAL", 500);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // A null key lets the waiter number the list. key.value comes back as an array, and
            // its element 1 is the list number used by every later step and by the query.
            DocFixture.ok(m, lists.add(null, DocFixture.deltas(pyl), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, lists.confirm(key.value, null, m));
            DocFixture.ok(m, lists.check(key.value, null, m));
            DocFixture.ok(m, lists.post(key.value, null, m));
            // The query is limited to UNIT_ID 1, the unit the HQ session writes under.
            RecordSet head = Sql.load(null, "SELECT TTL_VAL, PROGRESS, EFFECTIVE FROM PYL WHERE UNIT_ID = 1 AND PYL_NUM = :N",
                    "N", ((Object[]) key.value)[1]);
            // 3000 + 500 gives a TTL_VAL of 3500. PROGRESS PS and EFFECTIVE T are the posted
            // state, and all three values are checked as one string.
            assertEquals("3500 PS T", head.getRecord(0).getField("TTL_VAL").getNumber().intValue() + " "
                    + head.getRecord(0).getField("PROGRESS").getString() + " " + head.getRecord(0).getField("EFFECTIVE").getString());
            // The list is already posted, so this post must return false.
            assertFalse(lists.post(key.value, null, m));
            TxUnit.setRollback();
            return null;
        });
    }
}
