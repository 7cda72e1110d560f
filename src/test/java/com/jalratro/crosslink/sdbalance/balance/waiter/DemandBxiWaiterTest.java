/*
 * Inserts a product class named T992511 and one DMD_BXI row for it. It then calls
 * DemandBxiWaiter.list with a filter tree under the criteria key "filter" and expects exactly one
 * row back. The waiter is constructed directly rather than through WaiterFactory, inside a
 * TxMode.COMMIT call that sets rollback at the end.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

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

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The demand box lines of the match screen, listed with a product name criterion. Rolled back. */
public class DemandBxiWaiterTest {

    @Test
    public void linesAreListedByProductName() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME) VALUES (992511, 'T992511', 'T992511')",
                    "INSERT INTO DMD_BXI (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DMD_BOX) "
                    + "VALUES (1, 'SLC', 'T992511', 992511, 1, '0', '1=1', 2)");
            // The tree's root is an AND joint with a single leaf, PROD_NAME = 'T992511'. The
            // leaf's second argument, 22, is passed as given.
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode name = new ConditionLeafNode("PROD_NAME", 22, "=");
            name.setString("T992511");
            filter.addChildLast(filter.getRoot(), name);
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("filter", filter);
            // The rows holder starts as an empty TransientRecordSet and holds the listed lines
            // afterwards.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, new DemandBxiWaiter().list(criteria, rows, m));
            // The DMD_BXI row carries only PROD_CLS_ID, while the name T992511 sits on the
            // PROD_CLS row. The count of 1 therefore rests on that link.
            assertEquals(1, ((RecordSet) rows.value).recordCount());
            TxUnit.setRollback();
            return null;
        });
    }
}
