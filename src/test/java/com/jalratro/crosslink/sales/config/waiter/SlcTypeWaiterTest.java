/*
 * Lists sales contract types twice in one read-only session, once filtered on PSC_TYPE and once on
 * DESCRIPTION, each time as a single equality leaf wrapped in a condition tree. Each pass must
 * return exactly the seeded row STD, so a criterion the list cannot place shows up as a failed
 * call or a wrong count.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Sales contract types listed (SlcTypeWaiter.list) with a criterion on a column that both joined
 * tables hold: the seeded type STD is found by its PSC_TYPE and by its description.
 */
public class SlcTypeWaiterTest {

    @Test
    public void listTakesCriterionOnSharedColumn() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.READ, () -> {
            SlcTypeHome types = WaiterFactory.getWaiter(SlcTypeHome.class);
            // Each pair is a column name then a value; the name also serves as the assertion
            // message below, so a failure says which criterion broke.
            for (String[] criterion : new String[][] {{"PSC_TYPE", "STD"}, {"DESCRIPTION", "Standard"}}) {
                ConditionLeafNode leaf = new ConditionLeafNode(criterion[0], RecordFieldFormat.STRING, "=");
                leaf.setString(criterion[1]);
                // A fresh result holder for each pass keeps rows from the first search out of the
                // second count.
                VariantHolder<Object> out = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, types.list(new ConditionTree(leaf), out, m));
                RecordSet rs = (RecordSet) out.value;
                assertEquals(criterion[0], 1, rs.recordCount());
                assertEquals("STD", rs.getRecord(0).getField("SLC_TYPE").getString());
            }
            return null;
        });
    }
}
