/*
 * Calls the transfer-out order waiter directly, inside a session call in commit mode. The list
 * test inserts a personnel row and an order that points at it by EXTR_ID, then filters on
 * EXTR_NAME, so the list must resolve the executor's name from the personnel row. The add test
 * builds a header and two lines and expects add to fail. It then checks, from a separate
 * connection after the call, that no order exists, and it cleans up in finally.
 */
package com.jalratro.crosslink.retail.repair.waiter;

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

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Repair transfer-out orders: the list filters on the executor's name, and an add whose lines
 * cannot be saved leaves no order behind.
 */
public class RepairTransferOutOrderWaiterTest {

    @Test
    public void listFiltersOnExecutorName() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME) VALUES (991701, 'T991701', 'T991701 Exec')",
                    "INSERT INTO RTO (UNIT_ID, RTO_NUM, EXTR_ID) VALUES (" + Global.HQ_ID + ", 'T991701', 991701)");
            // The filter is a one-leaf tree under an AND root: EXTR_NAME must equal the FULL_NAME
            // inserted above.
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode name = new ConditionLeafNode("EXTR_NAME", 22, "=");
            name.setString("T991701 Exec");
            filter.addChildLast(filter.getRoot(), name);
            HashMap<String, Object> condition = new HashMap<String, Object>();
            condition.put("filter", filter);
            // The result set is passed in empty and read back from rows.value after the call.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, new RepairTransferOutOrderWaiter().list(condition, rows, m));
            // Exactly one order is expected: the one whose executor has that name.
            assertEquals(1, ((RecordSet) rows.value).recordCount());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void failedAddLeavesNoOrder() throws Exception {
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                RepairTransferOutOrderWaiter waiter = new RepairTransferOutOrderWaiter();
                // Two record sets come from the waiter's own structure: sets[0] holds the header
                // and sets[1] the lines.
                RecordSet[] sets = DocFixture.structure(waiter, 2);
                DocFixture.row(sets[0], "RTO_OP", "TO");
                // Both lines carry the same RPO_NUM, and the add is expected to fail on them.
                DocFixture.row(sets[1], "RPO_NUM", "T991702");
                DocFixture.row(sets[1], "RPO_NUM", "T991702");
                VariantHolder<Object> key = new VariantHolder<Object>(), saved = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                // add reports failure by returning false. The call has no setRollback, so anything
                // the add saved would be committed.
                assertFalse(waiter.add(new Object[] {Global.HQ_ID, "T991702"}, DocFixture.deltas(sets), key, saved, m));
                return null;
            });
            // The count is read on a new connection after the call has ended, so it sees only rows
            // that were committed.
            try (Connection c = ServerFixture.connect();
                 ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM RTO WHERE RTO_NUM = 'T991702'")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        } finally {
            // This runs even when an assertion failed, and it deletes the lines before the order.
            try (Connection c = ServerFixture.connect()) {
                c.createStatement().executeUpdate("DELETE FROM RTO_DTL WHERE RTO_NUM = 'T991702'");
                c.createStatement().executeUpdate("DELETE FROM RTO WHERE RTO_NUM = 'T991702'");
            }
        }
    }
}
