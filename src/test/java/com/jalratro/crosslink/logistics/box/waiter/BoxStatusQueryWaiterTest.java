/*
 * Checks the box status query of a receiving transfer inside one server session and transaction
 * that is rolled back at the end. It inserts a transfer, a goods receipt with the same unit and
 * number, a box and the link between the transfer and the box, then calls the waiter's list with
 * kind "GRN" and a condition tree filtering on the box code. The listed record set must hold that
 * one box and report the receipt's progress rather than the box's own.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The box status of a receiving transfer: a box on a GRN is listed with the GRN's progress. Rolled back. */
public class BoxStatusQueryWaiterTest {

    @Test
    public void boxOfAGoodsReceiptIsListed() throws Exception {
        // The owner in the session is unit 991611, the unit used for every inserted document;
        // COMMIT is given, but setRollback below undoes the inserts.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(991611)), TxMode.COMMIT,
                () -> {
            // The GRN has PROGRESS 'TI' and the box 'PK', so the asserted value shows which row
            // the progress comes from.
            DocFixture.sql("INSERT INTO STB (UNIT_ID, STB_NUM, DR_TYPE) VALUES (991611, 'T991611', 'R')",
                    "INSERT INTO GRN (UNIT_ID, GRN_NUM, PROGRESS) VALUES (991611, 'T991611', 'TI')",
                    "INSERT INTO BOX (BOX_CODE, PROGRESS) VALUES ('T991611', 'PK')",
                    "INSERT INTO STB_BOX (UNIT_ID, STB_NUM, LINE_NUM, BOX_CODE) VALUES (991611, 'T991611', 1, 'T991611')");
            // An AND root with one leaf comparing BOX_CODE with "=" to the test box code; the
            // condition map passes the tree under the key "filter".
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode box = new ConditionLeafNode("BOX_CODE", 22, "=");
            box.setString("T991611");
            filter.addChildLast(filter.getRoot(), box);
            HashMap<String, Object> condition = new HashMap<String, Object>();
            condition.put("filter", filter);
            // The holder starts with an empty TransientRecordSet for the waiter to fill; it is
            // read back cast to RecordSet.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, new BoxStatusQueryWaiter().list("GRN", condition, rows, m));
            RecordSet listed = (RecordSet) rows.value;
            // Exactly one row, for the one box linked to the transfer.
            assertEquals(1, listed.recordCount());
            // REL_PROGRESS must carry the GRN's 'TI', not the box's 'PK'.
            assertEquals("TI", listed.getRecord(0).getField("REL_PROGRESS").getString());
            // Marks the transaction for rollback after the assertions, so the inserted rows never
            // persist.
            TxUnit.setRollback();
            return null;
        });
    }
}
