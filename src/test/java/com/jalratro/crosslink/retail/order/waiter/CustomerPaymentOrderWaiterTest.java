/*
 * Builds a condition tree with an AND root and one leaf comparing CUST_OWNER_CODE to T990801, then
 * passes it to the customer payment order home's list. The test asserts only that the call
 * succeeds. It seeds no rows, checks none, and never calls setRollback.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The customer payment order list (CustomerPaymentOrderWaiter.list) filtered by a column of the
 * customer owner unit.
 */
public class CustomerPaymentOrderWaiterTest {

    @Test
    public void listFiltersByCustomerOwnerCode() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            // The leaf names the column, a type code 22 and the operator, and its value is set
            // separately through setString.
            ConditionLeafNode owner = new ConditionLeafNode("CUST_OWNER_CODE", 22, "=");
            owner.setString("T990801");
            filter.addChildLast(filter.getRoot(), owner);
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> message = new VariantHolder<String>();
            // When list returns false, the message holder's text becomes the assertion message.
            assertTrue(message.value, WaiterFactory.getWaiter(CustomerPaymentOrderHome.class).list(filter, rows, message));
            return null;
        });
    }
}
