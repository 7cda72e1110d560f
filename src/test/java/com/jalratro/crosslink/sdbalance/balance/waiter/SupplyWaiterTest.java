/*
 * Inserts a product class, a product T992521A in it, and a supply line of 3 for that product. It
 * then calls SupplyWaiter.list with a class filter under the criteria key "filter" and expects one
 * row. The waiter is built directly, inside a TxMode.COMMIT call, and rollback is set after the
 * assertion.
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

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** Supply lines listed with a product class criterion. Rolled back. */
public class SupplyWaiterTest {

    @Test
    public void linesAreListedByProductClass() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992521, 'T992521')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992521, 'T992521A', 992521)",
                    "INSERT INTO SUP (UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, PROD_ID, SUP_QTY) VALUES (1, 'PUC', 'T992521', 992521, 3)");
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            // AND root with one leaf, PROD_CLS_ID = 992521, given as a BigDecimal number. The
            // leaf's second argument, 1, is passed as given.
            ConditionLeafNode cls = new ConditionLeafNode("PROD_CLS_ID", 1, "=");
            cls.setNumber(new BigDecimal(992521));
            filter.addChildLast(filter.getRoot(), cls);
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("filter", filter);
            // The result arrives in this holder, which is pre-set to an empty TransientRecordSet.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, new SupplyWaiter().list(criteria, rows, m));
            // The SUP row carries only PROD_ID, and class 992521 is recorded on the PRODUCT row.
            // The count of 1 depends on that link.
            assertEquals(1, ((RecordSet) rows.value).recordCount());
            TxUnit.setRollback();
            return null;
        });
    }
}
